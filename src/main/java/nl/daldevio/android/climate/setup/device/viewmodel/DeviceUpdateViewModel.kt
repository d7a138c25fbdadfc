/*
 * Runs a firmware update check and install for a Wi-Fi device and publishes each stage as a
 * Progress value on LiveData for the UI. Both public entry points launch IO coroutines that go
 * through isUpdateAvailable, which creates the shared update handler on its first call and reuses
 * it afterwards. During an install, installUpdate runs alongside a ticker coroutine that estimates
 * a percentage from elapsed time. When simulateOutcome is non-null, the device is not contacted
 * and the chosen outcome is replayed after its delay.
 */
package nl.daldevio.android.climate.setup.device.viewmodel

import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.daldevio.android.wifidevices.setup.DeviceSetup
import nl.daldevio.android.wifidevices.wifidevices.models.base.AbstractWiFiDevice
import nl.daldevio.android.wifidevices.wifidevices.update.DeviceUpdateError
import nl.daldevio.android.wifidevices.wifidevices.update.DeviceUpdateResult
import nl.daldevio.android.wifidevices.wifidevices.update.DeviceUpdateState
import nl.daldevio.android.wifidevices.wifidevices.update.DeviceUpdateStatus
import nl.daldevio.android.wifidevices.wifidevices.update.WiFiDeviceUpdateHandler

class DeviceUpdateViewModel : ViewModel() {
    /**
     * Each value's updateDelayMillis is how long installUpdate waits before returning that
     * outcome; NoUpdateAvailable keeps the default 0 because no install is reached for it.
     */
    enum class SimulationOutcome(
        val displayName: String,
        val updateDelayMillis: Long = 0
    ) {
        NoUpdateAvailable("No update available"),
        Success("Successful update", updateDelayMillis = 2000),
        Timeout("Time-out (after 10 seconds)", updateDelayMillis = 10_000),
        Fail("Fail with error", updateDelayMillis = 2000)
    }

    sealed class Progress {
        object Idle : Progress() // no update handling has started yet
        object CheckingForUpdates : Progress()
        object ReadyToUpdate : Progress()
        data class Updating(val percentage: Int = 0) : Progress()
        data class Failed(val error: Throwable) : Progress()
        data class Finished(val hadUpdateAvailable: Boolean) : Progress()
    }

    /**
     * Written only through postValue, because every writer runs on Dispatchers.IO.
     */
    val updateProgress = MutableLiveData<Progress>()

    /**
     * Assigned once, by the first isUpdateAvailable call; later calls keep that handler even when
     * given a different device.
     */
    private lateinit var handler: WiFiDeviceUpdateHandler

    private val fastTransitionDelayMillis = 700L
    private val progressUpdateDelayMillis = 1000L

    // simulateOutcome will only be set when the fake client is used
    var simulateOutcome = if (DeviceSetup.usingFakeClient) SimulationOutcome.Success else null

    /**
     * Null, Idle and ReadyToUpdate give false; CheckingForUpdates, Updating, Failed and Finished
     * all give true.
     */
    val isInProgress: Boolean
        get() = updateProgress.value?.let { it !is Progress.Idle && it !is Progress.ReadyToUpdate } ?: false

    /**
     * Unlike startDeviceUpdate, this posts no CheckingForUpdates state and never installs; it ends
     * in either ReadyToUpdate or Finished(false).
     */
    fun checkForUpdate(device: AbstractWiFiDevice<*>): Job = viewModelScope.launch(Dispatchers.IO) {
        val updateAvailable = isUpdateAvailable(device)

        // add an artificial transition delay, so the UI can "breath" after the previous screen (instead of suddenly updating)
        delay(fastTransitionDelayMillis)
        updateProgress.postValue(
            if (!updateAvailable) Progress.Finished(hadUpdateAvailable = false)
            else Progress.ReadyToUpdate
        )
    }

