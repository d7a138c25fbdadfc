/*
 * Mirrors account, gateway and device-selection values from a SharedPreferences store into plain
 * fields. The preferences constructor reads them all once. Setters change only the fields, and
 * storeSettings writes them back in one synchronous commit. Callers must call storeSettings after
 * setters for changes to survive; clearSettings, clearPasswordAndGateway and logOut do this
 * themselves. The safety toggles are kept in a separate object and saved as a JSON string under
 * their own key.
 */
package nl.daldevio.android.climate.application;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class ApplicationSettings  {

    public static final String TAG = ApplicationSettings.class.getSimpleName();
    private String username = null;
    private String name = null;
    private String hashedPassword = null;

    private String gatewayIdentifier = null;
    private String gatewayName = null;

    private boolean userDismissedNotificationsPopup;
    private boolean userLoggedOut;
    private boolean gcmSentTokenToServer;
    private String lastDeviceIdentifier;
    /**
     * Starts empty; the preferences constructor fills it from the stored JSON.
     */
    private safetyToggleStorage safetyToggleStorage = new safetyToggleStorage();

    private SharedPreferences preferences;

    /**
     * Leaves preferences null, so hasUserName, storeSettings and the clear and log-out methods
     * need an object built with the other constructor.
     */
    public ApplicationSettings() {};

    public ApplicationSettings(SharedPreferences preferences) {
        this.preferences = preferences;
        Log.d(TAG, "test");
        loadSettings();
    }


    /**
     * Reads storage, not the field, so it reflects the last committed username and ignores an
     * unsaved setUsername; an empty stored string counts as absent.
     */
    public boolean hasUserName() {
        return preferences.contains("username") && preferences.getString("username", null) != null && preferences.getString("username", null).length() > 0;
    }

    /**
     * Checks the in-memory fields; both the username and the password hash must be non-null and
     * non-empty.
     */
    public boolean hasAccountCredentials() {
        return (username != null && username.length() > 0 && hashedPassword != null && hashedPassword.length() > 0);
    }


    /**
     * Same check as hasAccountCredentials, plus a non-empty gateway identifier.
     */
    public boolean hasAccountAndGatewayDetails() {
        return (username != null && username.length() > 0 && hashedPassword != null && hashedPassword.length() > 0) && (gatewayIdentifier != null && gatewayIdentifier.length() > 0);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    public void setHashedPassword(String hashedPassword) {
        this.hashedPassword = hashedPassword;
    }


    public boolean isGcmSentTokenToServer() {
        return gcmSentTokenToServer;
    }

    public void setGcmSentTokenToServer(boolean gcmSentTokenToServer) {
        this.gcmSentTokenToServer = gcmSentTokenToServer;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public boolean isUserLoggedOut() {
        return userLoggedOut;
    }

    public void setUserLoggedOut(boolean userLoggedOut) {
        this.userLoggedOut = userLoggedOut;
    }

    public String getGatewayIdentifier() {
        return gatewayIdentifier;
    }

    public void setGatewayIdentifier(String gatewayIdentifier) {
        this.gatewayIdentifier = gatewayIdentifier;
    }

    public String getLastDeviceIdentifier() {
        return lastDeviceIdentifier;
    }

    public void setLastDeviceIdentifier(String lastDeviceIdentifier) {
        this.lastDeviceIdentifier = lastDeviceIdentifier;
    }

    //GET SharedPreferences
    private void loadSettings(){

        Log.d(TAG, "Loading settings");
        // Only keys are logged, so stored values such as the password hash stay out of the log.
        for(Map.Entry<String, ?> entry : preferences.getAll().entrySet()){
            Log.d(TAG, "Preference :: " + entry.getKey());
        }

        // Absent keys fall back to null for strings and false for flags.
        this.username = preferences.getString("username", null);
        this.name = preferences.getString("name", null);
        this.hashedPassword = preferences.getString("hashedPassword", null);
        this.gatewayName = preferences.getString("gatewayName", null);
        this.userDismissedNotificationsPopup = preferences.getBoolean("notificationsPopupDismissed", false);
        this.userLoggedOut = preferences.getBoolean("userLoggedOut", false);
        this.gatewayIdentifier = preferences.getString("gatewayIdentifier", null);
        this.gcmSentTokenToServer = preferences.getBoolean("gcmSentTokenToServer", false);
        this.lastDeviceIdentifier = preferences.getString("lastDeviceIdentifier", null);
        // A missing key passes null, which leaves the toggle map empty.
        this.safetyToggleStorage.addSafetyToggleDataFromJSONMapObject(preferences.getString("safetyToggleStorage", null));
    }

    //SET SharedPreferences
    public void storeSettings(){
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("username", username);
        editor.putString("name", name);
        editor.putString("hashedPassword", hashedPassword);
        editor.putString("gatewayIdentifier", gatewayIdentifier);
        editor.putString("gatewayName", gatewayName);
        editor.putBoolean("notificationsPopupDismissed", userDismissedNotificationsPopup);
        editor.putBoolean("userLoggedOut", userLoggedOut);
        editor.putString("lastDeviceIdentifier", lastDeviceIdentifier);
        editor.putString("safetyToggleStorage", this.safetyToggleStorage.safetyToggleMapToJSONString());

        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }

    /**
     * Clears credentials and gateway details and marks the user logged out; name and last device
     * identifier are kept.
     */
    public void clearSettings() {
        setUsername(null);
        setHashedPassword(null);
        setGatewayIdentifier(null);
        setGatewayName(null);
        setUserLoggedOut(true);
        this.storeSettings();
    }

    /**
     * Keeps the username, so afterwards hasUserName stays true while hasAccountCredentials returns
     * false.
     */
    public void clearPasswordAndGateway() {
        setHashedPassword(null);
        setGatewayIdentifier(null);
        setGatewayName(null);
        this.storeSettings();
    }

    public void logOut() {
        setUserLoggedOut(true);
        this.storeSettings();
    }

    /**
     * Returns the live object; edits to it are saved only on the next storeSettings.
     */
    public nl.daldevio.android.climate.application.safetyToggleStorage getSafetyToggleStorage() {
        return safetyToggleStorage;
    }

    public void setSafetyToggleStorage(nl.daldevio.android.climate.application.safetyToggleStorage safetyToggleStorage) {
        this.safetyToggleStorage = safetyToggleStorage;
    }
}
