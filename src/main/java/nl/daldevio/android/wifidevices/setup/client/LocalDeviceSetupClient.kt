/*
 * Declares the HTTP calls the app makes to a device during local setup: a handshake, a challenge
 * exchange, a network scan and a connect request. Every call is marked with
 * SkipTokenAuthentication.
 */
package nl.daldevio.android.wifidevices.setup.client

import nl.daldevio.android.networking.authentication.SkipTokenAuthentication
import nl.daldevio.android.wifidevices.setup.models.ConfigurationChallenge
import nl.daldevio.android.wifidevices.setup.models.ConfigurationHandshake
import nl.daldevio.android.wifidevices.setup.models.WiFiConnectRequest
import nl.daldevio.android.wifidevices.setup.models.WiFiScanResult
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

interface LocalDeviceSetupClient {

    @SkipTokenAuthentication
    @GET("handshake")
    suspend fun handshake(): ConfigurationHandshake

    /**
     * Uses the same path as handshake() but adds a Connect-Timeout header of 1000 and returns the
     * raw Response, so the caller gets a status instead of a parsed handshake.
     */
    @SkipTokenAuthentication
    @Headers("Connect-Timeout: 1000")
    @GET("handshake")
    suspend fun isConnected(): Response<Unit>

    @SkipTokenAuthentication
    @POST("api/challenge")
    suspend fun challenge(@Body challenge: ConfigurationChallenge): ConfigurationChallenge

    @SkipTokenAuthentication
    @GET("wifi/networks")
    suspend fun listNetworks(): List<WiFiScanResult>

    /**
     * Returns the raw Response, so an HTTP error shows up as a status code rather than a thrown
     * exception.
     */
    @SkipTokenAuthentication
    @POST("wifi/connect")
    suspend fun connectToNetwork(@Body network: WiFiConnectRequest): Response<Unit>

}
