/*
 * Fetches the notification types with an authenticated GET on the push service's base URL, parsed
 * into a String array for the listener. Headers and token refresh come from
 * BaseNotificationRequest.
 */
package nl.daldevio.android.notification.library.request.account;

import com.android.volley.Response;

import nl.daldevio.android.notification.library.request.base.BaseNotificationRequest;
import nl.daldevio.android.notification.library.request.base.NotificationManagerConnection;

public class NotificationGetNotificationsRequest extends BaseNotificationRequest<String[]>
{

    public NotificationGetNotificationsRequest( NotificationManagerConnection gatewayConnection, Response.Listener<String[]> listener, Response.ErrorListener errorListener )
    {
        super( gatewayConnection, Method.GET, String[].class, "", listener, errorListener );
    }

    @Override
    public String getUrl()
    {
        // No path is appended, so the request targets the service root itself.
        return super.getBaseUrl();
    }
}
