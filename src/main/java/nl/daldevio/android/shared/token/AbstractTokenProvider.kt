package nl.daldevio.android.shared.token

import android.os.SystemClock

/**
 * A shared implementation for simple tokens.
 *
 * Classes extending this abstract class just need to implement [requestNewToken].
 */
abstract class AbstractTokenProvider: TokenProvider {

    /**
     * @property token The token string
     * @property expiresInMillis Indicates how long the token is valid in miliseconds (starting from
     *  the moment it is passed to [requestNewToken], or as `null` if it is not known how much
     *  longer the token is valid for, if it expires at all.
     * @param token
     * @param expiresInMillis Indicates how long the token is valid in miliseconds (starting from
     *  the moment it is passed to [requestNewToken], or as `null` if it is not known how much
     *  longer the token is valid for, if it expires at all.
     */
    inner class Token(val token: String, val expiresInMillis: Long? = null)

    private var cachedToken: String? = null
    /**
     * elapsedRealtime is monotonic and counts deep sleep, so expiry is unaffected by changes to
     * the wall clock.
     */
    private var tokenExpireRealtime : Long = 0L

    override suspend fun getToken(useCachedToken: Boolean): String {
        // A cached token is reused only when caching is requested and the current realtime is
        // still below the stored expiry.
        return (cachedToken?.takeUnless {
            (!useCachedToken) || SystemClock.elapsedRealtime() >= tokenExpireRealtime
        } ?: refreshToken())
    }

    private suspend fun refreshToken(): String {

        val token = requestNewToken()

        this.cachedToken = token.token

        // Reset first so an expiry from an earlier token never carries over to this one.
        this.tokenExpireRealtime = Long.MAX_VALUE
        token.expiresInMillis?.let {
            this.tokenExpireRealtime = SystemClock.elapsedRealtime() + it
        }

        return token.token
    }

    override fun invalidateToken() {
        // Only the token is cleared; the next getToken finds no cached value and requests a new
        // one.
        this.cachedToken = null
    }

    /**
     * Returns the new token, set `expiresInMillis` to how long the token is valid for (starting
     * from the moment it is returned here), or `null` if the token never expires, or it is unknown
     * how much longer the token will remain valid.
     */
    protected abstract suspend fun requestNewToken(): Token
}
