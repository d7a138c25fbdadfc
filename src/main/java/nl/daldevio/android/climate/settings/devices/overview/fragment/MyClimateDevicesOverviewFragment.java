/*
 * Lists the account's climate devices fetched from the remote service, and leads to a device's
 * settings or to the device setup flow. onCreateView builds the list with an empty adapter, sets
 * the toolbar and starts the request. On success the sorted device array fills the adapter and
 * updateView fades out the loading layout. On failure a retry/cancel dialog appears, and its retry
 * sends the same request again. Taps are sorted by the row's view tag: an AuthGatewayModel opens
 * settings, anything else stops the WebSocketService and starts setup, and a setup result of
 * RESULT_SETUP_NEW_DEVICE starts setup again.
 */
package nl.daldevio.android.climate.settings.devices.overview.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.settings.devices.details.MyClimateDevicesSettingsFragment;
import nl.daldevio.android.climate.settings.devices.overview.adapter.MyClimateDevicesSelectAdapter;
import nl.daldevio.android.climate.setup.device.activity.DeviceSetupFlowActivity;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.climate.ui.ViewAnimationHelper;
import nl.daldevio.android.climate.websocket.WebSocketService;
import nl.daldevio.android.climate.main.MainActivity;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.response.EasyOnlineDevicesResponse;

public class MyClimateDevicesOverviewFragment extends OverlayFragment {

    private static final String TAG = "MyClimateDevicesOverviewFragment";

    /**
     * Key under which the selected device is stored in the settings fragment's arguments, so
     * whatever reads those arguments needs this same key.
     */
    public static final String AUTH_GATEWAY_DEVICE_KEY = "auth_gateway_device_key";

    private Context context;

    private View loadingView;
    private RecyclerView deviceList;
    private MyClimateDevicesSelectAdapter adapter;

