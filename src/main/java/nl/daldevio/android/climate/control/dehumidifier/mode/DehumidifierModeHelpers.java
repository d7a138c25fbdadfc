/*
 * Static lookup from DehumidifierMode to the ModeHelper that holds its title, description and icon
 * resources, read by each mode row and by the mode dialog's header. The static initializer fills
 * it once with Dehumidify, Automatic, Continuous, Laundry and Fan, then wraps it read-only.
 */
package nl.daldevio.android.climate.control.dehumidifier.mode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.daldevio.android.climate.control.fan.mode.DefaultModeHelper;
import nl.daldevio.android.climate.control.fan.mode.ModeHelper;
import nl.daldevio.android.link.library.climate.device.enums.DehumidifierMode;

public class DehumidifierModeHelpers {
    protected static DefaultModeHelper defaultValue = new DefaultModeHelper();
    private static final Map<DehumidifierMode, ModeHelper> map;

    public static ModeHelper get(DehumidifierMode mode){
        // Any other mode, such as Unknown, or null gets the shared DefaultModeHelper.
        return map.containsKey(mode)? map.get(mode) : defaultValue;
    }

    static
    {
        Map<DehumidifierMode, ModeHelper> tempMap = new HashMap<>();
        tempMap.put(DehumidifierMode.Dehumidify, new DehumidifyModeHelper());
        tempMap.put(DehumidifierMode.Automatic, new AutomaticModeHelper());
        tempMap.put(DehumidifierMode.Continuous, new ContinuousModeHelper());
        tempMap.put(DehumidifierMode.Laundry, new LaundryModeHelper());
        tempMap.put(DehumidifierMode.Fan, new FanModeHelper());
        map = Collections.unmodifiableMap(tempMap);
    }

}
