/*
 * Holds an energy meter's power readings, import and export totals and local API flag, with each
 * property bound by Jackson to a snake_case JSON key. Clone returns a data-class copy.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.energymeter

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceState
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithLocalApi

data class EnergyMeterState(
    @JsonProperty("active_power_w")
    var activePower: Double? = 0.0,

    @JsonProperty("active_power_l1_w")
    var activePowerL1: Double? = null,

    @JsonProperty("active_power_l2_w")
    var activePowerL2: Double? = null,

    @JsonProperty("active_power_l3_w")
    var activePowerL3: Double? = null,

    @JsonProperty("total_power_import_t1_kwh")
    var totalPowerImport: Double? = 0.0,

    @JsonProperty("total_power_export_t1_kwh")
    var totalPowerExport: Double? = 0.0,

    @JsonProperty("enable_local_api")
    override var localApi: Boolean? = false,
) : WiFiDeviceState, WithLocalApi {

    override fun clone(): WiFiDeviceState {
        return copy()
    }
}
