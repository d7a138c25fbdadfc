package nl.daldevio.android.link.library.link.device.model.base;

/**
 * The type of a device connected to a device's API.
 */
public enum DeviceTypeEnum {
}
