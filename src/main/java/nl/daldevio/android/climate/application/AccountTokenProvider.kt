/*
 * Gets a fresh account token by queuing a token request with the username and hashed password
 * stored in the default shared preferences, then waiting for the reply and wrapping its token.
 */
package nl.daldevio.android.climate.application

import android.preference.PreferenceManager
import com.android.volley.toolbox.RequestFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.daldevio.android.link.library.base.CloudConnection
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.request.EasyOnlineTokenRequest
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.response.EasyOnlineTokenResponse
import nl.daldevio.android.shared.context.AppContext
import nl.daldevio.android.shared.token.AbstractTokenProvider

/**
 * The account token, asked for with the stored account credentials.
 */
class AccountTokenProvider : AbstractTokenProvider() {

    /**
     * Runs on Dispatchers.IO because future.get() below blocks the thread until the queued request
     * answers.
     */
    override suspend fun requestNewToken(): Token = withContext(Dispatchers.IO) {
        val settings = ApplicationSettings(PreferenceManager.getDefaultSharedPreferences(AppContext.appContext))
        val future = RequestFuture.newFuture<EasyOnlineTokenResponse>()
        // The same future serves as success and error listener, so a failed request comes out of
        // get() as an exception instead of a token.
        CloudConnection.getRequestQueue().addToRequestQueue(EasyOnlineTokenRequest(settings.username, settings.hashedPassword, future, future))
        Token(future.get().token)
    }
}
