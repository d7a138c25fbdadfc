/*
 * Holds a fan frame, its state read as a FanState under the registered type name fan.
 */
package nl.daldevio.android.climate.websocket.message.device.fan;

import nl.daldevio.android.climate.websocket.message.device.DeviceStateMessage;
import nl.daldevio.android.link.library.climate.device.state.FanState;

public class FanMessage extends DeviceStateMessage<FanState> {

    public FanMessage() {
        super("fan");
    }
}
