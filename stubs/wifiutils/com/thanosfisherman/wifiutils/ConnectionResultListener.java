/*
 * STAND-IN for the Wi-Fi helper library com.thanosfisherman.wifiutils, which no registry serves: told whether
 * the phone joined the network that WifiUtils.connectWith asked for. Written from the app's callers.
 */
package com.thanosfisherman.wifiutils;

public interface ConnectionResultListener {
    void onConnectionResult(boolean connected);
}
