package nl.daldevio.android.link.library.link.device.model.base;

/**
 * A device as a device's API gives it back.
 */
public class DeviceModel {
}
