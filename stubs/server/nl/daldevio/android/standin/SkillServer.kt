/*
 * STAND-IN part: the skill server (ClimateApi, base "https://climate-skill.example/", which
 * Hosts.kt sends here with the path kept), and the Amazon sign-in page that the skill's web fallback opens (a
 * sign-in service: a plain stand-in). Paths and bodies are the app's (ClimateApi.kt and the skill models). Every
 * skill call needs "Authorization: Bearer <account token>" with a token of state.tokens, else 401.
 *   GET  /skill -> {"stage","isLinked","appToAppUrl","appToAppFallbackUrl"}: the account's link, and where Amazon
 *        authorizes the skill for it (Alexa app / web), each with a new state kept on the account
 *   POST /skill/link {"authorizationCode"}: 204, the account is linked, when Amazon issued that code for a state
 *        of this account; else 400
 *   POST /skill/unlink: 204, the account's link is gone
 *   POST /skill/authorize {"clientId","responseType","state","redirectUri","action"} -> {"alexaAppUrl"}: the
 *        redirect URI with the state and a code for this account ("allow"), or error=access_denied ("deny")
 *   GET  /amazon/ap/oa?client_id=&response_type=code&redirect_uri=&state=: Amazon's sign-in page with the user
 *        signed in and allowing: 302 to the redirect URI with a new code and the state
 * Kept on the account: "alexa_state" (the newest state) and "alexa_link" (the code it was linked with).
 */
package nl.daldevio.android.standin

import java.util.UUID
import nl.daldevio.android.standin.StandInServer.Companion.json
import nl.daldevio.android.standin.StandInServer.Companion.obj
import nl.daldevio.android.standin.StandInServer.Companion.status
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Where Amazon sends the user back to: the deep link that MainActivity takes (see the manifest). */
const val ALEXA_REDIRECT_URI = "https://climate-skill.example/alexa"
const val ALEXA_CLIENT_ID = "alexa-skill-climate"

fun StandInServer.installSkillServer() {
    fun account(call: StandInServer.Call) =
        state.tokens[call.bearer ?: ""]?.let { state.accounts[it] } ?: throw Refusal(401, "unknown token")
    fun authorizeUrl(path: String, skillState: String) = (url + path).toHttpUrl().newBuilder()
        .addQueryParameter("client_id", ALEXA_CLIENT_ID).addQueryParameter("response_type", "code")
        .addQueryParameter("redirect_uri", ALEXA_REDIRECT_URI).addQueryParameter("state", skillState).build().toString()

    route("GET", "/skill") { call ->
        val account = account(call)
        val skillState = UUID.randomUUID().toString()
        account.put("alexa_state", skillState)
        json(obj("stage" to "live", "isLinked" to account.has("alexa_link"),
            "appToAppUrl" to authorizeUrl("amazon/spa/skill-account-linking-consent", skillState),
            "appToAppFallbackUrl" to authorizeUrl("amazon/ap/oa", skillState)))
    }
    route("POST", "/skill/link") { call ->
        val account = account(call)
        val code = call.body.path("authorizationCode").asText()
        if (code.isEmpty() || state.alexaCodes[code] != account.path("alexa_state").asText()) return@route status(400, "unknown code")
        state.alexaCodes.remove(code)
        account.put("alexa_link", code)
        status(204)
    }
    route("POST", "/skill/unlink") { call ->
        account(call).remove("alexa_link")
        status(204)
    }
    route("POST", "/skill/authorize") { call ->
        account(call)
        val body = call.body
        val back = body.path("redirectUri").asText().toHttpUrl().newBuilder().addQueryParameter("state", body.path("state").asText())
        if (body.path("action").asText() == "allow") back.addQueryParameter("code", UUID.randomUUID().toString())
        else back.addQueryParameter("error", "access_denied")
        json(obj("alexaAppUrl" to back.build().toString()))
    }
    route("GET", "/amazon/ap/oa") { call ->
        val code = UUID.randomUUID().toString()
        state.alexaCodes[code] = call.query["state"] ?: ""
        val back = (call.query["redirect_uri"] ?: "").toHttpUrl().newBuilder()
            .addQueryParameter("code", code).addQueryParameter("state", call.query["state"]).build()
        status(302).setHeader("Location", back.toString())
    }
}
