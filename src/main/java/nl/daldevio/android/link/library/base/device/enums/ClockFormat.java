/*
 * Three constants: Hour12, Hour24 and Unknown, in that ordinal order.
 */
package nl.daldevio.android.link.library.base.device.enums;

public enum ClockFormat {
    Hour12, Hour24, Unknown
}
