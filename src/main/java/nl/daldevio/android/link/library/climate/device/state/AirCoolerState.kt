/*
 * Adds an air cooler's mode, fan speed and three flags to the shared power and timer; enums start
 * null, flags false.
 */
package nl.daldevio.android.link.library.climate.device.state

import nl.daldevio.android.link.library.climate.device.ClimateState
import nl.daldevio.android.link.library.climate.device.enums.*

class AirCoolerState : ClimateState() {
    var mode: AirCoolerMode? = null
    var fanSpeed: AirCoolerFanSpeed? = null
    var cooling = false
    var oscillating = false
    var muted = false
}
