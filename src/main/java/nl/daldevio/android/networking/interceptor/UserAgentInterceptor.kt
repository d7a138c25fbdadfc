package nl.daldevio.android.networking.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends every request with the given User-Agent, e.g. "Climate/2.8.2 (67)".
 */
class UserAgentInterceptor(private val userAgent: String) : Interceptor {

    /**
     * header() replaces any User-Agent already set rather than adding a second one.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
}
