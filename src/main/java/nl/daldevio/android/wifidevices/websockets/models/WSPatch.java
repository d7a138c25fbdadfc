/*
 * Carries a JSON patch for one device under the "json_patch" type name.
 */
package nl.daldevio.android.wifidevices.websockets.models;

import com.fasterxml.jackson.databind.JsonNode;

public class WSPatch extends WSMessage {

	/**
	 * JSON patch
	 * http://jsonpatch.com/
	 */
	public JsonNode patch;

	/**
	 * for jackson deserialization
	 */
	public WSPatch() {}

	/**
	 * Keeps the given node itself rather than copying it.
	 */
	public WSPatch(String device, JsonNode patch) {
		this.device = device;
		this.patch = patch;
	}

}
