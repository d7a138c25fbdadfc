package nl.daldevio.android.link.library.base;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * A Volley queue (started, as Volley.newRequestQueue gives it) that the cloud requests are added to.
 */
public class CloudRequestQueue {

    private final RequestQueue requestQueue;

    public CloudRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    /**
     * Volley returns the request it was given, so callers can keep it to cancel it.
     */
    public <T> Request<T> addToRequestQueue(Request<T> request) {
        return requestQueue.add(request);
    }
}
