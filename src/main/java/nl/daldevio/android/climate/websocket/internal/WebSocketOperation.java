/*
 * Pairs a message to send with the callback for its response or error, all three fields fixed at
 * construction.
 */
package nl.daldevio.android.climate.websocket.internal;

import nl.daldevio.android.climate.websocket.message.WebSocketMessage;

/**
 * A send that waits in the queue until the socket is authenticated.
 */
public class WebSocketOperation {

    /**
     * Send is this enum's only constant.
     */
    public enum Type {
        Send
    }

    private final Type type;
    private final WebSocketMessage message;
    private final WebSocketResponseCallback callback;

    public WebSocketOperation(Type type, WebSocketMessage message, WebSocketResponseCallback callback) {
        this.type = type;
        this.message = message;
        this.callback = callback;
    }

    public Type getType() {
        return type;
    }

    public WebSocketMessage getMessage() {
        return message;
    }

    public WebSocketResponseCallback getCallback() {
        return callback;
    }
}
