/*
 * Creates a Retrofit service proxy for one interface, where a null client or mapper picks the same
 * defaults buildRetrofit uses.
 */
package nl.daldevio.android.networking.client

import com.fasterxml.jackson.databind.ObjectMapper
import nl.daldevio.android.networking.json.HttpObjectMapper
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

fun <T> retrofitClientOf(
  service: Class<T>,
  baseUrl: HttpUrl,
  client: OkHttpClient? = null,
  mapper: ObjectMapper? = null

): T = RetrofitClient.buildRetrofit(baseUrl, client ?: HttpClient.clientForBaseUrl(baseUrl), mapper ?: HttpObjectMapper)
  .create(service)
