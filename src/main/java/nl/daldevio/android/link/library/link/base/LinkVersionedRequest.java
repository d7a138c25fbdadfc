package nl.daldevio.android.link.library.link.base;

import com.android.volley.Response;

import nl.daldevio.android.link.library.base.connection.GatewayConnection;

/**
 * A request to a device's own API: its URL is the device's endpoint (or the base URL) and the API version,
 * e.g. "https://host/device/v1/"; subclasses append their path. Sent as a POST with the body they give.
 */
public class LinkVersionedRequest<T> extends LinkJsonRequest<T> {

    private final GatewayConnection gatewayConnection;
    private final int version;

    public LinkVersionedRequest(GatewayConnection gatewayConnection, int version, Class<T> clazz, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The path is empty because getUrl below builds the whole URL and ignores it.
        super(gatewayConnection, Method.POST, "", clazz, requestBody, listener, errorListener);
        this.gatewayConnection = gatewayConnection;
        this.version = version;
    }

    @Override
    public String getUrl() {
        // A null endpoint falls back to the base URL.
        String endpoint = gatewayConnection.getEndpoint() != null ? gatewayConnection.getEndpoint() : getBaseUrl();
        return (endpoint.endsWith("/") ? endpoint : endpoint + "/") + "v" + version + "/";
    }
}
