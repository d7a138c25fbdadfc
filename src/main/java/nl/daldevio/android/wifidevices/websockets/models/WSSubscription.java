package nl.daldevio.android.wifidevices.websockets.models;

public class WSSubscription extends WSMessage {

	/**
	 * When unsubscribing a device, you can send optionally a reason
	 */
	public String reason = null;

	/**
	 * Empty bodies: only the class name matters, mapping to "subscribe_device" or
	 * "unsubscribe_device".
	 */
	public static class Unsubscribe extends WSSubscription { }

	public static class Subscribe extends WSSubscription { }

}