    fun startDeviceUpdate(device: AbstractWiFiDevice<*>): Job = viewModelScope.launch(Dispatchers.IO) {
        simulateOutcome?.let { DeviceSetup.setupLog("Simulating outcome $it for device update.")}

        DeviceSetup.setupLog("Checking for available firmware updates...")
        updateProgress.postValue(Progress.CheckingForUpdates)
        val updateAvailable = isUpdateAvailable(device)

        if (updateAvailable) {
            // Safe to read handler here because isUpdateAvailable above has already initialized
            // it.
            DeviceSetup.setupLog("Starting firmware update: ${handler.update?.version} -> ${handler.update?.latestVersion}")
            updateProgress.postValue(Progress.Updating())

            // The install and the progress ticker run as sibling children, so percentages keep
            // arriving while the install is suspended.
            val updateJob = async { installUpdate(handler) }

            val progressJob = async {
                val updateStartTime = SystemClock.elapsedRealtime()
                val timeoutMillis = handler.timeoutMillis
                delay(progressUpdateDelayMillis)
                while (true) {
                    // Progress is elapsed time over the handler's timeout, capped at 100; e.g.
                    // 3000 ms into a 10000 ms timeout gives 3000 / 10000 * 100 = 30.
                    val updatePercentage = ((SystemClock.elapsedRealtime() - updateStartTime) / timeoutMillis.toDouble() * 100).roundToInt().coerceAtMost(100)
                    updateProgress.postValue(Progress.Updating(updatePercentage))
                    delay(progressUpdateDelayMillis)
                }
            }

            val result = updateJob.await()

            // The ticker loops forever, so it must be cancelled and joined before the final state
            // is posted, or a late Updating could overwrite Failed or Finished.
            progressJob.cancelAndJoin()
            DeviceSetup.setupLog("Update process finished: $result")
            if (result is DeviceUpdateResult.Error) {
                updateProgress.postValue(Progress.Failed(result.error))
            } else {
                updateProgress.postValue(Progress.Finished(hadUpdateAvailable = true))
            }
        } else {
            DeviceSetup.setupLog("No update available. Current version: ${handler.update?.version}")
            // add an artificial transition delay, so the UI can "breath" after the previous screen (instead of suddenly updating)
            delay(fastTransitionDelayMillis)
            updateProgress.postValue(Progress.Finished(hadUpdateAvailable = false))
        }
    }

    private suspend fun isUpdateAvailable(device: AbstractWiFiDevice<*>): Boolean {
        if (!::handler.isInitialized) {
            handler = WiFiDeviceUpdateHandler(device)
        }

        // In simulation the real check is skipped; every outcome except NoUpdateAvailable installs
        // a fake Ready state with updateAvailable set to true.
        simulateOutcome?.let {
            delay(200)
            if (it != SimulationOutcome.NoUpdateAvailable) {
                // when using the fake client, simulate a firmware update
                handler.update = DeviceUpdateState(
                    "0.00 (simulated)",
                    "1.00 (simulated)",
                    true,
                    "simulated-update",
                    DeviceUpdateStatus.Ready
                )
            }
            // For NoUpdateAvailable, handler.update is left as it was, and a null state counts as
            // no update.
            return handler.update?.updateAvailable ?: false
        }

        return handler.checkForUpdate()
    }

    private suspend fun installUpdate(handler: WiFiDeviceUpdateHandler): DeviceUpdateResult {
        simulateOutcome?.let {
            // Lowering the handler timeout to the simulated delay makes the ticker reach roughly
            // 100% just as the timeout error is returned.
            if (it == SimulationOutcome.Timeout) {
                handler.timeoutMillis = it.updateDelayMillis
            }
            delay(it.updateDelayMillis)
            return when(it) {
                SimulationOutcome.Timeout -> DeviceUpdateResult.Error(DeviceUpdateError.UpdateTimeout)
                SimulationOutcome.Fail -> DeviceUpdateResult.Error(DeviceUpdateError.DeviceDidNotUpdate)
                else -> DeviceUpdateResult.Success
            }
        }

        return handler.start()
    }

    /**
     * Returns the screen to its starting state, which isInProgress treats as not running.
     */
    fun reset() {
        updateProgress.postValue(Progress.Idle)
    }
}
