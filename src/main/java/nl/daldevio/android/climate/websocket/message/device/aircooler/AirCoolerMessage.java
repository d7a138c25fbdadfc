/*
 * Reads aircooler frames with an AirCoolerState as state; its constructor sets the same type name
 * for writing.
 */
package nl.daldevio.android.climate.websocket.message.device.aircooler;

import nl.daldevio.android.climate.websocket.message.device.DeviceStateMessage;
import nl.daldevio.android.link.library.climate.device.state.AirCoolerState;

public class AirCoolerMessage extends DeviceStateMessage<AirCoolerState> {

    public AirCoolerMessage() {
        super("aircooler");
    }
}
