/*
 * Holds one air purifier's reported state as mutable fields, which Jackson fills from the JSON
 * keys named in each annotation; any key that is absent keeps its default. Raw readings are stored
 * as numbers. The threshold methods convert them into category enums on every call, so the
 * categories always follow the current field values. fanSpeedRange gives the valid fan speeds for
 * each model.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.purifier

import com.fasterxml.jackson.annotation.JsonProperty
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceState
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithLock
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithPowerOn
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithTimer
import kotlin.ranges.IntRange

data class PurifierState(
    @JsonProperty("mode") var mode: PurifierMode = PurifierMode.Auto,
    @JsonProperty("fan_speed") var fanSpeed: Int = 1,
    @JsonProperty("air_quality") var airQuality: PurifierAirQuality = PurifierAirQuality.Good,
    @JsonProperty("aq_light") var airQualityLight: PurifierAirQualityLight = PurifierAirQualityLight.Off,
    @JsonProperty("pm2_5_level") var pmLevel: Int = 0, /** PurifierState.pmThreshold */
    @JsonProperty("filter_check") var filterCheck: Boolean = false,
    @JsonProperty("filter_life_remaining") var filterLifeRemaining: Int = 100, /** PurifierState.filterThreshold */
    @JsonProperty("night_light") var nightLight: PurifierNightLight = PurifierNightLight.Off,
    @JsonProperty("mute") var isMuted: Boolean = false,
    @JsonProperty("current_temperature") var currentTemperature: Double = 0.0, /** PurifierState.temperatureThreshold */
    @JsonProperty("current_humidity") var currentHumidity: Double = 0.0, /** PurifierState.humidityThreshold */
    @JsonProperty("error") var errors : List<PurifierError> = listOf(),
    @JsonProperty("power_on") override var powerOn: Boolean = false,
    @JsonProperty("timer") override var timer: Int = 0,
    @JsonProperty("lock") override var isLocked: Boolean = false
):
    WiFiDeviceState, WithPowerOn, WithTimer, WithLock {

    /* Public */

    override fun clone(): WiFiDeviceState {
        // A data class copy() is shallow, so the clone shares the same errors list object, but
        // reassigning a field on either object does not affect the other.
        return copy()
    }

    fun pmThreshold(): PurifierPMThreshold {
        // Nothing is cached here, so changing pmLevel changes the next result.
        return PurifierPMThreshold.fromValue(pmLevel)
    }

    fun temperatureThreshold(): PurifierTemperatureThreshold {
        return PurifierTemperatureThreshold.fromValue(currentTemperature)
    }

    fun humidityThreshold(): PurifierHumidityThreshold {
        return PurifierHumidityThreshold.fromValue(currentHumidity)
    }

    fun filterThreshold(): PurifierFilterThreshold {
        return PurifierFilterThreshold.fromValue(filterLifeRemaining)
    }

    companion object {

        /* Public */

        fun fanSpeedRange(model: Purifier.Model): IntRange {
            // Small allows speeds 1 to 3 and Large allows 1 to 4, both starting at 1 to match the
            // fanSpeed default.
            val highest = when (model) {
                Purifier.Model.Small -> 3
                Purifier.Model.Large -> 4
            }

            return 1..highest
        }
    }
}
