/*
 * Adds a heater's mode, target and current temperature and a lock flag to the shared power and
 * timer.
 */
package nl.daldevio.android.link.library.climate.device.state

import nl.daldevio.android.link.library.climate.device.ClimateState
import nl.daldevio.android.link.library.climate.device.enums.*

class HeaterState : ClimateState() {
    var mode: HeaterMode? = null
    var targetTemperature: Int? = null
    var currentTemperature: Int? = null
    var lock = false

    fun deviceIsLocked() = lock
}
