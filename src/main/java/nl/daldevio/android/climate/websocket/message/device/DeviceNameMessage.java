package nl.daldevio.android.climate.websocket.message.device;

import nl.daldevio.android.climate.websocket.message.WebSocketMessage;

/**
 * The server tells the new name of a device.
 */
public class DeviceNameMessage extends WebSocketMessage {

    public static final String NAME_KEY = "device_name";

    private String name;

    public DeviceNameMessage() {
        // The key must equal its registration in WebSocketMessage for the frame to read back as
        // this class.
        super(NAME_KEY);
    }

    public String getName() {
        return name;
    }
}
