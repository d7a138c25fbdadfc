/*
 * Publishes the device's Wi-Fi state as LiveData, but only while something observes it. When it
 * becomes active, a receiver for Wi-Fi on/off changes and a callback for Wi-Fi networks are
 * registered, and both trigger the same recomputation from WifiManager's connection info. A status
 * is posted only when it differs from the last one computed. When it becomes inactive, both
 * listeners are unregistered.
 */
package nl.daldevio.android.shared.wifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.util.Log
import androidx.lifecycle.LiveData
import nl.daldevio.android.shared.context.AppContext

class WifiConnectionLiveData: LiveData<WifiConnectionStatus>() {
    private val connectivityManager = AppContext.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager = AppContext.appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private var lastStatus: WifiConnectionStatus? = null

    /**
     * Set by the last onAvailable and cleared on each activation; onLost leaves it alone, so it
     * can still refer to a network that is gone.
     */
    private var lastNetwork: Network? = null

    private val networkCallback = object: ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            lastNetwork = network
            updateStatus()
        }

        override fun onLost(network: Network) = updateStatus()
    }

    private val wifiReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = updateStatus()
    }

    override fun onActive() {
        AppContext.appContext.registerReceiver(wifiReceiver, IntentFilter().apply {
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        })

        // Removing the INTERNET capability lets Wi-Fi networks without internet access trigger the
        // callback too.
        connectivityManager.registerNetworkCallback(
                NetworkRequest.Builder()
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build(),
                networkCallback
        )

        // Set to null as a way to force an initial update
        lastStatus = null
        // With no network known yet, a connected status falls back to scanning allNetworks until
        // onAvailable provides one.
        lastNetwork = null
        updateStatus()
    }

    private fun updateStatus() {
        val info = wifiManager.connectionInfo
        Log.d(TAG, """[ConnectionLiveData] Enabled=${wifiManager.isWifiEnabled} | NetworkId=${info.networkId} | SSID=${info.ssid}""")

        // Disabled is checked first; a networkId of -1 means Wi-Fi is on but not associated.
        val newStatus = if (!wifiManager.isWifiEnabled) {
            WifiConnectionStatus.Disabled
        } else if(info.networkId == -1) {
            WifiConnectionStatus.Disconnected
        } else {
            val connectedNetwork = lastNetwork ?:
                // Fall back to the first known Wi-Fi network
                connectivityManager.allNetworks.firstNotNullOfOrNull {
                    network ->  network.takeIf { connectivityManager.getNetworkInfo(it)?.type == ConnectivityManager.TYPE_WIFI }
                }

            // Surrounding quotes are stripped, so "\"Home\"" becomes Home.
            WifiConnectionStatus.Connected(info.ssid.trim('"'), connectedNetwork)
        }

        // Connected is a data class, so the same SSID on a different network still counts as a
        // change.
        if(lastStatus != newStatus) {
            postValue(newStatus)
        }

        lastStatus = newStatus
    }

    override fun onInactive() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
        AppContext.appContext.unregisterReceiver(wifiReceiver)
    }

    companion object {
        private const val TAG = "WifiConnectionLiveData"
    }
}
