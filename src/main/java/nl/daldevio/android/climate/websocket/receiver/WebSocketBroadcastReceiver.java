/*
 * Turns the web-socket layer's local broadcasts into device-model updates and app-level
 * broadcasts. onReceive switches on the incoming action. Connection outcomes pass through a flag
 * so each change between connected and failed is reported once. Received messages are routed by
 * type to handlers that look up the device in the shared data source and overwrite its state. A
 * server unsubscribe or a 403 subscribe failure removes the device, choosing a new selection when
 * it was the selected one. Outgoing intents go through LocalBroadcastManager, and per-device ones
 * are sent only for the currently selected device.
 */
package nl.daldevio.android.climate.websocket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.fge.jsonpatch.JsonPatchException;

import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.data.ClimateDeviceDataSource;
import nl.daldevio.android.climate.websocket.message.WebSocketMessage;
import nl.daldevio.android.climate.websocket.message.WebSocketResponse;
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
import nl.daldevio.android.climate.websocket.message.subscription.UnsubscribeDeviceMessage;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.types.AirCooler;
import nl.daldevio.android.link.library.climate.device.types.Airconditioner;
import nl.daldevio.android.link.library.climate.device.types.Dehumidifier;
import nl.daldevio.android.link.library.climate.device.types.Fan;
import nl.daldevio.android.link.library.climate.device.types.Heater;
import nl.daldevio.android.link.library.climate.device.types.HeaterFan;
import nl.daldevio.android.link.library.climate.device.types.InfraredHeater;
import nl.daldevio.android.link.library.climate.device.types.Purifier;

public class WebSocketBroadcastReceiver extends BroadcastReceiver {


	private static final String TAG = "WebSocketBroadcastReceiver";

	/**
	 * Outgoing actions broadcast locally by this receiver; they are separate from the incoming
	 * web-socket action strings matched in onReceive, and listeners must register for these exact
	 * strings.
	 */
	public static final String ACTION_CONNECTED = "com.homewizrd.climate.CONNECTED";
	public static final String ACTION_CONNECT_FAILED = "com.homewizrd.climate.CONNECT_FAILED";
	public static final String ACTION_DEVICE_NAME_CHANGED = "com.daldevio.climate.DEVICE_NAME_CHANGED";
	public static final String ACTION_STATE_RECEIVED = "com.daldevio.climate.STATE_RECEIVED";
	public static final String ACTION_PATCH_STATE_CHANGED = "com.daldevio.climate.PATCH_STATE_CHANGED";
	public static final String ACTION_LAST_DEVICE_REMOVED = "com.daldevio.climate.LAST_DEVICE_REMOVED";

	/**
	 * Resolved once when the class is loaded and shared by every instance; if the application has
	 * no data source at that moment the field stays null and onReceive ignores every intent.
	 */
	private static final ClimateDeviceDataSource dataSource = App.getInstance().getDeviceDataSource();

	/**
	 * Per-instance latch: true from a forwarded failure until the next successful connect, so
	 * repeated failures or repeated connects produce only one broadcast per transition.
	 */
	private boolean failedToConnect = false;


