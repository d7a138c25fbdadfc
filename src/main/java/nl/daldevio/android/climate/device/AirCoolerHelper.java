/*
 * Supplies the air cooler's own name, icon and image, the Princess brand, oscillation control as
 * the button label and a 15-second reset time, overriding all six values of DefaultDeviceHelper.
 */
package nl.daldevio.android.climate.device;

import nl.daldevio.android.climate.R;

class AirCoolerHelper extends DefaultDeviceHelper{

    @Override
    public int getDeviceNameResource() {
        return R.string.device_name_air_cooler;
    }

    @Override
    public int getDeviceIconResource() {
        return R.drawable.ic_air_cooler;
    }

    @Override
    public int getDeviceImageResource() {
        return R.drawable.image_air_cooler;
    }

    @Override
    public int getDeviceBrandResource() { return R.string.device_branch_princess; }

    @Override
    public int getFactoryResetResource() { return R.string.oscillation_control;  }

    @Override
    public int getTimeResetResource() { return 15; }



}
