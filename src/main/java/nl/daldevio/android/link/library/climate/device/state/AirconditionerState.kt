/*
 * Adds an air conditioner's mode, fan speed, whole-number target and current temperatures, three
 * flags and a list of error strings to the shared power and timer.
 */
package nl.daldevio.android.link.library.climate.device.state

import nl.daldevio.android.link.library.climate.device.ClimateState
import nl.daldevio.android.link.library.climate.device.enums.*

class AirconditionerState : ClimateState() {
    var mode: AircoMode? = null
    var fanSpeed: AircoFanSpeed? = null
    var targetTemperature: Int? = null
    var currentTemperature: Int? = null
    var swing = false
    var sleep = false
    var silent = false
    var error: List<String>? = null

    // These return the flags as stored; unlike power, they are never null.
    fun deviceIsSwing() = swing
    fun deviceIsSleep() = sleep
    fun deviceIsSilent() = silent
}
