package nl.daldevio.android.link.library.mailing;

import com.android.volley.Response;

import nl.daldevio.android.link.library.base.connection.Connection;
import nl.daldevio.android.link.library.link.base.LinkJsonRequest;

/**
 * A request to the account's mailing preferences; subclasses give the path after the base URL.
 */
public class MailingRequest<T> extends LinkJsonRequest<T> {

    public MailingRequest(Connection connection, int method, Class<T> clazz, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The path is empty, so unless a subclass overrides getUrl the request goes to the bare
        // base URL.
        super(connection, method, "", clazz, requestBody, listener, errorListener);
    }
}
