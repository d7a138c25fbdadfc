/*
 * Base class for the websocket messages that Jackson maps to and from JSON. The "type" property
 * names the subclass, as listed below, and null fields such as an unset message_id are left out
 * when writing.
 */
package nl.daldevio.android.wifidevices.websockets.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// Each name here must match the "type" string used on the wire for that class, both when
		// reading and when writing.
		@JsonSubTypes.Type(value = WSHello.class, name = "hello"),
		@JsonSubTypes.Type(value = WSResponse.class, name = "response"),
		@JsonSubTypes.Type(value = WSPatch.class, name = "json_patch"),
		@JsonSubTypes.Type(value = WSSubscription.Subscribe.class, name = "subscribe_device"),
		@JsonSubTypes.Type(value = WSSubscription.Unsubscribe.class, name = "unsubscribe_device")
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WSMessage implements Serializable {

	/**
	 * Device the message refers to
	 */
	public String device;

	/**
	 * Optional Message id, to match the response with the request
	 */
	public Integer message_id;

	@Override
	public String toString() {
		// Uses the runtime class name, so a subclass without its own toString still shows which
		// kind it is.
		return "WSMessage(" + (getClass().getSimpleName()) + "){" +
				"device=" + device + '}';
	}

}
