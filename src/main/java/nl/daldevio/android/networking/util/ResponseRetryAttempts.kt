/*
 * Counts earlier responses by walking the priorResponse chain to its start; zero when none.
 */
package nl.daldevio.android.networking.util

import okhttp3.Response

val Response.retryAttempts: Int
    get() {
        var response = this
        var count = 0

        while (response.priorResponse != null) {
            response = response.priorResponse!!
            count++
        }

        return count
    }
