/*
 * Builds one shared ClimateApi on first access, with a Retrofit instance, HTTP client and JSON
 * mapper all bound to a fixed base URL.
 */
package nl.daldevio.android.climate.settings.alexa

import nl.daldevio.android.networking.client.HttpClient
import nl.daldevio.android.networking.client.RetrofitClient
import nl.daldevio.android.networking.json.HttpObjectMapper
import okhttp3.HttpUrl.Companion.toHttpUrl

val climateSkillClient: ClimateApi by lazy {
    val httpBaseUrl = "https://climate-skill.example/".toHttpUrl()
    RetrofitClient.buildRetrofit(httpBaseUrl, HttpClient.clientForBaseUrl(httpBaseUrl), HttpObjectMapper).create(ClimateApi::class.java)
}
