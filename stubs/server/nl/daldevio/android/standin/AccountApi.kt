/*
 * STAND-IN part: the cloud account API, called by the app's link.library
 * (EasyOnlineRequestHandler, EasyOnlineTokenRequest, LoginTask, SignUpTask). No app code fixes its paths, so the
 * library and this stand-in share the plain REST/JSON shape below. The library's base URL is
 * CloudConnection.setBaseUrl(<stand-in url> + "cloud/").
 *
 * Accounts are known by e-mail and authenticated with HTTP Basic "<e-mail>:<hashed password>" (the app only ever
 * holds the hash). A missing account or a wrong hash gets 401.
 *   POST /cloud/account                  {"name","email","country","language","source","newsletter","mailingOptions"}
 *                                        -> 201 {"hashed_password"}; the stand-in makes the password, keeps
 *                                        its SHA-256 hex as the hash and records a welcome mail with it;
 *                                        409 when the e-mail has an account
 *   POST /cloud/auth/token               (Basic) -> {"token"}: an account token, as the websocket and the
 *                                        notification server take it (state.tokens)
 *   GET  /cloud/account                  (Basic) -> {"email","name"}
 *   PUT  /cloud/account                  (Basic) {"name"} -> {"email","name"}
 *   POST /cloud/account/password-recovery {"email"} -> 200 {} and a reset mail recorded; 404 for no account
 *   GET  /cloud/devices                  (Basic) -> {"devices":[{"identifier","name","type","endpoint"}],
 *                                        "device_link_challenge"}: a new challenge each time, kept on the account
 *   PUT  /cloud/devices/{identifier}     (Basic, identifier URL-encoded: it holds a "/") {"name"} -> the device
 *   DELETE /cloud/devices/{identifier}   (Basic) -> {"identifier"}; the device leaves the account
 *   POST /cloud/devices/link             (Basic) {"type","mac_address","challenge","challenge_response"}
 *                                        -> {"name","identifier","token"}. 403 unless the challenge is the
 *                                        account's latest; 404 while no device has that MAC address, 503 while
 *                                        it is not online; 403 unless the device gave that response to that
 *                                        challenge (its "challenge"/"challenge_response" fields)
 *   GET  /cloud/web-url?app=&target=&locale= (Basic) -> {"url"}: <stand-in>/web/<target>?app=&locale=&account=
 * Types on the wire: fan, heater, dehumidifier, heaterfan, airconditioner, purifier, infraredheater, aircooler
 * (others read as unknown). A device of state.devices belongs to the account named in its "account" field; a
 * device that finished its Wi-Fi setup has "mac_address", "online": true and the challenge it answered.
 */
package nl.daldevio.android.standin

import com.fasterxml.jackson.databind.node.ObjectNode
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import nl.daldevio.android.standin.StandInServer.Companion.json
import nl.daldevio.android.standin.StandInServer.Companion.obj

fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** An error answer; it carries a body, as Volley's HurlStack cannot read an empty error body. */
private fun fail(code: Int) = json(obj("error" to code), code)

