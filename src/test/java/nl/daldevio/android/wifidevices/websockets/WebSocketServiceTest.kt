/*
 * Tests WebSocketService under Robolectric against the server started by StandInApp.startStandIn.
 * One test empties the server's token set, creates and binds the service, waits for a
 * connectionFailed broadcast and checks that the service ends Disconnected. The other parses a
 * response that has no status field and checks that its error is a RequestError.
 */
package nl.daldevio.android.wifidevices.websockets

import nl.daldevio.android.shared.broadcast.registerReceiver
import nl.daldevio.android.shared.context.AppContext
import nl.daldevio.android.wifidevices.StandInApp
import nl.daldevio.android.wifidevices.json.WiFiDeviceObjectMapper
import nl.daldevio.android.wifidevices.StandInApp.Companion.waitFor
import nl.daldevio.android.wifidevices.websockets.enums.WSConnectionState
import nl.daldevio.android.wifidevices.websockets.errors.RequestError
import nl.daldevio.android.wifidevices.websockets.models.WSMessage
import nl.daldevio.android.wifidevices.websockets.models.WSResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        // The token set is emptied before the service is built, so it is already empty when the
        // service first connects.
        standIn.state.tokens.clear()
        var failures = 0
        // The receiver is registered before the service exists, so a failure broadcast sent during
        // create or bind is still counted.
        AppContext.broadcastManager.registerReceiver(WSNotification.connectionFailed) { failures++ }

        val service = Robolectric.buildService(WebSocketService::class.java).create().bind()
        // Blocks until at least one failure arrives; the state check below depends on the failure
        // having happened first.
        waitFor { failures > 0 }

        assertEquals(WSConnectionState.Disconnected, service.get().state)
        // The service is destroyed before the server shuts down.
        service.destroy()
        standIn.shutdown()
    }

    @Test
    fun aResponseWithoutStatusIsAFailure() {
        // The JSON has a type and a message_id but no status, and it must still come back from
        // readValue as a WSResponse for the cast to hold.
        val response = WiFiDeviceObjectMapper.readValue("""{"type":"response","message_id":1}""", WSMessage::class.java) as WSResponse
        assertTrue(response.error is RequestError)
    }
}
