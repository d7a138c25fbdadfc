/*
 * A purifier device typed so getState returns a PurifierState.
 */
package nl.daldevio.android.link.library.climate.device.types;

import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.state.PurifierState;

public class Purifier extends ClimateDevice<PurifierState> {
}
