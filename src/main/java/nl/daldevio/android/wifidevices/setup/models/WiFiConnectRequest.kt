/*
 * Holds the network name and password sent as a connect request body.
 */
package nl.daldevio.android.wifidevices.setup.models

data class WiFiConnectRequest(
    val ssid: String,
    val password: String
)
