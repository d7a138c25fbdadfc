/*
 * Posts the enabled notification types for one project, app and appliance to the push service's
 * settings endpoint, with auth and retry handled by BaseNotificationRequest. The path is built
 * from the three identifiers. The body is a JSON object with the types in a "notifications" array,
 * and the reply reaches the listener as a plain Object.
 */
package nl.daldevio.android.notification.library.request.account;

import android.util.Log;

import com.android.volley.Response;

import nl.daldevio.android.notification.library.request.base.BaseNotificationRequest;
import nl.daldevio.android.notification.library.request.base.NotificationManagerConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditNotificationsRequest extends BaseNotificationRequest
{
    public static String TAG = "EditNotificationsRequest";


    private String[] notificationTypes;
    private String projectId;
    private String applianceIdentifier;
    private String appId;

    public EditNotificationsRequest( NotificationManagerConnection gatewayConnection, String[] notificationTypes, String projectId, String appId, String applianceIdentifier, Response.Listener<Object> listener, Response.ErrorListener errorListener )
    {
        super( gatewayConnection, Method.POST, Object.class, "", listener, errorListener );

        this.notificationTypes = notificationTypes;
        this.projectId = projectId;
        this.appId = appId;
        this.applianceIdentifier = applianceIdentifier;
    }

    @Override
    public String getUrl()
    {
        // Example: projectId "p", appId "a" and identifier "x" give base + "settings/p/a/x"; a
        // null identifier shows up as "null" in the path.
        return super.getBaseUrl() + "settings/" + projectId + "/" + appId + "/" + applianceIdentifier;
    }

    @Override
    public byte[] getBody()
    {
        JSONObject object = new JSONObject();

        JSONArray array = new JSONArray();

        // Types keep their array order; a null array throws here, at the point the body is
        // requested.
        for ( String string : notificationTypes )
        {
            array.put( string );
        }
        try
        {
            object.put( "notifications", array );
        }
        catch ( JSONException e )
        {
            e.printStackTrace();
        }

        Log.d( TAG, "body is " + object.toString() );
        // The JSON text is encoded with the platform default charset.
        return object.toString().getBytes();
    }
}
