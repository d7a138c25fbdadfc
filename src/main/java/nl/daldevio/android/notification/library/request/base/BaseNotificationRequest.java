/*
 * Base for push-service requests. Every request sends JSON with a Bearer token read from the
 * shared NotificationManagerConnection. It also installs a retry policy that, on a 401 response or
 * when the connection has no token, fetches a new token synchronously and stores it on the
 * connection. Headers are rebuilt for each attempt, so the resent request carries the refreshed
 * token. The refresh blocks the thread running the retry for up to 5 s, plus a 1 s pause.
 */
package nl.daldevio.android.notification.library.request.base;

import android.os.SystemClock;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nl.daldevio.android.link.library.base.CloudConnection;
import nl.daldevio.android.link.library.easyonline.base.BaseEasyOnlineJsonRequest;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.request.EasyOnlineTokenRequest;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.response.EasyOnlineTokenResponse;

/**
 * Basic request object for the EasyOnlineLibrary. This class is able to
 * automatically refresh the authToken when a request comes back with a 401 or
 * authToken = null and re-executes the request (as defined in the
 * DefaultRetryPolicy)
 */
public class BaseNotificationRequest<R extends Object> extends BaseEasyOnlineJsonRequest<R>
{

	protected NotificationManagerConnection gatewayConnection;
	/**
	 * 30000 ms timeout and 3 retries; a backoff multiplier of 0 keeps the timeout at 30000 ms on
	 * every attempt.
	 */
	public RetryPolicy retryPolicy = new Policy( 30000, 3, 0 );

	public BaseNotificationRequest( NotificationManagerConnection gatewayConnection, int method, Class clazz, String requestBody, Response.Listener listener, Response.ErrorListener errorListener)
	{
        super( method, clazz, requestBody, listener, errorListener);

        this.gatewayConnection = gatewayConnection;
        setRetryPolicy( retryPolicy );
	}

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        // Entries are added to the map returned by the superclass, so that map must be mutable.
        Map<String, String> headers = super.getHeaders();

        headers.put("Content-Type", "application/json");
        // With no token this sends "Bearer null", which typically draws the 401 that triggers a
        // refresh.
        headers.put("Authorization","Bearer " + gatewayConnection.getAuthToken());

        return headers;
    }

    @Override
    public String getBaseUrl()
    {
        return "https://push.vendor.example/";
    }

    public class Policy extends DefaultRetryPolicy
    {
        public Policy( int timeoutMs, int maxNumRetries, float backoffMultiplier )
        {
            super( timeoutMs, maxNumRetries, backoffMultiplier );

        }

        @Override
        public void retry( VolleyError error ) throws VolleyError
        {
            // super.retry increments the count and throws the error once all 3 retries are used
            // up, so a refresh only runs while another attempt remains.
            super.retry( error );

            System.out.println( "Entering retryPolicy. count= " + getCurrentRetryCount() );

            // && binds tighter than ||, so this refreshes on a 401, or when the connection exists
            // with a null token, but in either case only if the server returned a response;
            // timeouts and connection failures never trigger it.
            if ( error != null && error.networkResponse != null && ( error.networkResponse.statusCode == 401
                    || gatewayConnection != null && gatewayConnection.getAuthToken() == null ) )
            {
                RequestFuture<EasyOnlineTokenResponse> tokenFuture = RequestFuture.newFuture();

                String email = gatewayConnection.getUsername();
                String password = gatewayConnection.getHashedPassword();

                EasyOnlineTokenRequest tokenRequest = new EasyOnlineTokenRequest( email, password, tokenFuture, tokenFuture );

                // The token request goes onto CloudConnection's secondary queue, and
                // tokenFuture.get blocks this thread for up to 5000 ms waiting for it.
                CloudConnection.getSecondaryRequestQueue().addToRequestQueue( tokenRequest );

                try
                {
                    EasyOnlineTokenResponse response = tokenFuture.get( 5000, TimeUnit.MILLISECONDS );

                    gatewayConnection.setAuthToken( response.getToken() );
                }
                catch ( InterruptedException e )
                {
                    e.printStackTrace();
                }
                catch ( ExecutionException e )
                {
                    e.printStackTrace();
                    // A token failure that carries an HTTP response is rethrown, which ends the
                    // retries and passes that error to the error listener. Failures without a
                    // response, interruptions and timeouts are only printed, and the request is
                    // resent with the old token.
                    if (e.getCause() instanceof VolleyError)
                    {
                        VolleyError volleyError = (VolleyError) e.getCause();
                        if (volleyError.networkResponse != null)
                        {
                            throw volleyError;
                        }
                    }
                }
                catch ( TimeoutException e )
                {
                    e.printStackTrace();
                }

                // Pauses 1000 ms after each refresh attempt before the request is resent.
                SystemClock.sleep( 1000 );
            }
        }
    }
}
