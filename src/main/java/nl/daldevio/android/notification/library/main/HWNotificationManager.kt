/*
 * Keeps one manager per process that gathers what is needed to register this device for push
 * notifications: a connection, project and app ids, a device name, the ANDROID_ID and a Firebase
 * messaging token. Each of those properties has a setter that calls registerIfPossible, so
 * registration through NotificationRequestHandler is sent as soon as the last missing value
 * arrives, and again whenever one changes while all are set. The companion's initialize must run
 * first. It builds the instance, whose init fills in the name and ID and starts the asynchronous
 * token request, and then wires shared preferences into NotificationLog and
 * NotificationDataStorage. The other companion functions forward to that instance, and the
 * connection setters also persist the log and data.
 */
package nl.daldevio.android.notification.library.main

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import androidx.preference.PreferenceManager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import nl.daldevio.android.link.library.base.connection.GatewayConnection
import nl.daldevio.android.notification.library.request.base.NotificationManagerConnection
import nl.daldevio.android.notification.library.request.base.NotificationRequestHandler

class HWNotificationManager(private val context: Context) {
    /**
     * Setting this, like the other hooked properties below, re-runs registerIfPossible, so
     * assigning null only logs what is missing.
     */
    private var connection: NotificationManagerConnection? = null
        set(value) {
            field = value
            registerIfPossible()
        }
    private var projectId: String? = null
        set(value) {
            field = value
            registerIfPossible()
        }
    private var appId: String? = null
        set(value) {
            field = value
            registerIfPossible()
        }
    private var nameOfMobile: String? = null
        set(value) {
            field = value
            registerIfPossible()
        }
    private var persistentId: String? = null
        set(value) {
            field = value
            registerIfPossible()
        }
    /**
     * Has no setter hook; only initialize assigns it, and it must be set before the log and data
     * storage are initialized from it.
     */
    private var preferences: SharedPreferences? = null
    private var token: String? = null
        set(value) {
            field = value
            registerIfPossible()
        }
    /**
     * Declared above the init block, so it already holds the class name when the setters called
     * from init log.
     */
    private val TAG = HWNotificationManager::class.qualifiedName

    /**
     * Unlike the companion's load, this reads only the stored data, not the log.
     */
    fun loadData() {
        NotificationDataStorage.readData()
    }

    fun saveLogAndData() {
        NotificationLog.saveLog()
        NotificationDataStorage.saveData()
    }

    fun setNotificationTypes(
        notificationTypes: Array<String>,
        applianceIdentifier: String,
        listener: Response.Listener<Any>,
        errorListener: Response.ErrorListener
    ) {
        // The request is sent only when projectId, persistentId and appId are all non-null. The
        // connection is read through the companion singleton and forced non-null, and the return
        // skips the log below.
        projectId?.let { projectId ->
            persistentId?.let { persistentId ->
                appId?.let { appId ->
                    NotificationRequestHandler.editEnabledNotifications(
                        getConnection()!!,
                        projectId,
                        appId,
                        applianceIdentifier,
                        enabledTypes = notificationTypes,
                        listener = { listener.onResponse(it) },
                        errorListener = { errorListener.onErrorResponse(it) }
                    )
                    return
                }
            }
        }

        // Lists each missing value with a leading space; for example, a null projectId and appId
        // give " projectId appId". No listener is called in this case.
        Log.d(
            TAG,
            "setNotificationTypes - manager is missing - ${if (projectId == null) " projectId" else ""}" +
                    "${if (this.persistentId == null) " persistentId" else ""}" +
                    "${if (this.appId == null) " appId" else ""}"
        )
    }

    private fun registerIfPossible() {
        // The device is registered only when all six values are non-null. With connection and
        // token null, the log reads "{connection token}", since only the first entry has no
        // leading space.
        connection?.let { connection ->
            projectId?.let { projectId ->
                persistentId?.let { persistentId ->
                    appId?.let { appId ->
                        nameOfMobile?.let { deviceName ->
                            token?.let { token ->
                                updateToken(connection, projectId, persistentId, deviceName, appId, token)
                                return
                            }
                        }
                    }
                }
            }
        }
        Log.d(
            TAG,
            "registerIfPossible - manager is missing {${if (connection == null) "connection" else ""}" +
                    "${if (projectId == null) "projectId" else ""}" +
                    "${if (persistentId == null) " persistentId" else ""}" +
                    "${if (appId == null) " appId" else ""}" +
                    "${if (nameOfMobile == null) " deviceName" else ""}" +
                    "${if (token == null) " token" else ""}}"
        )
    }

    /**
     * Success is written to both logcat and the notification log, while failures go to an empty
     * handler.
     */
    fun updateToken(
        connection: NotificationManagerConnection,
        projectId: String,
        persistentId: String,
        deviceName: String,
        appId: String,
        token: String
    ) {
        Log.d(TAG, "Updating token")
        NotificationRequestHandler.registerDevice(
            connection,
            projectId,
            appId,
            persistentId,
            deviceName,
            token,
            { Log.d(TAG, "Registered/Updated with token $token");NotificationLog.addTonotificationlog("Registered/Updated with token $token") },
            {} // errors are ignored
        )
    }

