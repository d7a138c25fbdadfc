/*
 * Device firmware status; @JsonProperty maps lowercase wire names such as "ready" to these
 * constants.
 */
package nl.daldevio.android.wifidevices.wifidevices.update

import com.fasterxml.jackson.annotation.JsonProperty

enum class DeviceUpdateStatus {
    @JsonProperty("ready") Ready,
    @JsonProperty("updating") Updating,
    @JsonProperty("offline") Offline
}
