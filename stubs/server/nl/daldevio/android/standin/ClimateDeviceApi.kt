/*
 * STAND-IN part: the per-device API of a climate device (ClimateRequestHandler of the app's link.library). A
 * device's endpoint in the device list is the stand-in's root, so its calls come to /devices/...; a connection
 * without an endpoint uses the cloud's base URL, so the same calls also answer under /cloud/devices/.... No app
 * code fixes the paths; the library and this part share the shape below. HTTP Basic "<e-mail>:<hashed password>"
 * of the account that owns the device (401 for a wrong account or hash, 404 for no such device, 403 for another
 * account's). {identifier} is URL-encoded (it holds a "/").
 *   GET    devices/{identifier}/schedules         -> [task]
 *   POST   devices/{identifier}/schedules         task -> 201 the task with its new "id"
 *   PUT    devices/{identifier}/schedules/{task}  task -> the stored task (404 for an unknown task)
 *   DELETE devices/{identifier}/schedules/{task}  -> 204 (404 for an unknown task)
 *   GET    devices/{identifier}/timezone          -> {"timezone"} (the device's "timezone", UTC when not set)
 *   PUT    devices/{identifier}/timezone          {"timezone"} -> {"timezone"} (400 for an unknown zone ID)
 *   GET    devices/{identifier}/firmware          -> {"version"} (the device's "version")
 * task = {"id", "name", "on": event, "off": event, "days": ["Monday", ...], "state": {...}},
 * event = {"event": "time" | "sunrise" | "sunset", "time": "HH:mm", "offset": minutes}. Tasks are the device's
 * "schedules".
 */
package nl.daldevio.android.standin

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.net.URLDecoder
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import nl.daldevio.android.standin.StandInServer.Companion.json
import nl.daldevio.android.standin.StandInServer.Companion.obj

fun StandInServer.installClimateDeviceApi() {
    fun device(call: StandInServer.Call): ObjectNode {
        val basic = call.header("Authorization")?.takeIf { it.startsWith("Basic ") } ?: throw Refusal(401, "no account")
        val (email, hash) = String(Base64.getDecoder().decode(basic.removePrefix("Basic "))).split(":", limit = 2)
        if (state.accounts[email]?.path("hashed_password")?.asText() != hash) throw Refusal(401, "wrong account")
        val id = URLDecoder.decode(call.params.getValue("identifier"), "UTF-8")
        val device = state.devices[id] ?: throw Refusal(404, "no device $id")
        if (device.path("account").asText() != email) throw Refusal(403, "device $id is not on this account")
        return device
    }
    fun tasks(call: StandInServer.Call): ArrayNode = device(call).withArray("schedules")
    fun indexOf(tasks: ArrayNode, id: String): Int =
        tasks.indexOfFirst { it.path("id").asText() == id }.takeIf { it >= 0 } ?: throw Refusal(404, "no task $id")

    for (prefix in listOf("", "/cloud")) {
        val base = "$prefix/devices/{identifier}"
        route("GET", "$base/schedules") { call -> tasks(call).let { synchronized(it) { json(it) } } }
        route("POST", "$base/schedules") { call ->
            val tasks = tasks(call)
            val task = (call.body.deepCopy() as ObjectNode).put("id", UUID.randomUUID().toString())
            synchronized(tasks) { tasks.add(task) }
            json(task, 201)
        }
        route("PUT", "$base/schedules/{task}") { call ->
            val tasks = tasks(call)
            val id = URLDecoder.decode(call.params.getValue("task"), "UTF-8")
            val task = (call.body.deepCopy() as ObjectNode).put("id", id)
            synchronized(tasks) { tasks.set(indexOf(tasks, id), task) }
            json(task)
        }
        route("DELETE", "$base/schedules/{task}") { call ->
            val tasks = tasks(call)
            synchronized(tasks) { tasks.remove(indexOf(tasks, URLDecoder.decode(call.params.getValue("task"), "UTF-8"))) }
            StandInServer.status(204)
        }
        route("GET", "$base/timezone") { call -> json(obj("timezone" to (device(call).path("timezone").textValue() ?: "UTC"))) }
        route("PUT", "$base/timezone") { call ->
            val device = device(call)
            val zone = call.body.path("timezone").asText()
            try { ZoneId.of(zone) } catch (e: Exception) { throw Refusal(400, "unknown timezone $zone") }
            device.put("timezone", zone)
            json(obj("timezone" to zone))
        }
        route("GET", "$base/firmware") { call -> json(obj("version" to device(call).path("version").textValue())) }
    }
}
