package nl.daldevio.android.networking.util

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Base URLs of the servers the libraries reach through Retrofit. A run points them elsewhere with
 * HttpClient.setOverrideForBaseUrl, as it does for every other base URL.
 */
object BaseUrl {

    /**
     * The cloud's device API, which serves the firmware of Wi-Fi devices.
     */
    @JvmStatic
    fun deviceApiUrl(): HttpUrl = "https://device-api.vendor.example/".toHttpUrl()

    /**
     * A device's own HTTP server on the Wi-Fi network it opens while in setup mode.
     */
    @JvmStatic
    fun adHocUrl(): HttpUrl = "http://192.168.4.1/".toHttpUrl()
}
