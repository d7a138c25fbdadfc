/*
 * Unit tests for the `Utils` helpers: the online check, version comparison, password hashing,
 * email validation and unzipping. Each helper is called directly under Robolectric. The online
 * check is pointed at a local server, and the unzip test builds its archive in a temporary folder.
 */
package nl.daldevio.android.climate.util

import android.app.Application
import nl.daldevio.android.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A plain Application is enough, because these helpers need no app setup.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UtilsTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun onlineCheckConnectsToTheConfiguredHost() {
        // `isOnline` connects to the configured host and port, so it is true while this server
        // listens and false once it has shut down.
        val server = StandInServer().start()
        Utils.onlineCheckHost = server.host
        Utils.onlineCheckPort = server.port
        assertTrue(Utils.isOnline())
        server.shutdown()
        assertFalse(Utils.isOnline())
    }

    @Test
    fun versionCompareAndCredentialRules() {
        // The animation download runs only for a production version above the built-in 0.3.0.
        assertTrue(Utils.isHigherVersion("0.10.0", "0.3.0"))
        // Versions compare part by part as numbers: 0.10.0 is above 0.3.0 because 10 > 3, and
        // 1.0.0 is above 0.3.9 because the first part wins.
        assertTrue(Utils.isHigherVersion("1.0.0", "0.3.9"))
        // An equal version is not higher, so 0.3.0 against 0.3.0 is false.
        assertFalse(Utils.isHigherVersion("0.3.0", "0.3.0"))
        assertFalse(Utils.isHigherVersion("0.2.9", "0.3.0"))

        // The hash comes back as a 64-character lowercase hex string.
        assertEquals("5e8d4429dcf0d91fefd5339ec971b1781d339b12122d5eebe1fdfa6b2e1a61e7", Utils.getPasswordHash("password"))

        assertTrue(Utils.isValidEmail("someone@example.com"))
        assertFalse(Utils.isValidEmail("someone@"))
        // A null email is accepted as input and gives false.
        assertFalse(Utils.isValidEmail(null))
    }

    @Test
    fun unzipExtractsFilesAndFolders() {
        val zip = folder.newFile("animation.zip")
        ZipOutputStream(zip.outputStream()).use {
            // A folder entry comes before the file inside it, and the file has to end up under
            // that folder.
            it.putNextEntry(ZipEntry("css/"))
            it.putNextEntry(ZipEntry("css/style.css"))
            it.write("body{}".toByteArray())
            it.putNextEntry(ZipEntry("index.html"))
            it.write("<html/>".toByteArray())
        }
        val target = folder.newFolder("animation")
        // Takes the archive path and the target folder path as strings; the entry paths are kept
        // below the target.
        Utils.unzip(zip.path, target.path)
        assertEquals("<html/>", File(target, "index.html").readText())
        assertEquals("body{}", File(target, "css/style.css").readText())
    }
}
