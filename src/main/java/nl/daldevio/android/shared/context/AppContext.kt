/*
 * Keeps the application Context in a singleton and lazily derives app details, the broadcast
 * manager, the token provider and the file provider authority from it. appContext must be set
 * before any of these is first read, and each value is then cached for the process.
 */
package nl.daldevio.android.shared.context

import android.content.Context
import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import nl.daldevio.android.shared.token.TokenProvider
import nl.daldevio.android.shared.token.TokenProviderHost

/**
 * A reference to the application context used to access application values and properties
 */

object AppContext {

    @Volatile
    lateinit var appContext: Context

    val appName: String by lazy { appContext.applicationInfo.loadLabel(appContext.packageManager).toString() }
    val appPackageInfo: PackageInfo by lazy { appContext.packageManager.getPackageInfo(appContext.packageName, 0) }
    /**
     * For example, version name 1.2 and code 34 give "1.2 (34)".
     */
    val appVersion: String by lazy { "$appVersionName ($appVersionCode)" }
    val appVersionName: String by lazy { appPackageInfo.versionName }
    val appVersionCode: Long by lazy { PackageInfoCompat.getLongVersionCode(appPackageInfo) }

    val appUserAgent: String by lazy { "$appName/$appVersion" }

    val broadcastManager: LocalBroadcastManager by lazy { LocalBroadcastManager.getInstance(appContext) }
    /**
     * Throws ClassCastException if the stored Context does not implement TokenProviderHost.
     */
    val tokenProvider: TokenProvider by lazy { (appContext as TokenProviderHost).tokenProvider }
    val fileProviderAuthority: String by lazy { "${appContext.packageName}.fileprovider" }
}
