/*
 * Holds a socket's power, switch lock, LED brightness and energy totals, plus its supported
 * control, error list and local API flag. Jackson maps most fields to snake_case keys. Clone
 * returns a data-class copy.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.energysocket

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceState
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithLocalApi

data class EnergySocketState(
    @JsonProperty("power_on")
    var powerOn: Boolean? = null,

    @JsonProperty("switch_lock")
    var switchLock: Boolean? = null,

    @JsonProperty("led_brightness")
    var ledBrightness: Int? = null,

    @JsonProperty("total_power_import_t1_kwh")
    var totalPowerImport: Double? = 0.0,

    @JsonProperty("total_power_export_t1_kwh")
    var totalPowerExport: Double? = 0.0,

    @JsonProperty("support_controls")
    var supportControl: EnergySocketSupportControlEnum? = null,

    var error: List<EnergySocketErrorEnum>? = listOf(),

    @JsonProperty("enable_local_api")
    override var localApi: Boolean? = false,
) : WiFiDeviceState, WithLocalApi {
    /**
     * copy() is shallow, so the clone and the original share the same error list object.
     */
    override fun clone(): WiFiDeviceState {
        return copy()
    }
}
