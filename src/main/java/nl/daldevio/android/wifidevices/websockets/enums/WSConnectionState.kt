/*
 * Lifecycle states of the socket service. Authenticated follows a successful hello exchange.
 */
package nl.daldevio.android.wifidevices.websockets.enums

enum class WSConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Authenticated,
    Disconnecting,
}
