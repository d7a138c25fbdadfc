/*
 * Fallback resource set for climate devices: a generic name, the generic climate device drawable
 * for both icon and image, the Princess brand, mode control as the button label and a 10-second
 * reset time. The other helpers extend it and override these values.
 */
package nl.daldevio.android.climate.device;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;

/**
 * Helper class for handling climate device brand specific implementations
 */
public class DefaultDeviceHelper<T extends ClimateDevice> extends DeviceHelper<T> {

    @Override
    public int getDeviceNameResource() {
        return R.string.device_name_generic ;
    }

    @Override
    public int getDeviceIconResource() {
        return R.drawable.ic_climate_devices;
    }

    @Override
    public int getDeviceImageResource() {
        return R.drawable.ic_climate_devices;
    }
    
    @Override
    public int getDeviceBrandResource() { return R.string.device_branch_princess; }

    @Override
    public int getFactoryResetResource() { return R.string.mode_control;  }

    @Override
    public int getTimeResetResource() { return 10; }

}
