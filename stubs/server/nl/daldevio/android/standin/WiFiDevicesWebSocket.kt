/*
 * STAND-IN part: the app's websocket at wss://app-ws.vendor.example/ws, here ws://127.0.0.1:<port>/ws, that both
 * the wifidevices WebSocketService (compatibility 3, frames of WSMessage) and the climate
 * WebSocketService (compatibility 2, frames of its WebSocketMessage) open. Every frame has a "type":
 *   hello              {token, compatibility, source, version, os, message_id} -> response: 200, 401 for an
 *                      unknown token, 424 for a compatibility below 2
 *   subscribe_device   {device, message_id} -> response (200; 401 before hello, 404 for an unknown device,
 *                      403 for another account's), then the device's frame
 *   unsubscribe_device {device, message_id} -> response 200
 *   json_patch         {device, patch (RFC 6902), message_id} -> response (200; 400 when the patch does not
 *                      apply); the patched device's frame goes to every subscriber of that device, to a
 *                      climate app (compatibility 2) the json_patch itself {device, patch}
 *   response           {message_id, device, status, details}
 *   device frame       {"type": <device type>, "device", "name", "online", "model", "version", "wifi_ssid",
 *                      "wifi_strength", "external_info", "state": {...}} from StandInState.devices
 */
package nl.daldevio.android.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.flipkart.zjsonpatch.CompatibilityFlags
import com.flipkart.zjsonpatch.JsonPatch
import java.util.EnumSet
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

private val deviceFields = listOf("type", "device", "name", "online", "model", "version", "wifi_ssid",
    "wifi_strength", "external_info", "state")

fun StandInServer.installWiFiDevicesWebSocket() {
    val sessions = CopyOnWriteArrayList<WiFiDevicesSession>()
    route("GET", "/ws") { MockResponse().withWebSocketUpgrade(WiFiDevicesSession(state, sessions)) }
}

private class WiFiDevicesSession(
    val state: StandInState,
    val sessions: MutableList<WiFiDevicesSession>
) : WebSocketListener() {
    private var socket: WebSocket? = null
    private var token: String? = null
    private var compatibility = 0
    private val subscribed: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
        sessions += this
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        sessions -= this
        webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        sessions -= this
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        val frame = StandInServer.mapper.readTree(text)
        val id = frame.path("device").asText()
        var after: (() -> Unit)? = null
        val status = try {
            when (frame.path("type").asText()) {
                "hello" -> hello(frame)
                "subscribe_device" -> {
                    val device = device(id)
                    subscribed += id
                    after = { send(view(device)) }
                }
                "unsubscribe_device" -> subscribed -= id
                "json_patch" -> {
                    val device = device(id)
                    val patched = synchronized(device) {
                        val view = JsonPatch.apply(frame.path("patch"), view(device),
                            EnumSet.of(CompatibilityFlags.ALLOW_MISSING_TARGET_OBJECT_ON_REPLACE))
                        deviceFields.drop(2).forEach { field -> view.get(field)?.let { device.set<JsonNode>(field, it) } }
                        view(device)
                    }
                    val patch = StandInServer.obj("type" to "json_patch", "device" to id, "patch" to frame.path("patch"))
                    after = { sessions.filter { id in it.subscribed }.forEach { it.send(if (it.compatibility < 3) patch else patched) } }
                }
                else -> throw Refusal(400, "unknown type ${frame.path("type").asText()}")
            }
            200 to null
        } catch (e: Refusal) {
            e.code to e.message
        } catch (e: Exception) {
            400 to e.toString()
        }
        send(StandInServer.obj("type" to "response", "message_id" to frame.path("message_id").numberValue(),
            "device" to id.ifEmpty { null }, "status" to status.first, "details" to status.second))
        after?.invoke()
    }

    private fun hello(frame: JsonNode) {
        if (frame.path("compatibility").asInt() < 2) throw Refusal(424, "compatibility 2 or later needed")
        val token = frame.path("token").asText()
        state.emailForToken(token) ?: throw Refusal(401, "unknown token")
        this.token = token
        compatibility = frame.path("compatibility").asInt()
    }

    private fun device(id: String): ObjectNode {
        if (token == null) throw Refusal(401, "say hello first")
        return state.ownedDevice(token, id)
    }

    private fun view(device: ObjectNode): ObjectNode = StandInServer.mapper.createObjectNode().also { view ->
        synchronized(device) { deviceFields.forEach { field -> device.get(field)?.let { view.set<JsonNode>(field, it.deepCopy()) } } }
    }

    private fun send(frame: JsonNode) {
        socket?.send(StandInServer.mapper.writeValueAsString(frame))
    }
}
