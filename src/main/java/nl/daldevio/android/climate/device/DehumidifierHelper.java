/*
 * Gives the dehumidifier its own name, side-view icon and image, with the Princess brand, mode
 * control as the button label and a 10-second reset time, the last three matching
 * DefaultDeviceHelper.
 */
package nl.daldevio.android.climate.device;

import nl.daldevio.android.climate.R;

/**
 * Helper class for Dehumidifer
 */
public class DehumidifierHelper extends DefaultDeviceHelper
{

    @Override
    public int getDeviceNameResource()
    {
        return R.string.device_name_dehumidifier;
    }

    @Override
    public int getDeviceIconResource()
    {
        return R.drawable.ic_dehumidifier_side;
    }

    @Override
    public int getDeviceImageResource()
    {
        return R.drawable.image_dehumidifier;
    }
    
    @Override
    public int getDeviceBrandResource() { return R.string.device_branch_princess; }

    @Override
    public int getFactoryResetResource() { return R.string.mode_control;  }

    @Override
    public int getTimeResetResource() { return 10; }

}
