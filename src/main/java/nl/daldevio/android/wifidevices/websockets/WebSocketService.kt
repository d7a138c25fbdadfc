/*
 * Runs a bound Android service that keeps one OkHttp web socket open, authenticates it with a
 * hello message and relays traffic as local broadcasts. Binding calls connect(). The listener
 * moves the state from Connecting to Connected on open, a successful hello makes it Authenticated,
 * and authSucceeded then replays stored subscriptions and queued sends. Each outgoing request gets
 * a sequence id and is registered with WSResultHandler, so a WSResponse carrying that id calls
 * back the sender; other messages go to WSMessageHandler and to a received-message broadcast.
 * Unexpected loss of the current socket schedules a reconnect after a random 1 to 4 seconds, while
 * disconnect() suppresses this by dropping the socket reference first.
 */
package nl.daldevio.android.wifidevices.websockets

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.core.os.bundleOf
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import nl.daldevio.android.shared.broadcast.sendLocalBroadcast
import nl.daldevio.android.shared.context.AppContext
import nl.daldevio.android.shared.util.Sequencer
import nl.daldevio.android.shared.util.runDelayedSeconds
import nl.daldevio.android.shared.util.runImmediate
import nl.daldevio.android.wifidevices.json.WiFiDeviceObjectMapper
import nl.daldevio.android.wifidevices.websockets.enums.WSConnectionState
import nl.daldevio.android.wifidevices.websockets.enums.WSSendOption
import nl.daldevio.android.wifidevices.websockets.errors.WebSocketError
import nl.daldevio.android.wifidevices.websockets.helpers.WSMessageHandler
import nl.daldevio.android.wifidevices.websockets.helpers.WSResultHandler
import nl.daldevio.android.wifidevices.websockets.models.WSData
import nl.daldevio.android.wifidevices.websockets.models.WSHello
import nl.daldevio.android.wifidevices.websockets.models.WSMessage
import nl.daldevio.android.wifidevices.websockets.models.WSOperation
import nl.daldevio.android.wifidevices.websockets.models.WSResponse
import nl.daldevio.android.wifidevices.websockets.models.WSResponseStatus
import nl.daldevio.android.wifidevices.websockets.models.WSSubscription
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

private const val TAG = "WebSocketService"

// Version of the web socket protocol this client is compatible with
private const val COMPATIBILITY = 3

private const val WEB_SOCKET_URL = "wss://ws.vendor.example/ws"
/**
 * Seconds between OkHttp keep-alive pings. A missed pong fails the socket, which reaches onFailure
 * and the reconnect path.
 */
private const val PING_INTERVAL = 10L

/**
 * This service manages the websocket connection to the ws-server, and handles messages sent and received.
 *
 */
class WebSocketService : Service() {

    /**
     * Every assignment, even to the same value, logs the change and broadcasts the new state under
     * the connection-state action with a "state" extra. The setter is private, so only this class
     * drives transitions.
     */
    var state: WSConnectionState = WSConnectionState.Disconnected
        private set(value) {
            Log.i("WebSocketService", "State change: $state -> $value")
            field = value
            sendLocalBroadcast("wifi-devices.websocket.CONNECTION_STATE_CHANGE", bundleOf("state" to value))
        }
    /**
     * Starts from the shared defaultHost and is read each time resetSocket builds a request, so a
     * change only affects the next connection.
     */
    var host: String = defaultHost

    private val binder = ServiceBinder()
    /**
     * Supplies the message_id values that let responses be matched back through resultHandler.
     */
    private val sequencer = Sequencer()
    /**
     * Keeps the callbacks of sent messages, keyed by message_id, until the matching WSResponse
     * arrives.
     */
    private val resultHandler = WSResultHandler()
    private val listener = Listener()

    private var client: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(PING_INTERVAL, TimeUnit.SECONDS)
        .build()
    private var socket: WebSocket? = null

    /**
     * Device ids the caller wants messages for. They are kept while not authenticated and replayed
     * after each successful hello.
     */
    private val subscriptions = mutableListOf<String>()
    /**
     * Sends deferred with QueueWhenNotConnected. They are flushed in order once the service is
     * authenticated.
     */
    private val operations = mutableListOf<WSOperation>()

    companion object Shared {
        // Set in onCreate and cleared in onDestroy, so it points at the live service or is null.
        var instance: WebSocketService? = null
        var defaultHost = "wss://app-ws.vendor.example/ws"
    }

