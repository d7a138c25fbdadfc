/*
 * Checks whether the installed Alexa app is new enough for app-to-app linking and, if it is, opens
 * a given URL with an ACTION_VIEW intent. Otherwise it opens an optional fallback URL the same
 * way, or does nothing when there is none.
 */
package nl.daldevio.android.climate.settings.alexa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

object AlexaAppUtil {
    private const val ALEXA_PACKAGE_NAME = "com.amazon.dee.app"
    private const val ALEXA_APP_TARGET_ACTIVITY_NAME = "com.amazon.dee.app.ui.main.MainActivity"
    private const val REQUIRED_MINIMUM_VERSION_CODE = 866607211

    /**
     * From API 28 on, the installed version code must be strictly greater than the minimum, so a
     * version equal to it counts as unsupported. Below 28 only installation is checked. A missing
     * package throws NameNotFoundException, and the method then returns false.
     */
    fun doesAlexaAppSupportAppToApp(context: Context): Boolean {
        try {
            val appPackageInfo = context.packageManager.getPackageInfo(ALEXA_PACKAGE_NAME, 0)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                appPackageInfo.longVersionCode > REQUIRED_MINIMUM_VERSION_CODE
            else appPackageInfo != null
        } catch (e: PackageManager.NameNotFoundException) {
            // Alexa app is not installed.
        }
        return false
    }

    fun openAlexaApp(activity: Activity, alexaAppUrl: String, lwaFallbackUrl: String? = null) {
        val context = activity.applicationContext
        if (doesAlexaAppSupportAppToApp(context)) {
            activity.startActivity(getAppToAppIntent(alexaAppUrl))
        } else if (lwaFallbackUrl != null){
            // Alexa app missing or too old: open the fallback URL instead
            activity.startActivity(getAppToAppIntent(lwaFallbackUrl))
        }
    }

    /**
     * The URL is parsed without any check, and the system's intent resolution decides which app
     * handles the view.
     */
    fun getAppToAppIntent(urlString: String): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
    }
}