	@Override
	public void onReceive(Context context, Intent intent) {
		// Every handler below dereferences the data source, so nothing can be done without it.
		if (dataSource == null) {
			return;
		}

		// A null intent, a null action or an action not listed here falls through with no effect.
		if (intent != null && intent.getAction() != null) {
			switch (intent.getAction()) {
				case "com.daldevio.websocket.CONNECTED":
					onConnected(context);
					break;

				case "com.daldevio.websocket.CONNECT_FAILED":
					// Extras are read as Serializable and cast; a missing extra gives null, which
					// is passed on unchanged.
					final Throwable connectFailedError = (Throwable) intent.getSerializableExtra("error");
					final WebSocketResponse connectFailedResponse = (WebSocketResponse) intent.getSerializableExtra("response");
					onConnectFailed(context, connectFailedError, connectFailedResponse);
					break;

				case "com.daldevio.websocket.RECEIVED_MESSAGE":
					// The first matching instanceof branch wins; a null message or a type not
					// listed here matches nothing and is dropped silently.
					final WebSocketMessage message = (WebSocketMessage) intent.getSerializableExtra("message");

					if (message instanceof DeviceNameMessage) {
						onReceivedDeviceName(context, (DeviceNameMessage) message);
					}
					else if (message instanceof FanMessage) {
						onReceivedFanState(context, (FanMessage) message);
					}
					else if (message instanceof HeaterMessage) {
						onReceivedHeaterState(context, (HeaterMessage) message);
					}
					else if (message instanceof DehumidifierMessage) {
						onReceivedDehumidifierState(context, (DehumidifierMessage) message);
					}
					else if (message instanceof HeaterFanMessage) {
						onReceivedHeaterFanState(context, (HeaterFanMessage) message);
					}
					else if (message instanceof AirconditionerMessage) {
						onReceivedAirconditionerState(context, (AirconditionerMessage) message);
					}
					else if (message instanceof PurifierMessage) {
						onReceivedPurifierState(context, (PurifierMessage) message);
					}
					else if (message instanceof DevicePatchMessage) {
						onReceivedDevicePatch(context, (DevicePatchMessage) message);
					}
					else if (message instanceof UnsubscribeDeviceMessage) {
						onReceivedServerUnsubscribe(context, (UnsubscribeDeviceMessage) message);
					}
					else if (message instanceof InfraredHeaterMessage) {
						onReceiveInfraredHeaterState(context, (InfraredHeaterMessage) message);
					}
					else if (message instanceof AirCoolerMessage) {
						onReceiveAirCoolerState(context, (AirCoolerMessage) message);
					}
					break;

				case "com.daldevio.websocket.SUBSCRIBE_FAILED":
					// The identifier comes from the intent, not from a message, because a failed
					// subscribe carries no device message.
					final String identifier = intent.getStringExtra("device_identifier");

					final Throwable error = (Throwable) intent.getSerializableExtra("error");
					final WebSocketResponse response = (WebSocketResponse) intent.getSerializableExtra("response");
					onSubscribeFailed(context, identifier, error, response);
					break;
			}
		}
	}


	private void onConnected(Context context) {
		// Worked sequence: fail, fail, connect sends one CONNECT_FAILED and one CONNECTED; a first
		// connect with no earlier failure sends nothing.
		if (failedToConnect) {
			sendBroadcast(context, new Intent(ACTION_CONNECTED));
			failedToConnect = false;
		}
	}


	private void onConnectFailed(Context context, Throwable error, WebSocketResponse response) {
		// Only the first failure since the last successful connect is forwarded, with the original
		// error and response copied onto the new intent.
		if (!failedToConnect) {
			Intent intent = new Intent(ACTION_CONNECT_FAILED);
			intent.putExtra("error", error);
			intent.putExtra("response", response);
			sendBroadcast(context, intent);
			failedToConnect = true;
		}

	}


	private void onReceivedDeviceName(Context context, DeviceNameMessage message) {
		ClimateDevice device = dataSource.getDevice(message.getDevice());

		// Broadcasts only when the name really changes, so a repeated name message is silent;
		// getName() must be non-null here because equals is called on it.
		if (device != null && !device.getName().equals(message.getName())) {
			device.setName(message.getName());
			sendActiveDeviceBroadcast(context, device, new Intent(ACTION_DEVICE_NAME_CHANGED));
		}
	}


	private void onReceivedFanState(Context context, FanMessage message) {
		// The cast requires the identifier to map to a Fan; a stored device of another type makes
		// it throw ClassCastException, while an unknown identifier gives null and is handled
		// below.
		Fan device = (Fan) dataSource.getDevice(message.getDevice());
		if (device != null) {
			Log.i(TAG, String.format("Updating %s (caused by %s)", device, message));
			device.setState(message.getState());
			device.setModel(message.getModel());
			device.setVersion(message.getVersion());
			// isOnline() is a Boolean: null counts as offline, so the device becomes reachable
			// only for an explicit true.
			if (message.isOnline() != null && message.isOnline()) {
				device.setReachable(true);
			}
			else {
				device.setReachable(false);
			}
			// The model is updated for any known device, but listeners are notified only when it
			// is the selected one.
			sendActiveDeviceBroadcast(context, device, new Intent(ACTION_STATE_RECEIVED));
		}
		else {
			// Messages for identifiers missing from the data source are only logged; no device is
			// created for them.
			Log.w(TAG, String.format("Received fan update for unknown device: %s", message.getDevice()));
		}
	}