    /**
     * Stays null until the first successful response, and updateView reads null as still loading;
     * once set it is a fixed-size list backed by the response array and sorted in place.
     */
    private List<AuthGatewayModel> authGatewayList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_climate_devices_overview, container, false);

        // Context from the inflated view, used later for the adapter, the error dialog strings and
        // the setup intent.
        context = rootView.getContext();

        loadingView = rootView.findViewById(R.id.loadingLayout);
        deviceList = rootView.findViewById(R.id.deviceList);

        // Starts empty so the list shows no rows until the response hands devices to
        // setAuthGatewayList.
        adapter = new MyClimateDevicesSelectAdapter(context, new ArrayList<>(), deviceClickListener);

        deviceList.setAdapter(adapter);
        deviceList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        updateToolbarView();
        // The request is sent on every view creation, so a recreated view fetches the list again.
        getAuthGatewayList();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before the list has arrived this does nothing, so the loading layout keeps whatever
        // visibility it has.
        updateView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_SETUP_NEW_DEVICE from the launched activity reopens the device setup flow.
        if (resultCode == MainActivity.RESULT_SETUP_NEW_DEVICE) {
            showDeviceSetup();
        }
    }

    private void updateToolbarView() {
        if (getActivity() != null) {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            ToolbarHelper.setTitle(toolbar, R.string.my_climate_devices_title);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    private void updateView() {
        // The local int shadows the loadingView field: it is VISIBLE while the list is null and
        // GONE once it is loaded.
        int loadingView = authGatewayList == null ? View.VISIBLE : View.GONE;

        // Only the loaded case is handled, so in practice the only change made here is a fade to
        // GONE.
        if (authGatewayList != null) {
            // Animates only when the target differs from the current state, e.g. a second onResume
            // after the fade finds GONE == GONE and does nothing.
            if (this.loadingView != null && loadingView != this.loadingView.getVisibility()) {
                // The anonymous Runnable can only capture a final copy of the computed visibility.
                final int loadingViewVisibility = loadingView;
                // The fade runs from the view's message queue rather than directly inside this
                // call.
                this.loadingView.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewAnimationHelper.fadeViewBetweenVisibleAndGone(MyClimateDevicesOverviewFragment.this.loadingView, loadingViewVisibility);
                    }
                });
            }

        }
    }

    private void getAuthGatewayList() {
        // Without the application instance or a gateway connection no request is sent, so the list
        // stays null and the loading layout stays as it is.
        if (App.getInstance() != null && App.getInstance().getGatewayConnection() != null) {
            GatewayConnection localConnection = App.getInstance().getGatewayConnection();

            EasyOnlineRequestHandler.requestDevices(
                    localConnection.getUsername(), localConnection.getHashedPassword(),
                    new Response.Listener<EasyOnlineDevicesResponse>() {
                        @Override
                        public void onResponse(EasyOnlineDevicesResponse response) {
                            // Collections.sort compiles only because AuthGatewayModel is
                            // Comparable, so the row order follows its compareTo.
                            authGatewayList = Arrays.asList(response.getClimateDevices());
                            Collections.sort(authGatewayList);
                            adapter.setAuthGatewayList(authGatewayList);
                            updateView();

                            Log.v(TAG, "authGatewayList size: " + authGatewayList.size());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // With a network response the text is the status code, a newline, then
                            // the error message or, if that is null, toString(). Without one it is
                            // only toString(), and a null error leaves it empty.
                            String message = "";
                            if (error != null) {
                                if (error.networkResponse != null) {
                                    message += error.networkResponse.statusCode + "\n";
                                    message += error.getMessage() != null ? error.getMessage() : error.toString();
                                } else {
                                    message += error.toString();
                                }
                                Log.d(TAG, "ERROR GetAuthGatewayList: " + error);
                            }

                            // Retry runs getAuthGatewayListRetry, which repeats the whole request;
                            // cancel gets onBackClickedDialog.
                            showMessageDialog(context.getString(R.string.request_error_title),
                                    context.getString(R.string.request_error_message, message),
                                    context.getString(R.string.dialog_retry), context.getString(R.string.dialog_cancel),
                                    getAuthGatewayListRetry, onBackClickedDialog);

                        }
                    });
        }
    }

    /**
     * A null device still opens a settings fragment, just with no arguments.
     */
    private void showDeviceSettingsFragment(AuthGatewayModel selectedDevice) {
        MyClimateDevicesSettingsFragment deviceSettingsFragment = new MyClimateDevicesSettingsFragment();

        if (selectedDevice != null) {
            Bundle arguments = new Bundle();
            arguments.putSerializable(AUTH_GATEWAY_DEVICE_KEY, selectedDevice);
            deviceSettingsFragment.setArguments(arguments);
        }

        loadFragment(deviceSettingsFragment);
    }

    private void showDeviceSetup() {
        Intent deviceSetupIntent = new Intent(context, DeviceSetupFlowActivity.class);
        // requestCode 0 is never checked; onActivityResult looks only at the resultCode.
        deviceSetupIntent.putExtra("add_my_climate_device", true);
        startActivityForResult(deviceSetupIntent, 0);
        // Replaces the default transition so the setup screen slides in from the bottom.
        getActivity().overridePendingTransition(R.anim.dec_slide_in_from_bottom, R.anim.nothing);
    }

    //////////////
    // LISTENERS
    //////////////

    private View.OnClickListener deviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A row tagged with an AuthGatewayModel opens its settings; an untagged or differently
            // tagged row starts adding a new device.
            if (v.getTag() != null && v.getTag() instanceof AuthGatewayModel) {
                AuthGatewayModel deviceModel = (AuthGatewayModel) v.getTag();

                showDeviceSettingsFragment(deviceModel);
            } else {
                if (getActivity() != null) {
                    // The WebSocketService is stopped before the setup flow is launched.
                    getActivity().stopService(new Intent(getActivity(), WebSocketService.class));
                    showDeviceSetup();
                }
            }
        }
    };

    private View.OnClickListener getAuthGatewayListRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getAuthGatewayList();
        }
    };

}
