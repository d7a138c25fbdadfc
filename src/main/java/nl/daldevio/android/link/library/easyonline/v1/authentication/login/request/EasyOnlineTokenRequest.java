/*
 * Builds the token call: a POST to auth/token through LinkJsonRequest, replied as an
 * EasyOnlineTokenResponse.
 */
package nl.daldevio.android.link.library.easyonline.v1.authentication.login.request;

import com.android.volley.Response;

import nl.daldevio.android.link.library.base.connection.Connection;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.response.EasyOnlineTokenResponse;
import nl.daldevio.android.link.library.link.base.LinkJsonRequest;

/**
 * Asks for an account token with the account's e-mail and hashed password.
 */
public class EasyOnlineTokenRequest extends LinkJsonRequest<EasyOnlineTokenResponse> {

    public EasyOnlineTokenRequest(String email, String hashedPassword, Response.Listener<EasyOnlineTokenResponse> listener, Response.ErrorListener errorListener) {
        // The e-mail and hashed password go only into the new Connection; the body argument is
        // null.
        super(new Connection(email, hashedPassword), Method.POST, "auth/token", EasyOnlineTokenResponse.class, null, listener, errorListener);
    }
}
