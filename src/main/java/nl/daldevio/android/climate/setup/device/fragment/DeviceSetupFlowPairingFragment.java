/*
 * Shows the pairing mode step for the chosen device type and, while visible, tries to join the
 * device's configuration Wi-Fi network. On resume it shows a spinner, marks the setup handler as
 * in pairing mode, starts the connection through the configuration handler and listens for network
 * state broadcasts. When the current SSID matches the configuration network for the device type,
 * it binds to that Wi-Fi and loads the network selection page. A failed configuration result swaps
 * the spinner for the button, which opens the manual Wi-Fi page once location is on. Pairing mode
 * is cleared on failure and when the view is destroyed.
 */
package nl.daldevio.android.climate.setup.device.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.climate.wifi.WifiBinder;
import nl.daldevio.android.climate.wifi.WifiConfigurationOperation;
import nl.daldevio.android.climate.wifi.WifiConfigurationProgress;
import nl.daldevio.android.climate.wifi.WifiConfigurationResult;
import nl.daldevio.android.link.library.climate.device.enums.ClimateModelEnum;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class DeviceSetupFlowPairingFragment extends BaseDeviceSetupFlowFragment {

    private static final String TAG = DeviceSetupFlowPairingFragment.class.getSimpleName();
    /**
     * Set once the configuration network has been seen, so later network state broadcasts do not
     * load the network selection page again; nothing in this fragment resets it.
     */
    private boolean isConfigWifi;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Base layout with one button and a progress spinner; the button is shown only after a
        // failed connection attempt.
        View view = inflater.inflate(R.layout.fragment_setup_base, container, false);

        image = (ImageView) view.findViewById(R.id.imageSetup);
        title = (TextView) view.findViewById(R.id.titleSetup);
        description = (TextView) view.findViewById(R.id.descriptionSetup);
        button = (Button) view.findViewById(R.id.buttonSetup);
        spinner = (ProgressBar) view.findViewById(R.id.progressBarSetup);

        button.setOnClickListener(buttonOnClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateView();
        // The configuration service scans for the device's setup network and joins it; wifiReceiver
        // moves on once the phone is on it. On failure the button offers to join it by hand.
        connectToFanWifi();

        if (getActivity() != null) {
            // Registered on resume and unregistered in onPause, so broadcasts drive navigation
            // only while this page is in front.
            getActivity().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }

        if (setupHandler != null) {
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing pairing mode here as well as on failure keeps it from outlasting this page's
        // view.
        if (setupHandler != null) {
            setupHandler.setPairingMode(false);
        }
    }

    private void updateView() {
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left);
        button.setText(R.string.next);

        title.setText(R.string.setup_device_pairing_mode_title);

        // Defaults to the fan description and the generic pairing image, and a matched device type
        // overrides one or both. For example, Dehumidifier switches both to its own text and
        // image, Heater changes only the text, and a null or unmatched type keeps both defaults.
        int descriptionId = R.string.setup_device_fan_pairing_mode_description;
        int imageId = R.drawable.image_setup_pairing_mode;

        if (deviceType != null) {

            if (deviceType.equals(AuthGatewayTypeEnum.Heater)) {
                descriptionId = R.string.setup_device_heater_pairing_mode_description;
            } else if (deviceType.equals(AuthGatewayTypeEnum.Dehumidifier)) {
                descriptionId = R.string.setup_device_dehumidifier_pairing_mode_description;
                imageId = R.drawable.image_setup_dehumidifier_pairing_mode;
            } else if (deviceType.equals(AuthGatewayTypeEnum.HeaterFan) || deviceType.equals(ClimateModelEnum.TristarAirco) ||  deviceType.equals(ClimateModelEnum.PrincessAirco) || deviceType.equals(AuthGatewayTypeEnum.Purifier)) {
                descriptionId = R.string.setup_device_pairing_mode_description;
                imageId = R.drawable.image_setup_heater_fan_pairing_mode;
            } else if (deviceType.equals(AuthGatewayTypeEnum.InfraredHeater)) {
                descriptionId = R.string.setup_device_wifi_button_pairing_mode_description;
                imageId = R.drawable.image_setup_infrared_heater_pairing_mode;
            } else if (deviceType.equals(AuthGatewayTypeEnum.AirCooler)) {
                descriptionId = R.string.setup_device_air_cooler_pairing_mode_description;
                imageId = R.drawable.image_setup_air_cooler_pairing_mode;
            }
        }

        image.setImageResource(imageId);
        description.setText(descriptionId);

    }

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                if (locationManager != null) {

                    // The manual Wi-Fi page opens only with location services on; otherwise a
                    // dialog offers the location settings, and its close button has no listener.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        if (setupHandler != null) {
                            setupHandler.loadDeviceSetupPage(new DeviceSetupFlowWifiManuallyFragment());
                        }
                    } else {
                        if (getActivity() != null) {
                            showMessageDialog(
                                    getActivity().getString(R.string.dialog_title_enabled_location),
                                    getActivity().getString(R.string.dialog_content_enable_location_service),
                                    getActivity().getString(R.string.dialog_location_settings),
                                    getActivity().getString(R.string.dialog_close),
                                    goToLocationSettings,
                                    null);
                        }
                    }

                }
            }
        }
    };

    private View.OnClickListener goToLocationSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(getActivity() != null) {
                getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }
    };

    private void connectToFanWifi() {
        // The button stays hidden during the attempt and comes back only through
        // onWifiConfigurationResult on a result other than CONNECTED.
        spinner.setVisibility(View.VISIBLE);
        button.setVisibility(View.INVISIBLE);

        setupHandler.setPairingMode(true);

        configurationHandler.connectToConfigurationNetwork();
    }


    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && intent.getAction() != null && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

                // Android wraps a UTF-8 SSID in double quotes, so they are stripped before the
                // name is compared with the configuration network name for the device type.
                String wifiName = wifiManager.getConnectionInfo().getSSID().replace("\"", "");

                // Only the first matching broadcast advances, because the flag is set right after
                // the network selection page is loaded; a null setupHandler skips the match
                // entirely.
                if(setupHandler != null && !isConfigWifi && wifiName.equals(Utils.getConfigWifi(deviceType))) {
                    if(getActivity() != null) {
                        WifiBinder.bindToWifi(getActivity());
                    }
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

    @Override
    public void onWifiConfigurationProgress(WifiConfigurationOperation operation, WifiConfigurationProgress progress) {
        // Logs the progress and leaves all other handling to the base class.
        super.onWifiConfigurationProgress(operation, progress);
        Log.d(TAG, "Progress: " + progress);
    }

    @Override
    public void onWifiConfigurationResult(WifiConfigurationOperation operation, WifiConfigurationResult result) {

        Log.v(TAG, "---- Result: " + result);

        // CONNECTED only logs, because advancing is left to wifiReceiver once the SSID matches.
        // Any other result ends the attempt: the spinner is hidden, the button comes back, pairing
        // mode is cleared and the base class handles the result.
        switch (result) {
            case CONNECTED:
                Log.w(TAG, "****CONNECTED");
                break;

            default:
                spinner.setVisibility(View.INVISIBLE);
                button.setVisibility(View.VISIBLE);

                setupHandler.setPairingMode(false);

                super.onWifiConfigurationResult(operation, result);
                break;
        }
    }

}
