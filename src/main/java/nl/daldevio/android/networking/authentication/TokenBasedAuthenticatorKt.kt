/*
 * Registers one TokenBasedAuthenticator both as the client's authenticator and as an application
 * interceptor, using either a given TokenProvider or the one from AppContext.
 */
package nl.daldevio.android.networking.authentication

import nl.daldevio.android.shared.context.AppContext
import nl.daldevio.android.shared.token.TokenProvider
import okhttp3.OkHttpClient

fun OkHttpClient.Builder.withDefaultTokenAuthenticator(): OkHttpClient.Builder =
  withTokenAuthenticator(AppContext.tokenProvider)

fun OkHttpClient.Builder.withTokenAuthenticator(tokenProvider: TokenProvider): OkHttpClient.Builder {
  val authenticator = TokenBasedAuthenticator(tokenProvider)
  return apply{
    authenticator(authenticator)
    addInterceptor(authenticator)
  }
}
