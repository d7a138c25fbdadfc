/*
 * Faults a dehumidifier state lists; its fault field may hold several.
 */
package nl.daldevio.android.link.library.climate.device.enums;

public enum DehumidifierFault {
    Coil, WaterFull
}
