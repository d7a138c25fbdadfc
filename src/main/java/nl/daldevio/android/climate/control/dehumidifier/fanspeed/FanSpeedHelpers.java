/*
 * Static lookup from DehumidifierFanSpeed to its FanSpeedHelper. It is filled once in the static
 * initializer with High and Low, then wrapped read-only.
 */
package nl.daldevio.android.climate.control.dehumidifier.fanspeed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.daldevio.android.link.library.climate.device.enums.DehumidifierFanSpeed;

public class FanSpeedHelpers {
    protected static DefaultFanSpeedHelper defaultValue = new DefaultFanSpeedHelper();
    private static final Map<DehumidifierFanSpeed, FanSpeedHelper> map;

    public static FanSpeedHelper get(DehumidifierFanSpeed mode){
        // Any other speed, or null, gets the one shared DefaultFanSpeedHelper.
        return map.containsKey(mode)?map.get(mode):defaultValue;
    }

    static
    {
        Map<DehumidifierFanSpeed, FanSpeedHelper> tempMap = new HashMap<>();
        tempMap.put(DehumidifierFanSpeed.High, new HighFanSpeedHelper());
        tempMap.put(DehumidifierFanSpeed.Low, new LowFanSpeedHelper());

        map = Collections.unmodifiableMap(tempMap);
    }
}
