/*
 * Registers a device's push token with the push service by POSTing to
 * registry/{project}/{app}/{device}. The body carries the protocol "android", the device name and
 * the token. The applianceIdentifier constructor argument becomes the device segment of the path
 * and is not part of the body.
 */
package nl.daldevio.android.notification.library.request.account;

import com.android.volley.Response;

import nl.daldevio.android.notification.library.request.base.BaseNotificationRequest;
import nl.daldevio.android.notification.library.request.base.NotificationManagerConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRegisterRequest extends BaseNotificationRequest
{

    private String projectId;
    private String deviceId;
    private String deviceName;
    private String appId;
    private String token;

    public NotificationRegisterRequest( NotificationManagerConnection gatewayConnection, String projectId, String applianceIdentifier, String deviceName, String appId, String token, Response.Listener listener, Response.ErrorListener errorListener )
    {
        super( gatewayConnection, Method.POST, Object.class, "", listener, errorListener );

        this.projectId = projectId;
        this.deviceName = deviceName;
        // Stored as deviceId and used only when building the URL.
        this.deviceId = applianceIdentifier;
        this.appId = appId;
        this.token = token;
    }

    @Override
    public byte[] getBody()
    {
        JSONObject object = new JSONObject();

        try
        {
            // JSONObject.put with a null value removes the key, so a null name or token is left
            // out of the body instead of being sent as null.
            object.put( "protocol", "android" );
            object.put( "name", deviceName );
            object.put( "token", token );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }

        return object.toString().getBytes();
    }

    @Override
    public String getUrl()
    {
        return super.getBaseUrl() + "registry/" + projectId + "/" + appId + "/" + deviceId;
    }
}
