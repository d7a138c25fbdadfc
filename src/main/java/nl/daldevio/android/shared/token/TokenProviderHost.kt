package nl.daldevio.android.shared.token

/**
 * Implemented by the application, so that [nl.daldevio.android.shared.context.AppContext] finds its token provider.
 */
interface TokenProviderHost {
    val tokenProvider: TokenProvider
}
