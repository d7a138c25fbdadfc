/*
 * Turns incoming non-response socket messages into targeted local broadcasts. A patch becomes a
 * patch-received broadcast with the device id and the patch re-serialized to a JSON string. A
 * server-sent Unsubscribe becomes a device-access-revoked broadcast. Any other message type is
 * ignored here, though the service still broadcasts every such message separately as a received
 * message.
 */
package nl.daldevio.android.wifidevices.websockets.helpers

import androidx.core.os.bundleOf
import nl.daldevio.android.shared.broadcast.sendLocalBroadcast
import nl.daldevio.android.wifidevices.json.WiFiDeviceObjectMapper
import nl.daldevio.android.wifidevices.websockets.WSNotification
import nl.daldevio.android.wifidevices.websockets.models.WSMessage
import nl.daldevio.android.wifidevices.websockets.models.WSPatch
import nl.daldevio.android.wifidevices.websockets.models.WSSubscription

internal object WSMessageHandler {
    fun handle(message: WSMessage) {
        if (message is WSPatch) {
            //Send json patch to whatever service requires this

            handleJsonPatch(message)
        }
        else if (message is WSSubscription.Unsubscribe) {
            //Notify listeners that access to the device was revoked
            handleUnsubscribe(message)
        }
    }

    private fun handleJsonPatch(message: WSPatch) {
        sendLocalBroadcast(WSNotification.jsonPatchReceived, bundleOf(
            WSNotification.EXTRA_DEVICE to message.device,
            WSNotification.EXTRA_PATCH to WiFiDeviceObjectMapper.writeValueAsString(message.patch)
        ))
    }

    private fun handleUnsubscribe(message: WSSubscription.Unsubscribe) {
        sendLocalBroadcast(WSNotification.deviceAccessRevoked, bundleOf(
            WSNotification.EXTRA_DEVICE to message.device
        ))
    }
}
