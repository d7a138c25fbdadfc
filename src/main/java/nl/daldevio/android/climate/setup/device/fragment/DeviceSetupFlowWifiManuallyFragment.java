/*
 * Guides the user to join a device's configuration Wi-Fi network by hand through system settings.
 * The network name and password for the current device type come from Utils and are filled into
 * the title, subtitle and description. While the page is resumed, a receiver watches network state
 * broadcasts. When the connected SSID matches the configuration network, the app is bound to Wi-Fi
 * and the network selection page loads once. An info icon opens a help dialog with the device name
 * and its factory reset steps, and back navigation is enabled only while the page is resumed.
 */
package nl.daldevio.android.climate.setup.device.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.device.DeviceHelper;
import nl.daldevio.android.climate.device.DeviceHelpers;
import nl.daldevio.android.climate.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.climate.wifi.WifiBinder;

public class DeviceSetupFlowWifiManuallyFragment extends BaseDeviceSetupFlowFragment {
    private static final String TAG = "DeviceSetupFlowWifiManuallyFragment";

    private ImageView menuIcon;

    /**
     * Set after advancing, so that further broadcasts for the same network do not load the next
     * page again. It is never cleared, so this instance advances at most once.
     */
    private boolean isConfigWifi;

    private View.OnClickListener menuIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() != null && deviceType != null) {
                DeviceHelper helper = DeviceHelpers.get(deviceType);

                // The dialog text takes the device name, the lowercased factory reset text and the
                // reset time as a number. The second button has empty text, and neither button has
                // a listener.
                showMessageDialog(getActivity().getString(R.string.setup_device_help_title, getActivity().getString(helper.getDeviceNameResource())),
                        getActivity().getString(R.string.setup_device_help_message, getActivity().getString(helper.getDeviceNameResource()), getActivity().getString(helper.getFactoryResetResource()).toLowerCase(), String.valueOf(helper.getTimeResetResource())),
                        getActivity().getString(R.string.dialog_ok),
                        getActivity().getString(R.string.empty),
                        null,
                        null);
            }
        }
    };

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() != null) {
                // Opens the system Wi-Fi settings, and the user comes back to this page through
                // onResume.
                getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setup_base, container, false);

        toolbar = v.findViewById(R.id.toolbar);
        image = v.findViewById(R.id.imageSetup);
        title = v.findViewById(R.id.titleSetup);
        subTitle = v.findViewById(R.id.subtitleSetup);
        description = v.findViewById(R.id.descriptionSetup);
        menuIcon = v.findViewById(R.id.menuIcon);
        menuIcon.setOnClickListener(menuIconClickListener);
        button = v.findViewById(R.id.buttonSetup);
        button.setOnClickListener(buttonOnClickListener);

        button.setVisibility(View.GONE);
        subTitle.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The text is rebuilt on each resume from the current deviceType.
        updateView();

        if (getActivity() != null) {
            // The receiver is registered here and unregistered in onPause, so the two calls always
            // pair. NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so registering delivers
            // the last network state at once, for example after the user returns from settings
            // already connected.
            getActivity().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }

        if (setupHandler != null) {
            // Going back is allowed only while this page is resumed and is switched off again in
            // onPause.
            setupHandler.setGoBack(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            getActivity().unregisterReceiver(wifiReceiver);
        }

        if (setupHandler != null) {
            setupHandler.setGoBack(false);
        }
    }

    private void updateView() {
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left);
        menuIcon.setImageResource(R.drawable.ic_info);
        menuIcon.setVisibility(View.VISIBLE);
        title.setText(title.getContext().getString(R.string.setup_device_wifi_manually_title, Utils.getConfigWifi(deviceType)));
        subTitle.setText(subTitle.getContext().getString(R.string.setup_device_wifi_manually_subtitle, Utils.getConfigPassword(deviceType)));
        description.setText(description.getContext().getString(R.string.setup_device_wifi_manually_description, Utils.getConfigWifi(deviceType), Utils.getConfigPassword(deviceType)));
        image.setImageResource(R.drawable.image_setup_wifi_settings);
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // wifiManager comes from the base fragment. The current connection is read from it
                // instead of from the intent extras.
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                // The SSID is reported inside double quotes, so they are removed to compare it
                // with the plain configuration network name from Utils.
                String ssid = connectionInfo.getSSID().replace("\"", "");
                if (setupHandler != null && !isConfigWifi && ssid.equals(Utils.getConfigWifi(deviceType))) {
                    if (getActivity() != null) {
                        WifiBinder.bindToWifi(getActivity());
                    }
                    // Loading the next page comes after the Wi-Fi binding call and before the flag
                    // is set, so one matching broadcast triggers the whole hand-off.
                    setupHandler.loadDeviceSetupPage(new DeviceSetupFlowSelectNetworkFragment());
                    isConfigWifi = true;
                    Log.w(TAG, "Go next");
                } else {
                    Log.v(TAG, "Not Config Wifi yet");
                }
            } else {
                Log.v(TAG, "----No Intent----");
            }
        }
    };
}
