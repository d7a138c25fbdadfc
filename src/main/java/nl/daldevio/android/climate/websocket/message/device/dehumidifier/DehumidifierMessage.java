/*
 * Binds the dehumidifier type name to a state frame whose state Jackson reads as a
 * DehumidifierState.
 */
package nl.daldevio.android.climate.websocket.message.device.dehumidifier;

import nl.daldevio.android.climate.websocket.message.device.DeviceStateMessage;
import nl.daldevio.android.link.library.climate.device.state.DehumidifierState;

public class DehumidifierMessage extends DeviceStateMessage<DehumidifierState> {

    public DehumidifierMessage() {
        super("dehumidifier");
    }
}
