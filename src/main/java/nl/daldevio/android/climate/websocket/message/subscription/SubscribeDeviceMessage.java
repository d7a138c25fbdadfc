/*
 * Message that asks the server to subscribe to one device's updates. Both constructors set the
 * subscribe_device key, and the second also stores the device identifier in the inherited device
 * field. Equality and hashing extend the superclass versions with a null-safe comparison of
 * getDevice(). Two messages therefore match only when both the inherited state and the device
 * agree.
 */
package nl.daldevio.android.climate.websocket.message.subscription;

import java.io.Serializable;

import nl.daldevio.android.climate.websocket.message.WebSocketMessage;

public class SubscribeDeviceMessage extends WebSocketMessage implements Serializable {


	public static final String SUBSCRIBE_KEY = "subscribe_device";


	public SubscribeDeviceMessage() {
		super(SUBSCRIBE_KEY);
	}


	public SubscribeDeviceMessage(String device) {
		super(SUBSCRIBE_KEY);
		this.device = device;
	}



	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SubscribeDeviceMessage)) return false;
		if (!super.equals(o)) return false;

		SubscribeDeviceMessage that = (SubscribeDeviceMessage) o;

		return getDevice() != null ? getDevice().equals(that.getDevice()) : that.getDevice() == null;
	}


	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (getDevice() != null ? getDevice().hashCode() : 0);
		return result;
	}


	@Override
	public String toString() {
		return "SubscribeDeviceMessage{" +
				"device='" + device + '\'' +
				'}';
	}
}