    fun deleteDevice(listener: Response.Listener<Any>, errorListener: Response.ErrorListener) {
        if (connection != null && projectId != null && persistentId != null && appId != null) {
            NotificationRequestHandler.deleteDeviceForApp(
                connection!!, projectId!!, appId!!, persistentId!!,
                listener = {
                    listener.onResponse(it);NotificationLog.addTonotificationlog("Updated the token");Log.d(
                    TAG,
                    "updated token"
                )
                },
                errorListener = { errorListener.onErrorResponse(it) }
            )
        } else {
            Log.e(
                TAG,
                "deleteDevice - manager is missing {${if (connection == null) "connection" else ""}" +
                        "${if (projectId == null) "projectId" else ""}" +
                        "${if (persistentId == null) " persistentId" else ""}" +
                        "${if (appId == null) " appId" else ""}}"
            )
            // Missing values still end in a callback: the error listener gets a VolleyError
            // wrapping an IllegalArgumentException.
            errorListener.onErrorResponse(VolleyError(IllegalArgumentException()))
        }
    }

    fun getSettings() {
        // Both callbacks are empty, so the fetched settings are discarded, and a null connection
        // throws here.
        NotificationRequestHandler.getNotificationSettings(connection!!, {}, {})
    }

    /** The phone's name as the registry shows it, e.g. "Google Pixel 8". */
    private fun getDeviceName(): String = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"

    override fun toString(): String {
        return "HWNotificationManager(context=$context, connection=$connection, projectId='$projectId', appId='$appId', nameOfMobile=$nameOfMobile, persistentId=$persistentId, preferences=$preferences, token=$token, TAG=$TAG)"
    }

    companion object {
        /**
         * The helpers below read this either through singleton(), which throws
         * IllegalStateException when it is unset, or with !!, which throws NullPointerException
         * instead.
         */
        var singleton: HWNotificationManager? = null

        internal fun singleton(): HWNotificationManager =
            singleton ?: throw IllegalStateException("Please initialize HWNotificationManager before using notifications or accessing properties")

        fun initialize(context: Context): HWNotificationManager {
            // Locking on the class object keeps concurrent first calls from building two managers.
            // Later calls return the existing one and ignore their context.
            synchronized(HWNotificationManager::class.java) {
                if (singleton == null) {
                    singleton = HWNotificationManager(context = context)
                    // Preferences must be in place before the log and data storage are initialized
                    // from them.
                    singleton!!.preferences = PreferenceManager.getDefaultSharedPreferences(context)
                    NotificationLog.initialize(singleton!!.preferences!!)
                    // The constructor's init has already filled persistentId from ANDROID_ID at
                    // this point.
                    NotificationLog.addTonotificationlog("Initialized manager with Id ${singleton().persistentId}")
                    NotificationDataStorage.initialize(singleton!!.preferences!!)
                }
            }
            return singleton!!
        }
        /**
         * Reads both the log and the stored data, unlike loadData.
         */
        fun load() {
            NotificationLog.readLog()
            NotificationDataStorage.readData()
        }
        fun save() {
            singleton().saveLogAndData()
        }
        fun getNameOfMobile(): String? = singleton().nameOfMobile
        fun setNameOfMobile(nameOfMobile: String) {
            singleton().nameOfMobile = nameOfMobile
        }
        fun getConnection() = singleton().connection
        fun setConnection(managerConnection: NotificationManagerConnection?) {
            // A non-null connection is passed to a new NotificationManagerConnection and null
            // clears it. Either way the setter attempts registration before save persists the log
            // and data.
            managerConnection?.let { singleton().connection = NotificationManagerConnection(it) } ?: run { singleton().connection = null }
            save()
        }

        fun setConnection(connection: GatewayConnection?) {
            connection?.let { singleton().connection = NotificationManagerConnection(it) } ?: run { singleton().connection = null }
            save()
        }

        fun setConnection(user: String, password: String) {
            singleton().connection = NotificationManagerConnection(user, password)
            save()
        }

        fun getAppId(): String? = singleton!!.appId
        fun setAppId(appId: String) {
            singleton!!.appId = appId
        }
        fun getProjectId(): String? = singleton!!.projectId
        fun setProjectId(projectId: String) {
            singleton!!.projectId = projectId
        }
        fun deleteDevice(listener: Response.Listener<Any>, errorListener: Response.ErrorListener) {
            singleton!!.deleteDevice(listener, errorListener)
        }

        fun logout(listener: Response.Listener<Any>, errorListener: Response.ErrorListener) {
            // The connection is cleared only after the delete succeeds; on error it stays set.
            deleteDevice({ singleton!!.connection = null;listener.onResponse(it) }, errorListener)
        }

        fun getPersistentId(): String? = singleton!!.persistentId

        fun setNotificationTypes(
            enabledTypes: Array<String>,
            applianceIdentifier: String,
            listener: Response.Listener<Any>,
            errorListener: Response.ErrorListener
        ) {
            singleton().setNotificationTypes(enabledTypes, applianceIdentifier, listener, errorListener)
        }

    }

    init {
        nameOfMobile = getDeviceName()
        // Must run before FirebaseMessaging.getInstance below, which needs an initialized default
        // app.
        FirebaseApp.initializeApp(context) // Do this manually
        // The setter triggers a registration attempt, which at this point only logs that the
        // connection, ids and token are missing.
        persistentId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val firebaseMessaging = FirebaseMessaging.getInstance()
        // The listener runs asynchronously, possibly after initialize has returned.
        firebaseMessaging.token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                NotificationLog.addTonotificationlog("Obtained a Firebase messaging token")
                Log.d(TAG, "Success, Firebase token: ${task.result}")
                task.result?.let {
                    // Assigning token runs registerIfPossible through its setter.
                    token = it
                }
            } else {
                Log.e(
                    TAG,
                    "Failed to get Firebase token: ${task.exception}"
                )
                NotificationLog.addTonotificationlog("Error retrieving Firebase messaging token")
            }
            // Runs after a failure too, so the missing values are logged either way.
            registerIfPossible()
        }

    }
}
