/*
 * Retries the chain's request recursively on UnknownHostException, sleeping the calling thread
 * between attempts; other errors propagate at once.
 */
package nl.daldevio.android.networking.interceptor

import java.lang.Thread.sleep
import java.net.UnknownHostException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries a request that fails with an `UnknownHostException`, waiting a little longer before each new attempt.
 */
class UnknownHostRetryInterceptor : Interceptor {

    private val TAG = "UnknownHostRetryInterceptor"

    private val maxRetryCount = 3

    private val minDelay = 1000L

    override fun intercept(chain: Interceptor.Chain): Response =
        retryRequest(chain)

    private fun retryRequest(chain: Interceptor.Chain, retryCount: Int = 0): Response =
        try {
            chain.proceed(chain.request())
        } catch (throwable: Throwable) {
            when {
                // The check runs before the count is raised, so retries happen at counts 0 to 3,
                // giving five attempts in all before the exception escapes.
                throwable !is UnknownHostException || retryCount > maxRetryCount -> throw throwable
                else -> {
                    // The delay grows linearly: 1000, 2000, 3000, then 4000 ms.
                    sleep(minDelay + (retryCount * minDelay))
                    retryRequest(chain, retryCount + 1)
                }
            }
        }
}
