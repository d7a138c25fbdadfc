/*
 * Keeps the known climate devices in a map sorted by identifier, filled from a device list or from
 * gateway models, of which only ClimateDevice instances are kept. Each initialize clears the map
 * first, so it replaces the contents rather than merging them. Lookups and removal go by
 * identifier, getDevices and getFirstDevice follow key order, and subscribeToAll passes each
 * stored identifier to a WebSocketService.
 */
package nl.daldevio.android.climate.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import nl.daldevio.android.climate.websocket.WebSocketService;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;

/**
 * Key/value list of devices
 * @see ClimateDevice
 */
public class ClimateDeviceDataSource
{
    private static final String TAG = ClimateDeviceDataSource.class.getSimpleName();

    /**
     * Natural String order of the keys drives getFirstDevice and getPositionForDevice; adding a
     * device whose identifier is already present replaces the earlier one.
     */
    private final TreeMap<String, ClimateDevice> devices = new TreeMap<>();

    public void initialize(List<ClimateDevice> devices)
    {
        this.devices.clear();

        for (ClimateDevice device : devices)
            addDevice(device);
    }

    public void initialize(AuthGatewayModel[] authGateways)
    {
        this.devices.clear();

        for (AuthGatewayModel authGateway : authGateways)
        {
            if (authGateway instanceof ClimateDevice)
                addDevice(convert(authGateway));
        }
    }
    /**
     * Only a cast, so callers must check instanceof first, as initialize does, or a
     * ClassCastException follows.
     */
    public static ClimateDevice convert(AuthGatewayModel authGateway)
    {
        return ((ClimateDevice)authGateway);
    }

    public boolean hasDevices()
    {
        return ( ! this.devices.isEmpty());
    }

    public List<ClimateDevice> getDevices()
    {
        return new ArrayList<>(this.devices.values());
    }

    public ClimateDevice getFirstDevice()
    {
        if( ! devices.isEmpty() )
        {
            // The first value is the device with the smallest identifier, e.g. with keys "b1" and
            // "a2" it returns the one stored under "a2".
            return (ClimateDevice)devices.values().toArray()[0];
        }

        return null;
    }

    public boolean hasDevice(String identifier)
    {
        return (identifier!=null)?this.devices.containsKey(identifier):false;
    }

    public ClimateDevice getDevice(String identifier)
    {
        // TreeMap.get throws NullPointerException for a null key; that case is logged and gives
        // null, as an unknown identifier does.
        try
        {
            return this.devices.get(identifier);
        }
        catch (NullPointerException npe)
        {
            Log.e(TAG,"error getting device " + identifier,npe);
            return null;
        }
    }

    public void addDevice(ClimateDevice device)
    {
        this.devices.put(device.getIdentifier(), device);
    }

    public void removeDevice(ClimateDevice device)
    {
        this.removeDevice(device.getIdentifier());
    }

    public void removeDevice(String identifier)
    {
        this.devices.remove(identifier);
    }

    public void subscribeToAll(WebSocketService service)
    {
        for (ClimateDevice device : devices.values())
            service.subscribe(device.getIdentifier());
    }

    /*
     * Returns the position of the device with this identifier in the sorted map,
     * i.e. the number of devices whose identifier sorts before it, or -1 if unknown.
     */
    public int getPositionForDevice(String identifier)
    {
        if( (identifier != null) && (this.devices != null) && (this.devices.containsKey(identifier)))
                return this.devices.headMap(identifier).size();

        return -1;
    }
}