	private void onReceivedHeaterState(Context context, HeaterMessage message) {
		// Same flow as the fan handler: cast to the expected type, overwrite state, model and
		// version, derive reachability, then notify if selected.
		Heater device = (Heater) dataSource.getDevice(message.getDevice());
		if (device != null) {
			Log.i(TAG, String.format("Updating %s (caused by %s)", device, message));
			device.setState(message.getState());
			device.setModel(message.getModel());
			device.setVersion(message.getVersion());
			if (message.isOnline() != null && message.isOnline()) {
				device.setReachable(true);
			}
			else {
				device.setReachable(false);
			}
			sendActiveDeviceBroadcast(context, device, new Intent(ACTION_STATE_RECEIVED));
		}
		else {
			Log.w(TAG, String.format("Received heater update for unknown device: %s", message.getDevice()));
		}
	}

	private void onReceivedDehumidifierState(Context context, DehumidifierMessage message) {
		// The cast requires a Dehumidifier under this identifier, as in the other state handlers.
		Dehumidifier device = (Dehumidifier) dataSource.getDevice(message.getDevice());
		if (device != null) {
			Log.i(TAG, String.format("Updating %s (caused by %s)", device, message));
			device.setState(message.getState());
			device.setModel(message.getModel());
			device.setVersion(message.getVersion());
			if (message.isOnline() != null && message.isOnline()) {
				device.setReachable(true);
			}
			else {
				device.setReachable(false);
			}
			sendActiveDeviceBroadcast(context, device, new Intent(ACTION_STATE_RECEIVED));
		}
		else {
			Log.w(TAG, String.format("Received heater update for unknown device: %s", message.getDevice()));
		}
	}


	private void onReceivedHeaterFanState(Context context, HeaterFanMessage message) {
		// The identifier must map to a HeaterFan, otherwise the cast throws.
		HeaterFan device = (HeaterFan) dataSource.getDevice(message.getDevice());
		if (device != null) {
			Log.i(TAG, String.format("Updating %s (caused by %s)", device, message));

			device.setState(message.getState());
			device.setModel(message.getModel());
			device.setVersion(message.getVersion());

			if (message.isOnline() != null && message.isOnline()) {
				device.setReachable(true);
			}
			else {
				device.setReachable(false);
			}

			sendActiveDeviceBroadcast(context, device, new Intent(ACTION_STATE_RECEIVED));
		}
		else {
			Log.w(TAG, String.format("Received heater fan update for unknown device: %s", message.getDevice()));
		}
	}

	private void onReceivedAirconditionerState(Context context, AirconditionerMessage message) {
		// The identifier must map to an Airconditioner, otherwise the cast throws.
		Airconditioner device = (Airconditioner) dataSource.getDevice(message.getDevice());
		if (device != null) {
			Log.i(TAG, String.format("Updating %s (caused by %s)", device, message));

			device.setState(message.getState());
			device.setModel(message.getModel());
			device.setVersion(message.getVersion());

			if (message.isOnline() != null && message.isOnline()) {
				device.setReachable(true);
			}
			else {
				device.setReachable(false);
			}

			sendActiveDeviceBroadcast(context, device, new Intent(ACTION_STATE_RECEIVED));
		}
		else {
			Log.w(TAG, String.format("Received airconditioner update for unknown device: %s", message.getDevice()));
		}
	}

	private void onReceivedPurifierState(Context context, PurifierMessage message) {
		// The identifier must map to a Purifier, otherwise the cast throws.
		Purifier device = (Purifier) dataSource.getDevice(message.getDevice());
		if (device != null) {
			Log.i(TAG, String.format("Updating %s (caused by %s)", device, message));

			device.setState(message.getState());
			device.setModel(message.getModel());
			device.setVersion(message.getVersion());

			if (message.isOnline() != null && message.isOnline()) {
				device.setReachable(true);
			}
			else {
				device.setReachable(false);
			}

			sendActiveDeviceBroadcast(context, device, new Intent(ACTION_STATE_RECEIVED));
		}
		else {
			Log.w(TAG, String.format("Received purifier update for unknown device: %s", message.getDevice()));
		}
	}

	private void onReceiveInfraredHeaterState(Context context, InfraredHeaterMessage message) {
		InfraredHeater device = (InfraredHeater) dataSource.getDevice(message.getDevice());
		if (device != null) {
			Log.i(TAG, String.format("Updating %s (caused by %s)", device, message));
			device.setState(message.getState());
			device.setModel(message.getModel());
			device.setVersion(message.getVersion());
			// Single-expression form of the same rule: null or false gives unreachable.
			device.setReachable(message.isOnline() != null && message.isOnline());
			sendActiveDeviceBroadcast(context, device, new Intent(ACTION_STATE_RECEIVED));
		}
		else {
			Log.w(TAG, String.format("Received InfraredHeater update for unknown device: %s", message.getDevice()));
		}
	}

