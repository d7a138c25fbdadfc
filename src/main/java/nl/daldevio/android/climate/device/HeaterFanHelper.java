/*
 * Gives the heater fan its own name, icon and black image, the Princess brand, oscillation on as
 * the button label, and a 15-second reset time in place of the default 10.
 */
package nl.daldevio.android.climate.device;

import nl.daldevio.android.climate.R;

/**
 * Helper class for Fan Heater
 */
public class HeaterFanHelper extends DefaultDeviceHelper
{
    @Override
    public int getDeviceNameResource()
    {
        return R.string.device_name_heater_fan;
    }

    @Override
    public int getDeviceIconResource()
    {
        return R.drawable.ic_heater_fan;
    }

    @Override
    public int getDeviceImageResource()
    {
        return R.drawable.image_heater_fan_black;
    }
    
    @Override
    public int getDeviceBrandResource() { return R.string.device_branch_princess; }

    @Override
    public int getFactoryResetResource() { return R.string.oscillation_on;  }

    @Override
    public int getTimeResetResource() { return 15; }

}
