/*
 * Pins all of the process's network traffic to a Wi-Fi network on API 23 and later, and releases
 * that pin. bindToWifi asks the system for a network with Wi-Fi transport and binds the process to
 * the first one reported available. unbindWifi withdraws that request and clears the binding. Both
 * methods share the two static fields, so a call to unbindWifi is expected after bindToWifi.
 */
package nl.daldevio.android.climate.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

public class WifiBinder {
    private final static String TAG = WifiBinder.class.getSimpleName();

    /**
     * Static, so it spans all callers; once set, further onAvailable calls are ignored until
     * unbindWifi resets it.
     */
    private static boolean isBindWifi = false;      // process is bound to wifi
    private static ConnectivityManager.NetworkCallback networkCallback;

    public static void bindToWifi(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            if (connectivityManager != null) {

                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // Suitable network is found
                        if (!isBindWifi) {
                            // From here on, sockets the process opens without an explicit network
                            // go over this Wi-Fi network.
                            connectivityManager.bindProcessToNetwork(network);
                            isBindWifi = true;
                            Log.w(TAG, "** Bind wifi -- A network is available!");
                        }
                    }
                };

                // The request stays active, and can report more networks, until
                // unregisterNetworkCallback is called in unbindWifi.
                connectivityManager.requestNetwork(builder.build(), networkCallback);
            }
        }
    }

    public static void unbindWifi(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // The callback is unregistered whether or not a network was bound; a pending request
            // with no onAvailable yet is withdrawn as well.
            if (networkCallback != null && connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
                // Passing null clears the process binding, so traffic falls back to the system
                // default network.
                connectivityManager.bindProcessToNetwork(null);
                isBindWifi = false;
                Log.w(TAG, "-- Unbind Wifi");
            }
        }
    }
}
