/*
 * Works as the app's entry screen and decides where the user goes after launch. On each resume it
 * starts and binds the web socket service after a short delay. Once the binding connects, a
 * MainBootTask checks the stored gateway connection in the background and reports back on the UI
 * thread. From there it either loads the account's devices and opens the home screen, or sends the
 * user to a connection dialog or to account setup. Setup and home screens are started for a
 * result, and the result codes decide whether to open device setup again, log out or finish. A
 * separate background task fetches animation metadata and then downloads or deletes the animation
 * files.
 */
package nl.daldevio.android.climate.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.data.AnimationUpdate;
import nl.daldevio.android.climate.data.ClimateDeviceDataSource;
import nl.daldevio.android.climate.home.HomeActivity;
import nl.daldevio.android.climate.settings.alexa.AmazonAlexaLinkActivity;
import nl.daldevio.android.climate.setup.device.activity.DeviceSetupFlowActivity;
import nl.daldevio.android.climate.setup.user.activity.UserSetupFlowActivity;
import nl.daldevio.android.climate.util.DialogUtil;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.climate.websocket.WebSocketService;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.easyonline.v1.authentication.account.response.EasyOnlineAccountInformationResponse;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.link.library.easyonline.v1.shop.response.UrlResponse;
import nl.daldevio.android.notification.library.main.HWNotificationManager;

import org.apache.commons.io.FileUtils;

public class MainActivity extends AppCompatActivity {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Only devices of these types reach the device data source, because boot passes this array to
     * getDevices before initializing it; devices of any other type in the account are filtered
     * out.
     */
    private static final AuthGatewayTypeEnum[] supportedTypes = new AuthGatewayTypeEnum[]{
            AuthGatewayTypeEnum.Fan, AuthGatewayTypeEnum.Heater, AuthGatewayTypeEnum.Dehumidifier, AuthGatewayTypeEnum.HeaterFan,
            AuthGatewayTypeEnum.Airconditioner,
            AuthGatewayTypeEnum.Purifier, AuthGatewayTypeEnum.InfraredHeater, AuthGatewayTypeEnum.AirCooler};

    /**
     * Request codes given to startActivityForResult; REQUEST_SETUP_FIRST_DEVICE is used only when
     * the account has no supported device.
     */
    public static final int REQUEST_HOME_SCREEN = 1;
    public static final int REQUEST_SETUP_USER_ACCOUNT = 2;
    public static final int REQUEST_SETUP_FIRST_DEVICE = 3;

    /**
     * Result codes sent back by child screens. onActivityResult honours RESULT_SETUP_NEW_DEVICE
     * and RESULT_EXIT_APP for any request, but RESULT_EXIT_SETUP only after the first-device
     * setup.
     */
    public static final int RESULT_SETUP_NEW_DEVICE = 4;
    public static final int RESULT_EXIT_SETUP = 5;
    public static final int RESULT_EXIT_APP = 6;

    private MainBootTask task = null;
    /**
     * True between onResume and onPause; the boot callbacks check it so dialogs and screens are
     * opened only while this activity is in the foreground.
     */
    private boolean mIsRunning;
    /**
     * Kept by the bindService and unbindService overrides so onPause unbinds only after a bind;
     * unbinding a connection that is not bound makes the platform throw.
     */
    private boolean boundToService = false;
    /**
     * Set by onActivityResult when a new device setup is requested, so the next onResume does not
     * start the service again; onResume resets it, so only one resume is skipped.
     */
    private boolean stopService = false;
    /**
     * The dialog currently shown, kept so onPause and showConnectionErrorDialog can dismiss it.
     */
    private MaterialDialog errorDialog;
    /**
     * Set when the binding connects and cleared on disconnect; the device subscription step passes
     * it on.
     */
    private WebSocketService webSocketService;

    public static final String SYNC_RESULT = "server_sync_result";

    /**
     * Intent extra key; when it is present, showHomeControl removes it and opens the shop page
     * once.
     */
    public static final String NOTIFICATIONS_OPEN_SHOP_PURIFIER = "notifications_open_shop_purifier";

