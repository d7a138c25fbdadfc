/*
 * Speed values of a FanState's speed field, including Unknown.
 */
package nl.daldevio.android.link.library.climate.device.enums;

public enum FanSpeed {
    Low, Medium, High, Unknown
}
