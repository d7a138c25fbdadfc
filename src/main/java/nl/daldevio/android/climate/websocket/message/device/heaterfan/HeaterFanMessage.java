/*
 * Receives heaterfan frames, whose state is read as a HeaterFanState; the constructor fixes the
 * type written out.
 */
package nl.daldevio.android.climate.websocket.message.device.heaterfan;

import nl.daldevio.android.climate.websocket.message.device.DeviceStateMessage;
import nl.daldevio.android.link.library.climate.device.state.HeaterFanState;

public class HeaterFanMessage extends DeviceStateMessage<HeaterFanState> {

    public HeaterFanMessage() {
        super("heaterfan");
    }
}
