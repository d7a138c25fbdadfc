/*
 * Update outcome: Success, or Error wrapping the cause.
 */
package nl.daldevio.android.wifidevices.wifidevices.update

sealed class DeviceUpdateResult {
    object Success : DeviceUpdateResult()
    data class Error(val error: Throwable) : DeviceUpdateResult() {
        /**
         * For example: "Update error: UpdateTimeout: The update timed out".
         */
        override fun toString(): String {
            return "Update error: ${error.javaClass.simpleName}: ${error.message}"
        }
    }
}
