package nl.daldevio.android.wifidevices.websockets

import nl.daldevio.android.shared.broadcast.registerReceiver
import nl.daldevio.android.shared.context.AppContext
import nl.daldevio.android.wifidevices.StandInApp
import nl.daldevio.android.wifidevices.StandInApp.Companion.waitFor
import nl.daldevio.android.wifidevices.websockets.enums.WSConnectionState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class WebSocketServiceTest {

    @Test
    fun refusedTokenFailsTheConnection() {
        val standIn = StandInApp.startStandIn()
        standIn.state.tokens.clear()
        var failures = 0
        AppContext.broadcastManager.registerReceiver(WSNotification.connectionFailed) { failures++ }

        val service = Robolectric.buildService(WebSocketService::class.java).create().bind()
        waitFor { failures > 0 }

        // The refusal leaves the service Disconnected, not Authenticated.
        assertEquals(WSConnectionState.Disconnected, service.get().state)
        service.destroy()
        standIn.shutdown()
    }
}
