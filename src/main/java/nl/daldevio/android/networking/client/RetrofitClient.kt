/*
 * Builds a Retrofit instance that converts JSON with Jackson and uses HttpClient's client for the
 * base URL unless another is given.
 */
package nl.daldevio.android.networking.client

import com.fasterxml.jackson.databind.ObjectMapper
import nl.daldevio.android.networking.json.HttpObjectMapper
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

object RetrofitClient {

  /**
   * Retrofit rejects a baseUrl whose path lacks a trailing slash.
   */
  fun buildRetrofit(baseUrl: HttpUrl,
                    client: OkHttpClient = HttpClient.clientForBaseUrl(baseUrl),
                    mapper: ObjectMapper = HttpObjectMapper): Retrofit =
    Retrofit.Builder()
      .baseUrl(baseUrl)
      .addConverterFactory(JacksonConverterFactory.create(mapper))
      .client(client)
      .build()
}
