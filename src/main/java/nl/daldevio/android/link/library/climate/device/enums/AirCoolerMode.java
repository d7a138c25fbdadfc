/*
 * Mode values for an air cooler state, including Unknown.
 */
package nl.daldevio.android.link.library.climate.device.enums;

public enum AirCoolerMode {
    Manual, Natural, Sleep, Unknown
}
