package nl.daldevio.android.link.library.climate.device.types;

import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.state.InfraredHeaterState;

/**
 * An infrared heater; its target temperature is a whole degree from temperatureRangeStart to temperatureRangeEnd.
 */
public class InfraredHeater extends ClimateDevice<InfraredHeaterState> {

    /**
     * Both ends are included, which gives 31 whole degrees: 35 - 5 + 1.
     */
    public static final int temperatureRangeStart = 5;
    public static final int temperatureRangeEnd = 35;
}
