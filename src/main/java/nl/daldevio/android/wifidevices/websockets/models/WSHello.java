package nl.daldevio.android.wifidevices.websockets.models;

/**
 * Serialized with type "hello" from the subtype mapping; null fields are left out of the JSON.
 */
public class WSHello extends WSMessage {

	/**
	 * source of the client
	 */
	public String source;

	/**
	 * Application Token
	 */
	public String token;

	/**
	 * Version of the Client application
	 */
	public String version;

	/**
	 * OS
	 */
	public String os = "android";

	/**
	 * client API compatibility level
	 */
	public Integer compatibility = null;

}
