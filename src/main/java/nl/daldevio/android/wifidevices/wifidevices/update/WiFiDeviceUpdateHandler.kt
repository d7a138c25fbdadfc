/*
 * Runs and tracks a software update for one device. checkForUpdate fetches the device's update
 * state and caches it in update, and start relies on that cached state. start allows only one run
 * at a time, checks that a package exists and that the device is Ready, sends the start request,
 * then polls the state until the device goes from Updating back to Ready. Failures and timeouts
 * come back as DeviceUpdateResult.Error values rather than exceptions.
 */
package nl.daldevio.android.wifidevices.wifidevices.update

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import nl.daldevio.android.networking.util.throwIfUnsuccessful
import nl.daldevio.android.wifidevices.wifidevices.models.base.AbstractWiFiDevice
import retrofit2.HttpException

class WiFiDeviceUpdateHandler(val device: AbstractWiFiDevice<*>) {

    companion object {
        const val TAG = "WiFiDeviceUpdateHandler"
    }

    var isRunning: Boolean = false
        private set

    /**
     * Last fetched state. Every refresh replaces it, including each poll during an update, so
     * after a run it holds the final polled state.
     */
    var update: DeviceUpdateState? = null

    /**
     * Reset at the start of each run. Without it, a Ready reading taken before the device switches
     * to Updating would count as completion.
     */
    private var updateStarted = false
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Covers only the polling loop, not the start request. With the defaults of 80000 and 5000
     * that allows about 16 polls.
     */
    var timeoutMillis = 80000L
    var pollIntervalMillis = 5000L

    suspend fun checkForUpdate(): Boolean {
        try {
            refreshUpdate()
        } catch (exception: Throwable) {
            // On failure the last known update state is used.
        }
        // Gives false if no state has ever been fetched, for example when the first refresh fails.
        return update?.updateAvailable == true
    }

    suspend fun start(): DeviceUpdateResult {
        // Locked on the handler, so two starts cannot both see isRunning as false.
        synchronized(this) {
            if (isRunning) {
                Log.w(
                    TAG,
                    "Can't start an update for ${device.identifier}: The update has already been started and is still running."
                )

                return DeviceUpdateResult.Error(DeviceUpdateError.AlreadyRunning)
            }

            isRunning = true
        }

        val result = startInternal()

        isRunning = false
        return result
    }

    private suspend fun startInternal(): DeviceUpdateResult {
        if (update?.updatePackage.isNullOrEmpty()) {
            Log.w(
                TAG,
                "Can't start an update for ${device.identifier}: No update package available (has checkForUpdate been called?)."
            )
            return DeviceUpdateResult.Error(DeviceUpdateError.NoUpdateAvailable)
        }

        if (update?.status != DeviceUpdateStatus.Ready) {
            Log.w(
                TAG,
                "Can't start an update for ${device.identifier}: Device is not ready (status: ${update?.status})."
            )
            return DeviceUpdateResult.Error(DeviceUpdateError.DeviceNotReady)
        }

        try {
            Log.i(
                TAG,
                "Starting device update for ${device.identifier} from ${update?.version} to ${update?.latestVersion} (${update?.updatePackage})"
            )

            // Runs the request and polling on the handler's IO scope. Its SupervisorJob keeps one
            // failed run from cancelling the scope for later runs.
            withContext(scope.coroutineContext) {
                updateStarted = false
                startUpdate()

                withTimeout(timeoutMillis) {
                    pollStateLoop()
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to install update for ${device.identifier}: $e")

            // withTimeout throws TimeoutCancellationException once polling passes timeoutMillis.
            // Any other error, such as DeviceDidNotUpdate or the DeviceNotReady thrown by
            // startUpdate, is returned as it is.
            return if (e is TimeoutCancellationException)
                DeviceUpdateResult.Error(DeviceUpdateError.UpdateTimeout)
            else
                DeviceUpdateResult.Error(e)
        }

        Log.i(TAG, "Device update for ${device.identifier} finished successfully.")
        return DeviceUpdateResult.Success
    }

    /**
     * Poll the device for the update progress until the update is finished.
     */
    private suspend fun pollStateLoop() {
        while (true) {
            // Waits before every poll, including the first, so the device has time to act on the
            // start request.
            delay(pollIntervalMillis)
            if (pollState())
                return
        }
    }

    // Returns true if the update is complete, false otherwise.
    private suspend fun pollState(): Boolean {
        val state = refreshUpdate()

        // Mark the update as started once the device reports it is updating
        if ((!updateStarted) && state.status == DeviceUpdateStatus.Updating) {
            updateStarted = true
        }

        // The update is done
        if (updateStarted && state.status == DeviceUpdateStatus.Ready) {
            // Should not have an update available
            if (state.updateAvailable) {
                // The device is back to Ready but still reports an update, so the install did not
                // take effect.
                throw DeviceUpdateError.DeviceDidNotUpdate
            }

            return true
        }

        return false
    }

    private suspend fun startUpdate() {
        // The isNullOrEmpty check in startInternal comes before this.
        val updatePackage = update?.updatePackage!!
        try {
            deviceUpdateApi.startUpdate(
                device.identifier,
                DeviceUpdateRequest(updatePackage)
            ).throwIfUnsuccessful()
        } catch (exception: HttpException) {
            Log.w(TAG, "Failed to start update for ${device.identifier}: $exception")
            // An HTTP failure here is reported as the device not being ready.
            throw DeviceUpdateError.DeviceNotReady
        }
    }

    private suspend fun refreshUpdate(): DeviceUpdateState {
        return deviceUpdateApi.getUpdateState(device.identifier).also {
            // The cache only changes on a successful fetch. A thrown error leaves the previous
            // state in place.
            update = it
        }
    }
}
