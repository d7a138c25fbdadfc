/*
 * Holds one device entry of the cloud's device list. On reading, Jackson looks at the existing
 * "type" property to choose the class: a value listed below gives that subclass, and any other
 * value gives the base class. Because visible is true, the type field is still filled through
 * AuthGatewayTypeEnum.fromValue.
 */
package nl.daldevio.android.link.library.easyonline.v1.gateway.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import nl.daldevio.android.link.library.climate.device.types.AirCooler;
import nl.daldevio.android.link.library.climate.device.types.Airconditioner;
import nl.daldevio.android.link.library.climate.device.types.Dehumidifier;
import nl.daldevio.android.link.library.climate.device.types.Fan;
import nl.daldevio.android.link.library.climate.device.types.Heater;
import nl.daldevio.android.link.library.climate.device.types.HeaterFan;
import nl.daldevio.android.link.library.climate.device.types.InfraredHeater;
import nl.daldevio.android.link.library.climate.device.types.Purifier;

/**
 * A device of the account as the device list gives it: identifier, name, type and the endpoint of its API.
 * Ordered by name, then identifier. A device of a climate type reads as the ClimateDevice subtype of that type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",
        visible = true, defaultImpl = AuthGatewayModel.class)
@JsonSubTypes({
        // Each name here must equal an AuthGatewayTypeEnum value in lower case. A type added to
        // the enum without a line here still reads, but as a plain AuthGatewayModel.
        @JsonSubTypes.Type(value = Fan.class, name = "fan"),
        @JsonSubTypes.Type(value = Heater.class, name = "heater"),
        @JsonSubTypes.Type(value = Dehumidifier.class, name = "dehumidifier"),
        @JsonSubTypes.Type(value = HeaterFan.class, name = "heaterfan"),
        @JsonSubTypes.Type(value = Airconditioner.class, name = "airconditioner"),
        @JsonSubTypes.Type(value = Purifier.class, name = "purifier"),
        @JsonSubTypes.Type(value = InfraredHeater.class, name = "infraredheater"),
        @JsonSubTypes.Type(value = AirCooler.class, name = "aircooler")
})
public class AuthGatewayModel implements Serializable, Comparable<AuthGatewayModel> {

    public String identifier;
    public String name;
    public AuthGatewayTypeEnum type;
    public String endpoint;

    // No-argument constructor for Jackson, which fills the public fields.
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
        // String.valueOf turns a null name into the text "null", so it sorts as that word instead
        // of failing; "fan" and "Fan" tie here.
        int byName = String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
        // Ties fall to identifier, compared with case; two devices named "Fan" with identifiers
        // "a1" and "b2" order a1 first.
        return byName != 0 ? byName : String.valueOf(identifier).compareTo(String.valueOf(other.identifier));
    }

    @Override
    public String toString() {
        // Leaves out endpoint; getSimpleName shows the subclass, e.g. "Fan{...}".
        return getClass().getSimpleName() + "{identifier=" + identifier + ", name=" + name + ", type=" + type + "}";
    }
}
