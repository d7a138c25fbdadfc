/*
 * Turns a lambda into a local broadcast receiver by wrapping it in an anonymous BroadcastReceiver
 * and registering it before returning it. Callers must keep the returned receiver, because it is
 * their only handle for unregistering.
 */
package nl.daldevio.android.shared.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Tool to register a local broadcast receiver that is type safe and derives from BroadcastReceiver
 */

fun LocalBroadcastManager.registerReceiver(intentFilter: IntentFilter, onReceive: (intent: Intent) -> Unit ) : BroadcastReceiver {
    return object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The Context argument is dropped, so the lambda gets only the intent.
            onReceive.invoke(intent)
        }
    }.also { registerReceiver(it, intentFilter) }
}

fun LocalBroadcastManager.registerReceiver(action: String, onReceive: (intent: Intent) -> Unit ) : BroadcastReceiver {
    return registerReceiver(IntentFilter(action), onReceive)
}
