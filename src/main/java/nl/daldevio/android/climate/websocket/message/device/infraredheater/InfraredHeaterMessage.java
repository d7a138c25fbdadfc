/*
 * Binds the infraredheater type name, as registered in WebSocketMessage, to a state frame holding
 * an InfraredHeaterState.
 */
package nl.daldevio.android.climate.websocket.message.device.infraredheater;

import nl.daldevio.android.climate.websocket.message.device.DeviceStateMessage;
import nl.daldevio.android.link.library.climate.device.state.InfraredHeaterState;

public class InfraredHeaterMessage extends DeviceStateMessage<InfraredHeaterState> {

    public InfraredHeaterMessage() {
        super("infraredheater");
    }
}
