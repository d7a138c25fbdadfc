/*
 * Holds a socket's power flag. Jackson reads and writes it as "power_on", and it defaults to
 * false.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.socket

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceState
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithPowerOn

data class SocketState(
        @JsonProperty("power_on") override var powerOn: Boolean = false
        ) : WiFiDeviceState, WithPowerOn {

    override fun clone(): WiFiDeviceState {
        // The data class copy gives a separate instance, so changing the clone's powerOn leaves
        // the original as it was.
        return copy()
    }
}
