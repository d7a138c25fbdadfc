package nl.daldevio.android.climate.websocket.message.device;

import com.fasterxml.jackson.annotation.JsonProperty;

import nl.daldevio.android.climate.websocket.message.WebSocketMessage;
import nl.daldevio.android.link.library.climate.device.ClimateState;

/**
 * The whole state of a device as the server pushes it: {"type": device type, "device", "name", "online",
 * "model", "version", "state": {...}}. Each device type has its subclass.
 */
public class DeviceStateMessage<S extends ClimateState> extends WebSocketMessage {

    private String name;
    @JsonProperty("online")
    private Boolean online;
    private String model;
    private String version;
    /**
     * S is fixed by each subclass, so "state" is read as that device type's state class.
     */
    private S state;

    /**
     * The type is the device type key, which each subclass passes exactly as registered in
     * WebSocketMessage.
     */
    public DeviceStateMessage(String type) {
        super(type);
    }

    public String getName() {
        return name;
    }

    /**
     * Boxed: null when the frame has no "online", which is neither online nor offline.
     */
    public Boolean isOnline() {
        return online;
    }

    public String getModel() {
        return model;
    }

    public String getVersion() {
        return version;
    }

    public S getState() {
        return state;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{device=" + device + ", online=" + online + ", state=" + state + "}";
    }
}
