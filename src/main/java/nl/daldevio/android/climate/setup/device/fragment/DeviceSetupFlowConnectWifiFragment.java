/*
 * Links a newly configured device to the user's account, retrying until it succeeds or a 90-second
 * window runs out. onAttach leaves the configuration network and starts the timer, and
 * onActivityCreated sends the first link request. Failed requests post retries on the main-thread
 * handler, and each retry first checks the stop and timeout flags. On success, the returned name,
 * identifier and token are written to the app's shared GatewayConnection and the add-name page is
 * loaded. onPause clears pending retries and the timer, and onResume starts a fresh window and
 * request.
 */
package nl.daldevio.android.climate.setup.device.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.data.ClimateDeviceDataSource;
import nl.daldevio.android.climate.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.climate.wifi.WifiBinder;
import nl.daldevio.android.climate.wifi.WifiConfigurationOperation;
import nl.daldevio.android.climate.wifi.WifiConfigurationResult;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.enums.ClimateModelEnum;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTokenModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class DeviceSetupFlowConnectWifiFragment extends BaseDeviceSetupFlowFragment {

    private static final String TAG = DeviceSetupFlowConnectWifiFragment.class.getSimpleName();

    /**
     * Bound to the main looper, so the timeout and retry runnables run on the UI thread and can
     * all be cleared in one call in onPause.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True between onPause and the next onResume. While set, new link attempts and late responses
     * are both ignored.
     */
    private boolean stopRequest = false;

    /**
     * One-element holder for the last HTTP status seen, starting at 1, which means no HTTP status
     * has been recorded yet. It is read only when the timeout dialog picks its message. It is
     * never reset, so a later timeout with no new HTTP error reuses the old code.
     */
    private Integer[] statusErrorCode = {1};

    /**
     * Set by the delayed runnable, but only acted on at the next linkDeviceToAccount call. The
     * dialog therefore appears at the first retry after 90 seconds, not at exactly 90 seconds.
     */
    private boolean isTimeOut;

    /**
     * The timeout branch has already cleared isTimeOut, so this opens a new 90-second window
     * before linking again.
     */
    private View.OnClickListener retryLinkDeviceToAccount = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkTimeOutRequest();
            linkDeviceToAccount();
        }
    };

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.  The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_base, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        image = (ImageView) view.findViewById(R.id.imageSetup);
        title = (TextView) view.findViewById(R.id.titleSetup);
        description = (TextView) view.findViewById(R.id.descriptionSetup);
        button = (Button) view.findViewById(R.id.buttonSetup);
        spinner = (ProgressBar) view.findViewById(R.id.progressBarSetup);

        // WifiBinder needs an activity, so the unbind step is skipped when the fragment has none.
        if (getActivity() != null) {
            WifiBinder.unbindWifi(getActivity());
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");

        // The timer starts here, before onActivityCreated sends the first request, so the first
        // attempt already counts against the 90-second window.
        configurationHandler.disconnectFromConfigurationNetwork(true);
        checkTimeOutRequest();
    }

    /**
     * Called when the fragment's activity has been created and this
     * fragment's view hierarchy instantiated.  It can be used to do final
     * initialization once these pieces are in place, such as retrieving
     * views or restoring state.  It is also useful for fragments that use
     * {@link #setRetainInstance(boolean)} to retain their instance,
     * as this callback tells the fragment when it is fully associated with
     * the new activity instance.  This is called after {@link #onCreateView}
     * and before {@link #onViewStateRestored(Bundle)}.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.w(TAG, "onActivityCreated");

        // The first link attempt. onResume relinks only if a pause set stopRequest, so this
        // request is not sent twice.
        linkDeviceToAccount();
    }

    private void checkTimeOutRequest() {
        // 90000 ms is 90 seconds. Calling this again while an older runnable is still pending
        // leaves both timers active.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isTimeOut = true;
            }
        }, 90000);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
        // Only true after a pause. Reset the flag first, because linkDeviceToAccount returns
        // immediately while it is set.
        if (stopRequest) {
            stopRequest = false;
            checkTimeOutRequest();
            linkDeviceToAccount();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes pending retries and timers, and stopRequest also drops in-flight responses. On
        // resume, stopRequest is reset and linking starts again with a new timeout window.
        handler.removeCallbacksAndMessages(null);
        stopRequest = true;
    }

    private void updateView() {
        toolbar.setNavigationIcon(null);
        title.setText(R.string.setup_device_connect_wifi_title);
        description.setText(R.string.setup_device_connect_wifi_description);
        button.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);

        int resourceId = R.drawable.image_setup_fan_wifi;
        if (deviceType != null) {
            if (deviceType.equals(AuthGatewayTypeEnum.Heater)) {
                resourceId = R.drawable.image_setup_heater_wifi;
            } else if (deviceType.equals(AuthGatewayTypeEnum.Dehumidifier)) {
                resourceId = R.drawable.image_setup_dehumidifier_wifi;
            } else if (deviceType.equals(AuthGatewayTypeEnum.HeaterFan)) {
                resourceId = R.drawable.image_setup_heater_fan_wifi;
            } else if (deviceType.equals(AuthGatewayTypeEnum.InfraredHeater)) {
                resourceId = R.drawable.image_setup_infrared_heater_wifi;
            } else if (deviceType.equals(ClimateModelEnum.TristarAirco)) {
                resourceId = R.drawable.image_setup_tristar_airco_wifi;
            } else if (deviceType.equals(ClimateModelEnum.PrincessAirco)) {
                resourceId = R.drawable.image_setup_princess_airco_wifi;
            } else if (deviceType.equals(AuthGatewayTypeEnum.Purifier)) {
                resourceId = R.drawable.image_setup_purifier_wifi;
            } else if (deviceType.equals(AuthGatewayTypeEnum.AirCooler)) {
                resourceId = R.drawable.image_setup_air_cooler_wifi;
            } else {
                resourceId = R.drawable.image_setup_fan_wifi;
            }
        }
        image.setImageResource(resourceId);
    }

    @Override
    public void onWifiConfigurationResult(WifiConfigurationOperation operation, WifiConfigurationResult result) {
        // A disconnect or a reappearing network is only logged here, so it does not interrupt
        // linking. All other results go to the base class handling.
        switch (result) {
            case DISCONNECTED:
                Log.w(TAG, "DISCONNECTED");
                break;

            case ERROR_NETWORK_REAPPEARED:
                Log.d(TAG, "Network reappeared");
                break;

            default:
                super.onWifiConfigurationResult(operation, result);
                break;
        }
    }

    private void linkDeviceToAccount() {
        // A retry that was posted before onPause but ran anyway stops here.
        if (stopRequest) {
            Log.w(TAG, "Stop requested, not continuing..");
            return;
        }

        // While the window is open, send another request. Once it has expired, the else branch
        // shows the error dialog instead.
        if (!isTimeOut) {
            Log.d(TAG, "-- Link device to account request");
            final GatewayConnection connection = App.getInstance().getGatewayConnection();

            // The MAC address and the challenge and its response come from the setup handler,
            // which gathered them during the earlier setup steps.
            EasyOnlineRequestHandler.linkApplianceToAccountWithChallenge(connection.getUsername(), connection.getHashedPassword(),
                    Utils.getDeviceType(deviceType),
                    setupHandler.getMacAddress(), setupHandler.getDeviceLinkChallenge(), setupHandler.getDeviceLinkChallengeResponse(),
                    new Response.Listener<AuthGatewayTokenModel>() {
                        @Override
                        public void onResponse(AuthGatewayTokenModel response) {
                            // A response that arrives after a pause is dropped. onResume sends a
                            // new request, which avoids moving to the next page while the fragment
                            // is not resumed.
                            if (stopRequest) {
                                Log.w(TAG, "Stop requested, not handling..");
                                return;
                            }

                            Log.w(TAG, "RESPONSE: " + response);
                            // The connection is shared through App. The add-name page fills its
                            // text field from this name and uses this identifier to find the
                            // stored device.
                            connection.setName(response.getName());
                            connection.setIdentifier(response.getIdentifier());
                            connection.setAuthToken(response.getToken());

                            ClimateDevice device = new ClimateDevice(connection.getIdentifier(), connection.getName());
                            // requireActivity throws if the fragment is detached. The stopRequest
                            // check above normally rules that out, because pause comes before
                            // detach.
                            requireActivity().setResult(6);
                            ClimateDeviceDataSource clmDataSource = App.getInstance().getDeviceDataSource();
                            // With no data source, the device is not stored, but the connection
                            // still holds its identifier and token.
                            if (clmDataSource != null) {
                                clmDataSource.addDevice(device);
                            }

                            showDeviceSetupAddName();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            Log.w(TAG, "** ERROR: " + error);
                            if (stopRequest) {
                                Log.w(TAG, "Stop requested, not handling..");
                                return;
                            }

                            if (error != null && error.networkResponse != null) {
                                // Recorded so that, once the window expires, the dialog can choose
                                // between the 503, 404 and generic-code messages.
                                statusErrorCode[0] = error.networkResponse.statusCode;

                                // 404 and 503 are retried every 2 seconds. Other HTTP errors wait
                                // 6 seconds, and non-HTTP errors wait 1 second.
                                if (error.networkResponse.statusCode == 404 ||
                                        error.networkResponse.statusCode == 503) {
                                    Log.d(TAG, "Device unreachable, will check again...");
                                    handler.postDelayed(() -> linkDeviceToAccount(), 2000);
                                } else {
                                    Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                                    // add delay to send retry to link device to account
                                    handler.postDelayed(() -> linkDeviceToAccount(), 6000);
                                }
                            } else {
                                // statusErrorCode is left unchanged here, so the dialog shows the
                                // last HTTP status seen, or the generic message if none was seen.
                                Log.d(TAG, "Not an HTTP error; retrying...");
                                // add delay to send retry to link device to account
                                handler.postDelayed(() -> linkDeviceToAccount(), 1000);
                            }
                        }
                    });
        } else {
            // Cleared before the dialog so that Retry can link again. Retry also restarts the
            // timer.
            isTimeOut = false;
            if (getActivity() != null) {
                // A 503 offers only OK, which runs restartSetup. The message includes the device
                // type and the Wi-Fi network name.
                if (statusErrorCode[0] == 503) {
                    showMessageDialog(getActivity().getString(R.string.dialog_request_error_device_setup_503_title),
                            getActivity().getString(R.string.dialog_request_error_device_setup_503_message,
                                    deviceType.toString(), setupHandler.getWifiNetworkName()),
                            getActivity().getString(R.string.dialog_ok), null, restartSetup, null);
                } else {
                    String message;
                    // Example: the last status was 404, so the message shows "404". If only
                    // network errors occurred, the value is still 1 and the generic text is used.
                    // A value such as 500 uses the message that includes the code.
                    if (statusErrorCode[0] == 404) {
                        message = getActivity().getString(R.string.dialog_request_error_device_unreachable_message, statusErrorCode[0].toString());
                    } else if (statusErrorCode[0] == 1) {
                        message = getActivity().getString(R.string.dialog_message_setup_generic_request_error);
                    } else {
                        message = getActivity().getString(R.string.dialog_request_error_message, statusErrorCode[0].toString());
                    }

                    showMessageDialog(getActivity().getString(R.string.dialog_title_server_error),
                            message, getActivity().getString(R.string.dialog_retry), getActivity().getString(R.string.dialog_back),
                            retryLinkDeviceToAccount, restartSetup);
                }
            }
        }
    }

    private void showDeviceSetupAddName() {
        // setupHandler may be null here, and then no page is loaded.
        if (setupHandler != null) {
            setupHandler.loadDeviceSetupPage(new DeviceSetupFlowAddNameFragment());
        }
    }
}
