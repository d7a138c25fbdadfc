package nl.daldevio.android.networking.client

import nl.daldevio.android.shared.context.AppContext
import okhttp3.OkHttpClient

/**
 * Follows the global override whenever one is set.
 */
val AppContext.httpClient: OkHttpClient get() = HttpClient.appBaseClient
