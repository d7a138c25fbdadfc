/*
 * Exposes one device as lifecycle-aware LiveData and reloads it from WiFiDeviceDataSource whenever
 * an "updated" local broadcast carries its identifier. The receiver exists only while observers
 * are active: onActive registers it and onInactive removes it.
 */
package nl.daldevio.android.wifidevices.wifidevices.livedata

import android.content.BroadcastReceiver
import androidx.lifecycle.LiveData
import nl.daldevio.android.shared.broadcast.registerReceiver
import nl.daldevio.android.shared.context.AppContext
import nl.daldevio.android.wifidevices.wifidevices.datasources.WiFiDeviceDataSource
import nl.daldevio.android.wifidevices.wifidevices.models.base.AbstractWiFiDevice

class WiFiDeviceLiveData<T : AbstractWiFiDevice<*>>(
    val device: T
) : LiveData<T>() {
    private var broadcastReceiver: BroadcastReceiver? = null
    private val identifier = device.identifier

    override fun onActive() {
        broadcastReceiver = AppContext.broadcastManager.registerReceiver(AbstractWiFiDevice.updated) {
            if (it.getStringExtra(AbstractWiFiDevice.EXTRA_DEVICE) == identifier) {
                postDevice()
            }
        }
        // Posting once on activation gives a new observer the current device without waiting for a
        // broadcast.
        postDevice()
    }

    private fun postDevice() {
        val device = WiFiDeviceDataSource.device(identifier)
        // A failed lookup posts nothing, so observers keep the last value.
        if (device != null) {
            @Suppress("UNCHECKED_CAST")
            postValue(device as T)
        }
    }

    override fun onInactive() {
        broadcastReceiver?.let {
            AppContext.broadcastManager.unregisterReceiver(it)
            broadcastReceiver = null
        }
    }
}
