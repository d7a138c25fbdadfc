/*
 * STAND-IN: replaces every server the app and its libraries talk to, which cannot be had here: the cloud
 * account API, the per-device API, both websockets, the notification server, the skill server, the firmware
 * API, the animation host and a device's own setup API while it is in setup mode. It is test scope: tests
 * and the start command run it in-process.
 *
 * One okhttp MockWebServer on 127.0.0.1 at a free port. A Dispatcher routes each request on its method and
 * path to the handler that one part of the stand-in registered (one file per server, each with an
 * `install` function called from [StandInServer.start]). State lives in memory in [StandInState]; handlers
 * answer from that state and from what the request carries, never with canned answers.
 *
 * Where the app's code fixes a path, field or status code, the handlers follow it. Where only a missing
 * library class of this project decides it, the library and the stand-in share one plain REST/JSON shape,
 * written down at the top of that part's file.
 */
package nl.daldevio.android.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInServer {
    /** A request as a handler sees it: the recorded request, the path's `{name}` parts and the query. */
    class Call(val request: RecordedRequest, val params: Map<String, String>) {
        val query: Map<String, String> = request.requestUrl?.let { url ->
            url.queryParameterNames.associateWith { url.queryParameter(it) ?: "" }
        } ?: emptyMap()
        val bodyText: String by lazy { request.body.readUtf8() }
        val body: JsonNode by lazy { if (bodyText.isBlank()) mapper.createObjectNode() else mapper.readTree(bodyText) }
        fun header(name: String): String? = request.getHeader(name)
        /** The token of an `Authorization: Bearer <token>` header. */
        val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()
    }

    private class Route(val method: String, val regex: Regex, val names: List<String>, val handler: (Call) -> MockResponse)

    private val routes = mutableListOf<Route>()
    private val server = MockWebServer()
    val state = StandInState()
    /** Every request handled, in order, so tests can see what the app sent (copy-on-write: read while requests come in). */
    val requests: MutableList<RecordedRequest> = java.util.concurrent.CopyOnWriteArrayList()

    /**
     * Registers [handler] for [method] and [path]; `{name}` in the path matches one path segment,
     * `{name*}` one or more (device identifiers may hold a slash).
     */
    fun route(method: String, path: String, handler: (Call) -> MockResponse) {
        val names = Regex("\\{(\\w+)\\*?}").findAll(path).map { it.groupValues[1] }.toList()
        val regex = Regex(path.replace(Regex("\\{\\w+\\*}"), "(.+)").replace(Regex("\\{\\w+}"), "([^/]+)"))
        routes += Route(method, regex, names, handler)
    }

    fun start(): StandInServer {
        installAccountApi()
        installNotificationApi()
        installFirmwareApi()
        installScheduleService()
        installWiFiDevicesWebSocket()
        installDeviceSetupApi()
        installSkillServer()
        installClimateDeviceApi()
        installAnimationHost()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.requestUrl?.encodedPath ?: return status(400)
                for (route in routes) {
                    if (route.method != request.method) continue
                    val match = route.regex.matchEntire(path) ?: continue
                    val params = route.names.zip(match.groupValues.drop(1)).toMap()
                    return try {
                        route.handler(Call(request, params))
                    } catch (e: Refusal) {
                        status(e.code, e.message ?: "")
                    } catch (e: Exception) {
                        status(400, e.toString())
                    }
                }
                return status(404, "no route for ${request.method} $path")
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** The stand-in's base URL, ending in a slash. */
    val url: String get() = "http://$host:$port/"
    /** Always the address it listens on, never a name that could resolve elsewhere. */
    val host: String get() = "127.0.0.1"
    val port: Int get() = server.port

    fun shutdown() = server.shutdown()

    companion object {
        val mapper: ObjectMapper = ObjectMapper()
        val json: JsonNodeFactory = JsonNodeFactory.instance

        fun status(code: Int, text: String = ""): MockResponse = MockResponse().setResponseCode(code).setBody(text)

        fun json(body: Any, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json")
            .setBody(if (body is String) body else mapper.writeValueAsString(body))

        fun obj(vararg pairs: Pair<String, Any?>): ObjectNode = mapper.valueToTree(mapOf(*pairs))
    }
}

/** The stand-in's memory; each part of the stand-in keeps what it serves here. */
class StandInState {
    /** Accounts by e-mail; `token` holds the token that the account's requests carry. */
    val accounts: MutableMap<String, ObjectNode> = java.util.concurrent.ConcurrentHashMap()
    /**
     * Devices by identifier, with their type, name, state, schedules, timezone and firmware version:
     * `{"type", "device" (identifier), "name", "online", "model", "version" (firmware), "wifi_ssid",
     * "wifi_strength", "external_info", "state": {...}, "account" (owner's e-mail, absent while not
     * linked), "schedules": [...], "timezone"}`.
     */
    val devices: MutableMap<String, ObjectNode> = java.util.concurrent.ConcurrentHashMap()
    /** Account tokens issued, to the e-mail of their account. */
    val tokens: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    /** Mails sent to accounts, in order ("to", "subject", ...). */
    val mails: MutableList<ObjectNode> = java.util.Collections.synchronizedList(mutableListOf())
    /** The newest firmware version per device type (`heater`, ...). */
    val latestFirmware: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    /** The device that is in setup mode, with its handshake fields, `secret` and `networks`; see DeviceSetupApi.kt. */
    @Volatile var setupDevice: ObjectNode? = null
    /** Authorization codes that Amazon's sign-in page issued, to the skill state they answer; see SkillServer.kt. */
    val alexaCodes: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    /** The animation version published on the animation host; see AnimationHost.kt. */
    @Volatile var animationVersion: String? = null

    /** The e-mail of the account whose token is [token], if any. */
    fun emailForToken(token: String?): String? = token?.let { tokens[it] }

    /** The device [id] when [token] is its owner's; else refuses with 401, 404 or 403. */
    fun ownedDevice(token: String?, id: String): ObjectNode {
        val email = emailForToken(token) ?: throw Refusal(401, "unknown token")
        val device = devices[id] ?: throw Refusal(404, "no device $id")
        if (device.path("account").asText() != email) throw Refusal(403, "device $id is not on this account")
        return device
    }
}

/** Thrown by a handler to answer with [code]. */
class Refusal(val code: Int, message: String) : Exception(message)
