/*
 * Maps device types to single shared helper instances built once in the static initializer, with
 * one DefaultDeviceHelper as fallback for anything not in the map. get(ClimateDevice) looks up by
 * the device's getType, get(Object) by the key itself, and getHelperMap exposes the read-only map.
 */
package nl.daldevio.android.climate.device;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.enums.ClimateModelEnum;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

/**
 * Helper util static access to ClimateDevice helpers (with static instances)
 */
public final class DeviceHelpers
{
    protected static DeviceHelper defaultValue = new DefaultDeviceHelper();
    /**
     * Keys mix AuthGatewayTypeEnum and ClimateModelEnum values, hence Object; the two airco
     * helpers are only found when the lookup key is a ClimateModelEnum.
     */
    private static final Map<Object, DeviceHelper> map;

    static
    {
        Map<Object, DeviceHelper> aMap = new HashMap<>();
        aMap.put(AuthGatewayTypeEnum.Fan, new FanHelper());
        aMap.put(AuthGatewayTypeEnum.Heater, new HeaterHelper());
        aMap.put(AuthGatewayTypeEnum.InfraredHeater, new InfraredHeaterHelper());
        aMap.put(AuthGatewayTypeEnum.Dehumidifier,  new DehumidifierHelper());
        aMap.put(AuthGatewayTypeEnum.HeaterFan,  new HeaterFanHelper());
        aMap.put(ClimateModelEnum.TristarAirco,  new TristarAircoHelper());
        aMap.put(ClimateModelEnum.PrincessAirco,  new PrincessAircoHelper());
        aMap.put(AuthGatewayTypeEnum.Purifier,  new PurifierHelper());
        aMap.put(AuthGatewayTypeEnum.AirCooler, new AirCoolerHelper());        
        map = Collections.unmodifiableMap(aMap);
    }

    public static DeviceHelper get(Object type)
    {  
        // A key with no entry, null included, gets defaultValue, e.g. an AuthGatewayTypeEnum
        // constant that is absent from the map.
        return map.containsKey(type) ? map.get(type) : defaultValue;
    }

    public static DeviceHelper get(ClimateDevice device)
    {
        // A null device yields defaultValue rather than a NullPointerException.
        return (device!=null)?get(device.getType()):defaultValue;
    }

    public static Map<Object, DeviceHelper> getHelperMap() {
        return map;
    }
}
