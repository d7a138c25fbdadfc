/*
 * Reports whether a request's Retrofit method carries SkipTokenAuthentication; requests without a
 * Retrofit Invocation tag report false.
 */
package nl.daldevio.android.networking.authentication

import okhttp3.Request
import retrofit2.Invocation

val Request.shouldSkipTokenAuthentication: Boolean get() =
    tag(Invocation::class.java)
        ?.method()
        ?.getAnnotation(SkipTokenAuthentication::class.java) != null
