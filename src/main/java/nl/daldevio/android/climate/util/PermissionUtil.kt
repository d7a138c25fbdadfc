package nl.daldevio.android.climate.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtil {

    /** 0: granted, 1: denied (the user can be asked again), 2: never asked or never ask again. */
    @JvmStatic
    fun getPermissionStatus(activity: Activity, permission: String): Int = when {
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED -> 0
        // True only after a denial where the user did not choose to never be asked again.
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) -> 1
        else -> 2
    }
}
