/*
 * Holds process-wide state for the application and is published as a static singleton when the
 * process creates it. onCreate runs a fixed order of steps. It publishes the instance, loads
 * settings from the default shared preferences and builds the gateway connection from them. It
 * then loads the language list, installs the cloud request queues, turns on crash reporting,
 * registers the local websocket receiver and sets up notification channels. Other code reaches the
 * settings, gateway connection and device data source through getInstance(). Selecting a device
 * keeps the selected identifier, gateway connection and stored settings in step.
 */
package nl.daldevio.android.climate.application;

import android.app.Application;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import nl.daldevio.android.climate.BuildConfig;
import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.data.ClimateDeviceDataSource;
import nl.daldevio.android.climate.notifications.AppChannel;
import nl.daldevio.android.climate.websocket.receiver.WebSocketBroadcastReceiver;
import nl.daldevio.android.link.library.base.CloudConnection;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.base.request.AppRequestQueue;
import nl.daldevio.android.link.library.base.request.SecondaryRequestQueue;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.notification.library.main.HWNotificationManager;
import nl.daldevio.android.notifications.service.ChannelManager;
import nl.daldevio.android.shared.context.AppContext;
import nl.daldevio.android.shared.token.TokenProvider;
import nl.daldevio.android.shared.token.TokenProviderHost;

public class App extends Application implements TokenProviderHost {

    public static final String GATEWAY_CONNECTION_UPDATED_BROADCAST_KEY = "GATEWAY_CONNECTION_UPDATED";

    private GatewayConnection gatewayConnection;

    /**
     * Set at the start of onCreate; getInstance() returns null before that.
     */
    private static App instance;
    /**
     * Filled in onCreate from a string-array resource; supportsLanguage and getLocale throw a
     * NullPointerException if called before then, because the loop walks a null array.
     */
    private static String[] supportedLanguages;
    /**
     * Created with the App, so one data source exists per process and it is shared by every
     * getDeviceDataSource() caller.
     */
    private ClimateDeviceDataSource deviceDataSource = new ClimateDeviceDataSource();

    public Uri alexaUri;  //Filled when coming from Alexa
    public Boolean alexaAction = false;  //Set to true when the user comes from Alexa

    public void onCreate() {
        super.onCreate();
        // Must come first: later steps, such as the resource lookup below, go through
        // getInstance().
        instance = this;
        AppContext.appContext = this;

        // Must precede the gateway connection, which reads its username, password hash, identifier
        // and name from getSettings(); without it settings is still null.
        reloadPreferences();

        gatewayConnection = new GatewayConnection(getSettings().getUsername(), getSettings().getHashedPassword(),
                getSettings().getGatewayIdentifier(), getSettings().getGatewayName(), null, null);

        supportedLanguages = getInstance().getResources().getStringArray(R.array.supportedLanguages);
        CloudConnection.setRequestQueue(AppRequestQueue.getInstance(this));
        CloudConnection.setSecondaryRequestQueue(SecondaryRequestQueue.getInstance(this));

        // Crash collection is on only when DEBUG is false.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!BuildConfig.DEBUG);

        // Register for the particular broadcasts
        IntentFilter filter = new IntentFilter();
        // Only these four actions reach the receiver, and LocalBroadcastManager delivers only
        // broadcasts sent inside this process.
        filter.addAction("com.daldevio.websocket.RECEIVED_MESSAGE");
        filter.addAction("com.daldevio.websocket.SUBSCRIBE_FAILED");
        filter.addAction("com.daldevio.websocket.CONNECT_FAILED");
        filter.addAction("com.daldevio.websocket.CONNECTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(new WebSocketBroadcastReceiver(), filter);

        // Notifications
        HWNotificationManager.Companion.setProjectId(PROJECT_ID);
        HWNotificationManager.Companion.setAppId(BuildConfig.APPLICATION_ID);
        // The enum's values are cloned and wrapped in a list so the channel manager receives every
        // declared channel.
        ChannelManager.INSTANCE.setNotificationChannels(
                Arrays.asList(AppChannel.values().clone()));
        // Notification channels exist only from API 26, so the cleanup of old channels and groups
        // is skipped on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelManager.INSTANCE.removeOldNotificationChannelsAndGroups(this);
        }
    }

    public static App getInstance() {
        return instance;
    }

    private static String TAG = App.class.getSimpleName();
    private ApplicationSettings settings;

    public ApplicationSettings getSettings() {
        return settings;
    }

    public void setSettings(ApplicationSettings settings) {
        this.settings = settings;
    }

