package nl.daldevio.android.climate.websocket;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.websocket.internal.WebSocketOperation;
import nl.daldevio.android.climate.websocket.internal.WebSocketResponseCallback;
import nl.daldevio.android.climate.websocket.internal.WebSocketResultHandler;
import nl.daldevio.android.climate.websocket.message.HelloMessage;
import nl.daldevio.android.climate.websocket.message.WebSocketMessage;
import nl.daldevio.android.climate.websocket.message.WebSocketResponse;
import nl.daldevio.android.climate.websocket.message.subscription.SubscribeDeviceMessage;
import nl.daldevio.android.climate.websocket.message.subscription.UnsubscribeDeviceMessage;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.shared.util.Sequencer;
import nl.daldevio.android.wifidevices.websockets.enums.WSConnectionState;
import nl.daldevio.android.wifidevices.websockets.enums.WSSendOption;
import nl.daldevio.android.wifidevices.websockets.errors.WebSocketError;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Service for consuming websocket messages from the server.
 */
public class WebSocketService extends Service
{
	// Compatibility level announced in the hello message
	private static final int COMPATIBILITY = 2;

	// Frequency of keepalive ping frames in seconds
	private static final int PING_INTERVAL = 10;

	// url for web socket communication; runs and tests may point it elsewhere before the service starts
	public static String WEB_SOCKET_URL =
		"wss://app-ws.vendor.example/ws";

	// Name of ourselves
	private static final String TAG = "WebSocketService";

	public static final String ACTION_CONNECTED = "com.daldevio.websocket.CONNECTED";
	public static final String ACTION_DISCONNECTED =
		"com.daldevio.websocket.DISCONNECTED";
	public static final String ACTION_CONNECT_FAILED =
		"com.daldevio.websocket.CONNECT_FAILED";

	public static final String ACTION_RECEIVED_MESSAGE =
		"com.daldevio.websocket.RECEIVED_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";

	public static final String ACTION_SUBSCRIBED =
		"com.daldevio.websocket.SUBSCRIBED";
	public static final String ACTION_SUBSCRIBE_FAILED =
		"com.daldevio.websocket.SUBSCRIBE_FAILED";
	public static final String ACTION_UNSUBSCRIBED =
		"com.daldevio.websocket.UNSUBSCRIBED";
	public static final String ACTION_UNSUBSCRIBE_FAILED =
		"com.daldevio.websocket.UNSUBSCRIBE_FAILED";
	public static final String EXTRA_DEVICE_IDENTIFIER = "device_identifier";
	public static final String EXTRA_RESPONSE = "response";
	public static final String EXTRA_ERROR = "error";

	// Time frame to wait before disconnecting if no activity or fragment
	// is bound in milliseconds
	private static final int UNBOUND_TIMEOUT = 60000;

	// Holds the OkHttp client that makes the websocket connection
	private OkHttpClient client;

	// Holds our request that ends up as a websocket connection
	private Request request;

	// Filled on connecting with the details of our Client connection
	private WebSocket socket;

	// Holds the current state of our web socket connection.
	private WSConnectionState state = WSConnectionState.Disconnected;

	// Holds all web socket device identifiers a subscription is wanted to.
	// When the web socket connection is lost, the subscriptions are kept and
	// will be re-established if authentication succeeds.
	private List<String> subscriptions = new ArrayList<>();

	// Operations queue
	private List<WebSocketOperation> operations = new ArrayList<>();

	// Result handler for processing results of sent messages
	private WebSocketResultHandler resultHandler = new WebSocketResultHandler();

	// Sequencer for assigning unique ids to sent messages
	private Sequencer sequencer = new Sequencer();

	// Holds the listener that sends and parses messages
	private Listener listener = new Listener();

	// Randomizes the delay before reconnecting the web socket
	private Random random = new Random();

	// Handler for cleaning up this service. When an activity or fragment
	// detaches and no new one reattaches within UNBOUND_TIMEOUT, the
	// web socket is disconnected.
	private Handler cleanupHandler = new Handler(Looper.getMainLooper());

	// carries messages to JSON and back
	private ObjectMapper objectMapper;

	// Utility to broadcast message to local receivers
	private LocalBroadcastManager broadcastManager;

	// Connection to the GW to query
	private GatewayConnection gatewayConnection;

	// The binder handed out to bound clients
	private final IBinder binder = new ServiceBinder();

