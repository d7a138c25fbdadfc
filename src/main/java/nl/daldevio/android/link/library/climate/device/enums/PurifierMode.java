/*
 * Modes of a purifier state; fan speed is a separate number.
 */
package nl.daldevio.android.link.library.climate.device.enums;

public enum PurifierMode {
    Manual, Auto, Sleep, Unknown
}
