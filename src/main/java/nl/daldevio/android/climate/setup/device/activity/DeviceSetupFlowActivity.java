/*
 * Hosts the device setup flow as a sequence of fragment pages in one container and holds the state
 * the pages share: network name, MAC address, link challenge and response, flags and device type.
 * Pages reach this state and each other through the handler interfaces; loadDeviceSetupPage pushes
 * each new page onto the back stack, above a first select-type page that is not on it. Wi-Fi work
 * is done by a bound configuration service. Commands go to it through
 * connectToConfigurationNetwork and disconnectFromConfigurationNetwork. Its progress and result
 * broadcasts come back through a local receiver to the single registered listener. Binding and
 * receiver registration follow onResume and onPause.
 */
package nl.daldevio.android.climate.setup.device.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.Serializable;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.activity.BaseActivity;
import nl.daldevio.android.climate.main.MainActivity;
import nl.daldevio.android.climate.setup.device.base.IDeviceSetupFlowHandler;
import nl.daldevio.android.climate.setup.device.base.WifiConfigurationHandler;
import nl.daldevio.android.climate.setup.device.base.WifiConfigurationListener;
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowAddNameFragment;
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowCompleteFragment;
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowConnectWifiFragment;
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowPairingFragment;
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowSelectTypeFragment;
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowUpdateFragment;
import nl.daldevio.android.climate.util.DialogUtil;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.climate.wifi.ClimateWifiConfigurationService;
import nl.daldevio.android.climate.wifi.WifiBinder;
import nl.daldevio.android.climate.wifi.WifiConfigurationOperation;
import nl.daldevio.android.climate.wifi.WifiConfigurationProgress;
import nl.daldevio.android.climate.wifi.WifiConfigurationResult;

/**
 * Activity for managing the devices setup flow
 */
public class DeviceSetupFlowActivity extends BaseActivity implements IDeviceSetupFlowHandler, WifiConfigurationHandler {
    /**
     * Bundle keys for the fields saved in onSaveInstanceState; goBack, pairingMode and
     * addMyClimateDevice have no key and are not saved.
     */
    private static final String TAG = "DeviceSetupFlowActivity";
    private static final String SAVE_STATE_WIFI_NETWORK_NAME = "wifi_network_name";
    private static final String SAVE_STATE_MAC_ADDRESS = "mac_address";
    private static final String SAVE_STATE_DEVICE_LINK_CHALLENGE = "device_link_challenge";
    private static final String SAVE_STATE_DEVICE_LINK_CHALLENGE_RESPONSE = "device_link_challenge_response";
    private static final String SAVE_STATE_WIFI_MANUALLY = "wifi_manually";
    private static final String SAVE_STATE_DEVICE_TYPE = "device_type";

    // The wifi configuration service
    private ClimateWifiConfigurationService wifiConfigurationService;

    // Boolean indicating that the current instance is bound to the service
    private boolean boundToService = false;

    // Wifi configuration listener
    private WifiConfigurationListener wifiConfigurationListener;

    // Wifi network name from the selected wifi network
    private String wifiNetworkName;

    // Mac address used in the setup
    private String macAddress;

    // The device link challenge
    private String deviceLinkChallenge;

    // The device link challenge response
    private String deviceLinkChallengeResponse;

    // Flag indicating if back navigation is allowed
    private boolean goBack;

    // Flag indicating if the device is being added to My Climate
    private boolean addMyClimateDevice;

    // Flag indicating if pairing mode is enabled
    private boolean pairingMode;

    // Flag indicating if we're connected to wifi manually
    private boolean wifiManually;

    // Type of current device, linked to configuration
    private Object deviceType;

    // Warning dialog, kept to dismiss it
    private MaterialDialog warningDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restore instance state
        if (savedInstanceState != null) {
            // Fields are restored before super.onCreate so fragments recreated during
            // super.onCreate can already read them through the handler getters. Each default is
            // the field's current value, which is null on a new instance.
            wifiNetworkName = savedInstanceState.getString(SAVE_STATE_WIFI_NETWORK_NAME, wifiNetworkName);
            macAddress = savedInstanceState.getString(SAVE_STATE_MAC_ADDRESS, macAddress);
            deviceLinkChallenge = savedInstanceState.getString(SAVE_STATE_DEVICE_LINK_CHALLENGE, deviceLinkChallenge);
            deviceLinkChallengeResponse = savedInstanceState.getString(SAVE_STATE_DEVICE_LINK_CHALLENGE_RESPONSE, deviceLinkChallengeResponse);
            // A restored activity starts with goBack and pairingMode false until a page sets them.
            // addMyClimateDevice is read again from the intent below.
            wifiManually = savedInstanceState.getBoolean(SAVE_STATE_WIFI_MANUALLY, false);
            // Null when no device type was saved.
            deviceType = savedInstanceState.getSerializable(SAVE_STATE_DEVICE_TYPE);
        }

