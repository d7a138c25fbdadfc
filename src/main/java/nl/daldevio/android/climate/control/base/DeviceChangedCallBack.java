/*
 * Callback that receives a climate device after a change has been made to it.
 */
package nl.daldevio.android.climate.control.base;

import nl.daldevio.android.link.library.climate.device.ClimateDevice;

public interface DeviceChangedCallBack<T extends ClimateDevice> {
    void deviceChanged(T device);
}
