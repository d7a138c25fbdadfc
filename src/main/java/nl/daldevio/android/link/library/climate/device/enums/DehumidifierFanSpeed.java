/*
 * Dehumidifier fan speeds: two levels plus Unknown, with no Medium.
 */
package nl.daldevio.android.link.library.climate.device.enums;

public enum DehumidifierFanSpeed {
    Low, High, Unknown
}
