/*
 * Carries the app's identity fields and account token, filled in through setters after
 * construction under the hello type.
 */
package nl.daldevio.android.climate.websocket.message;

/**
 * The first message on a connection: who the app is and the account token.
 */
public class HelloMessage extends WebSocketMessage {

    /**
     * The name under which WebSocketMessage's subtype list maps incoming frames to this class.
     */
    public static final String HELLO_KEY = "hello";

    private String os;
    private String source;
    private String version;
    private String token;
    /**
     * Boxed so it stays null until setCompatibility is called.
     */
    private Integer compatibility;

    public HelloMessage() {
        super(HELLO_KEY);
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Integer getCompatibility() {
        return compatibility;
    }

    public void setCompatibility(int compatibility) {
        this.compatibility = compatibility;
    }

    @Override
    public String toString() {
        // Omits token and os, so logging the message never prints the account token.
        return "HelloMessage{source=" + source + ", version=" + version + ", compatibility=" + compatibility + "}";
    }
}
