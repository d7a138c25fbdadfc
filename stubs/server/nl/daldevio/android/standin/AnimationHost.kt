/*
 * STAND-IN part: the animation host, read by MainActivity's animation update at
 * App.animationHost (pointed here as <stand-in>/animations-web/). The app fixes the file names and
 * the info's fields:
 *   GET /animations-web/climate_animation.json -> {"production": <version>}; 404 while none is published
 *   GET /animations-web/climate_animation.zip  -> a zip holding index.html of that version
 * The published version is state.animationVersion.
 */
package nl.daldevio.android.standin

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import nl.daldevio.android.standin.StandInServer.Companion.json
import nl.daldevio.android.standin.StandInServer.Companion.obj
import nl.daldevio.android.standin.StandInServer.Companion.status
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

fun StandInServer.installAnimationHost() {
    route("GET", "/animations-web/climate_animation.json") {
        state.animationVersion?.let { json(obj("production" to it)) } ?: status(404)
    }
    route("GET", "/animations-web/climate_animation.zip") {
        val version = state.animationVersion ?: return@route status(404)
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write("<html><body>climate animation $version</body></html>".toByteArray())
        }
        MockResponse().setHeader("Content-Type", "application/zip").setBody(Buffer().write(zip.toByteArray()))
    }
}
