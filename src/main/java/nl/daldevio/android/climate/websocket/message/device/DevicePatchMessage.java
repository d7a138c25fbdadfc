package nl.daldevio.android.climate.websocket.message.device;

import com.github.fge.jsonpatch.JsonPatch;

import nl.daldevio.android.climate.websocket.message.WebSocketMessage;

/**
 * A JSON patch (RFC 6902) of a device: sent by the app to change the device, and by the server to tell every
 * subscriber the change.
 */
public class DevicePatchMessage extends WebSocketMessage {

    public static final String PATCH_KEY = "json_patch";

    private JsonPatch patch;

    /**
     * Empty frame for patches that arrive from the server.
     */
    public DevicePatchMessage() {
        super(PATCH_KEY);
    }

    /**
     * Frame the app sends: the device it addresses and the patch to apply to it.
     */
    public DevicePatchMessage(String device, JsonPatch patch) {
        super(PATCH_KEY);
        this.device = device;
        this.patch = patch;
    }

    public JsonPatch getPatch() {
        return patch;
    }

    @Override
    public String toString() {
        return "DevicePatchMessage{device=" + device + ", patch=" + patch + "}";
    }
}
