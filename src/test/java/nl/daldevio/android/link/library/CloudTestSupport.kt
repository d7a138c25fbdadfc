package nl.daldevio.android.link.library

import android.os.Looper
import com.android.volley.VolleyError
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import nl.daldevio.android.link.library.base.CloudConnection
import nl.daldevio.android.link.library.base.CloudRequestQueue
import nl.daldevio.android.standin.StandInServer
import nl.daldevio.android.standin.sha256Hex
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in and joins the library to it as App does (request queues), with the cloud base URL and
 * the notification server's fixed host pointed at the stand-in.
 */
fun startCloud(): StandInServer {
    val server = StandInServer().start()
    CloudConnection.setBaseUrl(server.url + "cloud/")
    fun queue() = CloudRequestQueue(Volley.newRequestQueue(RuntimeEnvironment.getApplication(),
        HurlStack { url -> url.replace("https://push.vendor.example/", server.url + "push/") }))
    CloudConnection.setRequestQueue(queue())
    CloudConnection.setSecondaryRequestQueue(queue())
    return server
}

fun StandInServer.addAccount(email: String, name: String, password: String) {
    // The stored hash uses the same hex form that tests pass as the hashed password.
    state.accounts[email] = StandInServer.obj("email" to email, "name" to name, "hashed_password" to sha256Hex(password))
}

/** Runs the main looper (where Volley and AsyncTask deliver) until [done] holds. */
fun awaitUntil(done: () -> Boolean) {
    // Ten seconds at most. After that the test fails with "timed out" instead of hanging.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives background threads, such as Volley's network thread, time to
        // finish.
        Thread.sleep(5)
    }
}

/** The HTTP status of a failed call (its VolleyError, or the exception whose cause it is). */
fun statusOf(error: Throwable?): Int? =
    ((error as? VolleyError) ?: (error?.cause as? VolleyError))?.networkResponse?.statusCode
