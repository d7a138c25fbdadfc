/*
 * Adds a dehumidifier's mode, fan speed, target and current humidity, current temperature, three
 * flags and a fault list to the shared power and timer. Numbers, enums and the list start null.
 */
package nl.daldevio.android.link.library.climate.device.state

import nl.daldevio.android.link.library.climate.device.ClimateState
import nl.daldevio.android.link.library.climate.device.enums.*

class DehumidifierState : ClimateState() {
    var mode: DehumidifierMode? = null
    var fanSpeed: DehumidifierFanSpeed? = null
    var targetHumidity: Int? = null
    var currentHumidity: Int? = null
    var currentTemperature: Int? = null
    var swing = false
    var lock = false
    var defrosting = false
    var fault: List<DehumidifierFault>? = null

    fun deviceIsSwing() = swing
    fun dehumidifierIsLocked() = lock
    fun deviceIsDefrosting() = defrosting
}