    /**
     * Written on the background thread by AnimationUpdateTask.
     */
    private AnimationUpdate animationUpdate;

    /**
     * Create the main activity of the application, this is the main entrance of the application
     * itself.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the view
        setContentView(R.layout.activity_main);

        // Fetch the animation info in the background (must not be done in the main thread)
        new AnimationUpdateTask().execute();

        // Get intent data
        checkIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The boot that follows reads the intent (showHomeControl's shop extra)
        setIntent(intent);

        // Get intent data
        checkIntent(intent);
    }

    /**
     * A data URI whose path equals "/alexa" is recorded on the app singleton for showHomeControl
     * to act on after boot; intents without data, or with other paths, change nothing.
     */
    private void checkIntent(Intent intent) {
        Uri data = intent.getData();

        if (data != null) {
            Log.d(TAG, "Intent data string --> " + intent.getDataString());

            if (data.getPath().equals("/alexa")) {
                App.getInstance().alexaAction = true;
                App.getInstance().alexaUri = data;
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The service is null when the binding never connected or was lost; otherwise stopSelf
        // ends the started service together with this activity.
        if (webSocketService != null) {
            webSocketService.stopSelf();
        }
    }

    /**
     * Start and bind the service every time the user returns to the app; the boot task is started
     * once the service is connected
     */
    @Override
    public void onResume() {
        super.onResume();

        mIsRunning = true;

        // NB: May trigger another boot task in case of reopening the app
        if (!stopService) {
            // The bind is posted 200 ms later on the main looper. The boot task starts from
            // onServiceConnected, so each resume that binds leads to a new boot run.
            new Handler().postDelayed(() -> {

                Utils.startServiceActivityLifeCycle(this, new Intent(this, WebSocketService.class), serviceConnection);

            }, 200);
            Log.w(TAG, "Starting and binding service...");
        }

        // Reset on every resume, so a skip requested by onActivityResult covers exactly one
        // resume.
        stopService = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsRunning = false;

        // Any open dialog is dismissed on pause so it does not stay attached to a paused activity;
        // the next boot may show it again.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        // Each pause unbinds to match the bind made on each resume; a started service keeps
        // running after the unbind.
        if (boundToService) {
            unbindService(serviceConnection);
            Log.d(TAG, "Unbinding from service...");
        }
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // The flag is set before the platform call and whatever that call returns.
        boundToService = true;
        return super.bindService(service, conn, flags);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);

        boundToService = false;
    }

    @Override
    public void onBackPressed() {

        // With no fragment on the back stack, back closes this activity and all below it in the
        // task instead of going to an earlier screen.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finishAffinity();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child asking for a new device opens device setup as a later setup (request code 0).
        // The next resume is marked to skip restarting the service, which showDeviceSetup has just
        // stopped.
        if (resultCode == RESULT_SETUP_NEW_DEVICE) {
            showDeviceSetup(false);

            stopService = true;

        } else if (requestCode == REQUEST_SETUP_FIRST_DEVICE && resultCode == RESULT_EXIT_SETUP) {
            // Leaving the first-device setup means the account still has no supported device, so
            // the user is logged out back to the intro.
            logoutToIntro(this);
        } else if (resultCode == RESULT_EXIT_APP) {
            finish();
        }
    }

    private void startBootTask() {

        // A new task is built for each run because an AsyncTask can execute only once. The thread
        // pool executor lets it run beside the animation task instead of waiting behind it on the
        // default serial executor.
        task = new MainBootTask(App.getInstance().getGatewayConnection());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Static so other activities can log out. Settings are cleared, a new empty GatewayConnection
     * replaces the current one, and the logged-out flag is set before all of it is stored and the
     * app restarts.
     */
    public static void logoutToIntro(Activity activity) {

        App.getInstance().getSettings().clearSettings();
        App.getInstance().setGatewayConnection(new GatewayConnection());
        App.getInstance().getSettings().setUserLoggedOut(true);
        App.getInstance().getSettings().storeSettings();

        restartToMainActivity(activity);
    }


    public static void restartToMainActivity(Activity activity) {
        Intent i = new Intent(activity, MainActivity.class);
        // CLEAR_TOP removes the activities stacked above an existing MainActivity, so the user
        // lands back on the boot screen.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    public void showUserSetup(Activity activity) {

        // The service is stopped before the setup flow starts; the next resume starts and binds it
        // again.
        stopService(new Intent(this, WebSocketService.class));

        Intent intent = new Intent(activity, UserSetupFlowActivity.class);
        int requestCode = REQUEST_SETUP_USER_ACCOUNT;
        activity.startActivityForResult(intent, requestCode);
    }

    private void showDeviceSetup(boolean firstTime) {
        stopService(new Intent(this, WebSocketService.class));

        Intent intent = new Intent(this, DeviceSetupFlowActivity.class);
        intent.putExtra("add_my_climate_device", true);

        // Only a first setup uses REQUEST_SETUP_FIRST_DEVICE, so RESULT_EXIT_SETUP from a later
        // setup, which carries request code 0, does not log the user out.
        int requestCode = firstTime ? REQUEST_SETUP_FIRST_DEVICE : 0;
        startActivityForResult(intent, requestCode);
    }

    public void showHomeControl() {
        Intent intent = new Intent(this, HomeActivity.class);

        startActivityForResult(intent, REQUEST_HOME_SCREEN);

        // The extra is removed before the shop opens, so a later boot that reads the same intent
        // does not open the shop again.
        if (getIntent() != null && getIntent().hasExtra(NOTIFICATIONS_OPEN_SHOP_PURIFIER)) {
            getIntent().removeExtra(NOTIFICATIONS_OPEN_SHOP_PURIFIER);
            openShop();
        }

        // An Alexa deep link recorded by checkIntent opens the linking screen over home, once.
        if (App.getInstance().alexaAction) {
            App.getInstance().alexaAction = false;
            startActivity(new Intent(this, AmazonAlexaLinkActivity.class));
        }
    }

    private void showConnectionErrorDialog() {

        // When an earlier dialog is open it is dismissed and the new one is shown 500 ms later;
        // otherwise the new one is posted with no delay.
        int delay = 0;

        if (errorDialog != null) {
            errorDialog.dismiss();
            delay = 500;
        }

        Runnable showDialog = new Runnable() {
            @Override
            public void run() {
                // The first action runs the boot task again and the second logs out to the intro.
                errorDialog = DialogUtil.INSTANCE.openDialog(MainActivity.this, R.string.dialog_internet_connection_error,
                        R.string.dialog_internet_connection_error_message,
                        R.string.dialog_retry,
                        R.string.settings_connect_log_out_dialog_title,
                        (View view) -> startBootTask(),

                        (View view) -> logoutToIntro(MainActivity.this), false);

                MainActivity.this.errorDialog.show();
            }
        };

        new Handler().postDelayed(showDialog, delay);
    }

    private void showErrorDialogRetry() {

        // Shown when the device list request fails, with the same retry and log-out choices as the
        // connection dialog.
        errorDialog = DialogUtil.INSTANCE.openDialog(this, R.string.dialog_title_server_error,
                R.string.dialog_message_device_list_failed,
                R.string.dialog_retry,
                R.string.settings_connect_log_out_dialog_title,
                (View view) -> startBootTask(),
                (View view) -> logoutToIntro(this), false);
        errorDialog.show();

    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance
            WebSocketService.ServiceBinder binder = (WebSocketService.ServiceBinder) service;
            webSocketService = binder.getService();

            // Boot waits for the connection, so webSocketService is set before the device
            // subscription step passes it to subscribeToAll.
            startBootTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            // The platform calls this when the connection is lost, not on unbindService, so an
            // unbind alone leaves the reference in place.
            webSocketService = null;
        }

    };

    /**
     * The BootTask callbacks are called from onProgressUpdate on the UI thread, so these overrides
     * can start activities and show dialogs directly.
     */
    private class MainBootTask extends BootTask {

        /**
         * Constructor
         *
         * @param gatewayConnection
         */
        public MainBootTask(GatewayConnection gatewayConnection) {
            super(gatewayConnection);
        }

        /**
         * Called when gateway connection is valid; loads the devices and opens the home screen if
         * the activity is still running
         */
        @Override
        protected void onValidGatewayConnection(GatewayConnection gatewayConnection) {

            // Load devices if app is still running
            if (MainActivity.this != null && mIsRunning) {

                // Asks for the device list with the stored credentials. Both listeners run after
                // the reply arrives, so the error path checks mIsRunning again before it shows a
                // dialog.
                EasyOnlineRequestHandler.requestDevices(gatewayConnection.getUsername(), gatewayConnection.getHashedPassword(),

                        response -> {

                            // The notification manager gets the same credentials once the device
                            // request succeeds.
                            HWNotificationManager.Companion.setConnection(gatewayConnection.getUsername(), gatewayConnection.getHashedPassword());

                            AuthGatewayModel[] authGatewayModels = new AuthGatewayModel[response.getDevices().length + 1];
                            Arrays.copyOf(response.getDevices(), response.getDevices().length + 1);

                            ClimateDeviceDataSource climateDeviceDataSource = App.getInstance().getDeviceDataSource();
                            // The list is filtered to supported types before initializing, so
                            // hasDevices counts only those; an account that holds only other types
                            // goes to the first-device setup.
                            climateDeviceDataSource.initialize(response.getDevices(supportedTypes));

                            if (!climateDeviceDataSource.hasDevices()) {
                                // show add device view
                                showDeviceSetup(true);

                            } else {
                                // Re subscribe...
                                Log.d(TAG, "Subscribing to devices...");

                                // Every loaded device is subscribed through the bound service
                                // before home opens.
                                climateDeviceDataSource.subscribeToAll(webSocketService);

                                // Select the last used device, or fall back to the first one
                                String savedGatewayId = App.getInstance().getSettings().getGatewayIdentifier();
                                // When the saved identifier matches a loaded device, that device
                                // is selected. Otherwise the first device is selected and its
                                // identifier stored, so the next boot finds it by the saved
                                // identifier.
                                if (climateDeviceDataSource.hasDevice(savedGatewayId)) {
                                    ClimateDevice device = climateDeviceDataSource.getDevice(savedGatewayId);
                                    App.getInstance().setLastSelectedDevice(device);
                                } else {
                                    ClimateDevice firstDevice = climateDeviceDataSource.getFirstDevice();
                                    App.getInstance().setLastSelectedDevice(firstDevice);
                                    App.getInstance().getSettings().setGatewayIdentifier(firstDevice.getIdentifier());
                                    App.getInstance().getSettings().storeSettings();
                                }

                                Log.i(TAG, "Active device is " + App.getInstance().getLastSelectedDevice() + ", transitioning to Home...");

                                // Runs as a separate request; home opens without waiting for it.
                                refreshAccountName(gatewayConnection);

                                showHomeControl();
                            }


                        },

                        error -> {

                            Log.e(TAG, "Failed to get device list: " + error.getMessage());

                            if (MainActivity.this != null && mIsRunning) {
                                showErrorDialogRetry();
                            }
                        });
            }
        }

        /**
         * Refreshes the account name stored in the settings.
         *
         * @param gatewayConnection the current gateway connection
         */
        private void refreshAccountName(GatewayConnection gatewayConnection) {

            // The name is stored only on success; a failure is logged and the stored name stays as
            // it was.
            EasyOnlineRequestHandler.getAccountInformation(gatewayConnection.getUsername(), gatewayConnection.getHashedPassword(),

                    (EasyOnlineAccountInformationResponse response) -> {
                        App.getInstance().getSettings().setName(response.getName());
                        App.getInstance().getSettings().storeSettings();

                    },

                    error -> Log.e(TAG, "Failed to get account information: " + error.getMessage()));

        }

        /**
         * Called on a login error
         *
         * @param exception
         */
        @Override
        protected void onLoginError(Exception exception) {
            boolean isRunning = mIsRunning;
        }

        /**
         * Called on gateway error
         *
         * @param exception
         */
        @Override
        protected void onGatewayConfigError(ConfigError exception) {
            Log.d(TAG, "exception boot process =" + exception.name());

            // While paused, errors are only logged and nothing is retried; the next resume binds
            // again and runs a new boot that checks once more.
            if (mIsRunning) {

                // Both missing-account cases open user setup. NO_SELECTED_GATEWAY and
                // NO_ACCESS_TO_GATEWAY reach the default branch and change nothing.
                switch (exception) {
                    case NO_CONNECTION:
                        showConnectionErrorDialog();
                        break;

                    case MISSING_ACCOUNT:
                        showUserSetup(MainActivity.this);
                        break;

                    case NO_CONNECTION_MISSING_ACCOUNT:
                        showUserSetup(MainActivity.this);
                        break;

                    default:
                        break;
                }
            } else {
                Log.d(TAG, "not acting on exception, not running activity, as mIsRunning = " + mIsRunning);
            }
        }
    }

    /**
     * Started with execute, so it runs on the default serial executor. onPostExecute adds nothing,
     * so the result is only stored in animationUpdate and logged.
     */
    private class AnimationUpdateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // Jackson reads the metadata JSON straight from the URL built on App.animationHost
                // and maps it to AnimationUpdate.
                URL url = new URL(App.animationHost + "climate_animation.json");

                ObjectMapper mapper = new ObjectMapper();
                animationUpdate = mapper.readValue(url, AnimationUpdate.class);


                Log.d(TAG, "Result: " + animationUpdate);

                // When Utils.isHigherVersion reports the production version above "0.3.0", the zip
                // is fetched. Otherwise any extracted animation directory is deleted.
                if (Utils.isHigherVersion(animationUpdate.getProduction(), "0.3.0")) {
                    String fileName = "climate_animation.zip";
                    downloadAnimationFile(fileName);
                } else {
                    File animation = getFileStreamPath("animation");

                    if (animation.exists() && animation.isDirectory()) {
                        FileUtils.deleteDirectory(animation);
                    }
                }


            } catch (Throwable t) {
                // Throwable is caught, so a network, parse or file failure is only logged and does
                // not end the app.
                Log.e(TAG, "Error AnimationUpdateTask: " + t);
            }

