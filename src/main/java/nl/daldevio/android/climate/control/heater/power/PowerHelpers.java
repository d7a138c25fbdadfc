/*
 * Maps heater modes to their PowerHelper through a read-only table that is built once when the
 * class loads.
 */
package nl.daldevio.android.climate.control.heater.power;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.daldevio.android.link.library.climate.device.enums.HeaterMode;

public class PowerHelpers {

    protected static DefaultPowerHelper defaultValue = new DefaultPowerHelper();

    private static final Map<HeaterMode, PowerHelper> map;

    static {
        Map<HeaterMode, PowerHelper> aMap = new HashMap<>();
        aMap.put(HeaterMode.High, new HighPowerHelper());
        aMap.put(HeaterMode.Low, new LowPowerHelper());

        // Wrapping the map makes the table read-only after the static block finishes.
        map = Collections.unmodifiableMap(aMap);
    }

    public static PowerHelper get(HeaterMode mode) {
        // A null mode, or any mode other than High and Low, returns the shared DefaultPowerHelper,
        // which has no icon or title.
        return map.containsKey(mode)? map.get(mode): defaultValue;
    }
}
