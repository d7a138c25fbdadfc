/*
 * Maps each airconditioner fan speed to the helper that supplies its title and icon resources. The
 * table is built once in a static block and wrapped read-only, and get falls back to a shared
 * DefaultFanSpeedHelper for any key not in it.
 */
package nl.daldevio.android.climate.control.airconditioner.fanspeed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.daldevio.android.climate.control.dehumidifier.fanspeed.DefaultFanSpeedHelper;
import nl.daldevio.android.climate.control.dehumidifier.fanspeed.FanSpeedHelper;
import nl.daldevio.android.link.library.climate.device.enums.AircoFanSpeed;

public class AircoFanSpeedHelpers {

    protected static DefaultFanSpeedHelper defaultValue = new DefaultFanSpeedHelper();
    private static final Map<AircoFanSpeed, FanSpeedHelper> map;
    static {
        Map<AircoFanSpeed, FanSpeedHelper> aMap = new HashMap<>();
        aMap.put(AircoFanSpeed.Low, new LowAircoFanSpeedHelper());
        aMap.put(AircoFanSpeed.Medium, new MediumAircoFanSpeedHelper());
        aMap.put(AircoFanSpeed.High, new HighAircoFanSpeedHelper());
        map = Collections.unmodifiableMap(aMap);
    }

    public static FanSpeedHelper get(final AircoFanSpeed key) {
        // Unknown or null misses the table, so get(AircoFanSpeed.Unknown), for example, returns
        // defaultValue.
        return map.containsKey(key) ? map.get(key) : AircoFanSpeedHelpers.defaultValue;
    }
}
