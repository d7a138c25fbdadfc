package nl.daldevio.android.climate

import java.io.File
import nl.daldevio.android.climate.main.AppHost
import nl.daldevio.android.link.library.startCloud
import nl.daldevio.android.standin.pointHostsHere
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): `mvn -q test -Dtest=StartApp`. Starts the stand-in, empty, with the app's hosts
 * pointed at it, launches the app from its manifest (App after the notification library's init, then the
 * launcher activity), runs it until it opens its next screen or a dialog, prints the text the screen shows and
 * draws it into target/start-screen.png. Not one of the tests: its name does not end in Test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Starts with no accounts or devices.
        val server = startCloud().pointHostsHere()
        val host = AppHost().launch()
        // More than one started activity means the launcher moved on to its next screen; a dialog
        // also ends the wait.
        host.runUntil { host.started.size > 1 || host.dialog != null }
        println("---- screen: ${host.top.javaClass.simpleName}\n${host.screenText()}\n----")
        host.writePng(File("target/start-screen.png"))
        // Shut down only after the PNG is written, since the screen may still be talking to the
        // server until then.
        server.shutdown()
    }
}
