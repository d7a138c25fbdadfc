/*
 * Holds the class to read, the body string and the listener, all fixed at construction. The URL is
 * built when Volley asks for it, from CloudConnection's base URL, so subclasses extend getUrl with
 * their path. Parsing uses LibObjectMapper, and only successful replies reach the listener.
 */
package nl.daldevio.android.link.library.easyonline.base;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import nl.daldevio.android.link.library.base.CloudConnection;
import nl.daldevio.android.link.library.base.LibObjectMapper;

/**
 * A Volley request that sends a JSON body and parses the JSON reply into the given class. Its URL is the base URL;
 * subclasses append their path. An empty reply gives null, or an empty string when any object is expected.
 */
public abstract class BaseEasyOnlineJsonRequest<R> extends Request<R> {

    private final Class<R> clazz;
    private final String requestBody;
    private final Response.Listener<R> listener;

    public BaseEasyOnlineJsonRequest(int method, Class<R> clazz, String requestBody, Response.Listener<R> listener, Response.ErrorListener errorListener) {
        // Volley gets an empty URL here; the real one comes from getUrl.
        super(method, "", errorListener);
        this.clazz = clazz;
        this.requestBody = requestBody;
        this.listener = listener;
    }

    public String getBaseUrl() {
        return CloudConnection.getBaseUrl();
    }

    @Override
    public String getUrl() {
        return getBaseUrl();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // No headers here; each call returns a new map, so a subclass can add to super's result.
        return new HashMap<>();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // Null or empty gives no body, as for a GET.
        return requestBody == null || requestBody.isEmpty() ? null : requestBody.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Response<R> parseNetworkResponse(NetworkResponse response) {
        try {
            R result;
            if (response.data == null || response.data.length == 0) {
                // Empty reply: Object gives "" so the listener gets a non-null value, any other
                // class gives null. R is Object there, so the cast holds.
                result = clazz == Object.class ? (R) "" : null;
            } else {
                // Bad JSON or a mismatch with clazz throws IOException, delivered as a ParseError.
                result = LibObjectMapper.getInstance().readValue(response.data, clazz);
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(R response) {
        // With no listener the reply is dropped; errors still go to the error listener Volley
        // holds.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
