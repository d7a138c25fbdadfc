/*
 * Typed heater, this frame's state is read as a HeaterState; the name matches its subtype
 * registration.
 */
package nl.daldevio.android.climate.websocket.message.device.heater;

import nl.daldevio.android.climate.websocket.message.device.DeviceStateMessage;
import nl.daldevio.android.link.library.climate.device.state.HeaterState;

public class HeaterMessage extends DeviceStateMessage<HeaterState> {

    public HeaterMessage() {
        super("heater");
    }
}
