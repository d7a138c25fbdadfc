package nl.daldevio.android.link.library.easyonline.v1.gateway.model;

import java.io.Serializable;

/**
 * A device of the account as the device list gives it: identifier, name, type and the endpoint of its API.
 * Ordered by name, then identifier.
 */
public class AuthGatewayModel implements Serializable, Comparable<AuthGatewayModel> {

    public String identifier;
    public String name;
    public AuthGatewayTypeEnum type;
    public String endpoint;

    public AuthGatewayModel() {
    }

    public AuthGatewayModel(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AuthGatewayTypeEnum getType() {
        return type;
    }

    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public int compareTo(AuthGatewayModel other) {
        int byName = String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
        return byName != 0 ? byName : String.valueOf(identifier).compareTo(String.valueOf(other.identifier));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{identifier=" + identifier + ", name=" + name + ", type=" + type + "}";
    }
}
