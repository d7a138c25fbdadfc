/*
 * Possible Wi-Fi states; only Connected carries data: the SSID and a Network that may be null.
 */
package nl.daldevio.android.shared.wifi

import android.net.Network

sealed class WifiConnectionStatus {
    data class Connected(val ssid: String, val network: Network?): WifiConnectionStatus()

    object Disconnected: WifiConnectionStatus() {
        override fun toString(): String {
            return "Disconnected"
        }
    }

    object Disabled: WifiConnectionStatus() {
        override fun toString(): String {
            return "Disabled"
        }
    }
}
