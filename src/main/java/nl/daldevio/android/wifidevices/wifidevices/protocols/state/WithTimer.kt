/*
 * Adds a mutable integer timer to a WiFiDeviceState; no range is enforced here.
 */
package nl.daldevio.android.wifidevices.wifidevices.protocols.state

import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceState

interface WithTimer: WiFiDeviceState {
    var timer: Int
}