        super.onCreate(savedInstanceState);

        // Keeps the display awake while the flow runs; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_setup_flow);

        if (getIntent() != null) {
            // Missing extras leave the flag false.
            setAddMyClimateDevice(getIntent().getBooleanExtra("add_my_climate_device", false));
        }

        // Only a fresh start loads the first page. After recreation the fragment manager restores
        // the container itself, and loading again would add a second page over the restored one.
        if (savedInstanceState == null) {
            // Load the first page
            loadFirstPage();
        }

        // Any back stack change, push or pop, dismisses an open cancel dialog so it cannot outlive
        // the page it was shown for.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                Log.w(TAG, "--- BACK STACK ENTRY COUNT: " + getSupportFragmentManager().getBackStackEntryCount());

                if (warningDialog != null) {
                    warningDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        /**
         * Register for wifi configuration events
         */
        IntentFilter intentFilter = new IntentFilter();
        // The receiver below forwards only progress and result actions; any other action produces
        // just the log line.
        intentFilter.addAction("com.daldevio.climate.wifi.CONFIG_OPERATION");
        intentFilter.addAction("com.daldevio.climate.wifi.CONFIG_PROGRESS");
        intentFilter.addAction("com.daldevio.climate.wifi.CONFIG_RESULT");

        // Registered here and unregistered in onPause, so events reach pages only while the
        // activity is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        /**
         * Start and bind to the service
         */
        Handler handler = new Handler();
        // The service is started and bound 200 ms after resume and is given serviceConnection.
        // Until onServiceConnected runs, wifiConfigurationService may be null and connect or
        // disconnect calls do nothing.
        handler.postDelayed(() -> Utils.startServiceActivityLifeCycle(DeviceSetupFlowActivity.this, new Intent(DeviceSetupFlowActivity.this, ClimateWifiConfigurationService.class), serviceConnection), 200);

        Log.w(TAG, "Starting and binding service...");
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (warningDialog != null) {
            warningDialog.dismiss();
        }

        // Unbinding a connection that is not bound throws IllegalArgumentException, so the flag
        // set by the bindService override guards the call.
        if (boundToService) {
            Log.w(TAG, "Unbinding from service...");
            unbindService(serviceConnection);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        // Pairing mode resets to the first page when paused on the pairing screen. The whole back
        // stack is popped first, then a new select-type page replaces the first one, so the user
        // comes back to a fresh flow on a single page. It never comes back to a pairing screen
        // whose connection state may have gone stale.
        if (isPairingMode() && getCurrentVisibleFragment() instanceof DeviceSetupFlowPairingFragment) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            loadFirstPage();
        }
    }

    @Override
    protected void onDestroy() {
        WifiBinder.unbindWifi(this);

        super.onDestroy();
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Overriding the context's bindService lets the activity record binding done by helper
        // code that calls it through this context. onPause reads that record.
        boundToService = true;

        return super.bindService(service, conn, flags);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // The flag is cleared only after super.unbindService returns, so a throwing unbind leaves
        // it set.
        super.unbindService(conn);

        boundToService = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(SAVE_STATE_WIFI_NETWORK_NAME, wifiNetworkName);
        outState.putString(SAVE_STATE_MAC_ADDRESS, macAddress);
        outState.putString(SAVE_STATE_DEVICE_LINK_CHALLENGE, deviceLinkChallenge);
        outState.putString(SAVE_STATE_DEVICE_LINK_CHALLENGE_RESPONSE, deviceLinkChallengeResponse);
        outState.putBoolean(SAVE_STATE_WIFI_MANUALLY, wifiManually);
        // deviceType must be Serializable or null; any other object makes this cast throw
        // ClassCastException while the state is saved.
        outState.putSerializable(SAVE_STATE_DEVICE_TYPE, (Serializable) deviceType);
    }

