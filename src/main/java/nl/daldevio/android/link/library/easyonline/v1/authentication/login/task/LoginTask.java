/*
 * Runs the token and device calls in order on the AsyncTask background thread, blocking on a
 * Volley RequestFuture for each, then reports on the main thread from onPostExecute. status marks
 * the step in progress so onError can tell a token failure from a device-list failure, and
 * exception carries any failure across threads. The token reply is awaited but not kept; the
 * device call builds a fresh Connection from the same credentials.
 */
package nl.daldevio.android.link.library.easyonline.v1.authentication.login.task;

import android.os.AsyncTask;

import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;

import nl.daldevio.android.link.library.base.CloudConnection;
import nl.daldevio.android.link.library.base.connection.Connection;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.request.EasyOnlineTokenRequest;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.response.EasyOnlineTokenResponse;
import nl.daldevio.android.link.library.easyonline.v1.authentication.signup.task.LoginStatus;
import nl.daldevio.android.link.library.easyonline.v1.gateway.response.EasyOnlineDevicesResponse;
import nl.daldevio.android.link.library.link.base.LinkJsonRequest;
import nl.daldevio.android.link.library.mailing.response.MailingOptions;

/**
 * Logs in: checks the credentials by asking for an account token, then reads the account's devices. The
 * outcome comes to onSuccess or to onError, whose exception has the VolleyError as its cause.
 */
public abstract class LoginTask extends AsyncTask<Void, Void, EasyOnlineDevicesResponse> {

    private final LoginTaskModel data;
    /**
     * Left at the step that was running when a call failed.
     */
    private LoginStatus status;
    private Exception exception;

    public LoginTask(LoginTaskModel data) {
        this.data = data;
    }

    @Override
    protected EasyOnlineDevicesResponse doInBackground(Void... voids) {
        try {
            status = LoginStatus.TokenFailed;
            RequestFuture<EasyOnlineTokenResponse> token = RequestFuture.newFuture();
            CloudConnection.getRequestQueue().addToRequestQueue(new EasyOnlineTokenRequest(data.getEmail(), data.getHashedPassword(), token, token));
            // Blocks with no timeout; a Volley error comes out as ExecutionException, so the
            // device call is skipped.
            token.get();

            status = LoginStatus.DevicesFailed;
            RequestFuture<EasyOnlineDevicesResponse> devices = RequestFuture.newFuture();
            CloudConnection.getRequestQueue().addToRequestQueue(new LinkJsonRequest<>(new Connection(data.getEmail(), data.getHashedPassword()),
                    LinkJsonRequest.Method.GET, "devices", EasyOnlineDevicesResponse.class, null, devices, devices));
            return devices.get();
        } catch (InterruptedException | ExecutionException e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(EasyOnlineDevicesResponse devices) {
        // A null device reply with no exception still goes to onSuccess.
        if (exception != null) {
            onError(status, exception);
        } else {
            // The login e-mail serves as the user name.
            onSuccess(data.getEmail(), devices, data.getMailingOptions());
        }
    }

    protected abstract void onSuccess(String userName, EasyOnlineDevicesResponse devicesResponse, MailingOptions mailingOptions);

    protected abstract void onError(LoginStatus status, Exception exception);
}
