/*
 * Each public call names a method, path and reply class and hands them to add, which serializes
 * any body with HttpObjectMapper and queues the request on CloudConnection's queue. Replies reach
 * the given listener, failures the error listener. The base URL is one static field for all calls,
 * read whenever Volley asks for a request's URL.
 */
package nl.daldevio.android.link.library.deviceconfig;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.daldevio.android.link.library.base.CloudConnection;
import nl.daldevio.android.link.library.easyonline.base.BaseEasyOnlineJsonRequest;
import nl.daldevio.android.networking.json.HttpObjectMapper;
import nl.daldevio.android.networking.util.BaseUrl;
import nl.daldevio.android.wifidevices.setup.models.ConfigurationChallenge;
import nl.daldevio.android.wifidevices.setup.models.ConfigurationHandshake;
import nl.daldevio.android.wifidevices.setup.models.WiFiConnectRequest;
import nl.daldevio.android.wifidevices.setup.models.WiFiScanResult;

/**
 * The calls to a device's own HTTP server while it is in setup mode, at the device's setup address (the one the
 * wifidevices LocalDeviceSetupClient reaches; a run can point it elsewhere). The paths and the JSON are those of
 * LocalDeviceSetupClient, with its models: GET handshake, POST api/challenge, GET wifi/networks, POST wifi/connect.
 */
public class ConfigurationRequestHandler {

    /**
     * Paths are appended with no separator, so a value given to setBaseUrl must end with a slash.
     */
    private static String baseUrl = BaseUrl.adHocUrl().toString();

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        ConfigurationRequestHandler.baseUrl = baseUrl;
    }

    /**
     * The reply is a JSON array read into WiFiScanResult[].
     */
    public static void getWifiNetworkList(Response.Listener<WiFiScanResult[]> listener, Response.ErrorListener errorListener) {
        add(Request.Method.GET, "wifi/networks", WiFiScanResult[].class, null, listener, errorListener);
    }

    /**
     * The device's answer to the account's device link challenge.
     */
    public static void getAccountChallengeResponse(String challenge, Response.Listener<ConfigurationChallenge> listener, Response.ErrorListener errorListener) {
        // Sends a ConfigurationChallenge holding the challenge and null as its second value; the
        // reply is read into the same class.
        add(Request.Method.POST, "api/challenge", ConfigurationChallenge.class, new ConfigurationChallenge(challenge, null), listener, errorListener);
    }

    public static void getHandshake(Response.Listener<ConfigurationHandshake> listener, Response.ErrorListener errorListener) {
        add(Request.Method.GET, "handshake", ConfigurationHandshake.class, null, listener, errorListener);
    }

    /**
     * Has the device join the given Wi-Fi network.
     */
    public static void connectToWifiNetwork(WiFiConnectRequest connection, Response.Listener listener, Response.ErrorListener errorListener) {
        // The reply is read as Object; an empty one reaches the listener as null, since add's
        // parser replaces the base class's.
        add(Request.Method.POST, "wifi/connect", Object.class, connection, listener, errorListener);
    }

    private static <T> void add(int method, String path, Class<T> clazz, Object body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        String json;
        try {
            // A null body sends none; if serializing fails, the caller gets
            // IllegalArgumentException at once and nothing is queued.
            json = body == null ? null : HttpObjectMapper.INSTANCE.writeValueAsString(body);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        CloudConnection.getRequestQueue().addToRequestQueue(new BaseEasyOnlineJsonRequest<T>(method, clazz, json, listener, errorListener) {
            @Override
            public String getUrl() {
                // Reads the static field each time, so a request not yet sent uses the latest
                // setBaseUrl value.
                return baseUrl + path;
            }

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Empty or missing data gives null for every class; JSON that doesn't fit
                    // clazz turns into a ParseError for the error listener.
                    T result = response.data == null || response.data.length == 0 ? null : HttpObjectMapper.INSTANCE.readValue(response.data, clazz);
                    return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
                } catch (IOException e) {
                    return Response.error(new ParseError(e));
                }
            }
        });
    }
}
