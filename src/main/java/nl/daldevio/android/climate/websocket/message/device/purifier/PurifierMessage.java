/*
 * Reads purifier frames, typing their state as a PurifierState; its constructor supplies the
 * purifier type when written.
 */
package nl.daldevio.android.climate.websocket.message.device.purifier;

import nl.daldevio.android.climate.websocket.message.device.DeviceStateMessage;
import nl.daldevio.android.link.library.climate.device.state.PurifierState;

public class PurifierMessage extends DeviceStateMessage<PurifierState> {

    public PurifierMessage() {
        super("purifier");
    }
}
