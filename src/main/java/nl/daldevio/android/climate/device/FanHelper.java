/*
 * Gives the tower fan its own name, icon and image, keeps the Princess brand and 10-second reset
 * time of DefaultDeviceHelper, but uses oscillation control as the button label instead of mode
 * control.
 */
package nl.daldevio.android.climate.device;

import nl.daldevio.android.climate.R;

/**
 * Helper class for Fan
 */
public class FanHelper extends DefaultDeviceHelper
{

    @Override
    public int getDeviceNameResource()
    {
        return R.string.device_name_tower_fan;
    }

    @Override
    public int getDeviceIconResource()
    {
        return R.drawable.ic_tower_fan;
    }

    @Override
    public int getDeviceImageResource()
    {
        return R.drawable.image_fan;
    }
    
    @Override
    public int getDeviceBrandResource() { return R.string.device_branch_princess; }

    @Override
    public int getFactoryResetResource() { return R.string.oscillation_control;  }

    @Override
    public int getTimeResetResource() { return 10; }

}
