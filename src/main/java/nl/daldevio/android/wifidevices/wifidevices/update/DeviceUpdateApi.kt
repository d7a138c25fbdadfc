/*
 * Retrofit calls to read a device's firmware update state and to start an update. They are served
 * by one shared client, which is built and given the device API base URL on first access and then
 * reused.
 */
package nl.daldevio.android.wifidevices.wifidevices.update

import nl.daldevio.android.networking.client.HttpClient
import nl.daldevio.android.networking.client.RetrofitClient
import nl.daldevio.android.networking.json.HttpObjectMapper
import nl.daldevio.android.networking.util.BaseUrl
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface DeviceUpdateApi {
    /**
     * A non-2xx reply throws instead of returning a state; encoded = true inserts the identifier
     * into the path without escaping it.
     */
    @GET("firmware/{identifier}")
    suspend fun getUpdateState(@Path("identifier", encoded = true) identifier: String): DeviceUpdateState

    /**
     * Returns the raw Response, so HTTP failures don't throw; callers must check isSuccessful.
     */
    @POST("firmware/{identifier}/update")
    suspend fun startUpdate(@Path("identifier", encoded = true) identifier: String, @Body request: DeviceUpdateRequest): Response<Unit>
}

val deviceUpdateApi: DeviceUpdateApi by lazy {
    val url = BaseUrl.deviceApiUrl()
    RetrofitClient.buildRetrofit(url, HttpClient.clientForBaseUrl(url), HttpObjectMapper)
        .create(DeviceUpdateApi::class.java)
}
