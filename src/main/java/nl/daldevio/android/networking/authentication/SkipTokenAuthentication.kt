package nl.daldevio.android.networking.authentication

/**
 * Put on a Retrofit service method whose requests must go out without the account token;
 * [TokenBasedAuthenticator] reads it at run time through [shouldSkipTokenAuthentication].
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class SkipTokenAuthentication
