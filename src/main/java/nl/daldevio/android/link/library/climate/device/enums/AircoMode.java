/*
 * Mode values of an air conditioner's state, including Unknown.
 */
package nl.daldevio.android.link.library.climate.device.enums;

public enum AircoMode {
    Cool, Dehumidify, Fan, Unknown
}
