package nl.daldevio.android.climate.websocket.internal;

import nl.daldevio.android.climate.websocket.message.WebSocketResponse;

/**
 * Told the server's response to a sent message, or the error that kept it from being sent or answered.
 */
public interface WebSocketResponseCallback {

    /**
     * WebSocketResultHandler calls this at most once for each registration.
     */
    void onResult(WebSocketResponse response, Throwable error);
}
