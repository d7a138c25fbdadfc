package nl.daldevio.android.link.library.base.connection;

/**
 * The account credentials together with one device ("gateway") of the account: its identifier, name, API
 * endpoint and the device token that the link handshake gave.
 */
public class GatewayConnection extends Connection {

    private String identifier;
    private String name;
    private String endpoint;
    private String authToken;

    public GatewayConnection() {
    }

    public GatewayConnection(String username, String hashedPassword, String identifier, String endpoint, String authToken) {
        // The name stays null, so callers that show a name must handle that.
        this(username, hashedPassword, identifier, null, endpoint, authToken);
    }

    public GatewayConnection(String username, String hashedPassword, String identifier, String name, String endpoint, String authToken) {
        super(username, hashedPassword);
        this.identifier = identifier;
        this.name = name;
        this.endpoint = endpoint;
        this.authToken = authToken;
    }

    /**
     * True when the account is known and a device was linked with a token, so no online check is needed.
     */
    public boolean hasValidHandshake() {
        // Only checks presence. Unlike haveAccount, an empty identifier or token passes, and name
        // and endpoint may still be null.
        return haveAccount() && identifier != null && authToken != null;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * When null, ClimateRequestHandler sends this device's calls to CloudConnection's base URL.
     */
    public String getEndpoint() {
        return endpoint;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
