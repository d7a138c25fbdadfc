/*
 * Holds the process-wide OkHttp clients and lets callers substitute them. The base client adds
 * User-Agent, logging and unknown-host retry, and the app base client adds token authentication on
 * top. A global override replaces both getters, while per-URL overrides are consulted first in
 * clientForBaseUrl.
 */
package nl.daldevio.android.networking.client

import nl.daldevio.android.networking.interceptor.UnknownHostRetryInterceptor
import nl.daldevio.android.networking.interceptor.UserAgentInterceptor
import nl.daldevio.android.shared.context.AppContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object HttpClient {

    private var overrideClient: OkHttpClient? = null

    private val lazyBaseClient: OkHttpClient by lazy {
        OkHttpClient()
            .newBuilder()
            .addInterceptor(UserAgentInterceptor(AppContext.appUserAgent))
            .addInterceptor(logger)
            .addInterceptor(UnknownHostRetryInterceptor())
            .build()
    }

    /**
     * Built from baseClient on first access, so an override set at that moment gets baked in and
     * cached.
     */
    private val lazyAppBaseClient: OkHttpClient by lazy {
        createAppBaseClient()
    }

    private val urlOverrides = HashMap<HttpUrl, OkHttpClient?>()
    private var logger = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }

    var loggingLevel: HttpLoggingInterceptor.Level
        get() = logger.level
        set(value) { logger.level = value }

    val baseClient get() = overrideClient ?: lazyBaseClient

    val appBaseClient get() = overrideClient ?: lazyAppBaseClient

    /**
     * A null url or a URL mapped to a null client falls back to appBaseClient.
     */
    fun clientForBaseUrl(url: HttpUrl?) = urlOverrides[url] ?: appBaseClient

    fun setOverrideForBaseUrl(url: HttpUrl? = null, client: OkHttpClient?) {
        when (url) {
            null -> overrideClient = client
            else -> urlOverrides[url] = client
        }
    }

    fun clearOverrides() {
        overrideClient = null
        urlOverrides.clear()
    }
}