            return null;
        }
    }

    private void downloadAnimationFile(String fileName) throws IOException {
        //download animation
        File outputZip = getFileStreamPath(fileName);
        final File animation = getFileStreamPath("animation");

        // Download and unzip happen only while no animation directory exists, so an existing
        // directory is kept as it is. The zip is deleted only after App.hasAnimationFile reports
        // the extracted animation is present.
        if (!animation.exists()) {
            FileUtils.copyURLToFile(new URL(App.animationHost + fileName), outputZip);
            Utils.unzip(outputZip.getPath(), animation.getPath());

            if (App.hasAnimationFile()) {
                if (outputZip.exists()) {
                    if (outputZip.isFile()) outputZip.delete();
                }
            }
        }
    }


    private void openShop() {
        // A shop login URL is requested only when the app instance and its connection exist. On
        // success the URL opens through an ACTION_VIEW intent; errors are only logged.
        if (App.getInstance() != null && App.getInstance().getGatewayConnection() != null) {
            EasyOnlineRequestHandler.getShopLoginUrlLocale(App.getInstance().getGatewayConnection(), "daldevio-climate", "shop-climate-purifier-filter",
                    Utils.getTargetLocale(),
                    new Response.Listener<UrlResponse>() {
                        @Override
                        public void onResponse(UrlResponse result) {
                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getUrl()));
                            startActivity(webIntent);

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.e(TAG, "Error openShop: " + error);

                        }
                    });
        }
    }
}