fun StandInServer.installAccountApi() {
    /** The account that the request's Basic credentials name, if the hash is right. */
    fun account(call: StandInServer.Call): ObjectNode? {
        val basic = call.header("Authorization")?.takeIf { it.startsWith("Basic ") } ?: return null
        val (email, hash) = String(Base64.getDecoder().decode(basic.removePrefix("Basic "))).split(":", limit = 2)
        return state.accounts[email]?.takeIf { it.path("hashed_password").asText() == hash }
    }
    fun authorized(call: StandInServer.Call, answer: (ObjectNode) -> okhttp3.mockwebserver.MockResponse) =
        account(call)?.let(answer) ?: fail(401)
    fun accountInfo(account: ObjectNode) = obj("email" to account.path("email").asText(), "name" to account.path("name").asText())
    fun deviceJson(device: ObjectNode) = obj("identifier" to device.path("identifier").asText(), "name" to device.path("name").asText(),
        "type" to device.path("type").asText(), "endpoint" to (device.path("endpoint").textValue() ?: url))
    fun ownDevice(call: StandInServer.Call, account: ObjectNode): ObjectNode? =
        state.devices[URLDecoder.decode(call.params.getValue("identifier"), "UTF-8")]
            ?.takeIf { it.path("account").asText() == account.path("email").asText() }

    route("POST", "/cloud/account") { call ->
        val email = call.body.path("email").asText()
        if (email.isEmpty()) return@route fail(400)
        if (state.accounts.containsKey(email)) return@route fail(409)
        val password = UUID.randomUUID().toString().take(10)
        val account = (call.body.deepCopy() as ObjectNode).put("hashed_password", sha256Hex(password))
        state.accounts[email] = account
        state.mails += obj("to" to email, "subject" to "welcome", "password" to password)
        json(obj("hashed_password" to sha256Hex(password)), 201)
    }
    route("POST", "/cloud/auth/token") { call ->
        authorized(call) { account ->
            val token = UUID.randomUUID().toString()
            state.tokens[token] = account.path("email").asText()
            json(obj("token" to token))
        }
    }
    route("GET", "/cloud/account") { call -> authorized(call) { json(accountInfo(it)) } }
    route("PUT", "/cloud/account") { call ->
        authorized(call) { account -> account.put("name", call.body.path("name").asText()); json(accountInfo(account)) }
    }
    route("POST", "/cloud/account/password-recovery") { call ->
        val email = call.body.path("email").asText()
        if (!state.accounts.containsKey(email)) return@route fail(404)
        state.mails += obj("to" to email, "subject" to "password-reset")
        json(obj())
    }
    route("GET", "/cloud/devices") { call ->
        authorized(call) { account ->
            val email = account.path("email").asText()
            val challenge = UUID.randomUUID().toString()
            account.put("device_link_challenge", challenge)
            val devices = state.devices.values.filter { it.path("account").asText() == email }.map { deviceJson(it) }
            json(obj("devices" to devices, "device_link_challenge" to challenge))
        }
    }
    route("POST", "/cloud/devices/link") { call ->
        authorized(call) { account ->
            val body = call.body
            val challenge = body.path("challenge").asText()
            val device = state.devices.values.firstOrNull { it.path("mac_address").asText() == body.path("mac_address").asText() }
            when {
                challenge.isEmpty() || account.path("device_link_challenge").asText() != challenge -> fail(403)
                device == null -> fail(404)
                !device.path("online").asBoolean() -> fail(503)
                device.path("challenge").asText() != challenge ||
                    device.path("challenge_response").asText() != body.path("challenge_response").asText() -> fail(403)
                else -> {
                    val token = UUID.randomUUID().toString()
                    device.put("account", account.path("email").asText()).put("token", token)
                    if (!device.hasNonNull("type")) device.put("type", body.path("type").asText())
                    if (!device.hasNonNull("name")) device.put("name", device.path("type").asText())
                    json(obj("name" to device.path("name").asText(), "identifier" to device.path("identifier").asText(), "token" to token))
                }
            }
        }
    }
    route("PUT", "/cloud/devices/{identifier}") { call ->
        authorized(call) { account ->
            ownDevice(call, account)?.let { device -> device.put("name", call.body.path("name").asText()); json(deviceJson(device)) } ?: fail(404)
        }
    }
    route("DELETE", "/cloud/devices/{identifier}") { call ->
        authorized(call) { account ->
            ownDevice(call, account)?.let { device -> device.remove("account"); json(obj("identifier" to device.path("identifier").asText())) } ?: fail(404)
        }
    }
    route("GET", "/cloud/web-url") { call ->
        authorized(call) { account ->
            val page = call.request.requestUrl!!.newBuilder().encodedPath("/web/" + call.query["target"]).query(null)
                .addQueryParameter("app", call.query["app"]).addQueryParameter("locale", call.query["locale"])
                .addQueryParameter("account", account.path("email").asText()).build()
            json(obj("url" to page.toString()))
        }
    }
}
