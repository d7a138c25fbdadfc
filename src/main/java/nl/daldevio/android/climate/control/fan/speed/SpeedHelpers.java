/*
 * Looks up the display-resource helper for a fan speed: Low, Medium and High have their own
 * helpers, and every other speed shares one DefaultSpeedHelper whose resource ids are 0.
 */
package nl.daldevio.android.climate.control.fan.speed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.daldevio.android.link.library.climate.device.enums.FanSpeed;

public class SpeedHelpers {
    private static final Map<FanSpeed, SpeedHelper> map = createMap();
    protected static DefaultSpeedHelper defaultValue = new DefaultSpeedHelper();

    private static Map<FanSpeed, SpeedHelper> createMap() {
        final Map<FanSpeed, SpeedHelper> result = new HashMap<FanSpeed, SpeedHelper>();
        result.put(FanSpeed.Low, new LowSpeedHelper());
        result.put(FanSpeed.Medium, new MediumSpeedHelper());
        result.put(FanSpeed.High, new HighSpeedHelper());
        return Collections.unmodifiableMap(result);
    }

    public static SpeedHelper get(FanSpeed key) {
        // A null key or the Unknown speed fails containsKey and gets the default.
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }
}
