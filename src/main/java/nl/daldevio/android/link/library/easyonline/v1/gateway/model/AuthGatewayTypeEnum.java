package nl.daldevio.android.link.library.easyonline.v1.gateway.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The type of a device of the account; on the wire its name in lower case. Types the app does not know are Unknown.
 */
public enum AuthGatewayTypeEnum {
    Fan, Heater, Dehumidifier, HeaterFan, Airconditioner, Purifier, InfraredHeater, AirCooler, Unknown;

    @JsonValue
    public String getValue() {
        // This is the wire value: HeaterFan gives "heaterfan".
        return name().toLowerCase();
    }

    @JsonCreator
    public static AuthGatewayTypeEnum fromValue(String value) {
        // Matches ignoring case. A null or unrecognized value gives Unknown; so does "unknown"
        // itself.
        for (AuthGatewayTypeEnum type : values()) {
            if (type.getValue().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return Unknown;
    }
}
