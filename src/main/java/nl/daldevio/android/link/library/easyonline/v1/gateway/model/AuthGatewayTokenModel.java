package nl.daldevio.android.link.library.easyonline.v1.gateway.model;

/**
 * A device just linked to the account: its name, identifier and the device token.
 */
public class AuthGatewayTokenModel {

    private String name;
    private String identifier;
    private String token;

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // The token is left out of the text.
        return "AuthGatewayTokenModel{name=" + name + ", identifier=" + identifier + "}";
    }
}
