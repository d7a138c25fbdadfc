package nl.daldevio.android.shared.token

/**
 * Hands out the token that authenticates the app's requests.
 */
interface TokenProvider {
    /**
     * Suspends, so it must be called from a coroutine. Callers may omit the argument.
     */
    suspend fun getToken(useCachedToken: Boolean = true): String

    fun invalidateToken()
}
