package nl.daldevio.android.link.library.climate.device.state

import nl.daldevio.android.link.library.climate.device.ClimateState
import nl.daldevio.android.link.library.climate.device.enums.*

class PurifierState : ClimateState() {
    var mode: PurifierMode? = null
    // The fan speed is a number, not an enum.
    var fanSpeed: Int? = null
    var aqLight: AqLight? = null
    var nightLight: NightLight? = null
    var pm25Level: Int? = null
    // Temperature and humidity are Floats here, while the other states use Int.
    var currentTemperature: Float? = null
    var currentHumidity: Float? = null
    var filterCheck = false
    var filterLifeRemaining: Int? = null
    var lock = false
    var mute = false

    fun deviceIsFilterCheck() = filterCheck
    fun deviceIsLock() = lock
    fun deviceIsMute() = mute
}