    @Override
    public void onBackPressed() {
        // When back navigation is allowed, an empty back stack means the first page is showing,
        // since loadFirstPage does not add it to the stack. The activity then finishes with
        // RESULT_EXIT_SETUP. Otherwise one page is popped.
        if (isGoBack()) {
            int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            Log.d(TAG, "back pressed, fragments: " + backStackCount);

            if (backStackCount <= 0) {
                setResult(MainActivity.RESULT_EXIT_SETUP);
                finish();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        } else if (!(getCurrentVisibleFragment() instanceof DeviceSetupFlowConnectWifiFragment) && !(getCurrentVisibleFragment() instanceof DeviceSetupFlowUpdateFragment) && !(getCurrentVisibleFragment() instanceof DeviceSetupFlowCompleteFragment)) {
            showWarningCancelSetupDialog();
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Applied after super.finish so the closing activity slides down and the screen below
        // stays still.
        overridePendingTransition(R.anim.nothing, R.anim.dec_slide_out_to_bottom);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void connectToConfigurationNetwork() {
        if (wifiConfigurationService != null) {
            // The device type is passed before the operation so the service has it when the
            // connect operation starts.
            if (getDeviceType() != null) {
                wifiConfigurationService.setDeviceType(getDeviceType());
            }

            // Does nothing when the service is not bound yet, and no error reaches the caller.
            wifiConfigurationService.setOperation(WifiConfigurationOperation.MODE_CONNECT_TO_DEVICE);
        }
    }

    @Override
    public void disconnectFromConfigurationNetwork(boolean continueAfterConfig) {
        if (wifiConfigurationService != null) {
            // The keep-watching mode is chosen when the flow continues after configuration;
            // otherwise the plain disconnect mode is used.
            if (continueAfterConfig) {
                wifiConfigurationService.setOperation(WifiConfigurationOperation.MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING);
            } else {
                wifiConfigurationService.setOperation(WifiConfigurationOperation.MODE_DISCONNECT_FROM_DEVICE);
            }
        }
    }

    @Override
    public void setConfigurationListener(WifiConfigurationListener listener) {
        // Only one listener is held; a new page replaces the previous one, and null stops
        // forwarding.
        this.wifiConfigurationListener = listener;
    }

    @Override
    public void loadDeviceSetupPage(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The back stack entry is named by the fragment class, so pages of the same class share a
        // name.
        ft.addToBackStack(fragment.getClass().getName());
        // Enter and exit slide left for forward moves; the pop pair slides right when the page is
        // popped.
        ft.setCustomAnimations(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left, R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
        ft.replace(R.id.fragment_container, fragment);
        // Allows the commit after state is saved, as when a page changes from an asynchronous
        // callback, at the risk of losing the transaction if the activity is then recreated.
        ft.commitAllowingStateLoss();
    }

    @Override
    public String getWifiNetworkName() {
        return wifiNetworkName;
    }

    @Override
    public void setWifiNetworkName(String wifiNetworkName) {
        this.wifiNetworkName = wifiNetworkName;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public String getDeviceLinkChallenge() {
        return deviceLinkChallenge;
    }

    @Override
    public void setDeviceLinkChallenge(String deviceLinkChallenge) {
        this.deviceLinkChallenge = deviceLinkChallenge;
    }

    @Override
    public String getDeviceLinkChallengeResponse() {
        return deviceLinkChallengeResponse;
    }

    @Override
    public void setDeviceLinkChallengeResponse(String deviceLinkChallengeResponse) {
        this.deviceLinkChallengeResponse = deviceLinkChallengeResponse;
    }

    @Override
    public boolean isGoBack() {
        return goBack;
    }

    @Override
    public void setGoBack(boolean goBack) {
        this.goBack = goBack;
    }

    @Override
    public boolean isAddMyClimateDevice() {
        return addMyClimateDevice;
    }

    @Override
    public void setAddMyClimateDevice(boolean addMyClimateDevice) {
        this.addMyClimateDevice = addMyClimateDevice;
    }

    @Override
    public boolean isPairingMode() {
        return pairingMode;
    }

    @Override
    public void setPairingMode(boolean pairingMode) {
        this.pairingMode = pairingMode;
    }

    @Override
    public boolean isWifiManually() {
        return wifiManually;
    }

    @Override
    public void setWifiManually(boolean wifiManually) {
        this.wifiManually = wifiManually;
    }

    @Override
    public Object getDeviceType() {
        return deviceType;
    }

    @Override
    public void setDeviceType(Object deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Load the first page in this flow
     */
    private void loadFirstPage() {
        // Replaces the container without a back stack entry, which keeps the count at zero on this
        // page; onBackPressed and the onPause reset depend on that.
        Fragment fragment = new DeviceSetupFlowSelectTypeFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Only enter and exit animations are set, since this transaction is never popped.
        ft.setCustomAnimations(R.anim.nothing, R.anim.dec_slide_out_to_left);
        ft.replace(R.id.fragment_container, fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Method for getting the current visible fragment
     *
     * @return fragment    The current visible fragment
     */
    private Fragment getCurrentVisibleFragment() {
        // Returns the fragment now in the container, or null when it is empty; the back-press and
        // cancel checks compare its class.
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Method for removing current fragment
     */
    public void removeCurrentFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (fragment != null) {
            // An empty container still commits an empty transaction.
            ft.remove(fragment);
        }

        // A plain commit, unlike the page loads, throws IllegalStateException if called after the
        // state is saved.
        ft.commit();
    }

    /**
     * Method for showing a warning dialog for cancel the current setup
     */
    protected void showWarningCancelSetupDialog() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        // With no WifiManager no dialog is shown, so a blocked back press has no effect.
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // WifiManager returns the SSID in double quotes for UTF-8 names. The quotes are
            // stripped before comparing with the configuration network for the current device
            // type.
            boolean connectedToConfigWifi = wifiInfo.getSSID().replace("\"", "").equals(Utils.getConfigWifi(deviceType));

            // The reminder text is chosen only when the user joined the network by hand and is
            // still on the configuration network. The dialog is kept so pause and back stack
            // changes can dismiss it.
            warningDialog = DialogUtil.INSTANCE.openDialog(this, R.string.setup_device_cancel_setup_title, (isWifiManually() && connectedToConfigWifi)? R.string.setup_device_cancel_setup_content_remind : R.string.setup_device_cancel_setup_content, R.string.dialog_yes, R.string.dialog_no, v -> {
                // Cancelling from the name or complete page restarts to the main activity instead
                // of returning RESULT_EXIT_SETUP.
                if (getCurrentVisibleFragment() instanceof DeviceSetupFlowAddNameFragment || getCurrentVisibleFragment() instanceof DeviceSetupFlowCompleteFragment) {
                    MainActivity.restartToMainActivity(this);
                } else {
                    setResult(MainActivity.RESULT_EXIT_SETUP);
                }
                // The manual flag is cleared before finish, so state saved during shutdown records
                // it as false.
                setWifiManually(false);

                finish();
            }, false);

            warningDialog.show();
        }
    }

    /**
     * Setup service connection
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the interface of the binder to trigger service methods
            wifiConfigurationService = ((ClimateWifiConfigurationService.ServiceBinder) service).getService();

            // The device type may have been chosen before binding finished, so it is pushed to the
            // service as soon as the connection is made.
            if (wifiConfigurationService != null && getDeviceType() != null) {
                wifiConfigurationService.setDeviceType(getDeviceType());
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference turns connect and disconnect calls into no-ops until the
            // service connects again.
            wifiConfigurationService = null;
        }
    };

    /**
     * Setup the broadcast receiver to receive wifi configuration progress and result events
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w(TAG, "Received " + intent.getAction() + ": " + intent.getExtras());

            // Events are dropped when no page has registered a listener or the action is null.
            if (wifiConfigurationListener != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.daldevio.climate.wifi.CONFIG_RESULT":
                        // Each broadcast carries the operation under "operation", plus its payload
                        // under "result" or "progress"; missing extras reach the listener as null.
                        WifiConfigurationOperation resultOperation = (WifiConfigurationOperation) intent.getSerializableExtra("operation");
                        WifiConfigurationResult result = (WifiConfigurationResult) intent.getSerializableExtra("result");

                        wifiConfigurationListener.onWifiConfigurationResult(resultOperation, result);
                        break;

                    case "com.daldevio.climate.wifi.CONFIG_PROGRESS":
                        WifiConfigurationOperation progressOperation = (WifiConfigurationOperation) intent.getSerializableExtra("operation");
                        WifiConfigurationProgress progress = (WifiConfigurationProgress) intent.getSerializableExtra("progress");

                        wifiConfigurationListener.onWifiConfigurationProgress(progressOperation, progress);
                        break;
                }
            }
        }
    };
}
