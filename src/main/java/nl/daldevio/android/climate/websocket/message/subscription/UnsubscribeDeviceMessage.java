/*
 * Message carrying the unsubscribe_device key with an optional device identifier; the receiver in
 * this program also handles it when it arrives from the server. Equality and hash code add a
 * null-safe device comparison to the superclass versions, so two messages whose devices are both
 * null are equal whenever their inherited state is.
 */
package nl.daldevio.android.climate.websocket.message.subscription;

import nl.daldevio.android.climate.websocket.message.WebSocketMessage;

public class UnsubscribeDeviceMessage extends WebSocketMessage {


	public static final String UNSUBSCRIBE_KEY = "unsubscribe_device";


	public UnsubscribeDeviceMessage() {
		super(UNSUBSCRIBE_KEY);
	}


	public UnsubscribeDeviceMessage(String device) {
		super(UNSUBSCRIBE_KEY);
		this.device = device;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof UnsubscribeDeviceMessage)) return false;
		if (!super.equals(o)) return false;

		UnsubscribeDeviceMessage that = (UnsubscribeDeviceMessage) o;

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
		return "UnsubscribeDeviceMessage{" +
				"device='" + device + '\'' +
				'}';
	}
}