    /**
     * Replaces settings with a fresh object read from storage, so unsaved changes in the old
     * object are lost, and any caller still holding the old object keeps stale values.
     */
    public void reloadPreferences() {

        settings = new ApplicationSettings(PreferenceManager
                .getDefaultSharedPreferences(this));
    }

    public GatewayConnection getGatewayConnection() {
        return gatewayConnection;
    }

    public void setGatewayConnection(GatewayConnection gatewayConnection) {
        this.gatewayConnection = gatewayConnection;
    }

    /**
     * With null, it clears the selection and the gateway name and identifier. With a device, it
     * records the identifier and copies the stored device's name and identifier into the
     * connection and settings. If the data source has no such device, only the last device
     * identifier changes and the old gateway name and identifier stay. In every case the auth
     * token is reset and settings are committed.
     */
    public void setLastSelectedDevice(ClimateDevice climateDevice) {
        Log.w(TAG,"Check activeDevice: " + climateDevice);
        if(climateDevice == null) {
            setSelectedDeviceIdentifier(null);
            gatewayConnection.setName(null);
            gatewayConnection.setIdentifier(null);
            settings.setGatewayName(null);
            settings.setGatewayIdentifier(null);
        }
        else {
            setSelectedDeviceIdentifier(climateDevice.getIdentifier());
            //Look up the stored device in the dataSource to get its name
            ClimateDevice device = App.getInstance().getDeviceDataSource().getDevice(climateDevice.getIdentifier());
            if(device != null) {
                String gatewayName = device.getName();
                gatewayConnection.setName(gatewayName);
                //Also store in gateway connection!
                gatewayConnection.setIdentifier(climateDevice.getIdentifier());
                settings.setGatewayName(gatewayName);
                settings.setGatewayIdentifier(climateDevice.getIdentifier());
            }
        }
        //Reset the auth token for the newly selected device
        gatewayConnection.setAuthToken(null);
        // A second commit; setSelectedDeviceIdentifier already committed once, and this one adds
        // the gateway name and identifier.
        settings.storeSettings();
    }

    public ClimateDeviceDataSource getDeviceDataSource() {
        return deviceDataSource;
    }

    public String getSelectedDeviceIdentifier() {
        return settings.getLastDeviceIdentifier();
    }

    /**
     * Commits at once, so the selection survives a restart even if no later storeSettings follows.
     */
    public void setSelectedDeviceIdentifier(String identifier) {
        settings.setLastDeviceIdentifier(identifier);
        settings.storeSettings();
    }

    //Uses the last selected device identifier to find the device in the dataSource
    public ClimateDevice getLastSelectedDevice() {
        // May be null after a cleared selection; the result is whatever the data source returns
        // for that identifier, possibly null.
        String selectedDeviceIdentifier = getSelectedDeviceIdentifier();
        return deviceDataSource.getDevice(selectedDeviceIdentifier);
    }

    @Override
    public TokenProvider getTokenProvider() {
        // A new provider is built on each call; nothing is cached here.
        return new AccountTokenProvider();
    }

    public final static String EASY_ONLINE_SHOP_APP = "daldevio-climate";

    public final static String PROJECT_ID = "YOUR_PROJECT_ID";

    // ANIMATIONS
    public static final String ANIMATION_DIRECTORY = "animation";
    public static final String animationBuiltInVersion = "0.3.0";
    /** Where MainActivity fetches the animation info and archive; runs and tests point it at this machine. */
    public static String animationHost = "https://provisioning.daldevio.com/animations-web/";

    // Use this to check if the language is supported.
    public static boolean supportsLanguage(String languageCode) {
        // The match ignores case, so "EN" matches an entry "en".
        for (String supportedLanguage : supportedLanguages) {
            if (supportedLanguage.equalsIgnoreCase(languageCode)) {
                return true;
            }
        }
        return false;
    }

    public static Locale getLocale() {
        // Example: a device set to French in Belgium gives language "fr". If "fr" is not listed,
        // English is returned; if it is, the full locale with its country is kept.
        Locale locale = App.getInstance().getResources().getConfiguration().locale;
        boolean isLanguageSupported = supportsLanguage(locale.getLanguage());
        if (!isLanguageSupported) {
            locale = Locale.ENGLISH;
        }
        return locale;
    }

    public static boolean hasAnimationFile() {
        // True only if index.html exists inside the app-private "animation" path from
        // getFileStreamPath.
        File animationFile = new File(getInstance().getFileStreamPath(App.ANIMATION_DIRECTORY) + "/index.html");
        return animationFile.exists();
    }
}
