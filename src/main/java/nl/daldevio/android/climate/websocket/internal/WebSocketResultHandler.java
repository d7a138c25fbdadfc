package nl.daldevio.android.climate.websocket.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.daldevio.android.climate.websocket.message.WebSocketResponse;

/**
 * Matches the server's responses to the callbacks of the sent messages, by message id; each callback runs once.
 */
public class WebSocketResultHandler {

    private final Map<Integer, WebSocketResponseCallback> callbacks = new ConcurrentHashMap<>();

    public void register(int messageId, WebSocketResponseCallback callback) {
        // Registering the same id again replaces the earlier callback, which is then never called.
        callbacks.put(messageId, callback);
    }

    public void response(Integer messageId, WebSocketResponse response, Throwable error) {
        // ConcurrentHashMap throws on a null key, hence the check. remove makes a repeated
        // response for the same id find nothing, so the callback runs once.
        WebSocketResponseCallback callback = messageId == null ? null : callbacks.remove(messageId);
        if (callback != null) {
            callback.onResult(response, error);
        }
    }
}
