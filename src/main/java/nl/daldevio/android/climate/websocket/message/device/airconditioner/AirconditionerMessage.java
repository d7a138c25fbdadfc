/*
 * Frames typed airconditioner are read into this class, its state as an AirconditionerState; the
 * constructor writes that type back.
 */
package nl.daldevio.android.climate.websocket.message.device.airconditioner;

import nl.daldevio.android.climate.websocket.message.device.DeviceStateMessage;
import nl.daldevio.android.link.library.climate.device.state.AirconditionerState;

public class AirconditionerMessage extends DeviceStateMessage<AirconditionerState> {

    public AirconditionerMessage() {
        super("airconditioner");
    }
}
