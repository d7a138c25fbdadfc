/*
 * Holds an infrared heater's temperatures, clock format, mute flag and errors, with no mode;
 * InfraredHeater's constants bound the target, 5 to 35.
 */
package nl.daldevio.android.link.library.climate.device.state

import nl.daldevio.android.link.library.base.device.enums.ClockFormat
import nl.daldevio.android.link.library.climate.device.ClimateState

class InfraredHeaterState : ClimateState() {
    var targetTemperature: Int? = null
    var currentTemperature: Int? = null
    var clockFormat: ClockFormat? = null
    var muted = false
    var errors: List<String>? = null

    fun deviceIsMuted() = muted
}
