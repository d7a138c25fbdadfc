/*
 * Default timer behaviour for devices whose state implements WithTimer: the timer value lives in
 * the state, and starting or cancelling is sent with sendPatch.
 */
package nl.daldevio.android.wifidevices.wifidevices.protocols

import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceInterface
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithPowerOn
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithTimer

interface TimerDevice: WiFiDeviceInterface {
    val maxTimerValue: Int
    val timerStepInterval: Int

    var timer: Int
        get() = (state as? WithTimer)?.timer ?: 0
        set(value) {
            (state as? WithTimer)?.timer = value
        }
    val powerOnForTimer: Boolean get() = true

    /**
     * With powerOnForTimer set, power-on goes out in the same patch; a failed send resets the
     * local timer to 0 before completion runs.
     */
    fun startTimer(completion: ((Throwable?) -> Unit)? = null) {
        if (powerOnForTimer) {
            (state as? WithPowerOn)?.powerOn = true
        }
        this.sendPatch { error ->
            if (error != null) {
                timer = 0
            }
            completion?.invoke(error)
        }
    }

    fun cancelTimer(completion: ((Throwable?) -> Unit)? = null) {
        this.timer = 0
        this.sendPatch(completion)
    }
}
