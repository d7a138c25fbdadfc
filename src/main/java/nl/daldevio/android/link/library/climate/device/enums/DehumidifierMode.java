/*
 * Dehumidifier state modes, five named ones plus Unknown.
 */
package nl.daldevio.android.link.library.climate.device.enums;

public enum DehumidifierMode {
    Dehumidify, Automatic, Continuous, Laundry, Fan, Unknown
}
