/*
 * Builds a Volley request that asks the gateway to register a device and parses the reply into a
 * DeviceModel. The JSON body carries the device's name and type. The constructor stores the body
 * and sets a retry policy. Volley then calls getUrl and getBody to send the request, and
 * parseNetworkResponse and deliverResponse on the reply, each of which logs before handing off to
 * the parent.
 */
package nl.daldevio.android.link.library.link.device.request;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.link.base.LinkJsonRequest;
import nl.daldevio.android.link.library.link.base.LinkVersionedRequest;
import nl.daldevio.android.link.library.link.device.model.base.DeviceModel;
import nl.daldevio.android.link.library.link.device.model.base.DeviceTypeEnum;

public class DeviceConnectRequest extends LinkVersionedRequest<DeviceModel> {

    public static String TAG = "DeviceConnectRequest";
    private ConnectBody body;

    public DeviceConnectRequest(GatewayConnection gatewayConnection, DeviceTypeEnum deviceType, String deviceName, Response.Listener listener, Response.ErrorListener errorListener) {
        // Passes 1 as the version and an empty path, because getUrl appends the endpoint itself.
        super(gatewayConnection, 1, DeviceModel.class, "", listener, errorListener);
        body = new ConnectBody(deviceType, deviceName);
        // Replaces the inherited retry policy with a LinkJsonRequest.Policy built from 30000, 0
        // and 0.
        setRetryPolicy(new LinkJsonRequest.Policy(30000, 0, 0));
    }

    @Override
    public String getUrl() {
        // The endpoint is joined directly onto the parent's URL; no separator is added here.
        return super.getUrl() + "devices/connect";
    }

    @Override
    protected Response<DeviceModel> parseNetworkResponse(NetworkResponse response) {
        Log.w(TAG, "response: " + new String(response.data));
        return super.parseNetworkResponse(response);
    }

    @Override
    protected void deliverResponse(DeviceModel response) {
        Log.w(TAG, "deliverResponse: " + response);
        super.deliverResponse(response);
    }

    @Override
    public byte[] getBody() {
        Log.w(TAG, "getBody: " + createRequestBody(body));
        // Serialises the body a second time rather than reusing the logged string. If
        // serialisation fails, the empty string is sent, giving a zero-length body.
        return createRequestBody(body).getBytes();
    }

    /**
     * Uses the inherited Jackson mapper. On a JsonProcessingException it prints the trace and
     * returns the empty string instead of throwing.
     */
    public static String createRequestBody(ConnectBody connectBody) {
        String requestBody = "";

        try {
            requestBody = mapper.writeValueAsString(connectBody);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return requestBody;
    }

    class ConnectBody {

        private String deviceName = "";
        private DeviceTypeEnum deviceType;

        public ConnectBody() {
        }

        public ConnectBody(DeviceTypeEnum deviceType, String deviceName) {
            this.deviceName = deviceName;
            this.deviceType = deviceType;
        }

        /**
         * Jackson writes this getter and getType under the JSON keys name and type.
         */
        @JsonProperty("name")
        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        @JsonProperty("type")
        public DeviceTypeEnum getType() {
            return deviceType;
        }

        public void setType(DeviceTypeEnum deviceType) {
            this.deviceType = deviceType;
        }
    }
}
