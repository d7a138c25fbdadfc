/*
 * Values for a purifier state's aqLight field, with no Unknown.
 */
package nl.daldevio.android.link.library.climate.device.enums;

public enum AqLight {
    Off, FullOn, Breathe
}
