/*
 * Posts a new account built from SignUpTaskModel and reports the server's answer on the main
 * thread. doInBackground sends the request and blocks on its future, keeping either the hashed
 * password or the exception. onPostExecute then chooses onSuccess or onError by which of the two
 * it got. Subclasses supply both callbacks.
 */
package nl.daldevio.android.link.library.easyonline.v1.authentication.signup.task;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.ExecutionException;

import nl.daldevio.android.link.library.base.CloudConnection;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.link.base.LinkJsonRequest;
import nl.daldevio.android.link.library.mailing.response.MailingOptions;

/**
 * Creates an account. The user types no password: the server makes one, mails it, and gives back its hash,
 * which comes to onSuccess. A failure comes to onError, whose exception has the VolleyError as its cause.
 */
public abstract class SignUpTask extends AsyncTask<Void, Void, String> {

    private final SignUpTaskModel data;
    /**
     * Set only when the request throws. It is read in onPostExecute, after doInBackground has
     * finished.
     */
    private Exception exception;

    public SignUpTask(SignUpTaskModel data) {
        this.data = data;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            String body = LibObjectMapper.getInstance().writeValueAsString(data);
            RequestFuture<JsonNode> account = RequestFuture.newFuture();
            // No connection is given, so no Authorization header goes out. The future is both
            // listener and error listener, so get() either returns the JSON or throws.
            CloudConnection.getRequestQueue().addToRequestQueue(new LinkJsonRequest<>(null, Request.Method.POST, "account", JsonNode.class, body, account, account));
            // asText(null) yields null when the field is missing or JSON null; onPostExecute then
            // calls onError with a null exception.
            return account.get().path("hashed_password").asText(null);
        } catch (InterruptedException | ExecutionException | java.io.IOException e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String hashedPassword) {
        if (hashedPassword != null) {
            onSuccess(hashedPassword, data.getMailingOptions());
        } else {
            onError(SignUpStatus.SignUpFailed, exception);
        }
    }

    protected abstract void onSuccess(String hashedPassword, MailingOptions mailingOptions);

    protected abstract void onError(SignUpStatus status, Exception exception);
}
