/*
 * Builds each cloud account or device call as a request and puts it on the shared queue, returning
 * at once; results reach the caller's listeners. Calls that take a username and hashed password
 * wrap them in a Connection, so LinkJsonRequest sends them as Basic credentials. Device calls use
 * the GatewayConnection given, and password recovery sends none. Request bodies are small JSON
 * objects from json, and device paths come from devicePath.
 */
package nl.daldevio.android.link.library.easyonline.v1.base;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import nl.daldevio.android.link.library.base.CloudConnection;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.base.connection.Connection;
import nl.daldevio.android.link.library.easyonline.v1.authentication.account.response.EasyOnlineAccountInformationResponse;
import nl.daldevio.android.link.library.easyonline.v1.authentication.linksetup.response.DevicePackage;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.request.EasyOnlineTokenRequest;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.response.EasyOnlineTokenResponse;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTokenModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.easyonline.v1.gateway.response.EasyOnlineDevicesResponse;
import nl.daldevio.android.link.library.easyonline.v1.shop.response.UrlResponse;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.link.base.LinkJsonRequest;

/**
 * The cloud account calls. Each one adds a request to the main queue; the result comes to the listeners.
 */
public class EasyOnlineRequestHandler {

    /**
     * The token request is its own request class; it gets the credentials directly, not through a
     * Connection.
     */
    public static void requestToken(String username, String hashedPassword, Response.Listener<EasyOnlineTokenResponse> listener, Response.ErrorListener errorListener) {
        add(new EasyOnlineTokenRequest(username, hashedPassword, listener, errorListener));
    }

    /**
     * A GET with no body; the reply holds the devices and the device link challenge that
     * linkApplianceToAccountWithChallenge passes on.
     */
    public static void requestDevices(String username, String hashedPassword, Response.Listener<EasyOnlineDevicesResponse> listener, Response.ErrorListener errorListener) {
        add(new LinkJsonRequest<>(new Connection(username, hashedPassword), Request.Method.GET, "devices", EasyOnlineDevicesResponse.class, null, listener, errorListener));
    }

    public static void getAccountInformation(String username, String hashedPassword, Response.Listener<EasyOnlineAccountInformationResponse> listener, Response.ErrorListener errorListener) {
        add(new LinkJsonRequest<>(new Connection(username, hashedPassword), Request.Method.GET, "account", EasyOnlineAccountInformationResponse.class, null, listener, errorListener));
    }

    /**
     * Sends {"name": name} with PUT to the same account path that getAccountInformation reads.
     */
    public static void editAccountInformation(String username, String hashedPassword, String name, Response.Listener listener, Response.ErrorListener errorListener) {
        add(new LinkJsonRequest<>(new Connection(username, hashedPassword), Request.Method.PUT, "account", EasyOnlineAccountInformationResponse.class, json("name", name), listener, errorListener));
    }

    /**
     * Runs without an account, so no Authorization header goes out; the reply is read as a plain
     * Object.
     */
    public static void recoverUserPassword(String email, Response.Listener listener, Response.ErrorListener errorListener) {
        add(new LinkJsonRequest<>(null, Request.Method.POST, "account/password-recovery", Object.class, json("email", email), listener, errorListener));
    }

    public static void getShopLoginUrlLocale(GatewayConnection connection, String app, String target, Locale locale, Response.Listener<UrlResponse> listener, Response.ErrorListener errorListener) {
        // The Uri builder encodes each query value; for app "climate", target "shop" and Locale.US
        // the path is "web-url?app=climate&target=shop&locale=en-US".
        String path = Uri.parse("web-url").buildUpon().appendQueryParameter("app", app).appendQueryParameter("target", target)
                .appendQueryParameter("locale", locale.toLanguageTag()).build().toString();
        add(new LinkJsonRequest<>(connection, Request.Method.GET, path, UrlResponse.class, null, listener, errorListener));
    }

    public static void renameAppliance(GatewayConnection connection, String newName, Response.Listener<AuthGatewayModel> listener, Response.ErrorListener errorListener) {
        // The device to rename is the one the connection itself names.
        add(new LinkJsonRequest<>(connection, Request.Method.PUT, devicePath(connection.getIdentifier()), AuthGatewayModel.class, json("name", newName), listener, errorListener));
    }

    public static void unlinkApplianceFromAccount(GatewayConnection connection, String identifier, Response.Listener<DevicePackage> listener, Response.ErrorListener errorListener) {
        // Here the device comes from identifier, which may differ from the connection's own.
        add(new LinkJsonRequest<>(connection, Request.Method.DELETE, devicePath(identifier), DevicePackage.class, null, listener, errorListener));
    }

    /**
     * Links a device that finished its Wi-Fi setup to the account, with the device's answer to the account's
     * device link challenge.
     */
    public static void linkApplianceToAccountWithChallenge(String username, String hashedPassword, AuthGatewayTypeEnum type, String macAddress, String challenge, String challengeResponse, Response.Listener<AuthGatewayTokenModel> listener, Response.ErrorListener errorListener) {
        // Keys keep this order; type goes out through its @JsonValue, so HeaterFan becomes
        // "heaterfan".
        String body = json("type", type, "mac_address", macAddress, "challenge", challenge, "challenge_response", challengeResponse);
        add(new LinkJsonRequest<>(new Connection(username, hashedPassword), Request.Method.POST, "devices/link", AuthGatewayTokenModel.class, body, listener, errorListener));
    }

    private static String devicePath(String identifier) {
        // Uri.encode escapes reserved characters, so an identifier "a/b" stays one segment:
        // "devices/a%2Fb".
        return "devices/" + Uri.encode(identifier);
    }

    private static void add(Request<?> request) {
        // Every call in this class goes through this one queue.
        CloudConnection.getRequestQueue().addToRequestQueue(request);
    }

    /**
     * A JSON object of the given keys and values.
     */
    static String json(Object... keysAndValues) {
        // Arguments alternate key and value, so the count must be even and each even index must
        // hold a String; otherwise the cast or the index throws. LinkedHashMap keeps the keys in
        // argument order, and a repeated key keeps its last value.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        try {
            return LibObjectMapper.getInstance().writeValueAsString(map);
        } catch (Exception e) {
            // A serialization failure surfaces as an unchecked exception, so callers need no try.
            throw new IllegalArgumentException(e);
        }
    }
}
