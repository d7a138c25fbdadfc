package nl.daldevio.android.climate.websocket.message;

/**
 * The server's answer to a sent message, with its id; HTTP-like status, success below 300.
 */
public class WebSocketResponse extends WebSocketMessage {

    public static final String RESPONSE_KEY = "response";

    private Integer status;
    private String details;

    public WebSocketResponse() {
        super(RESPONSE_KEY);
    }

    /**
     * 0 when the response has no status.
     */
    public int getStatus() {
        // Absent status reads as 0. A caller can only tell it from a real status through
        // isSuccess, which is false for it.
        return status == null ? 0 : status;
    }

    public String getDetails() {
        return details;
    }

    public boolean isSuccess() {
        // A missing status counts as failure, as does 300 and up, e.g. 404.
        return status != null && status < 300;
    }

    @Override
    public String toString() {
        return "WebSocketResponse{device=" + device + ", status=" + status + ", details=" + details + "}";
    }
}
