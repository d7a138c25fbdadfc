package nl.daldevio.android.wifidevices.websockets

private const val TAG = "WebSocketService"

// Version of the web socket protocol this client is compatible with
private const val COMPATIBILITY = 3

private const val WEB_SOCKET_URL = "wss://ws.vendor.example/ws"
/**
 * Interval between pings on the web socket connection.
 */
private const val PING_INTERVAL = 10L
