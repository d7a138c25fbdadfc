/*
 * Heater state modes Low and High, plus Unknown.
 */
package nl.daldevio.android.link.library.climate.device.enums;

public enum HeaterMode {
    Low, High, Unknown
}
