/*
 * Contract a setup-flow host implements so its step fragments can load the next page and share
 * flow state. That state covers the chosen device type, the link challenge and its response, the
 * Wi-Fi network name and the MAC address, plus flags for pairing mode, manual Wi-Fi, going back
 * and adding a device.
 */
package nl.daldevio.android.climate.setup.device.base;

import androidx.fragment.app.Fragment;

public interface IDeviceSetupFlowHandler {
    void loadDeviceSetupPage(Fragment fragment);

    Object getDeviceType();
    void setDeviceType(Object deviceType);
    String getDeviceLinkChallenge();
    void setDeviceLinkChallenge(String modelString);
    String getDeviceLinkChallengeResponse();
    void setDeviceLinkChallengeResponse(String modelString);

    String getWifiNetworkName();
    void setWifiNetworkName(String networkName);
    String getMacAddress();
    void setMacAddress(String macAddress);

    boolean isPairingMode();
    void setPairingMode(boolean pairingMode);
    boolean isWifiManually();
    void setWifiManually(boolean wifiManually);
    boolean isGoBack();
    void setGoBack(boolean goback);
    boolean isAddMyClimateDevice();
    void setAddMyClimateDevice(boolean addMyClimateDevice);
}
