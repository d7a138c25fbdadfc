/*
 * Fan speed values for an air cooler state, including Unknown.
 */
package nl.daldevio.android.link.library.climate.device.enums;

public enum AirCoolerFanSpeed {
    Low, Medium, High, Unknown
}
