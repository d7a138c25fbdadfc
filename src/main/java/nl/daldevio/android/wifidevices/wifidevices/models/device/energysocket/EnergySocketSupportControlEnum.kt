/*
 * Names the control actions a socket can report it supports, with each constant bound by Jackson
 * to the snake_case string used in JSON.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.energysocket

import com.fasterxml.jackson.annotation.JsonProperty

enum class EnergySocketSupportControlEnum {

    @JsonProperty("increment_measurement_id")
    IncrementMeasurementId,

    @JsonProperty("reboot")
    Reboot,

    @JsonProperty("reset_totals")
    ResetTotals,

    @JsonProperty("factory_reset")
    FactoryReset,
}
