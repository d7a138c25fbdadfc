/*
 * Result of connecting: Success carries the configured device, Failed carries the thrown error.
 */
package nl.daldevio.android.wifidevices.setup

import nl.daldevio.android.wifidevices.setup.models.ConfigurableDevice

sealed class ConnectResult {

  data class Success(val device: ConfigurableDevice) : ConnectResult()

  data class Failed(val error: Throwable) : ConnectResult()

}
