/*
 * Looks up the display-resource helper for a fan mode: Normal, Sleep and Natural have their own
 * helpers, and every other mode shares one DefaultModeHelper.
 */
package nl.daldevio.android.climate.control.fan.mode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.daldevio.android.link.library.climate.device.enums.FanMode;

public class ModeHelpers {
    private static final Map<FanMode, ModeHelper> map = createMap();
    protected static DefaultModeHelper defaultValue = new DefaultModeHelper();

    private static Map<FanMode, ModeHelper> createMap() {
        final Map<FanMode, ModeHelper> result = new HashMap<FanMode, ModeHelper>();
        result.put(FanMode.Normal, new NormalModeHelper());
        result.put(FanMode.Sleep, new SleepModeHelper());
        result.put(FanMode.Natural, new NaturalModeHelper());
        return Collections.unmodifiableMap(result);
    }

    public static ModeHelper get(FanMode key) {
        // A null key or an unmapped mode such as Unknown fails containsKey and gets the default.
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }
}
