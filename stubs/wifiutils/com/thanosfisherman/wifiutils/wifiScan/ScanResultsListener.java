/*
 * STAND-IN for the Wi-Fi helper library com.thanosfisherman.wifiutils, which no registry serves: the listener
 * of a scan that WifiUtils.scanWifi starts. Written from the app's callers.
 */
package com.thanosfisherman.wifiutils.wifiScan;

import android.net.wifi.ScanResult;

import java.util.List;

public interface ScanResultsListener {
    void onScanResults(List<ScanResult> scanResults);
}
