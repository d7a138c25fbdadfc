/*
 * An air conditioner device typed so getState returns an AirconditionerState.
 */
package nl.daldevio.android.link.library.climate.device.types;

import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.state.AirconditionerState;

public class Airconditioner extends ClimateDevice<AirconditionerState> {
}
