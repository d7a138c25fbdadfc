/*
 * Attaches a bearer token from the TokenProvider to each outgoing request. On an authentication
 * challenge, it invalidates the token and resends the request with a newly fetched one. The same
 * instance runs as the interceptor on the first attempt and as the authenticator afterwards, and
 * both paths leave opted-out requests untouched.
 */
package nl.daldevio.android.networking.authentication

import kotlinx.coroutines.runBlocking
import nl.daldevio.android.networking.util.retryAttempts
import nl.daldevio.android.shared.token.TokenProvider
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class TokenBasedAuthenticator(private val provider: TokenProvider) : Interceptor, Authenticator {

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()

    if (request.shouldSkipTokenAuthentication) {
      return chain.proceed(request)
    }

    return chain.proceed(withAuthenticationToken(request))
  }

  override fun authenticate(route: Route?, response: Response): Request? =
    if (response.request.shouldSkipTokenAuthentication) {
      null
    } else {
      // The token is dropped even when the retry is then given up.
      provider.invalidateToken()

      // Stop retrying once two attempts have been made
      when {
        response.retryAttempts >= 2 -> null
        else -> withAuthenticationToken(response.request)
      }
    }

  /**
   * Blocks the calling OkHttp thread until the provider returns, then replaces any existing
   * Authorization header.
   */
  private fun withAuthenticationToken(request: Request) = runBlocking {
    val token = provider.getToken()
    request.newBuilder().header("Authorization", "Bearer $token").build()
  }
}
