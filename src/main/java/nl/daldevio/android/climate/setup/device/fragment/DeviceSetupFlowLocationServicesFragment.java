/*
 * Shows the location services step of device setup and, once location is on and fine location
 * permission is held, fetches a device link challenge and moves on to the pairing page. The main
 * button disables both buttons and checks that the GPS provider is enabled. It then either asks
 * for the permission or goes straight to the challenge request, and a granted permission re-enters
 * that request through onRequestPermissionsResult. The challenge is requested from a background
 * task with the gateway connection's stored credentials. A successful response stores the
 * challenge on the shared setup handler before the next page is loaded. The denial, error,
 * no-internet and dialog paths turn the two buttons back on so the user can retry.
 */
package nl.daldevio.android.climate.setup.device.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.climate.util.PermissionUtil;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.response.EasyOnlineDevicesResponse;

public class DeviceSetupFlowLocationServicesFragment extends BaseDeviceSetupFlowFragment {

    private static final String TAG = DeviceSetupFlowLocationServicesFragment.class.getSimpleName();
    /**
     * Request code sent with the fine location request and matched in onRequestPermissionsResult
     * to pick out its answer.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflates the shared option layout, which has a second button besides the main one; texts
        // and image are filled in later by updateView on every resume.
        View view = inflater.inflate(R.layout.fragment_setup_option, container, false);

        image = (ImageView) view.findViewById(R.id.imageSetup);
        title = (TextView) view.findViewById(R.id.titleSetup);
        description = (TextView) view.findViewById(R.id.descriptionSetup);
        button = (Button) view.findViewById(R.id.buttonSetup);
        buttonOption = (Button) view.findViewById(R.id.buttonSetupOption);

        button.setOnClickListener(buttonOnClickListener);
        buttonOption.setOnClickListener(buttonOptionOnClickListener);

        return view;

    }

    /**
     * Refreshes the texts each time the page becomes visible and allows back navigation through
     * the setup handler only while the page is resumed; onPause turns it off again.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateView();

        if (setupHandler != null) {
            setupHandler.setGoBack(true);
        }
    }

    /**
     * Re-enables both buttons because the page can be left mid-flow, for example for a settings
     * screen, while they are disabled; without this they would stay dead on return.
     */
    @Override
    public void onPause() {
        super.onPause();

        enableClickButton(button);
        enableClickButton(buttonOption);

        if (setupHandler != null) {
            setupHandler.setGoBack(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(TAG, "check : " + requestCode + permissions + grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION:
                // Only the first result is checked, since checkLocationPermission asks for exactly
                // one permission; an empty array, which Android returns when the request is
                // interrupted, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "allow");
                    requestDeviceLinkChallenge();
                } else {
                    Log.d(TAG, "deny");
                    enableClickButton(button);
                    enableClickButton(buttonOption);

                    // After a denial, including one under "never ask again" when the system shows
                    // no dialog, this dialog offers the app details settings page, where the
                    // permission can be granted by hand; its close button gets no listener.
                    if (getActivity() != null) {
                        showMessageDialog(
                                getString(R.string.location_permission),
                                getString(R.string.setup_device_pairing_mode_location_permissions),
                                getString(R.string.button_title_go_to_app_settings),
                                getString(R.string.dialog_close),
                                goToAppSettings,
                                null);
                    }
                }
        }
    }

    /**
     * Sets the toolbar back icon, both button labels, the title, the description and the image
     * from resources, so the base class's shared view fields show this step.
     */
    private void updateView() {
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left);
        button.setText(R.string.next);
        buttonOption.setText(R.string.setup_device_location_services_button);
        title.setText(R.string.setup_device_location_services_title);
        description.setText(R.string.setup_device_location_services_description);
        image.setImageResource(R.drawable.image_setup_location_services);
    }

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons are disabled first so that repeated taps do not start a second
            // permission request or challenge fetch.
            disableClickButton(button);
            disableClickButton(buttonOption);

