/*
 * Base class for socket-layer IO errors. toString shows only the message, so logs read as plain
 * text.
 */
package nl.daldevio.android.wifidevices.websockets.errors

import java.io.IOException

abstract class WebSocketError(message: String, cause: Throwable? = null): IOException(message, cause) {
    class NotConnected: WebSocketError("Not connected to server")

    override fun toString(): String {
        return message ?: "Unknown web socket error"
    }
}
