/*
 * Wraps one incoming JSON object, reading its "type" field as text and keeping the whole tree in
 * json.
 */
package nl.daldevio.android.wifidevices.websockets.models;

import com.fasterxml.jackson.databind.JsonNode;

public class WSData extends WSMessage {

	/**
	 * Type of the data
	 */
	public String type;

	/**
	 * JSON data
	 */
	public JsonNode json;

	public WSData(JsonNode jsonNode) {
		// An object without a "type" field makes get return null, so this line throws a
		// NullPointerException.
		this.type = jsonNode.get("type").asText();
		this.json = jsonNode;
	}

	@Override
	public String toString() {
		return "WSData{type='" + type + "'}";
	}
}