	private void onReceiveAirCoolerState(Context context, AirCoolerMessage message) {
		AirCooler device = (AirCooler) dataSource.getDevice(message.getDevice());
		if (device != null) {
			Log.i(TAG, String.format("Updating %s (caused by %s)", device, message));
			device.setState(message.getState());
			device.setModel(message.getModel());
			device.setVersion(message.getVersion());
			// Same reachability rule as above: only an explicit true marks the device reachable.
			device.setReachable(message.isOnline() != null && message.isOnline());

			sendActiveDeviceBroadcast(context, device, new Intent(ACTION_STATE_RECEIVED));
		}
		else {
			Log.w(TAG, String.format("Received AirCooler update for unknown device: %s", message.getDevice()));
		}
	}

	private void onReceivedDevicePatch(Context context, DevicePatchMessage message) {
		Log.w(TAG, "---Message patch: " + message.getPatch());
		ClimateDevice device = dataSource.getDevice(message.getDevice());

		if (device != null) {
			Log.i(TAG, String.format("Updating %s (caused by %s)", device, message));

			try {
				// The patched device is returned and written back with addDevice, so the data
				// source holds the returned object rather than the one looked up above.
				device = LibObjectMapper.applyPatch(device, message.getPatch());
				dataSource.addDevice(device);
				Log.w(TAG, "Check device: "+device);
			}
			catch (JsonProcessingException e) {
				e.printStackTrace();
				Log.d(TAG, "ERROR device applyPatch message: " ,e);
			}
			catch (JsonPatchException e) {
				e.printStackTrace();
				Log.d(TAG, "ERROR device applyPatch message: " ,e);
			}

			// Patch updates use their own action, so listeners can tell them apart from full state
			// messages.
			sendActiveDeviceBroadcast(context, device, new Intent(ACTION_PATCH_STATE_CHANGED));
		}
		else {
			Log.w(TAG, String.format("Received fan update for unknown device: %s", message.getDevice()));
		}
	}


	private void onReceivedServerUnsubscribe(Context context, UnsubscribeDeviceMessage message) {
		ClimateDevice device = dataSource.getDevice(message.getDevice());

		if (device != null) {
			// Removing the selected device needs a replacement selection, so it goes through
			// onCurrentDeviceRevoked; any other device is simply removed.
			if (device.getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
				onCurrentDeviceRevoked(context);
			}
			else {
				dataSource.removeDevice(device);
			}
		}
	}


	private void onSubscribeFailed(Context context, String deviceIdentifier, Throwable error, WebSocketResponse response) {
		// Only a 403 response leads to removal; other statuses, a null response or an error
		// without a response leave the device in place.
		if (response != null && response.getStatus() == 403) {
			ClimateDevice device = dataSource.getDevice(deviceIdentifier);
			if (device != null) {
				if (device.getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
					onCurrentDeviceRevoked(context);
				}
				else {
					dataSource.removeDevice(device);
				}
			}
		}
	}


	/**
	 * Handle the case that we (the current user) has been revoked from the device.
	 */
	private void onCurrentDeviceRevoked(Context context) {
		// Removal happens before getFirstDevice, so the revoked device cannot be picked again as
		// the new selection.
		dataSource.removeDevice(App.getInstance().getSelectedDeviceIdentifier());

		final ClimateDevice firstDevice = dataSource.getFirstDevice();
		// firstDevice may be null, and it is stored as the last selected device even then.
		App.getInstance().setLastSelectedDevice(firstDevice);

		// An empty data source is reported so listeners can react to having no device left.
		if (firstDevice == null) {
			sendBroadcast(context, new Intent(ACTION_LAST_DEVICE_REMOVED));
		}
	}


	/**
	 * LocalBroadcastManager delivers only to receivers registered with it inside this process.
	 */
	private static void sendBroadcast(Context context, Intent intent) {
		Log.v(TAG, String.format("Broadcasting: %s", intent.toString()));
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}


	/**
	 * Filters per-device notifications to the selected device; getIdentifier() must be non-null
	 * because equals is called on it.
	 */
	private static void sendActiveDeviceBroadcast(Context context, ClimateDevice device, Intent intent) {
		if (device.getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
			sendBroadcast(context, intent);
		}
	}


}
