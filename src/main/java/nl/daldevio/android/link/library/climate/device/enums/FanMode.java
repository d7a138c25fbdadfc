/*
 * Modes shared by FanState and HeaterFanState, including Unknown.
 */
package nl.daldevio.android.link.library.climate.device.enums;

public enum FanMode {
    Normal, Natural, Sleep, Unknown
}
