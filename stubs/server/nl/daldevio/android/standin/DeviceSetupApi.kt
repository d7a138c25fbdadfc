/*
 * STAND-IN part: a device's own HTTP API while it is in setup mode, which
 * LocalDeviceSetupClient reaches at BaseUrl.adHocUrl(). Paths and fields follow that client; no token:
 *   GET  handshake      -> {"product_type", "product_name", "mac_address", "firmware_version"}
 *   POST api/challenge  {"challenge"} -> {"challenge", "response": hex HMAC-SHA256 of the challenge under
 *                       the device's secret}; the device keeps both as "challenge" and "challenge_response"
 *   GET  wifi/networks  -> [{"ssid", "strength", "secured"}] as the device scans them
 *   POST wifi/connect   {"ssid", "password"} -> 204 for a network in range with its own password (else 400)
 * Every call gets 503 while no device is in setup mode. StandInState.setupDevice = {"product_type",
 * "product_name", "mac_address", "firmware_version", "secret", "networks": [{"ssid", "strength", "secured",
 * "password"}], "state": the state it reports once online, optional}. After a good connect the device leaves
 * setup mode and joins StandInState.devices as "<type>/<mac>" (its "device" and "identifier"), online on that
 * network with that state and not yet linked to an account (no "account"); it keeps its "mac_address", "secret"
 * and the challenge it answered, which linking checks.
 */
package nl.daldevio.android.standin

import com.fasterxml.jackson.databind.node.ObjectNode
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The answer a device with [secret] gives to [challenge]. */
fun challengeResponse(secret: String, challenge: String): String =
    Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        .doFinal(challenge.toByteArray()).joinToString("") { "%02x".format(it) }

fun StandInServer.installDeviceSetupApi() {
    fun device(): ObjectNode = state.setupDevice ?: throw Refusal(503, "no device in setup mode")

    route("GET", "/handshake") {
        val device = device()
        StandInServer.json(StandInServer.obj(*listOf("product_type", "product_name", "mac_address", "firmware_version")
            .map { it to device.path(it).asText() }.toTypedArray()))
    }

    route("POST", "/api/challenge") { call ->
        val device = device()
        val challenge = call.body.path("challenge").asText()
        val response = challengeResponse(device.path("secret").asText(), challenge)
        device.put("challenge", challenge).put("challenge_response", response)
        StandInServer.json(StandInServer.obj("challenge" to challenge, "response" to response))
    }

    route("GET", "/wifi/networks") {
        StandInServer.json(device().path("networks").map { network ->
            StandInServer.obj("ssid" to network.path("ssid").asText(), "strength" to network.path("strength").asInt(),
                "secured" to network.path("secured").asBoolean(true))
        })
    }

    route("POST", "/wifi/connect") { call ->
        val device = device()
        val ssid = call.body.path("ssid").asText()
        val network = device.path("networks").firstOrNull { it.path("ssid").asText() == ssid }
            ?: throw Refusal(400, "$ssid is not in range")
        if (network.path("secured").asBoolean(true) && network.path("password").asText() != call.body.path("password").asText()) {
            throw Refusal(400, "wrong password for $ssid")
        }
        val type = device.path("product_type").asText()
        val id = "$type/${device.path("mac_address").asText()}"
        state.devices[id] = StandInServer.obj("type" to type, "device" to id, "identifier" to id, "name" to device.path("product_name").asText(),
            "online" to true, "version" to device.path("firmware_version").asText(), "wifi_ssid" to ssid,
            "wifi_strength" to network.path("strength").asInt(), "state" to (device.get("state")?.deepCopy() ?: StandInServer.obj()),
            "mac_address" to device.path("mac_address").asText(), "secret" to device.path("secret").asText(),
            "challenge" to device.path("challenge").asText(null), "challenge_response" to device.path("challenge_response").asText(null))
        state.setupDevice = null
        StandInServer.status(204)
    }
}
