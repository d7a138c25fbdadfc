/*
 * Adds a fan's mode, enum speed and oscillation flag to the shared power and timer.
 */
package nl.daldevio.android.link.library.climate.device.state

import nl.daldevio.android.link.library.climate.device.ClimateState
import nl.daldevio.android.link.library.climate.device.enums.*

class FanState : ClimateState() {
    var mode: FanMode? = null
    var speed: FanSpeed? = null
    var oscillation = false

    fun deviceIsOscillation() = oscillation
}
