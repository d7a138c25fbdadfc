/*
 * Registers receivers on the app's local broadcast manager for received messages, JSON patches and
 * subscription failures, and unpacks each intent's extras into typed callback arguments. Each
 * method returns the registered receiver so the caller can unregister it later. The Intent helpers
 * read the WSNotification extra keys that the service and WSMessageHandler fill in.
 */
package nl.daldevio.android.wifidevices.websockets.helpers

import android.content.BroadcastReceiver
import android.content.Intent
import nl.daldevio.android.shared.broadcast.registerReceiver
import nl.daldevio.android.shared.context.AppContext
import nl.daldevio.android.wifidevices.websockets.WSNotification
import nl.daldevio.android.wifidevices.websockets.models.WSMessage
import nl.daldevio.android.wifidevices.websockets.models.WSResponse

object WSBroadcast {
    fun onMessageReceived(onReceive: (WSMessage)->Unit): BroadcastReceiver {
        return AppContext.broadcastManager.registerReceiver(WSNotification.receivedMessage) { intent ->
            onReceive(intent.getMessage())
        }
    }

    /**
     * The patch arrives as the JSON string WSMessageHandler serialized, not as a parsed object.
     */
    fun onPatchReceived(onReceive: (String, String) ->Unit): BroadcastReceiver {
        return AppContext.broadcastManager.registerReceiver(WSNotification.jsonPatchReceived) { intent ->
            val device = intent.getDevice()
            val patch = intent.getPatch()

            onReceive(device, patch)
        }
    }

    fun onSubscriptionFailed(onReceive: (String, WSResponse?, Throwable?) -> Unit): BroadcastReceiver {
        return AppContext.broadcastManager.registerReceiver(WSNotification.subscriptionFailed)
        { intent ->
            onReceive(intent.getDevice(), intent.getResponse(), intent.getError())
        }
    }

    internal fun Intent.getDevice() = getStringExtra(WSNotification.EXTRA_DEVICE)

    /**
     * Uses a hard cast, so a missing extra or one of another type throws. getResponse and getError
     * use safe casts and yield null instead.
     */
    internal fun Intent.getMessage(): WSMessage {
        return getSerializableExtra(WSNotification.EXTRA_MESSAGE) as WSMessage
    }

    internal fun Intent.getResponse(): WSResponse? {
        return getSerializableExtra(WSNotification.EXTRA_RESPONSE) as? WSResponse
    }

    internal fun Intent.getPatch() = getStringExtra(WSNotification.EXTRA_PATCH)

    internal fun Intent.getError(): Throwable? {
        return getSerializableExtra(WSNotification.EXTRA_ERROR) as? Throwable
    }
}
