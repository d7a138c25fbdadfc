/*
 * Serves as the base of every climate websocket frame. Jackson reads the type property and builds
 * the subclass registered under that name, and because the type is an existing property, each
 * subclass's constructor supplies the name written back out. Eight names map to device state
 * classes and six to hello, response, subscribe, unsubscribe, patch and name messages. Null fields
 * are left out of written JSON.
 */
package nl.daldevio.android.climate.websocket.message;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Objects;

import nl.daldevio.android.climate.websocket.message.device.DeviceNameMessage;
import nl.daldevio.android.climate.websocket.message.device.DevicePatchMessage;
import nl.daldevio.android.climate.websocket.message.device.airconditioner.AirconditionerMessage;
import nl.daldevio.android.climate.websocket.message.device.aircooler.AirCoolerMessage;
import nl.daldevio.android.climate.websocket.message.device.dehumidifier.DehumidifierMessage;
import nl.daldevio.android.climate.websocket.message.device.fan.FanMessage;
import nl.daldevio.android.climate.websocket.message.device.heater.HeaterMessage;
import nl.daldevio.android.climate.websocket.message.device.heaterfan.HeaterFanMessage;
import nl.daldevio.android.climate.websocket.message.device.infraredheater.InfraredHeaterMessage;
import nl.daldevio.android.climate.websocket.message.device.purifier.PurifierMessage;
import nl.daldevio.android.climate.websocket.message.subscription.SubscribeDeviceMessage;
import nl.daldevio.android.climate.websocket.message.subscription.UnsubscribeDeviceMessage;

/**
 * A frame of the climate websocket: {"type": key, "message_id", "device", ...}. The key picks the class; a
 * device's state frame has the device's type as its key.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
        // Each name must equal the type string its class passes to the constructor, or a written
        // frame reads back as another class or none.
        @JsonSubTypes.Type(value = HelloMessage.class, name = HelloMessage.HELLO_KEY),
        @JsonSubTypes.Type(value = WebSocketResponse.class, name = WebSocketResponse.RESPONSE_KEY),
        @JsonSubTypes.Type(value = SubscribeDeviceMessage.class, name = SubscribeDeviceMessage.SUBSCRIBE_KEY),
        @JsonSubTypes.Type(value = UnsubscribeDeviceMessage.class, name = UnsubscribeDeviceMessage.UNSUBSCRIBE_KEY),
        @JsonSubTypes.Type(value = DevicePatchMessage.class, name = DevicePatchMessage.PATCH_KEY),
        @JsonSubTypes.Type(value = DeviceNameMessage.class, name = DeviceNameMessage.NAME_KEY),
        @JsonSubTypes.Type(value = FanMessage.class, name = "fan"),
        @JsonSubTypes.Type(value = HeaterMessage.class, name = "heater"),
        @JsonSubTypes.Type(value = DehumidifierMessage.class, name = "dehumidifier"),
        @JsonSubTypes.Type(value = HeaterFanMessage.class, name = "heaterfan"),
        @JsonSubTypes.Type(value = AirconditionerMessage.class, name = "airconditioner"),
        @JsonSubTypes.Type(value = PurifierMessage.class, name = "purifier"),
        @JsonSubTypes.Type(value = InfraredHeaterMessage.class, name = "infraredheater"),
        @JsonSubTypes.Type(value = AirCoolerMessage.class, name = "aircooler")
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WebSocketMessage implements Serializable {

    @JsonProperty("type")
    private final String type;
    // Boxed so a message without an id leaves message_id out; the int setter means an id, once
    // set, cannot be cleared.
    @JsonProperty("message_id")
    private Integer messageId;
    // Protected so subclasses can fill in the device they address, as the patch message's
    // constructor does.
    @JsonProperty("device")
    protected String device;

    public WebSocketMessage(String type) {
        this.type = type;
    }

    public Integer getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WebSocketMessage)) return false;
        WebSocketMessage that = (WebSocketMessage) o;
        // Only type and message id count: two state frames for different devices, both without an
        // id, are equal.
        return type.equals(that.type) && Objects.equals(messageId, that.messageId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so equal messages agree in hash-based sets and
        // maps.
        return Objects.hash(type, messageId);
    }
}
