/*
 * Sends intents in-process through AppContext's local broadcast manager, first logging the action
 * and extras under the caller's class name.
 */
package nl.daldevio.android.shared.broadcast

import android.content.Intent
import android.os.Bundle
import android.util.Log
import nl.daldevio.android.shared.context.AppContext

/**
 * Tool to send local broadcast intents
 */

fun Any.sendLocalBroadcast(intent: Intent) : Boolean {
    Log.v(javaClass.simpleName, "[Broadcast] ${intent.action} ${intent.extras}" )
    return AppContext.broadcastManager.sendBroadcast(intent)
}

fun Any.sendLocalBroadcast(action: String, extras: Bundle? = null) : Boolean {
    // A null bundle leaves the intent with only its action.
    return this.sendLocalBroadcast(Intent(action).apply { extras?.let { putExtras(it) }})
}
