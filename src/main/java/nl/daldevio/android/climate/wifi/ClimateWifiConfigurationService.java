package nl.daldevio.android.climate.wifi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.thanosfisherman.wifiutils.WifiUtils;
import com.thanosfisherman.wifiutils.wifiScan.ScanResultsListener;

import java.util.List;

import nl.daldevio.android.climate.util.Utils;

/**
 * Bound service driving the setup flow: a client sets an operation, and progress and results go
 * out as local broadcasts. Every result feeds back into setOperation, so the state machine
 * advances from setResult rather than from callers.
 */
public class ClimateWifiConfigurationService extends Service implements WifiNetworkWatcher.Listener, ScanResultsListener {

    private final static String TAG = ClimateWifiConfigurationService.class.getSimpleName();

    public static final String CONFIG_WIFI_SSID_PURIFIER = "AirPurifierSetup";
    public static final String CONFIG_WIFI_SSID_FAN = "FanSetup";
    public static final String CONFIG_WIFI_SSID_HEATER = "HeaterSetup";
    public static final String CONFIG_WIFI_SSID_INFRARED_HEATER = "InfraredHeaterSetup";
    public static final String CONFIG_WIFI_SSID_AIRCONDITIONER = "AirconditionerSetup";
    public static final String CONFIG_WIFI_SSID_DEHUMIDIFIER = "DehumidifierSetup";
    public static final String CONFIG_WIFI_SSID_AIR_COOLER = "AirCoolerSetup";
    public static final String CONFIG_WIFI_SSID_HEATER_FAN = "HeaterFanSetup";
    public static final String CONFIG_WIFI_PASSWORD = "SetupPass";
    public static final String CONFIG_WIFI_PASSWORD_FAN = "FanSetupPass";


    /**
     * The amount of time to wait while scanning. This 'should' be sufficient time to
     * find the network.
     */
    private static final int SCAN_TIMEOUT_MS = 30000;

    /**
     * Sets the timeout for a connection attempt to the DaldeVio network. We should be able to
     * get connected soon enough, if not... Something is wrong.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;

    /**
     * Binder for connecting to the service.
     */
    private Binder binder = new ServiceBinder();

    /**
     * Send our broadcasts through this class.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Main thread handler used for timeouts and periodic tasks.
     */
    private Handler handler;

    /**
     * Android wifi system manager.
     */
    private WifiManager manager;

    /**
     * Helper class for managing WiFi.
     */
    private WifiConfigurationHelper helper;

    /**
     * Receiver detecting WiFi changes
     */
    private WifiNetworkWatcher watcher;

    /**
     * Current operation executed by this service. Repeat: The ***operation*** we have to do.
     */
    private WifiConfigurationOperation operation = WifiConfigurationOperation.IDLE;

    /**
     * Current progress of the operation.
     */
    private WifiConfigurationProgress progress = WifiConfigurationProgress.IDLE;

