/*
 * A dehumidifier device typed so getState returns a DehumidifierState.
 */
package nl.daldevio.android.link.library.climate.device.types;

import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.state.DehumidifierState;

public class Dehumidifier extends ClimateDevice<DehumidifierState> {
}
