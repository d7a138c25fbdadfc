package nl.daldevio.android.wifidevices.websockets.models;

import nl.daldevio.android.wifidevices.websockets.errors.RequestError;

public class WSResponse extends WSMessage {

	/**
	 * Error details:
	 * Text string, explaining the error
	 */
	public String details;

	/**
	 * HTTP-like status code; below 300 means success
	 */
	public Integer status;

	/**
	 * A missing status counts as failure, so 200 succeeds while null or 300 and above fail.
	 */
	public boolean isSuccess() {
		return this.status != null && this.status < 300;
	}

	public Throwable getError() {
		// Null only on success.
		return isSuccess() ? null : new RequestError(status);
	}

}
