/*
 * Holds the readings of a P1 dongle as they arrive in JSON: the import and export totals split by
 * tariff, active power overall and per phase, the gas total, and the local API flag.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.p1dongle

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceState
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithLocalApi

data class P1DongleState(
    @JsonProperty("total_power_import_t1_kwh")
    var totalPowerImportT1: Double? = 0.0,

    @JsonProperty("total_power_import_t2_kwh")
    var totalPowerImportT2: Double? = 0.0,

    @JsonProperty("total_power_export_t1_kwh")
    var totalPowerExportT1: Double? = 0.0,

    @JsonProperty("total_power_export_t2_kwh")
    var totalPowerExportT2: Double? = 0.0,

    @JsonProperty("active_power_w")
    var activePower: Double? = 0.0,

    @JsonProperty("active_power_l1_w")
    var activePowerL1: Double? = null,

    @JsonProperty("active_power_l2_w")
    var activePowerL2: Double? = null,

    @JsonProperty("active_power_l3_w")
    var activePowerL3: Double? = null,

    @JsonProperty("total_gas_m3")
    var totalGas: Double? = null,

    @JsonProperty("enable_local_api")
    override var localApi: Boolean? = false,

): WiFiDeviceState, WithLocalApi {
    /**
     * copy() builds a new instance with the same values, and every field is a nullable Double or
     * Boolean, so setting a var on the clone leaves this state unchanged.
     */
    override fun clone(): WiFiDeviceState = copy()
}
