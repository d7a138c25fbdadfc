/*
 * Keeps a timestamped text log in a sorted concurrent set and mirrors it to the SharedPreferences
 * key "notificationLog". initialize() creates the instance and loads saved entries, and each add
 * or clear writes the whole set back. Every companion function reaches the instance through
 * singleton(), which logs a warning and returns null before initialize(). Their null-safe chains
 * then do nothing.
 */
package nl.daldevio.android.notification.library.main

import android.app.NotificationManager
import android.content.SharedPreferences
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentSkipListSet

class NotificationLog  (private val preferences: SharedPreferences) {

    /**
     * Sorted by plain String order. Entries start with a zero-padded "yyyy/MM/dd HH:mm:ss" stamp,
     * so text order matches time order. Two identical messages added in the same second become one
     * entry.
     */
    private var logSet : ConcurrentSkipListSet<String>

    init {
        logSet = getNewEmptyLog()

    }
    companion object {

        private var singleton: NotificationLog? = null

        internal fun singleton(): NotificationLog? {
            if (singleton == null) {
                Log.w("NotificationLog", "Please call initialize() before doing log operations")
            }
            return singleton
        }

        /**
         * Initializes the singleton instance of the class.
         * @param preferences The [SharedPreferences] used to store the log.
         */
        fun initialize(preferences: SharedPreferences): NotificationLog {
            if (singleton == null) {
                synchronized(NotificationManager::class.java) {
                    if (singleton == null) {
                        singleton = NotificationLog(preferences)
                        // Runs inside the lock, after the assignment, so the singleton() calls
                        // inside readLog already see the new instance.
                        readLog()
                    }
                }
            }
            return singleton!!
        }

        private fun getNewEmptyLog(): ConcurrentSkipListSet<String> {
            return ConcurrentSkipListSet()
        }

        fun readLog(){
            // The default is the current set. When nothing is stored, the same object comes back,
            // and the identity check on the next line skips the copy.
            var set = singleton()?.preferences?.getStringSet("notificationLog", singleton()?.logSet)
            // Copies the stored strings into a fresh set instead of keeping the set that
            // SharedPreferences returned, which must not be modified.
            if(set !== singleton()?.logSet && set != null) {
                singleton()?.logSet = getNewEmptyLog()
                singleton()?.logSet?.addAll(set)
            }
        }

        fun saveLog(){

            // Writes the live set with apply(), which persists in the background.
            singleton()?.preferences?.edit()?.putStringSet("notificationLog", singleton()?.logSet)
                ?.apply()
        }

        fun addTonotificationlog(stringToAdd: String) {
            // Zero-padded fields keep the order right: month 3 is written as 03, so it sorts
            // before 11.
            val formattedString = getCurrentDateTime().toString("yyyy/MM/dd HH:mm:ss")
            singleton()?.logSet?.add(formattedString + ": " + stringToAdd)
            saveLog()
        }

        fun clearnotificationlog() {
            singleton()?.logSet = getNewEmptyLog()
            saveLog()
        }

        fun getLogSet(): Set<String>?{
            return singleton()?.logSet
        }

        fun getCurrentDateTime(): Date {
            return Calendar.getInstance().time
        }
        /**
         * Uses the device default locale unless a caller passes another one.
         */
        fun Date.toString(format: String, locale: Locale = Locale.getDefault()): String {
            val formatter = SimpleDateFormat(format, locale)
            return formatter.format(this)
        }

    }


}
