/*
 * Extends the library's base JSON request with a path and an optional Connection. getUrl joins the
 * path to the base URL, and getHeaders adds Basic credentials on top of the base headers, but only
 * when the connection has an account. Subclasses may override getUrl and keep the credential
 * handling.
 */
package nl.daldevio.android.link.library.link.base;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.base.connection.Connection;
import nl.daldevio.android.link.library.easyonline.base.BaseEasyOnlineJsonRequest;

/**
 * A cloud request on behalf of an account: the path is appended to the base URL and the account's e-mail and
 * hashed password go along as HTTP Basic credentials.
 */
public class LinkJsonRequest<T> extends BaseEasyOnlineJsonRequest<T> {

    /**
     * One mapper instance shared by every request and subclass.
     */
    protected static final ObjectMapper mapper = LibObjectMapper.getInstance();

    protected final Connection connection;
    private final String path;

    public LinkJsonRequest(Connection connection, int method, String path, Class<T> clazz, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, clazz, requestBody, listener, errorListener);
        this.connection = connection;
        this.path = path;
    }

    @Override
    public String getUrl() {
        // Plain concatenation: no slash is added or removed between base URL and path.
        return getBaseUrl() + path;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();
        // A null connection, or one without an account, sends no Authorization header.
        if (connection != null && connection.haveAccount()) {
            String credentials = connection.getUsername() + ":" + connection.getHashedPassword();
            headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        return headers;
    }

    public static class Policy extends DefaultRetryPolicy {
        public Policy(int timeoutMs, int maxNumRetries, float backoffMultiplier) {
            super(timeoutMs, maxNumRetries, backoffMultiplier);
        }
    }
}
