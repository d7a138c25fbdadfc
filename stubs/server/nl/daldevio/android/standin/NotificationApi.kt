/*
 * STAND-IN part: the notification server, called by the notification library's requests
 * (BaseNotificationRequest and its subclasses). Their paths and bodies are the app's; the app's fixed base
 * "https://push.vendor.example/" reaches this part as <stand-in url>/push/ (tests hand the request queue a URL
 * rewriter). Every call needs "Authorization: Bearer <account token>" with a token of state.tokens, else 401
 * (the app's first call goes out with an empty token and logs in on that 401).
 *   POST   /push/registry/{projectId}/{appId}/{deviceId}  {"protocol","name","token"}: the phone is registered
 *   DELETE /push/registry/{projectId}/{appId}/{deviceId}
 *   GET    /push/settings/{projectId}/{appId}/{identifier} -> {"project_id","app_id","identifier","notifications"}
 *   POST   /push/settings/{projectId}/{appId}/{identifier} {"notifications":[...]}: the enabled set, answered
 * Registrations and settings are kept on the account, under "push_registry" and "push_settings".
 */
package nl.daldevio.android.standin

import com.fasterxml.jackson.databind.node.ObjectNode
import nl.daldevio.android.standin.StandInServer.Companion.json
import nl.daldevio.android.standin.StandInServer.Companion.obj

/** An error answer, with a body (see AccountApi.kt). */
private fun fail(code: Int) = json(obj("error" to code), code)

fun StandInServer.installNotificationApi() {
    fun withAccount(call: StandInServer.Call, answer: (ObjectNode) -> okhttp3.mockwebserver.MockResponse) =
        state.tokens[call.bearer ?: ""]?.let { state.accounts[it] }?.let(answer) ?: fail(401)
    fun ObjectNode.table(name: String): ObjectNode = (get(name) as? ObjectNode) ?: putObject(name)
    /** "projectId/appId/id" from the path; an appliance identifier holds a "/" of its own, unencoded. */
    fun key(call: StandInServer.Call) = call.request.requestUrl!!.encodedPath.split("/", limit = 4)[3]

    route("POST", "/push/registry/{projectId}/{appId}/(.+)") { call ->
        withAccount(call) { account -> account.table("push_registry").set<ObjectNode>(key(call), call.body); json(obj()) }
    }
    route("DELETE", "/push/registry/{projectId}/{appId}/(.+)") { call ->
        withAccount(call) { account -> account.table("push_registry").remove(key(call)); json(obj()) }
    }
    fun settings(call: StandInServer.Call, account: ObjectNode) = obj(
        "project_id" to call.params["projectId"], "app_id" to call.params["appId"], "identifier" to key(call).split("/", limit = 3)[2],
        "notifications" to (account.table("push_settings").get(key(call)) ?: StandInServer.json.arrayNode()))
    route("GET", "/push/settings/{projectId}/{appId}/(.+)") { call ->
        withAccount(call) { account -> json(settings(call, account)) }
    }
    route("POST", "/push/settings/{projectId}/{appId}/(.+)") { call ->
        withAccount(call) { account ->
            account.table("push_settings").set<ObjectNode>(key(call), call.body.path("notifications"))
            json(settings(call, account))
        }
    }
}
