package nl.daldevio.android.climate.device;

import nl.daldevio.android.link.library.climate.device.ClimateDevice;

/**
 * Helper for handling climate device resources
 */
public abstract class DeviceHelper<T extends ClimateDevice> {

    /**
     * Get name for the ClimateDevice
     *
     * @return Resource
     */
    public abstract int getDeviceNameResource();

    /**
     * Get icon for the ClimateDevice
     * @return Resource
     */
    public abstract int getDeviceIconResource();

    /**
     * Get image for the ClimateDevice
     * @return Resource
     */
    public abstract int getDeviceImageResource();

    /**
     * Get brand for the ClimateDevice
     * @return Resource
     */
    public abstract int getDeviceBrandResource();

    /**
     * Get the label of the button
     * @return Resource label
     */
    public abstract int getFactoryResetResource();

    /**
     * Get the number of seconds to reset a factory reset state
     * @return int seconds
     */
    public abstract int getTimeResetResource();



}
