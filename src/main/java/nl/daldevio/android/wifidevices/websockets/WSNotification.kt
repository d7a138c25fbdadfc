/*
 * Names the local broadcast actions and intent extra keys for socket events: connection state,
 * received messages and patches, revoked device access, and subscribe or unsubscribe results.
 * WebSocketService sends these same values as literals, while WSBroadcast and WSMessageHandler use
 * the constants, so senders and receivers stay matched only while the strings are identical.
 */
package nl.daldevio.android.wifidevices.websockets

object WSNotification {
    const val connectionStateChanged = "wifi-devices.websocket.CONNECTION_STATE_CHANGE"
    const val connected = "wifi-devices.websocket.CONNECTED"
    const val disconnected = "wifi-devices.websocket.DISCONNECTED"
    const val connectionFailed = "wifi-devices.websocket.CONNECT_FAILED"

    const val receivedMessage = "wifi-devices.websocket.RECEIVED_MESSAGE"
    const val jsonPatchReceived = "wifi-devices.websocket.RECEIVED_JSON_PATCH"
    const val deviceAccessRevoked = "wifi-devices.websocket.DEVICE_ACCESS_REVOKED"

    const val subscribed = "wifi-devices.websocket.SUBSCRIBED"
    const val subscriptionFailed = "wifi-devices.websocket.SUBSCRIBE_FAILED"

    const val unsubscribed = "wifi-devices.websocket.UNSUBSCRIBED"
    const val unsubscriptionFailed = "wifi-devices.websocket.UNSUBSCRIBE_FAILED"

    const val EXTRA_MESSAGE = "message"
    const val EXTRA_RESPONSE = "response"
    const val EXTRA_DEVICE = "device"
    const val EXTRA_PATCH = "patch"
    const val EXTRA_ERROR = "error"
    const val EXTRA_STATE = "state"
}
