/*
 * Contract for a view that stores a string identifier and the climate device it shows.
 */
package nl.daldevio.android.climate.control.base;

import nl.daldevio.android.link.library.climate.device.ClimateDevice;

public interface DeviceView<T extends ClimateDevice> {
    void setIdentifier(String identifier);
    String getIdentifier();
    void setDevice(T device);
    T getDevice();
}
