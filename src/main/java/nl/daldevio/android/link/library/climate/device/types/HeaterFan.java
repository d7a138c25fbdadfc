/*
 * A heater-fan device typed so getState returns a HeaterFanState.
 */
package nl.daldevio.android.link.library.climate.device.types;

import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.state.HeaterFanState;

public class HeaterFan extends ClimateDevice<HeaterFanState> {
}
