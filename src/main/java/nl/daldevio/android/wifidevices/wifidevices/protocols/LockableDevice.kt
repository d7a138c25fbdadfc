package nl.daldevio.android.wifidevices.wifidevices.protocols

import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceInterface
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithLock

/**
 * With a state that has no lock, the device reads as unlocked and setting the lock does nothing.
 */
interface LockableDevice: WiFiDeviceInterface {
    var isLocked: Boolean
        get() = (state as? WithLock)?.isLocked ?: false
        set(value) {
            (state as? WithLock)?.isLocked = value
        }
    /**
     * Changes only the local state; nothing is sent to the device here.
     */
    fun toggleLock() {
        isLocked = !isLocked
    }
}
