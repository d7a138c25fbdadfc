package nl.daldevio.android.climate.main;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.util.HashMap;

import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;

/**
 * Leveraging the AsyncTask parts to load, and communicate the data back to the UI
 */
public abstract class BootTask extends AsyncTask<Void, Object, GatewayConnection> {

    public static final String TAG = BootTask.class.getSimpleName();
    private boolean doLoop = true;
    /**
     * Static, so every BootTask instance reads the connection passed to the most recently
     * constructed task.
     */
    private static GatewayConnection gatewayConnection;

    /**
     * Reported to the UI through publishProgress and handled in onGatewayConfigError.
     */
    protected enum ConfigError {
        NO_CONNECTION, NO_CONNECTION_MISSING_ACCOUNT, MISSING_ACCOUNT, NO_SELECTED_GATEWAY, NO_ACCESS_TO_GATEWAY
    }

    protected enum RequestType {
        LOGGING_IN
    }

    /**
     * Progress payload pairing the request that failed with its exception; onProgressUpdate
     * dispatches on the request type.
     */
    protected class RequestError {

        public RequestType request;
        public Exception exception;

        /**
         * Constructor
         *
         * @param request
         * @param exception
         */
        public RequestError(RequestType request, Exception exception) {
            this.request = request;
            this.exception = exception;
        }

    }

    /**
     * Constructor
     *
     * @param gatewayConnection
     */
    public BootTask(GatewayConnection gatewayConnection) {
        // Replaces the shared static connection for all tasks, including any task still running.
        BootTask.gatewayConnection = gatewayConnection;
    }

    /**
     * Do the booting task in the app
     *
     * @param voids
     * @return
     */
    @Override
    protected GatewayConnection doInBackground(Void... voids) {
        // Base check
        if (gatewayConnection != null && gatewayConnection.hasValidHandshake()) {
            // A valid handshake ends the boot at once, before any online check, so a device that
            // is offline but already handshaken still reaches onValidGatewayConnection.
            publishProgress(gatewayConnection);

            return gatewayConnection;
        }

        // Connection check
        if (!Utils.isOnline() && (gatewayConnection == null || !gatewayConnection.haveAccount())) {
            Log.w(TAG, "Not connected, no account configured.");

            publishProgress(ConfigError.NO_CONNECTION_MISSING_ACCOUNT);

            return null;
        }

        // No connection
        if (!Utils.isOnline()) {
            Log.w(TAG, "Not connected.");

            publishProgress(ConfigError.NO_CONNECTION);

            return null;
        }

        // Reached only when online; an account is enough to continue without a valid handshake.
        if (gatewayConnection != null && gatewayConnection.haveAccount()) {
            Log.d(TAG, gatewayConnection.getIdentifier() + ", " + gatewayConnection.getName());

            publishProgress(gatewayConnection);

            return gatewayConnection;
        } else {
            Log.w(TAG, "No account, back to setup");

            // Returns null after publishing, like the other error branches, so the task result is
            // the connection only on success.
            publishProgress(ConfigError.MISSING_ACCOUNT);
        }

        return null;
    }

    /**
     * Make the update towards the UI
     *
     * @param updates
     */
    @Override
    protected void onProgressUpdate(Object... updates) {
        super.onProgressUpdate(updates);

        // Every publishProgress call in this class passes exactly one object, so only the first
        // element is read. This runs on the UI thread.
        Object update = updates[0];

        // Handle the error requests
        if (update instanceof GatewayConnection) {
            onValidGatewayConnection((GatewayConnection) update);
        } else if (update instanceof BootTask.RequestError) {
            BootTask.RequestError error = (BootTask.RequestError) update;

            // Only LOGGING_IN has a handler; any other request type is ignored.
            switch (error.request) {
                case LOGGING_IN:
                    onLoginError(error.exception);
                    break;
                default:
                    //do nothing
                    break;
            }

        } else if (update instanceof ConfigError) {
            onGatewayConfigError((ConfigError) update);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        doLoop = false;
    }

    /**
     * Builds a 401 error with an empty body and no headers, without making a network call.
     */
    private VolleyError getUnauthorizedException() {
        NetworkResponse response = new NetworkResponse(HttpURLConnection.HTTP_UNAUTHORIZED, new byte[0], new HashMap<String, String>(), true);

        return new VolleyError(response);
    }

    /**
     * Called when there is success on the request
     *
     * @param gatewayConnection
     */
    protected abstract void onValidGatewayConnection(GatewayConnection gatewayConnection);

    /**
     * Handling a login error, log it or show a message
     *
     * @param exception
     */
    protected abstract void onLoginError(Exception exception);

    /**
     * Handling a config error, log it or show a message
     *
     * @param exception
     */
    protected abstract void onGatewayConfigError(ConfigError exception);
}