	// The binder for this service
	public final class ServiceBinder extends Binder
	{
		public WebSocketService getService()
		{
			return WebSocketService.this;
		}
	}

	/**
	 * When a network connectivity change is detected, this class will try to
	 * reconnect.
	 */
	private BroadcastReceiver connectivityChangeReceiver =
		new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The last connectivity state, delivered again on registering, is no change
				if (isInitialStickyBroadcast())
				{
					return;
				}

				// A connectivity change always tears down and reopens the connection. The socket
				// is closed without marking the state Disconnecting, so the drop that follows
				// schedules its own reconnect.
				if (socket != null)
				{
					socket.close(1000, null);
				}
				else
				{
					WebSocketService.this.connect();
				}
			}
		};

	@Override
	public void onCreate()
	{
		Log.i(TAG, "Creating web socket service: " + WEB_SOCKET_URL);

		// Create JSON object mapper
		objectMapper = new ObjectMapper();

		// Make the object mapper ignore json properties that are not present
		// in our message objects.
		objectMapper.configure(
			DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		// Tell the object mapper to use toString() on enums for both
		// serialization and deserialization.
		objectMapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
		objectMapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);

		// Create the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Create the HTTP client with keepalive pings.
		client = new OkHttpClient.Builder().pingInterval(
			PING_INTERVAL, TimeUnit.SECONDS).build();

		// create the request needed to make the connection
		request = new Request.Builder().url(WEB_SOCKET_URL).build();

		// Subscribe to network change broadcasts.
		registerReceiver(connectivityChangeReceiver,
			new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i(TAG, "Bound to first activity/fragment. " +
			"Web socket state: " + getState());

		connect();
		return binder;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Log.e(TAG, "Service is being destroyed. Goodbye!");

		disconnect();
		unregisterReceiver(connectivityChangeReceiver);
	}

	@Override
	public void onRebind(Intent intent)
	{
		Log.i(TAG, "Reconnected to an activity/fragment. Web socket state: " +
			getState());

		connect();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.w(TAG, "Lost last activity/fragment. Web socket state: " +
			getState());

		// Returning true makes the system call onRebind for the next client, which cancels this
		// delayed disconnect through connect().
		cleanupHandler.postDelayed(this::stopIdleService, UNBOUND_TIMEOUT);
		return true;
	}

	private void stopIdleService()
	{
		Log.w(TAG, "Not attached to any activity or fragment for " +
			UNBOUND_TIMEOUT + "ms. Disconnecting...");

		disconnect();
	}

	@Override
	public boolean stopService(Intent name)
	{
		Log.w(TAG, "Received stop request. Web socket state: " + getState());

		disconnect();
		return super.stopService(name);
	}

	/**
	 * Centralized method for changes in `state`.
	 */
	private void setState(WSConnectionState newState)
	{
		Log.i(TAG, "Web socket state change: " + state + " -> " + newState);

		state = newState;
	}

	public WSConnectionState getState()
	{
		return state;
	}

	public void connect()
	{
		// Get our connection to the gateway, to get both username and password
		gatewayConnection = App.getInstance().getGatewayConnection();

		if (gatewayConnection == null || !gatewayConnection.haveAccount())
		{
			return;
		}

		// Remove any cleanup that is scheduled. We have been bound.
		cleanupHandler.removeCallbacksAndMessages(null);

		// Every state other than Disconnected returns here, so a second connect() while connecting
		// or disconnecting does not open another socket.
		if (state != WSConnectionState.Disconnected)
		{
			return;
		}

		setState(WSConnectionState.Connecting);

		// start the web socket and physically try to connect
		synchronized (listener)
		{
			socket = client.newWebSocket(request, listener);
		}
	}

	public void disconnect()
	{
		// In the Disconnecting state the close is requested again; the listener's onDisconnect is
		// what finally sets Disconnected.
		if (state == WSConnectionState.Disconnected)
		{
			return;
		}

		setState(WSConnectionState.Disconnecting);

		// Request the connection to close, the listener will do further clean
		// up.
		if (socket != null)
		{
			socket.close(1000, null);
		}

		Log.v(TAG, "----disconnect(), WebSocket: "+socket);
	}

	public class Listener extends WebSocketListener
	{
		@Override
		public void onOpen(final WebSocket newSocket, Response response)
		{
			String username = gatewayConnection.getUsername();
			String password = gatewayConnection.getHashedPassword();

			Log.i(TAG,
				"Connected. Getting authentication token for " +
				username + "...");

			// Connected only allows Unauthenticated sends such as the hello; other sends wait for
			// Authenticated after the token request and hello exchange.
			setState(WSConnectionState.Connected);

			EasyOnlineRequestHandler.requestToken(username, password,
				tokenResponse -> sayHello(tokenResponse.getToken(), 3),
				error ->
				{
					Log.e(TAG,
						String.format("Failed to get authentication token: %s",
							error));

					Intent authFailedIntent = new Intent(ACTION_CONNECT_FAILED);
					authFailedIntent.putExtra(EXTRA_ERROR, error);
					broadcastManager.sendBroadcast(authFailedIntent);
					disconnect();
				});
		}

		@Override
		public void onClosed(final WebSocket newSocket,
			int status, String reason)
		{
			Log.e(TAG, "Closed the connection: "+status);
			onDisconnect(newSocket, null);
		}

		@Override
		public void onClosing(final WebSocket newSocket,
			int status, String reason)
		{
			// Both onClosing and onClosed call onDisconnect; the second call does nothing because
			// socket has already been set to null by the first.
			onDisconnect(newSocket, null);
		}

		@Override
		public void onFailure(final WebSocket newSocket, Throwable t,
			Response response)
		{
			Log.e(TAG, "Socket connection lost: " + t.getClass() + ": " +
				t.getMessage());

			onDisconnect(newSocket, t);
		}

		/**
		 * Resets the state for the given socket, broadcasts the outcome and
		 * schedules a reconnect if the disconnect was not requested.
		 */
		private synchronized void onDisconnect(final WebSocket newSocket, Throwable t)
		{
			// decide on a delayed reconnect
			int reconnectSeconds = random.nextInt(3) + 1;

			// Only do something if it is this connection we are talking about.
			if (socket == newSocket)
			{
				// Find out what state we were in when the connection
				// disconnected.
				WSConnectionState previousState = state;

				// Set our new state accordingly.
				setState(WSConnectionState.Disconnected);

				// Prepare a broadcast to notify the fragments.
				Intent disconnectIntent = new Intent();

				// Add the error that was given, if any.
				disconnectIntent.putExtra(EXTRA_ERROR, t);

				// Pick the right intent action for what happened
				if (previousState == WSConnectionState.Connecting)
				{
					// A drop while still Connecting means the connection never opened, so
					// listeners receive a connect failure instead of a disconnect.
					disconnectIntent.setAction(ACTION_CONNECT_FAILED);
				}
				else
				{
					disconnectIntent.setAction(ACTION_DISCONNECTED);
				}

				// Send out the broadcast
				broadcastManager.sendBroadcast(disconnectIntent);

				// If the disconnect was not planned, schedule a delayed
				// reconnect
				if (previousState != WSConnectionState.Disconnecting)
				{
					// Only unplanned drops reconnect; disconnect() sets Disconnecting first, so a
					// requested close ends here without a retry. connect() itself returns early
					// when there is no gateway account.
					new Handler(Looper.getMainLooper()).postDelayed(
						() -> connect(), reconnectSeconds * 1000);

					Log.i(TAG, String.format("Automatic reconnect in %ds.",
						reconnectSeconds));
				}

				// Reset our socket variable to nothing
				socket = null;
			}
		}

		@Override
		public void onMessage(final WebSocket newSocket, String text)
		{
			Log.v(TAG, "Received: " + text);
			try
			{
				// Read the incoming JSON into our WebSocketMessage object.
				WebSocketMessage message =
					objectMapper.readValue(text, WebSocketMessage.class);

				// Are we about to process a response?
				if (message instanceof WebSocketResponse)
				{
					// We are. Let's hand it off to the resultHandler.
					resultHandler.response(message.getMessageId(),
						(WebSocketResponse)message, null);
				}
				else
				{
					// We are about to broadcast something else than a response.
					// Let's format up the intent.
					Intent messageReceivedIntent =
						new Intent(ACTION_RECEIVED_MESSAGE);

					messageReceivedIntent.putExtra(EXTRA_MESSAGE, message);

					// Broadcast it.
					broadcastManager.sendBroadcast(messageReceivedIntent);
					Log.v(TAG, "Broadcasting: "+messageReceivedIntent.toString()+", "+messageReceivedIntent.getExtras());
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "Failed to parse message: " + text + ": " +
					e.getMessage());
			}
		}
	}

	private void sayHello(String token, final int retries)
	{
		HelloMessage hello = new HelloMessage();

		hello.setOs("android");
		hello.setSource("climate");
		hello.setVersion("2.8.2");
		hello.setToken(token);
		hello.setCompatibility(COMPATIBILITY);

		send(hello, EnumSet.of(WSSendOption.Unauthenticated),
			(response, error) ->
			{
				// Did we get a response?
				if (response != null)
				{
					// We did! Was it a successful response?
					if (response.isSuccess())
					{
						// Yes. Acknowledge
						authSucceeded();
					}
					// Some connections are just not worth a retry.
					else if (response.getStatus() == 401 ||
						response.getStatus() == 424 ||
						retries == 0)
					{
						Log.e(TAG, String.format(
							"Failed to identify with server: %s",
							response.toString()));

						Intent i = new Intent(ACTION_CONNECT_FAILED);
						i.putExtra(EXTRA_RESPONSE, response);
						broadcastManager.sendBroadcast(i);

						disconnect();
					}
					else
					{
						// We got an error response to our hello we should
						// retry.
						Log.w(TAG, String.format(
							"Failed to identify with server: %s, retrying...",
							response.toString()));

						// Post a retry
						new Handler(Looper.getMainLooper()).post(
							() -> sayHello(token, retries - 1));
					}
				}
				else
				{
					// No response at all: report the error and disconnect.
					Intent i = new Intent(ACTION_CONNECT_FAILED);
					i.putExtra(EXTRA_ERROR, error);
					broadcastManager.sendBroadcast(i);

					disconnect();
				}
			});
	}

	/**
	 * Re-sends the kept subscriptions, replays queued operations and only then broadcasts
	 * ACTION_CONNECTED.
	 */
	private void authSucceeded()
	{
		setState(WSConnectionState.Authenticated);

		// Get a hold of our current subscriptions
		List<String> subscriptionsCopy = new ArrayList<>(subscriptions);

		// Clear our subscriptions list.. The subscribe method will fill it.
		subscriptions.clear();

		// For each subscription, subscribe to it again.
		for (String subscription : subscriptionsCopy)
		{
			subscribe(subscription);
		}

		// Process operations queue
		flushOperationsQueue();

		// Send the on connected intent.
		broadcastManager.sendBroadcast(new Intent(ACTION_CONNECTED));
	}

	public boolean isSubscribed(String deviceIdentifier)
	{
		return subscriptions.contains(deviceIdentifier);
	}

	/**
	 * Returns false when the identifier is already subscribed and true when it was added, whether
	 * or not a request was sent.
	 */
	public boolean subscribe(final String deviceIdentifier)
	{
		if (isSubscribed(deviceIdentifier))
		{
			return false;
		}

		// We immediately add the subscription to our list of subscriptions.
		subscriptions.add(deviceIdentifier);

		// Were we authenticated already?
		if (state == WSConnectionState.Authenticated)
		{
			// We are, send the subscription request to the server.
			send(new SubscribeDeviceMessage(deviceIdentifier),
				(response, error) ->
				{
					// Let's prepare a response to broadcast..
					Intent subscriptionResponseIntent = new Intent();

					subscriptionResponseIntent.putExtra(
						EXTRA_DEVICE_IDENTIFIER, deviceIdentifier);

					subscriptionResponseIntent.putExtra(
						EXTRA_RESPONSE, response);

					subscriptionResponseIntent.putExtra(
						EXTRA_ERROR, error);

					if (response != null && response.isSuccess())
					{
						Log.d(TAG, String.format("Subscribed to %s",
							deviceIdentifier));

						subscriptionResponseIntent.setAction(
							ACTION_SUBSCRIBED);
					}
					else
					{
						// The subscription failed, let's remove from list.
						subscriptions.remove(deviceIdentifier);

						Log.w(TAG, String.format("Failed to subscribe to %s",
							deviceIdentifier));

						subscriptionResponseIntent.setAction(
							ACTION_SUBSCRIBE_FAILED);
					}

					// Broadcast whatever we decided.
					broadcastManager.sendBroadcast(
						subscriptionResponseIntent);
				});
		}

		return true;
	}

	/**
	 * Returns false when the identifier was not subscribed and true when it was removed.
	 */
	public boolean unsubscribe(final String deviceIdentifier)
	{
		if (!isSubscribed(deviceIdentifier))
		{
			return false;
		}

		// The identifier leaves the list before the server answers, and a failed unsubscribe does
		// not add it back.
		subscriptions.remove(deviceIdentifier);

		// Were we authenticated already?
		if (state == WSConnectionState.Authenticated)
		{
			// We are. Let's send the unsubscribe.
			send(new UnsubscribeDeviceMessage(deviceIdentifier),
				(response, error) ->
				{
					// Let's prepare a response to broadcast..
					Intent subscriptionResponseIntent = new Intent();

					subscriptionResponseIntent.putExtra(
						EXTRA_DEVICE_IDENTIFIER, deviceIdentifier);

					subscriptionResponseIntent.putExtra(
						EXTRA_RESPONSE, response);

					subscriptionResponseIntent.putExtra(
						EXTRA_ERROR, error);

					if (response != null && response.isSuccess())
					{
						Log.i(TAG, String.format("Unsubscribed from %s",
							deviceIdentifier));

						subscriptionResponseIntent.setAction(
							ACTION_UNSUBSCRIBED);
					}
					else
					{
						// The unsubscribe failed, yikes!
						Log.e(TAG, String.format(
							"Failed to unsubscribe from %s",
							deviceIdentifier));

						subscriptionResponseIntent.setAction(
							ACTION_UNSUBSCRIBE_FAILED);
					}

					// Send whatever we decided.
					broadcastManager.sendBroadcast(
						subscriptionResponseIntent);
				});
		}

		return true;
	}

	/**
	 * Send a message.
	 *
	 * @param message  instance to send
	 * @param callback to inform about result
	 */
	public void send(
		WebSocketMessage message,
		WebSocketResponseCallback callback)
	{
		send(message, EnumSet.noneOf(WSSendOption.class), callback);
	}

	/**
	 * Send a message.
	 *
	 * @param message  instance to send
	 * @param options  for this send
	 * @param callback to inform about result
	 */
	public void send(
		WebSocketMessage message,
		EnumSet<WSSendOption> options,
		WebSocketResponseCallback callback)
	{
		// A message may go out only once authenticated, except when the caller passes
		// Unauthenticated and the socket is merely Connected; that exception is what lets the
		// hello message reach the server before authentication succeeds.
		if (state != WSConnectionState.Authenticated &&
			!(state == WSConnectionState.Connected &&
				options.contains(WSSendOption.Unauthenticated)))
		{
			// Without QueueWhenNotConnected the callback fires immediately with a NotConnected
			// error and no sequence number is used.
			if (options.contains(WSSendOption.QueueWhenNotConnected))
			{
				appendOperation(new WebSocketOperation(
					WebSocketOperation.Type.Send, message, callback));
			}
			else
			{
				callback.onResult(null, new WebSocketError.NotConnected());
			}
			return;
		}

		// assign a sequence number to message
		int messageId = sequencer.next();
		// The id is set on the message before the callback is registered and the JSON is written,
		// so the server's response can be matched back to this callback through resultHandler.
		message.setMessageId(messageId);

		// register the result callback
		resultHandler.register(messageId, callback);

		// convert message to JSON
		try
		{
			// Prepare the JSON string that represents the message
			String subscribeMessage = objectMapper.writeValueAsString(message);

			// Log what we will send
			Log.v(TAG, "Sending: " + subscribeMessage);

			// Send the message
			socket.send(subscribeMessage);
		}
		catch (Exception e)
		{
			// Serialization and socket errors are reported through the same callback, which has
			// already been registered under this messageId.
			callback.onResult(null, e);
		}
	}

	private void appendOperation(WebSocketOperation operation)
	{
		synchronized (operations)
		{
			operations.add(operation);
		}
	}

	private void flushOperationsQueue()
	{
		// fetch operations from list
		List<WebSocketOperation> operationsCopy;
		// The queue is copied and cleared before replaying so that operations re-queued by send()
		// during the loop land in the fresh list instead of being iterated again. Each replay
		// passes QueueWhenNotConnected, so an operation that still cannot be sent is queued again
		// rather than failed.
		operationsCopy = new ArrayList<>(operations);
		operations.clear();

		// process operations
		for (WebSocketOperation operation: operationsCopy)
		{
			switch (operation.getType())
			{
				case Send:
					// send the operation's message
					send(operation.getMessage(),
						EnumSet.of(WSSendOption.QueueWhenNotConnected),
						operation.getCallback());
					break;
			}
		}
	}
}
