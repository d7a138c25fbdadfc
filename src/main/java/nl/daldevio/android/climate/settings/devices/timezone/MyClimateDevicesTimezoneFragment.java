/*
 * Shows and updates the time zone configured on one climate device. onCreate reads the device
 * model and gateway connection from the arguments, and onCreateView puts the device name into the
 * header. Each onResume requests the current time zone and shows it, or the unknown string on
 * failure. Tapping the synchronize row shows loading progress, converts the phone's default zone
 * to a Joda DateTimeZone and sends it. Success shows the zone ID the response returns, while a
 * failure or an unconvertible zone closes the progress and shows an error dialog.
 */
package nl.daldevio.android.climate.settings.devices.timezone;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.TimeZone;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.cleaner.timezone.response.TimeZoneResponse;
import nl.daldevio.android.link.library.climate.base.ClimateRequestHandler;
import nl.daldevio.android.link.library.climate.device.DeviceSettings;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;

import org.joda.time.DateTimeZone;

public class MyClimateDevicesTimezoneFragment extends OverlayFragment {

    private static final String TAG = "MyClimateDevicesTimezoneFragment";

    private AuthGatewayModel authGateway;

    private TextView timezoneHeader;
    private TextView timezoneValue;

    private GatewayConnection localConnection;

    private View synchronizeRow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Callers must store the device and connection under "auth_gateway_key" and
            // "gateway_connection_key"; a missing key leaves that field null.
            authGateway = (AuthGatewayModel) getArguments().getSerializable("auth_gateway_key");
            localConnection = (GatewayConnection) getArguments().getSerializable("gateway_connection_key");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_climate_devices_timezone, container, false);

        timezoneHeader = rootView.findViewById(R.id.timezoneHeader);
        timezoneValue = rootView.findViewById(R.id.timezoneValue);
        synchronizeRow = rootView.findViewById(R.id.synchronizeRow);

        synchronizeRow.setOnClickListener(synchronizeClickListener);

        updateToolbarView();
        // Runs after the views are found, since it writes into timezoneHeader.
        updateView();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetched on every resume, so the shown value is refreshed when the user returns to this
        // screen.
        getTimezoneSettings();
    }

    private void updateToolbarView() {
        if (getActivity() != null) {
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            ToolbarHelper.setTitle(toolbar, R.string.time_zone);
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
        if (getActivity() != null) {
            // Falls back to the unknown string when no device model was passed in.
            String deviceName = authGateway != null ? authGateway.getName() : getActivity().getString(R.string.unknown);
            timezoneHeader.setText(getActivity().getString(R.string.climate_settings_time_zone_header, deviceName));
        }
    }

    private void getTimezoneSettings() {
        // With no attached activity or no connection, no request is sent and timezoneValue keeps
        // its layout text.
        if (getActivity() != null && localConnection != null) {
            ClimateRequestHandler.getTimezoneSettings(authGateway.getType(), localConnection,
                    new Response.Listener<DeviceSettings>() {
                        @Override
                        public void onResponse(DeviceSettings response) {
                            timezoneValue.setText(response.getTimezone());
                            Log.w(TAG, "Get Timezone response: " + response.getTimezone());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed read shows the unknown string instead of a stale or empty
                            // value.
                            timezoneValue.setText(R.string.unknown);
                            if (error != null && error.networkResponse != null) {
                                Log.v(TAG, "Error status getTimezone: " + error.networkResponse.statusCode);
                            } else {
                                Log.v(TAG, "ERROR RESPONSE GET TIMEZONE: " + error);
                            }
                        }
                    });
        }
    }

    /**
     * The connection parameter shadows the field of the same name; the synchronize listener passes
     * that field in.
     */
    private void setTimezoneSettings(GatewayConnection localConnection, DateTimeZone dateTimeZone) {
        if (getActivity() != null && localConnection != null) {
            ClimateRequestHandler.setTimezoneSettings(authGateway.getType(), localConnection, dateTimeZone,
                    new Response.Listener<TimeZoneResponse>() {
                        @Override
                        public void onResponse(TimeZoneResponse response) {
                            // The loading dialog is dismissed in both callbacks, so the progress
                            // shown by the synchronize tap is closed whichever way the request
                            // ends.
                            dismissLoadingDialog();
                            // Shows the zone ID from the response, not the one that was sent.
                            timezoneValue.setText(response.getTimeZone().getID());
                            Log.d(TAG, "Set Timezone response: " + response.getTimeZone());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissLoadingDialog();

                            if (getActivity() != null) {
                                showMessageDialog(getActivity().getString(R.string.error), getActivity().getString(R.string.dialog_message_setup_generic_request_error),
                                        null, getActivity().getString(R.string.dialog_close), null, null);
                            }

                            if (error != null && error.networkResponse != null) {
                                Log.v(TAG, "Error status setTimezone: " + error.networkResponse.statusCode);
                            } else {
                                Log.v(TAG, "ERROR RESPONSE SET TIMEZONE: " + error);
                            }
                        }
                    });
        }
    }

    private View.OnClickListener synchronizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (getActivity() != null) {
                // Progress appears only while attached; it is closed by either request callback or
                // by the catch below.
                showLoadingProgress(null, getActivity().getString(R.string.loading));
            }

            DateTimeZone dateTimeZone;
            try {
                // DateTimeZone.forID throws IllegalArgumentException for an ID that Joda-Time does
                // not recognise, which the catch turns into the error dialog.
                dateTimeZone = DateTimeZone.forID(TimeZone.getDefault().getID());
            } catch (IllegalArgumentException e) {
                dismissLoadingDialog();
                if (getActivity() != null) {
                    showMessageDialog(getActivity().getString(R.string.error), getActivity().getString(R.string.dialog_message_setup_generic_request_error),
                            null, getActivity().getString(R.string.dialog_close), null, null);
                }
                Log.v(TAG, "Unknown default time zone: " + e);
                // Returns so that no set request is sent without a valid zone.
                return;
            }
            setTimezoneSettings(localConnection, dateTimeZone);
        }
    };

}