            if (getActivity() != null) {
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                if (locationManager != null) {

                    // Location must be switched on before the permission is checked; if it is off,
                    // a dialog offers the system location settings, and its close action
                    // re-enables the buttons.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                        // 0: granted, 1: denied, 2: never ask again
                        int permissionStatus = PermissionUtil.getPermissionStatus(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                        // Granted goes straight to the challenge request, while denied and
                        // never-ask-again both request again; in the never-ask-again case the
                        // system answers without a dialog, so onRequestPermissionsResult shows the
                        // app settings dialog.
                        if (permissionStatus == 0) {
                            // ask for device link challenge
                            requestDeviceLinkChallenge();
                        } else if (permissionStatus == 1) {
                            checkLocationPermission();
                        } else if (permissionStatus == 2) {
                            checkLocationPermission();
                        }

                    } else {
                        showMessageDialog(
                                getActivity().getString(R.string.dialog_title_enabled_location),
                                getActivity().getString(R.string.dialog_content_enable_location_service),
                                getActivity().getString(R.string.dialog_location_settings),
                                getActivity().getString(R.string.dialog_close),
                                goToLocationSettings,
                                closeDialog);
                    }
                }
            }
        }
    };

    private View.OnClickListener buttonOptionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens an external FAQ web page on Wi-Fi name restrictions and location permission in
            // a new task, with a slide-in-from-right transition.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://www.davdroid.com/faq/wifi-ssid-restriction-location-permission/"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            if (getActivity() != null) {
                getActivity().overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
            }

        }
    };

    private View.OnClickListener goToLocationSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Re-enables both buttons before leaving for the location settings screen, so they
            // work when the user comes back to this page.
            enableClickButton(button);
            enableClickButton(buttonOption);

            if(getActivity() != null) {
                getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }
    };

    private final View.OnClickListener goToAppSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            enableClickButton(button);
            enableClickButton(buttonOption);

            if (getActivity() != null) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds a package URI for this app so the details settings page opens on this
                // app's own entry.
                Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            }
        }
    };

    /**
     * Close action of the location dialog; it only restores the buttons that the main button
     * disabled.
     */
    private View.OnClickListener closeDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            enableClickButton(button);
            enableClickButton(buttonOption);
        }
    };

    private void requestDeviceLinkChallenge() {

        // Runs on an AsyncTask background thread so the internet check does not block the UI; with
        // a gateway connection present, the devices call sends the stored username and hashed
        // password, and its response carries the device link challenge.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (hasInternetAccess()) {
                    if (App.getInstance() != null && App.getInstance().getGatewayConnection() != null) {

                        GatewayConnection gatewayConnection = App.getInstance().getGatewayConnection();

                        // get device link challenge from server
                        EasyOnlineRequestHandler.requestDevices(
                                gatewayConnection.getUsername(),
                                gatewayConnection.getHashedPassword(),
                                new Response.Listener<EasyOnlineDevicesResponse>() {
                                    @Override
                                    public void onResponse(EasyOnlineDevicesResponse easyOnlineDevicesResponse) {
                                        if (setupHandler != null) {
                                            // The challenge is stored on the setup handler before
                                            // the pairing page is loaded, so later steps can read
                                            // it from there.
                                            setupHandler.setDeviceLinkChallenge(easyOnlineDevicesResponse.getDeviceLinkChallenge());
                                            setupHandler.loadDeviceSetupPage(new DeviceSetupFlowPairingFragment());

                                            enableClickButton(button);
                                            enableClickButton(buttonOption);

                                            Log.d(TAG, "Response requestDeviceLinkChallenge: " + setupHandler.getDeviceLinkChallenge());
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(final VolleyError error) {
                                        // Buttons come back on any Volley error; the HTTP status
                                        // is logged only when the error carries a network
                                        // response, which connection failures and timeouts lack.
                                        enableClickButton(button);
                                        enableClickButton(buttonOption);

                                        if (error != null && error.networkResponse != null) {
                                            Log.d(TAG, "CHECK STATUS CODE ERROR requestDeviceLinkChallenge: " + error.networkResponse.statusCode);
                                        }
                                    }
                                });
                    }

                } else {
                    // This branch runs on the background thread, so the button changes and the
                    // dialog are posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            enableClickButton(button);
                            enableClickButton(buttonOption);

                            if (getActivity() != null) {
                                showMessageDialog(
                                        getActivity().getString(R.string.state_no_connection),
                                        getActivity().getString(R.string.dialog_content_wifi_no_internet_access_error),
                                        getActivity().getString(R.string.dialog_ok),
                                        null,
                                        null,
                                        null);
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * From API 23 the fragment's own requestPermissions is used, so the answer reaches this
     * fragment's onRequestPermissionsResult; older versions go through ActivityCompat on the
     * hosting activity.
     */
    public void checkLocationPermission() {
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }
    }
}
