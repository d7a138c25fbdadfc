/*
 * Carries a challenge sent to a device and, once answered, its response.
 */
package nl.daldevio.android.wifidevices.setup.models

data class ConfigurationChallenge(
    val challenge: String,
    val response: String? = null
)
