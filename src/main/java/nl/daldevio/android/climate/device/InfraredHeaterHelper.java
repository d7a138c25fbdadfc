/*
 * Gives the infrared heater its own name, icon and image, the Princess brand, its own reset button
 * label and a 15-second reset time, longer than the 10 seconds of DefaultDeviceHelper.
 */
package nl.daldevio.android.climate.device;

import nl.daldevio.android.climate.R;

/**
 * Helper class for InfraredHeater
 */
public class InfraredHeaterHelper extends DefaultDeviceHelper
{

    @Override
    public int getDeviceNameResource()
    {
        return R.string.device_name_infrared_heater;
    }

    @Override
    public int getDeviceIconResource()
    {
        return R.drawable.ic_infrared_heater;
    }

    @Override
    public int getDeviceImageResource()
    {
        return R.drawable.image_infrared_heater;
    }
    
    @Override
    public int getDeviceBrandResource() { return R.string.device_branch_princess; }

    @Override
    public int getFactoryResetResource() { return R.string.infrared_heater_reset_button;  }

    @Override
    public int getTimeResetResource() { return 15; }

}
