package nl.daldevio.android.link.library.climate.device;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;

/**
 * A climate device of the account with its live state, model, firmware version and whether the cloud reaches it.
 * The device list gives the subtype of its type (see AuthGatewayModel); the websocket fills the rest.
 */
public class ClimateDevice<S extends ClimateState> extends AuthGatewayModel {

    protected S state;
    protected String model;
    protected String version;
    /**
     * A primitive, so a device with no reachability data reads as not reachable.
     */
    protected boolean reachable;

    public ClimateDevice() {
    }

    public ClimateDevice(String identifier, String name) {
        super(identifier, name);
    }

    public S getState() {
        return state;
    }

    public void setState(S state) {
        this.state = state;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** A Boolean, as the device list's rows compare it with null; the JSON keeps it as "reachable". */
    @JsonProperty("reachable")
    public Boolean isReachable() {
        // Autoboxed from the primitive, so this is never null.
        return reachable;
    }

    public boolean deviceIsReachable() {
        return reachable;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /**
     * A copy that shares nothing with the original (through Java serialization), so a page can change it and
     * send the difference as a patch.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T deepClone(T value) {
        // Null passes through as null.
        if (value == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The stream is closed before reading, so the object stream's buffer is flushed into
            // bytes.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                // Everything reachable from value must be Serializable, or this throws
                // NotSerializableException, which is rethrown as IllegalStateException.
                out.writeObject(value);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{identifier=" + identifier + ", name=" + name + ", model=" + model
                + ", reachable=" + reachable + ", state=" + state + "}";
    }
}
