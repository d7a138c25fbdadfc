/*
 * Values for a purifier state's nightLight field, with no Unknown.
 */
package nl.daldevio.android.link.library.climate.device.enums;

public enum NightLight {
    Off, HalfOrange, FullOrange, HalfWhite, FullWhite
}
