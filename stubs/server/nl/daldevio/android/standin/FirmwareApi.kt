/*
 * STAND-IN part: the firmware update API that WiFiDeviceUpdateHandler reaches at
 * BaseUrl.deviceApiUrl(). Paths and fields follow DeviceUpdateApi.kt; each call carries the account token.
 *   GET  firmware/{identifier}         -> {"version", "latestVersion", "updateAvailable", "updatePackage",
 *                                          "status": "ready" | "updating" | "offline"}
 *   POST firmware/{identifier}/update  {"updatePackage"} -> 204; 409 unless ready, 400 for another package
 * A device's firmware is its "version"; the newest per type is StandInState.latestFirmware, offered as the
 * package "<type>-<version>.bin". A started update sets the device's "installing": the next check reports
 * "updating" while it installs, and from then on the device runs the newest version.
 */
package nl.daldevio.android.standin

import com.fasterxml.jackson.databind.node.ObjectNode

fun StandInServer.installFirmwareApi() {
    fun updateState(device: ObjectNode): ObjectNode {
        val version = device.path("version").asText(null)
        val latest = state.latestFirmware[device.path("type").asText()] ?: version
        val available = latest != version
        val status = when {
            !device.path("online").asBoolean() -> "offline"
            device.path("installing").asBoolean() -> "updating"
            else -> "ready"
        }
        val updatePackage = if (available) "${device.path("type").asText()}-$latest.bin" else null
        return StandInServer.obj("version" to version, "latestVersion" to latest, "updateAvailable" to available,
            "updatePackage" to updatePackage, "status" to status)
    }

    route("GET", "/firmware/{identifier*}") { call ->
        val device = state.ownedDevice(call.bearer, call.params.getValue("identifier"))
        synchronized(device) {
            val answer = updateState(device)
            if (device.remove("installing") != null) {
                device.put("version", answer.path("latestVersion").asText())
            }
            StandInServer.json(answer)
        }
    }

    route("POST", "/firmware/{identifier*}/update") { call ->
        val device = state.ownedDevice(call.bearer, call.params.getValue("identifier"))
        synchronized(device) {
            val current = updateState(device)
            if (current.path("status").asText() != "ready") throw Refusal(409, "device is ${current.path("status").asText()}")
            if (call.body.path("updatePackage").asText() != current.path("updatePackage").asText(null)) {
                throw Refusal(400, "no such update package for this device")
            }
            device.put("installing", true)
            StandInServer.status(204)
        }
    }
}
