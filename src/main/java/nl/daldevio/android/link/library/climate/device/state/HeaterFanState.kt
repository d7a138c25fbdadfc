/*
 * Combines fan and heater state: a FanMode, a numeric fan speed rather than an enum, target and
 * current temperature, four flags, a heat status and error strings.
 */
package nl.daldevio.android.link.library.climate.device.state

import nl.daldevio.android.link.library.climate.device.ClimateState
import nl.daldevio.android.link.library.climate.device.enums.*

class HeaterFanState : ClimateState() {
    var mode: FanMode? = null
    var fanSpeed: Int? = null
    var targetTemperature: Int? = null
    var currentTemperature: Int? = null
    var heating = false
    var oscillation = false
    var ventHeat = false
    var silent = false
    /** "heating" or "idle" while heating is on. */
    var heatStatus: String? = null
    var error: List<String>? = null

    // Plain reads of the flags, which start false.
    fun deviceIsHeating() = heating
    fun deviceIsOscillation() = oscillation
    fun deviceIsVentHeat() = ventHeat
    fun deviceIsSilent() = silent
}
