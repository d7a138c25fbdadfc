/*
 * Maps the device's handshake JSON, which uses snake_case keys, onto four identity fields.
 */
package nl.daldevio.android.wifidevices.setup.models

import com.fasterxml.jackson.annotation.JsonProperty

data class ConfigurationHandshake(
    @JsonProperty("product_type") val productType: String,
    @JsonProperty("product_name") val productName: String,
    @JsonProperty("mac_address") val macAddress: String,
    @JsonProperty("firmware_version") val firmwareVersion: String
) {
    /**
     * Gives a one-line readable summary in place of the data-class default.
     */
    override fun toString(): String {
        return "$productName ($productType) with address $macAddress and version $firmwareVersion"
    }
}
