package nl.daldevio.android.link.library.base;

/**
 * Holds the request queues that every cloud request goes through and the cloud API's base URL, which can be
 * pointed elsewhere at run time (tests point it at the stand-in).
 */
public class CloudConnection {

    /**
     * Static and not volatile, so set it before building requests. Each device request copies it
     * when it is created.
     */
    private static String baseUrl = "https://cloud.vendor.example/";
    /**
     * Null until setRequestQueue runs, and ClimateRequestHandler uses it without a null check.
     */
    private static CloudRequestQueue requestQueue;
    private static CloudRequestQueue secondaryRequestQueue;

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        CloudConnection.baseUrl = baseUrl;
    }

    public static CloudRequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static void setRequestQueue(CloudRequestQueue requestQueue) {
        CloudConnection.requestQueue = requestQueue;
    }

    /**
     * A second queue for requests that a thread of the first queue waits for (the token refresh of a retry).
     */
    public static CloudRequestQueue getSecondaryRequestQueue() {
        return secondaryRequestQueue;
    }

    public static void setSecondaryRequestQueue(CloudRequestQueue secondaryRequestQueue) {
        CloudConnection.secondaryRequestQueue = secondaryRequestQueue;
    }
}
