package nl.daldevio.android.wifidevices.wifidevices.protocols

import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceInterface
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithLock

/**
 * With no state, the device reads as unlocked and setting the lock does nothing.
 */
interface LockableDevice: WiFiDeviceInterface {
    val state: WithLock?
    var isLocked: Boolean
        get() = state?.isLocked ?: false
        set(value) {
            state?.isLocked = value
        }
    /**
     * Changes only the local state; nothing is sent to the device here.
     */
    fun toggleLock() {
        isLocked = !isLocked
    }
}
