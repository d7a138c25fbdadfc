/*
 * The token call's reply, read-only here as it has just a getter.
 */
package nl.daldevio.android.link.library.easyonline.v1.authentication.login.response;

/**
 * The account token.
 */
public class EasyOnlineTokenResponse {

    private String token;

    public String getToken() {
        return token;
    }
}