    public Object getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Object deviceType) {

        this.deviceType = deviceType;
    }

    private Object deviceType;

    /**
     * Previous active network configuration storing the SSID of the WiFi
     */
    private String originalNetworkName;

    /**
     * Runs the ScanResult scan for the network during the scan mode.
     */
    private Runnable scanForNetworks = () -> {
        // Checked on every run because a posted scan can fire after the operation returned to
        // IDLE; the scan result then schedules nothing further.
        if (operation != WifiConfigurationOperation.IDLE)
            WifiUtils.withContext(getApplicationContext()).scanWifi(this).start();
    };

    /**
     * Timeout of the wifi scanning.
     */
    private Runnable scanTimeout = () -> {
        // Only reports while still connecting; if the network was already found, the timeout was
        // removed, and other operations ignore it.
        if (operation == WifiConfigurationOperation.MODE_CONNECT_TO_DEVICE) {
            Log.e(TAG, "WiFi scan timed out. Failed to connect.");
            setResult(WifiConfigurationResult.ERROR_NETWORK_NOT_FOUND);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG,"Service created; starting...");

        broadcastManager = LocalBroadcastManager.getInstance(this);
        manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        watcher = new WifiNetworkWatcher(this);
        helper = new WifiConfigurationHelper(this);
        handler = new Handler(Looper.getMainLooper());

        watcher.startWatching(this);

    }

    /**
     * Called when the client unbinds. We need to stop the configuration wizard.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is never called; a later bind gets a fresh onBind.
        Log.e(TAG, "Unbinding in operation " + operation + ", with progress " + progress);

        // Remove all callbacks and abort the task.
        handler.removeCallbacksAndMessages(null);

        // Check whether we are still connecting to the device. If we are, we have to
        // restore the old WiFi configuration.
        if (operation != WifiConfigurationOperation.IDLE) {
            // Set IDLE before restoring networks so the network-change callbacks triggered by the
            // restore find no active operation to react to.
            setOperation(WifiConfigurationOperation.IDLE);
            disconnectFromNetwork();
        }

        Log.d(TAG, "Stopping service...");
        stopSelf();

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "Service is being destroyed...");
        watcher.stopWatching();
    }

    /**
     * Change the current task of this service.
     */
    public void setOperation(WifiConfigurationOperation operation) {
        Log.w(TAG, "---onSetOperation, deviceType: "+ getDeviceType());

        // The field is assigned before broadcasting and before the switch, because setProgress and
        // setResult read it and include it in their intents.
        this.operation = operation;
        Log.i(TAG, "Operation operation set: "+ operation);
        final Intent intent = new Intent(ACTION_CONFIG_OPERATION);
        intent.putExtra(EXTRA_OPERATION, operation);
        broadcastManager.sendBroadcast(intent);

        switch (operation) {
            case MODE_CONNECT_TO_DEVICE:
                // Progress resets before scanning so onConfigurationNetworkFound only acts once
                // startByScanning moves it to CONNECT_SCANNING.
                setProgress(WifiConfigurationProgress.IDLE);

                startByScanning();

                break;
            case MODE_DISCONNECT_FROM_DEVICE:
            case MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING:
                // Both disconnect modes restore the stored original network; they differ only in
                // how setResult(DISCONNECTED) and a reappearing network are handled.
                disconnectFromNetwork();
                setProgress(WifiConfigurationProgress.DISCONNECT_DISCONNECTING);
                break;
            case IDLE:
                setProgress(WifiConfigurationProgress.IDLE);
                break;
            // No action: connectivity is kept by the existing connection and lost through
            // onWifiNetworkChanged.
            case MODE_MAINTAIN_CONNECTIVITY:
                break;
        }
    }

    public WifiConfigurationOperation getOperation() {
        return operation;
    }

    /**
     * Set the new progress and notify listeners.
     */
    private void setProgress(WifiConfigurationProgress progress) {
        Log.d(TAG, "Progress change: " + progress);

        this.progress = progress;
        final Intent intent = new Intent(ACTION_CONFIG_PROGRESS);
        intent.putExtra(EXTRA_OPERATION, operation);
        intent.putExtra(EXTRA_PROGRESS, progress);
        broadcastManager.sendBroadcast(intent);
    }

    public WifiConfigurationProgress getProgress() {
        return progress;
    }

    /**
     * Change our queue mode and push out some results.
     */
    private void setResult(WifiConfigurationResult result) {
        Log.d(TAG, "Result: " + result);

        final Intent intent = new Intent(ACTION_CONFIG_RESULT);
        intent.putExtra(EXTRA_OPERATION, operation);
        intent.putExtra(EXTRA_RESULT, result);
        broadcastManager.sendBroadcast(intent);

        // Each result moves the operation on: CONNECTED keeps the link, DISCONNECTED ends only a
        // plain disconnect, and any error returns to IDLE.
        switch (result) {
            case DISCONNECTED:
                // Only disconnect completely when we were disconnecting. When we couldn't
                // find the network anymore, keep watching.
                if (operation == WifiConfigurationOperation.MODE_DISCONNECT_FROM_DEVICE)
                    setOperation(WifiConfigurationOperation.IDLE);
                break;
            case CONNECTED:
                setOperation(WifiConfigurationOperation.MODE_MAINTAIN_CONNECTIVITY);
                break;
            default:
                setOperation(WifiConfigurationOperation.IDLE);
                break;
        }
    }

    private void startByScanning() {
        // A stale configuration network left from an earlier run is removed first, so connectWith
        // starts from a clean entry.
        removeConfigurationNetwork();

        if (!manager.isWifiEnabled()) {
            Log.e(TAG, "Wifi is not enabled, aborting...");
            setResult(WifiConfigurationResult.ERROR_WIFI_NOT_ENABLED);
            return;
        }

        // Store the current WiFi network, so we can restore it later on if something goes wrong.
        originalNetworkName = helper.getCurrentNetworkSSID();
        // Null means not connected to any wifi, so there would be no network to restore
        // afterwards.
        if (originalNetworkName == null) {
            Log.e(TAG, "Wifi is not connected, aborting...");
            setResult(WifiConfigurationResult.ERROR_WIFI_NOT_CONNECTED);
            return;
        }
        // Already on the setup network means the original network would be the setup network
        // itself, so restoring would be pointless.
        if (Utils.getConfigWifi(deviceType).equals(originalNetworkName)) {
            Log.e(TAG, "Wifi is already connected to " + Utils.getConfigWifi(deviceType) + ", aborting...");
            setResult(WifiConfigurationResult.ERROR_WIFI_CONNECTED_TO_DEVICE);
            return;
        }

        Log.i(TAG, "Stored original network name: " + originalNetworkName);

        Log.i(TAG, "Scanning for network, want to find " + Utils.getConfigWifi(deviceType));
        setProgress(WifiConfigurationProgress.CONNECT_SCANNING);

        // Add the timeout, and the scanner.
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
        // Both callbacks run on the main looper, so scan retries and the timeout never race each
        // other.
        handler.post(scanForNetworks);
    }

    /**
     * Called when scanning for networks. We'll be scanning for the daldevio network until
     * we have found it.
     */
    @Override
    public void onScanResults(List<ScanResult> scanResults) {
        Log.d(TAG, "Scan result: " + scanResults);

        for (ScanResult scanResult : scanResults) {
            // The IDLE check stops a late scan result from starting a connection after the flow
            // was cancelled.
            if (Utils.getConfigWifi(deviceType).equals(scanResult.SSID) && operation != WifiConfigurationOperation.IDLE) {
                // Done. Found the network.
                onConfigurationNetworkFound();
                return;
            }
        }

        // Scan again. We need to scan until we found the network. This scan updates
        // WifiManager.getScanResults().
        if (operation == WifiConfigurationOperation.MODE_CONNECT_TO_DEVICE) {
            // Retries only while connecting; other operations do not rescan. Back-off is 4000 ms
            // after an empty scan and 500 ms otherwise, bounded by the 30000 ms scan timeout.
            if (scanResults.isEmpty())
                // Scanning fails often. Wait 4 seconds before scanning again.
                handler.postDelayed(scanForNetworks, 4000);
            else
                // We've already scanned. Apparently we didn't find it yet... Scan again in 500ms.
                handler.postDelayed(scanForNetworks, 500);
        }
    }

    /**
     * Called when we found the DaldeVio network! Or, when the device network reappeared
     * after a client asked us to disconnect.
     */
    private void onConfigurationNetworkFound() {
        switch (operation) {
            case MODE_CONNECT_TO_DEVICE:
                // The progress guard makes repeated scan hits start only one connection attempt.
                if (progress == WifiConfigurationProgress.CONNECT_SCANNING) {
                    // Prevent the timeout event from being fired.
                    handler.removeCallbacks(scanTimeout);

                    // Try to connect to the configuration network.
                    setProgress(WifiConfigurationProgress.CONNECT_CONNECTING);
                    Log.i(TAG, "Found configuration network, going to connect...");

                    WifiUtils.withContext(getApplicationContext())
                            .connectWith(Utils.getConfigWifi(deviceType), Utils.getConfigPassword(deviceType))
                            .setTimeout(CONNECT_TIMEOUT_MS)
                            .onConnectionResult(this::onConfigurationNetworkConnectionResult)
                            .start();
                }
                break;

            case MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING:
                // We have seen the network again. If the network gets disconnected and reconnected
                // again, we'll know that something went wrong.
                if (progress == WifiConfigurationProgress.DISCONNECT_RECONNECTED) {
                    Log.w(TAG, "Found configuration network, configuration failed.");

                    // Disconnect from the network, configuration has failed.
                    setResult(WifiConfigurationResult.ERROR_NETWORK_REAPPEARED);
                }
                break;

        }
    }

    /**
     * Called when your device wants to connect to an access point. We have to check whether it was
     * the DaldeVio network, or the user's preferred network.
     */
    @Override
    public void onWifiNetworkChanged(String previousNetworkName, String currentNetworkName) {

        Log.e(TAG, "Active network changed: " + previousNetworkName + " -> " + currentNetworkName);

        // An equal previous and current name cannot reach here, since the watcher only reports
        // changes.
        if (Utils.getConfigWifi(deviceType).equals(currentNetworkName)) {
            // We're connected to the DaldeVio network!
            Log.i(TAG, "Connected to configuration wifi. Operation: " + operation);
            onConnectedToConfigurationNetwork();

        } else if (Utils.getConfigWifi(deviceType).equals(previousNetworkName)) {
            // We're no longer connected to the network.
            Log.i(TAG, "Moving away from configuration wifi. Operation: " + operation);
            onDisconnectedFromConfigurationNetwork();
        }

        // Runs even after the disconnect branch above, so leaving the setup network for another
        // one reports both the loss and the new network.
        if (!Utils.getConfigWifi(deviceType).equals(currentNetworkName)
                && currentNetworkName != null)
            onConnectedToOtherNetwork(currentNetworkName);
    }

    /**
     * Called when we're connected to the DaldeVio network.
     */
    private void onConnectedToConfigurationNetwork() {
        // Connected to the configuration network.
        switch (operation) {
            case MODE_CONNECT_TO_DEVICE:
                setProgress(WifiConfigurationProgress.CONNECT_CONNECTED);
                setResult(WifiConfigurationResult.CONNECTED);
                Log.i(TAG, "Successfully connected to configuration network!");
                break;

            case MODE_DISCONNECT_FROM_DEVICE:
                Log.w(TAG, "Connected to configuration network while trying to disconnect from it?!");
                break;

            case MODE_MAINTAIN_CONNECTIVITY:
                Log.w(TAG, "Connected to configuration network while already configuring?!");
                break;
        }
    }

    /**
     * Called when we moved away from the DaldeVio network. Either the user moved out of range,
     * or he switched to another SSID.
     */
    private void onDisconnectedFromConfigurationNetwork() {
        Log.e(TAG, "Disconnected. Restoring original network configuration: " + originalNetworkName);
        // The original network is restored in every operation, including IDLE, whenever the setup
        // network is left.
        disconnectFromNetwork();

        switch (operation) {
            case MODE_MAINTAIN_CONNECTIVITY:
            case MODE_CONNECT_TO_DEVICE:
                Log.w(TAG, "Warning: Lost connection to device while trying to connect or while configuring!");
                setResult(WifiConfigurationResult.ERROR_DISCONNECTED_FROM_DEVICE);
                break;

            case MODE_DISCONNECT_FROM_DEVICE:
                // Set the progress to the reconnecting strategy. We don't stop service
                // until we're successfully reconnected.
            case MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING:
                // We're now moving back to where the user would have been without having anything
                // to do with WiFi configuration. Waiting for full reconnection.
                Log.i(TAG, "Disconnected from device. We'll hopefully connect to a network soon.");
                setProgress(WifiConfigurationProgress.DISCONNECT_RECONNECTING);
                break;
        }
    }

    /**
     * Called when we connected to some (other) network. We can now really clean up the configuration
     */
    private void onConnectedToOtherNetwork(String networkName) {

        // The setup network entry is removed on every switch to another network, so the device
        // does not rejoin it on its own.
        removeConfigurationNetwork();

        switch (operation) {
            case MODE_CONNECT_TO_DEVICE:
            case MODE_MAINTAIN_CONNECTIVITY:

                Log.w(TAG, "Connected to other network while trying to connect or while configuring! Aborting...");
                setResult(WifiConfigurationResult.ERROR_DISCONNECTED_FROM_DEVICE);
                break;
            case MODE_DISCONNECT_FROM_DEVICE:
            case MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING:
                Log.i(TAG, "Successfully connected to other network!");
                setProgress(WifiConfigurationProgress.DISCONNECT_RECONNECTED);
                // Progress becomes DISCONNECT_RECONNECTED first, so a KEEP_WATCHING flow, which
                // stays active after DISCONNECTED, can flag the network reappearing.
                setResult(WifiConfigurationResult.DISCONNECTED);
                break;
        }

    }

    /**
     * When the device failed to connect to the configuration network while connecting,
     * report the failure.
     */
    private void onConfigurationNetworkConnectionResult(boolean status) {
        // Only failures during CONNECT_CONNECTING count; a late failure after the connection
        // succeeded is ignored.
        if (!status && progress == WifiConfigurationProgress.CONNECT_CONNECTING) {
            Log.e(TAG, "Failed to connect to configuration network.");
            setResult(WifiConfigurationResult.ERROR_FAILED_TO_CONNECT);
        }
    }

    // === Connecting and disconnecting
    // ===================================================================================

    /**
     * Used when we need to restore to our original network.
     */
    private void disconnectFromNetwork() {
        removeConfigurationNetwork();
        helper.restoreNetworks(originalNetworkName);
    }

    /**
     * Disconnect from the daldevio network if we're still connected to it. This method will remove
     * the daldevio network from the network settings.
     */
    private void removeConfigurationNetwork() {
        WifiConfiguration networkConfiguration = helper.getWifiConfiguration(Utils.getConfigWifi(deviceType));
        if (networkConfiguration != null) {
            Log.i(TAG, "Found network for "+ Utils.getConfigWifi(deviceType) +", cleaning up...");

            // A successful remove is confirmed by looking the entry up again; it is only gone if
            // the second lookup returns null.
            boolean removed = helper.removeNetwork(networkConfiguration);
            if (removed)
                networkConfiguration = helper.getWifiConfiguration(Utils.getConfigWifi(deviceType));

            if (removed && networkConfiguration == null)
                Log.i(TAG, "Successfully removed old network.");
            else {
                Log.w(TAG, "Failed to remove the network: " + networkConfiguration);
            }
        }
    }

    // === Service binder
    // =============================================================================

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Hands out the service instance itself; only usable by clients in the same process.
     */
    public final class ServiceBinder extends Binder {
        public ClimateWifiConfigurationService getService() {
            return ClimateWifiConfigurationService.this;
        }
    } // ServiceBinder

    // === Broadcast settings
    // =======================================================================

    /**
     * Broadcast containing the operation, as in, what we've been trying to do.
     */
    public static final String ACTION_CONFIG_OPERATION = "com.daldevio.climate.wifi.CONFIG_OPERATION";
    /**
     * Broadcast with progress, stating the current plan of the device.
     */
    public static final String ACTION_CONFIG_PROGRESS = "com.daldevio.climate.wifi.CONFIG_PROGRESS";
    /**
     * Broadcast with the result, stating whether or not we've succeeded in doing whatever
     * operation has been performed, or when things failed. The result does not say anything about
     * whether the operation itself was in progress, as the client knows what he asked us to do, so will
     * identify the step in the flow based on the result.
     */
    public static final String ACTION_CONFIG_RESULT = "com.daldevio.climate.wifi.CONFIG_RESULT";
    /**
     * Field containing the operation, as in, what we've been trying to do.
     */
    public static final String EXTRA_OPERATION = "operation";
    /**
     * Field containing the progress, as in, what we are doing.
     */
    public static final String EXTRA_PROGRESS = "progress";
    /**
     * Field containing the result of the flow, but only if it's not in progress.
     */
    public static final String EXTRA_RESULT = "result";
}
