/*
 * copy() returns a separate copy whose snapshot is a second copy of the original. previous reads
 * that snapshot back typed as T.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.base

@Suppress("NON_PUBLIC_CALL_FROM_PUBLIC_INLINE")
inline fun <reified T: AbstractWiFiDevice<*>> T.copy(): T {
    val device = this.copyInstance() as T
    device.snapshot = this.copyInstance() as T

    return device
}

@Suppress("NON_PUBLIC_CALL_FROM_PUBLIC_INLINE")
inline val <reified T : AbstractWiFiDevice<*>> T.previous: T
    get() {
        return snapshot as T
    }