    inner class ServiceBinder : Binder() {
        val service = this@WebSocketService
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Log.i("WebSocketService", "Creating web socket service: $host")
    }

    /**
     * Every bind requests a connection, and connect() ignores the request unless the state is
     * Disconnected.
     */
    override fun onBind(intent: Intent?): IBinder {
        Log.i("WebSocketService", "Service connected to an activity or fragment (in state $state)")
        connect()
        return binder
    }

    /**
     * Returning false means onRebind is not called. The service stops itself once the last client
     * unbinds, and onDestroy then closes the socket.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        Log.w("WebSocketService", "Lost last activity or fragment (in state $state), shutting down...")
        stopSelf()
        return false
    }

    /**
     * Closes the connection when the service is destroyed
     *
     */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
        Log.e("WebSocketService", "Service is being destroyed (in state $state). Goodbye!")
        disconnect()
    }

    fun connect() {
        // Only a fully disconnected service opens a new socket, so repeated binds or a scheduled
        // reconnect do nothing while Connecting, Connected or Authenticated.
        if (state == WSConnectionState.Disconnected) {
            resetSocket()
            state = WSConnectionState.Connecting
        }
    }

    /**
     * Shuts down the connection
     *
     */
    fun disconnect() {
        if (state != WSConnectionState.Disconnected) {
            state = WSConnectionState.Disconnecting
        }
        // 1000 is the normal-closure status code of the web socket protocol.
        socket?.close(1000, null)
        // Dropping the reference right away means the close callbacks for this socket no longer
        // match and are ignored, so the state is moved to Disconnected here.
        socket = null
        if (state == WSConnectionState.Disconnecting) {
            state = WSConnectionState.Disconnected
        }
    }

    /**
     * Closes the current socket, if any, and opens a new one
     *
     */
    private fun resetSocket() {
        // The old socket is closed and the reference cleared before the new one opens, so late
        // callbacks from the old socket fail the identity check in onConnectionLost.
        socket?.close(1000, null)
        socket = null

        val request = Request.Builder().url(host).build()
        // newWebSocket connects asynchronously, and the outcome arrives later through the
        // listener's onOpen or onFailure.
        socket = client.newWebSocket(request, listener)
    }

    /**
     * Websocket listener
     *
     */
    inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The socket is open but not yet authenticated. In this state only sends with the
            // Unauthenticated option pass send(), which is what sayHello uses.
            state = WSConnectionState.Connected
            sayHello()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.v("WebSocketService", "<<< $text")
            // Text that maps to a WSMessage subtype is used as that type. If the mapping throws,
            // the raw tree is wrapped in WSData so it still reaches the handler and listeners.
            val node = WiFiDeviceObjectMapper.readTree(text)
            val msg = runCatching { WiFiDeviceObjectMapper.treeToValue<WSMessage>(node, WSMessage::class.java) }
                .getOrDefault(WSData(node))
            // Responses are not broadcast. They only complete the pending send whose message_id
            // they echo, and resultHandler drops an unknown id.
            if (msg is WSResponse) {
                resultHandler.response(msg, sequence = msg.message_id)
            } else {
                WSMessageHandler.handle(msg)
                sendLocalBroadcast(Intent("wifi-devices.websocket.RECEIVED_MESSAGE").apply {
                    putExtra("device", msg.device)
                    putExtra("message", msg)
                })
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.i("WebSocketService", "Closed the connection (status: $code)")
            onConnectionLost(webSocket)
        }

        /**
         * onClosing and onClosed can both report the same socket. The first call clears the
         * reference, so the second finds no match and is ignored without logging.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            onConnectionLost(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.e("WebSocketService", "Socket connection lost: ${t::class.java}: ${t.message}")
            onConnectionLost(webSocket, t)
        }

        /**
         * Handles the loss of the current socket and schedules a reconnect unless it was closed on purpose
         *
         * @param socket the socket that was lost
         * @param error the cause, if any
         */
        private fun onConnectionLost(socket: WebSocket, error: Throwable? = null) {
            val previousState = state
            // Only the socket the service currently owns may change state. Callbacks from a
            // replaced or deliberately closed socket fall to the else branch.
            if (this@WebSocketService.socket == socket) {
                state = WSConnectionState.Disconnected
                val data = bundleOf("error" to error)
                // A loss before onOpen is reported as a failed connect and a later one as a
                // disconnect. Both carry the throwable under "error", which is null for orderly
                // closes.
                if (previousState == WSConnectionState.Connecting) {
                    sendLocalBroadcast("wifi-devices.websocket.CONNECT_FAILED", data)
                } else {
                    sendLocalBroadcast("wifi-devices.websocket.DISCONNECTED", data)
                }

                // Only a loss the service did not start triggers a reconnect. For example, with
                // previousState Authenticated and delaySeconds 3, connect() runs three seconds
                // later and acts only if the state is still Disconnected.
                if (previousState != WSConnectionState.Disconnecting) {
                    val delaySeconds = (1..4).shuffled().first()
                    runDelayedSeconds(delaySeconds) {
                        Log.i("WebSocketService", "- Automatic reconnect (${delaySeconds}s) -")
                        connect()
                    }
                    Log.w("WebSocketService", "Connection lost unexpectedly in state $previousState. Reconnecting in ${delaySeconds}s")
                }
                // Cleared after the reconnect is scheduled, so later callbacks for this socket are
                // ignored.
                this@WebSocketService.socket = null
            } else {
                // A non-null socket here means a newer socket has already replaced this one. With
                // no socket at all, the event is dropped silently.
                if (this@WebSocketService.socket != null) {
                    Log.w("WebSocketService", "Ignoring error for unknown socket: $error")
                }
            }
        }
    }

    /**
     * Say hello to the other side
     *
     * @param retriesLeft
     */
    internal fun sayHello(retriesLeft: Int = 3) {
        // The hello identifies the app and its protocol compatibility. It carries a token fetched
        // by blocking the calling thread until the provider returns.
        val msg = WSHello()
        msg.source = AppContext.appName
        msg.version = AppContext.appUserAgent
        msg.compatibility = COMPATIBILITY
        msg.token = runBlocking { AppContext.tokenProvider.getToken() }

        // The Unauthenticated option lets this request pass send() while the state is only
        // Connected.
        send(msg, setOf(WSSendOption.Unauthenticated)) { response, error ->
            fun connectionFailed() {
                sendLocalBroadcast("wifi-devices.websocket.CONNECT_FAILED", bundleOf("response" to response, "error" to error))
                disconnect()
            }
            if (response != null) {
                if (response.isSuccess) {
                    authSucceeded()
                } else {
                    // Retries unless the server reports a failed dependency or the retries are
                    // used up. Starting from 3, hellos go out with 3, 2, 1 and 0 retries left,
                    // four attempts in all. An unauthorized status invalidates the token before
                    // the retry.
                    if (response.status != WSResponseStatus.failedDependencyError && retriesLeft != 0) {
                        if (response.status == WSResponseStatus.unAuthorizedError) {
                            AppContext.tokenProvider.invalidateToken()
                        }
                        Log.w("WebSocketService", "Hello failed with status ${response.status}. Retrying ($retriesLeft)")
                        runImmediate { sayHello(retriesLeft - 1) }
                    } else {
                        connectionFailed()
                    }
                }
            } else {
                // A null response, such as the NotConnected error send gives once the state has
                // left Connected, fails at once without a retry.
                Log.w("WebSocketService", "Hello failed with error $error.")
                connectionFailed()
            }
        }
    }

    /**
     * Authentication successful, renew all subscriptions and send the queued operations
     *
     */
    internal fun authSucceeded() {
        // The state must be Authenticated before replaying, because subscribe and the flushed
        // sends only go out in that state.
        state = WSConnectionState.Authenticated
        // The list is copied and cleared because subscribe() rejects ids already present.
        // Re-adding each id lets it send a fresh Subscribe request.
        subscriptions.toList().also {
            subscriptions.clear()
            it.forEach { device ->
                subscribe(device)
            }
        }
        flushOperationsQueue()
        sendLocalBroadcast("wifi-devices.websocket.CONNECTED")
    }

    /**
     * Whether a specific device's messages are subscribed to
     *
     * @param device
     */
    fun isSubscribed(device: String): Boolean = subscriptions.contains(device)

    /**
     * Subscribe to a specific device's messages
     *
     * @param device
     */
    fun subscribe(device: String): Boolean {
        // A duplicate returns false and sends nothing. True means the id is recorded, even if its
        // request is only sent later.
        if (isSubscribed(device)) {
            Log.d("WebSocketService", "Duplicate subscription requested for $device")
            return false
        }
        // Added before any request, so a call made while not authenticated is remembered and later
        // sent by authSucceeded.
        subscriptions.add(device)

        val callback: (response: WSResponse?, error: Throwable?) -> Unit = { response, error ->
            if (response == null || !response.isSuccess) {
                // A failed subscription is forgotten so it is not replayed on the next reconnect.
                // Listeners receive the device, response and error.
                this.subscriptions.remove(device)
                Log.w("WebSocketService", "Failed to subscribe to $device: $error $response")
                sendLocalBroadcast(Intent("wifi-devices.websocket.SUBSCRIBE_FAILED").apply {
                    putExtra("device", device)
                    putExtra("response", response)
                    putExtra("error", error)
                })
            } else {
                Log.i("WebSocketService", "Successfully subscribed to $device")
                sendLocalBroadcast(Intent("wifi-devices.websocket.SUBSCRIBED").apply {
                    putExtra("device", device)
                    putExtra("response", response)
                })
            }
        }
        // When not authenticated, nothing is sent and the callback never runs now. The recorded id
        // is subscribed after the next successful hello.
        if (state == WSConnectionState.Authenticated) {
            val subscribe = WSSubscription.Subscribe()
            subscribe.device = device
            send(subscribe, callback = callback)
        }
        return true
    }

    /**
     * Unsubscribe from a specific device's messages
     *
     * @param device
     */
    fun unsubscribe(device: String): Boolean {
        if (!isSubscribed(device)) {
            Log.w("WebSocketService", "Duplicate unsubscribe requested for $device")
            return false
        }
        // Removed locally at once, whatever the server later answers. While not authenticated no
        // Unsubscribe is sent, and since the id is no longer listed, none is replayed.
        subscriptions.remove(device)

        val callback: (response: WSResponse?, error: Throwable?) -> Unit = { response, error ->
            if (response == null || !response.isSuccess) {
                sendLocalBroadcast(Intent("wifi-devices.websocket.UNSUBSCRIBE_FAILED").apply {
                    putExtra("device", device)
                    putExtra("response", response)
                    putExtra("error", error)
                })
            } else {
                sendLocalBroadcast(Intent("wifi-devices.websocket.UNSUBSCRIBED").apply {
                    putExtra("device", device)
                    putExtra("response", response)
                })
            }
        }
        if (state == WSConnectionState.Authenticated) {
            val sub = WSSubscription.Unsubscribe()
            sub.device = device
            send(sub, callback = callback)
        }
        return true
    }

    /**
     * Sends the given request to the other host
     *
     * @param message
     * @param options
     * @param callback
     */
    fun send(message: WSMessage, options: Set<WSSendOption> = emptySet(), callback: (WSResponse?, Throwable?) -> Unit) {
        // Unauthenticated sends pass only in the Connected state, before the hello succeeds. Once
        // the state is Authenticated, every send passes.
        val unauthed = options.contains(WSSendOption.Unauthenticated) && state == WSConnectionState.Connected
        if (state != WSConnectionState.Authenticated && !unauthed) {
            // Otherwise the message is queued for the flush after authentication, or the callback
            // fails immediately with NotConnected.
            if (options.contains(WSSendOption.QueueWhenNotConnected)) {
                appendOperation(WSOperation(WSOperation.OperationType.Send, message, callback))
            } else {
                callback(null, WebSocketError.NotConnected())
            }
            return
        }

        // The id is assigned and the callback registered before sending, so even a fast response
        // finds its entry.
        message.message_id = sequencer.next()
        resultHandler.register(WSOperation(WSOperation.OperationType.Send, message, callback))

        WiFiDeviceObjectMapper.writeValueAsString(message).also {
            // Hello messages carry the auth token, so their content is not logged
            Log.v("WebSocketService", ">>> ${if (message is WSHello) "hello" else it}")
            socket?.send(it)
        }
    }

    /**
     *
     * Operation queuing
     *
     * @param operation
     */
    private fun appendOperation(operation: WSOperation) {
        operations.add(operation)
    }

    private fun flushOperationsQueue() {
        // The queue is copied and cleared before resending. Each item goes back through send()
        // with QueueWhenNotConnected, so if the state has dropped again it is re-queued rather
        // than failed.
        operations.toList().also {
            operations.clear()
            it.forEach { operation ->
                when (operation.type) {
                    WSOperation.OperationType.Send -> {
                        send(operation.obj, setOf(WSSendOption.QueueWhenNotConnected), operation.callback)
                    }
                    else -> {
                        // Only Send operations are replayed; other types are logged and dropped.
                        Log.w("WebSocketService", "Don't know how to process queued ${operation.type}")
                    }
                }
            }
        }
    }

}
