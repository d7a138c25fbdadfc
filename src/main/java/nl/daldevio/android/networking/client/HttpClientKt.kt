package nl.daldevio.android.networking.client

import nl.daldevio.android.networking.authentication.withDefaultTokenAuthenticator
import nl.daldevio.android.shared.context.AppContext
import okhttp3.OkHttpClient

/**
 * Follows the global override whenever one is set.
 */
val AppContext.httpClient: OkHttpClient get() = HttpClient.appBaseClient

/**
 * The client that Retrofit services fall back to: the base client (User-Agent, logging, retry on
 * unknown host) with the account token added to each request and renewed on a 401.
 */
fun createAppBaseClient(): OkHttpClient = HttpClient.baseClient.newBuilder()
    .withDefaultTokenAuthenticator()
    .build()
