/*
 * Adds a mutable, non-null lock flag to a WiFiDeviceState.
 */
package nl.daldevio.android.wifidevices.wifidevices.protocols.state

import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceState

interface WithLock: WiFiDeviceState {
    var isLocked: Boolean
}
