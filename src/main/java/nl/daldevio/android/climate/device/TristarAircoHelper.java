/*
 * Gives the Tristar airco its own name, icon and image and the Tristar brand string, unlike every
 * other helper's Princess, with speed as the button label and a 15-second reset time.
 * DeviceHelpers keys it by a ClimateModelEnum value.
 */
package nl.daldevio.android.climate.device;

import nl.daldevio.android.climate.R;

/**
 * Helper class for TristarAirco
 */
public class TristarAircoHelper extends DefaultDeviceHelper
{

    @Override
    public int getDeviceNameResource()
    {
        return R.string.device_name_tristar_airco;
    }

    @Override
    public int getDeviceIconResource()
    {
        return R.drawable.ic_tristar_airco;
    }

    @Override
    public int getDeviceImageResource()
    {
        return R.drawable.image_tristar_airco;
    }
    
    @Override
    public int getDeviceBrandResource() { return R.string.device_branch_tristar; }

    @Override
    public int getFactoryResetResource() { return R.string.speed;  }

    @Override
    public int getTimeResetResource() { return 15; }

}
