/*
 * Gives the purifier its own name, icon and image, the Princess brand, the on/off label as the
 * button label and a 15-second reset time instead of the default 10.
 */
package nl.daldevio.android.climate.device;

import nl.daldevio.android.climate.R;

/**
 * Helper class for Purifier
 */
public class PurifierHelper extends DefaultDeviceHelper
{

    @Override
    public int getDeviceNameResource()
    {
        return R.string.device_name_purifier;
    }

    @Override
    public int getDeviceIconResource()
    {
        return R.drawable.ic_purifier;
    }

    @Override
    public int getDeviceImageResource()
    {
        return R.drawable.image_purifier;
    }
    
    @Override
    public int getDeviceBrandResource() { return R.string.device_branch_princess; }

    @Override
    public int getFactoryResetResource() { return R.string.button_on_off;  }

    @Override
    public int getTimeResetResource() { return 15; }

}
