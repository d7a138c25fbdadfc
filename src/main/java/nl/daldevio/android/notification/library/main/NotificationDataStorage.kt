/*
 * Holds one process-wide NotificationDataStorage that is bound to a SharedPreferences object.
 * initialize() must run first, because singleton() throws IllegalStateException until an instance
 * exists.
 */
package nl.daldevio.android.notification.library.main

import android.content.SharedPreferences

import java.util.HashMap

internal class NotificationDataStorage private constructor(private val preferences: SharedPreferences) {
    private val TAG = "NotificationDataStorage"

    private val geofenceDataHashMap : HashMap<String, NotificationData> = HashMap()

    companion object {

        private var singleton: NotificationDataStorage? = null

        internal fun singleton(): NotificationDataStorage {
            if (singleton == null) {
                throw IllegalStateException("Please initialize HWNotificationManager before using HW Notifications or accessing properties")
            }
            return singleton!!
        }

        /**
         * Initializes the singleton instance of the class.
         * @param preferences The [SharedPreferences] used to store the data.
         */
        fun initialize(preferences: SharedPreferences): NotificationDataStorage {
            // Double-checked creation. The outer check skips the lock once an instance exists, and
            // the inner check stops two threads that both passed the outer check from each
            // building one. Later calls keep the first preferences and ignore their argument.
            if (singleton == null) {
                synchronized(HWNotificationManager::class.java) {
                    if (singleton == null) {
                        singleton = NotificationDataStorage(preferences)
                    }
                }
            }
            // Runs on every initialize() call, not only the one that creates the instance.
            readData()
            return singleton!!
        }

        fun readData(){
        }

        fun saveData(){

            singleton().preferences.edit()
                .apply()
        }

    }
}
