/*
 * Maps the three airconditioner modes Cool, Dehumidify and Fan to helpers that give their icon,
 * title and description resources. The table is built once in a static block and wrapped
 * read-only.
 */
package nl.daldevio.android.climate.control.airconditioner.mode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.daldevio.android.climate.control.fan.mode.DefaultModeHelper;
import nl.daldevio.android.climate.control.fan.mode.ModeHelper;
import nl.daldevio.android.link.library.climate.device.enums.AircoMode;

public class AircoModeHelpers {

    protected static DefaultModeHelper defaultValue = new DefaultModeHelper();
    private static final Map<AircoMode, ModeHelper> map;
    static {
        Map<AircoMode, ModeHelper> aMap = new HashMap<>();
        aMap.put(AircoMode.Cool, new AircoCoolModeHelper());
        aMap.put(AircoMode.Dehumidify, new AircoDehumidifyModeHelper());
        aMap.put(AircoMode.Fan, new AircoFanModeHelper());
        map = Collections.unmodifiableMap(aMap);
    }

    public static ModeHelper get(final AircoMode key) {
        // Any other key, including Unknown or null, gets the shared DefaultModeHelper.
        return map.containsKey(key) ? map.get(key) : AircoModeHelpers.defaultValue;
    }
}
