/*
 * Fan speed values of an air conditioner's state, including Unknown.
 */
package nl.daldevio.android.link.library.climate.device.enums;

public enum AircoFanSpeed {
    Low, Medium, High, Unknown
}
