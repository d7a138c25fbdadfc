/*
 * Gives the Princess airco model its own name, icon and image, the Princess brand and mode control
 * label as in DefaultDeviceHelper, and a 15-second reset time. DeviceHelpers registers it under a
 * ClimateModelEnum key, not a gateway type.
 */
package nl.daldevio.android.climate.device;

import nl.daldevio.android.climate.R;

/**
 * Helper class for PrincessAirco
 */
public class PrincessAircoHelper extends DefaultDeviceHelper
{

    @Override
    public int getDeviceNameResource()
    {
        return R.string.device_name_princess_airco;
    }

    @Override
    public int getDeviceIconResource()
    {
        return R.drawable.ic_princess_airco;
    }

    @Override
    public int getDeviceImageResource()
    {
        return R.drawable.image_princess_airco;
    }

    @Override
    public int getDeviceBrandResource() { return R.string.device_branch_princess; }

    @Override
    public int getFactoryResetResource() { return R.string.mode_control;  }

    @Override
    public int getTimeResetResource() { return 15; }

}
