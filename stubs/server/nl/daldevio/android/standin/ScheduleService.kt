/*
 * STAND-IN part: the schedule service that ScheduleTaskDataSource reaches at
 * https://schedule-service.example/. Paths and fields follow TaskScheduleService.kt; each call carries
 * the account token. A device's tasks are its "schedules":
 *   GET    {device}/schedule/        -> [task]
 *   POST   {device}/schedule/        task without "id" -> the task with its new "id"
 *   PUT    {device}/schedule/{task}  task -> the stored task (404 for an unknown task)
 *   DELETE {device}/schedule/{task}  -> 204 (404 for an unknown task)
 * task = {"id", "name", "on": event, "off": event, "days": [0 (Sunday) .. 6], "state": {...}},
 * event = {"event": "time" | "sunrise" | "sunset", "time": "HH:mm", "offset": minutes}.
 */
package nl.daldevio.android.standin

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.UUID

fun StandInServer.installScheduleService() {
    fun schedules(call: StandInServer.Call): ArrayNode {
        val device = state.ownedDevice(call.bearer, call.params.getValue("device"))
        return device.withArray("schedules")
    }

    fun indexOf(tasks: ArrayNode, id: String): Int =
        tasks.indexOfFirst { it.path("id").asText() == id }.takeIf { it >= 0 } ?: throw Refusal(404, "no task $id")

    route("GET", "/{device*}/schedule/") { call ->
        val tasks = schedules(call)
        synchronized(tasks) { StandInServer.json(tasks) }
    }

    route("POST", "/{device*}/schedule/") { call ->
        val tasks = schedules(call)
        val task = (call.body as ObjectNode).put("id", UUID.randomUUID().toString())
        synchronized(tasks) { tasks.add(task) }
        StandInServer.json(task, 201)
    }

    route("PUT", "/{device*}/schedule/{task}") { call ->
        val tasks = schedules(call)
        val task = (call.body as ObjectNode).put("id", call.params.getValue("task"))
        synchronized(tasks) { tasks.set(indexOf(tasks, call.params.getValue("task")), task) }
        StandInServer.json(task)
    }

    route("DELETE", "/{device*}/schedule/{task}") { call ->
        val tasks = schedules(call)
        synchronized(tasks) { tasks.remove(indexOf(tasks, call.params.getValue("task"))) }
        StandInServer.status(204)
    }
}
