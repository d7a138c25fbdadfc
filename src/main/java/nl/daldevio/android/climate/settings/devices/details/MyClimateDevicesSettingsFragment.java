/*
 * Runs the settings screen for one linked climate device. It shows the device's image, type,
 * identifier, firmware version and timezone, and lets the user rename the device, set the local
 * safety warning, mute, clock format and push notifications, reset a purifier filter, or unlink
 * the device. onCreate reads the gateway model from the arguments and builds a private copy of the
 * app's gateway connection aimed at that device. onViewCreated binds the views and starts the
 * notification fetch, and onResume fetches version and timezone and listens for local broadcasts
 * that reload the device. Mute, clock format and filter reset are sent at once as a patch between
 * a deep clone and the current device, while name and notification edits are kept in fields until
 * saveDeviceSettings sends them, the rename first.
 */
package nl.daldevio.android.climate.settings.devices.details;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.control.base.ClimateStateUpdate;
import nl.daldevio.android.climate.control.base.DeviceChangedCallBack;
import nl.daldevio.android.climate.data.ClimateDeviceDataSource;
import nl.daldevio.android.climate.device.DeviceHelper;
import nl.daldevio.android.climate.device.DeviceHelpers;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.settings.devices.timezone.MyClimateDevicesTimezoneFragment;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.climate.ui.ViewAnimationHelper;
import nl.daldevio.android.climate.util.CloneUtil;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.climate.websocket.message.WebSocketResponse;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.base.device.enums.ClockFormat;
import nl.daldevio.android.link.library.climate.base.ClimateRequestHandler;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.DeviceSettings;
import nl.daldevio.android.link.library.climate.device.enums.ClimateModelEnum;
import nl.daldevio.android.link.library.climate.device.state.AirCoolerState;
import nl.daldevio.android.link.library.climate.device.state.AirconditionerState;
import nl.daldevio.android.link.library.climate.device.state.HeaterFanState;
import nl.daldevio.android.link.library.climate.device.state.InfraredHeaterState;
import nl.daldevio.android.link.library.climate.device.state.PurifierState;
import nl.daldevio.android.link.library.climate.device.types.InfraredHeater;
import nl.daldevio.android.link.library.climate.device.types.Purifier;
import nl.daldevio.android.link.library.climate.device.version.ClimateVersion;
import nl.daldevio.android.link.library.easyonline.v1.authentication.linksetup.response.DevicePackage;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;
import nl.daldevio.android.notification.library.main.HWNotificationManager;
import nl.daldevio.android.notification.library.request.appliance.NotificationsSettingsResponse;
import nl.daldevio.android.notification.library.request.base.NotificationRequestHandler;

/**
 * Inherits from OverlayFragment the dialog, progress, back and fragment-loading helpers it calls,
 * such as showMessageDialog, showLoadingProgress, dismissLoadingDialog, onBackClickedDialog and
 * loadFragment.
 */
public class MyClimateDevicesSettingsFragment extends OverlayFragment {

    private static final String TAG = MyClimateDevicesSettingsFragment.class.getSimpleName();

    /**
     * Notification type keys as they appear in the server's list of enabled notifications. Each
     * notification toggle adds or removes exactly one of these in updateNotificationList.
     */
    public static final String PURIFIER_FILTER_CHECK = "airpurifier_filter_check";
    public static final String PURIFIER_FILTER_LOW = "airpurifier_filter_low";
    public static final String AIR_COOLER_NO_WATER = "aircooler_no_water";

    /**
     * Argument keys under which showTimezoneFragment hands the gateway model and the device-scoped
     * connection to the timezone screen.
     */
    public static final String AUTH_GATEWAY_KEY = "auth_gateway_key";
    public static final String GATEWAY_CONNECTION_KEY = "gateway_connection_key";

    /**
     * Taken from the inflated view in onViewCreated, and used for toasts, string lookups and
     * broadcast registration. It is null until the view exists.
     */
    private Context context;

    /**
     * Overlay that fades out 200 ms after the notification settings arrive; see
     * updateNotificationsView.
     */
    private View loadingView;

    private EditText name;
    private TextView type;
    private ImageView icon;
    private ProgressBar loadingSoftware;
    private TextView software;
    private TextView identifier;
    private View timezoneRow;
    private ImageView rightArrow;
    private ProgressBar loadingTimezone;
    private TextView timezone;
    private View deviceOptionsRow;
    private View warningRow;
    private SwitchButton warningToggle;
    private View clockFormatRow;
    private View clockFormatDivider;
    private AppCompatRadioButton hourFormat12;
    private AppCompatRadioButton hourFormat24;
    private View muteRow;
    private View muteDivider;
    private SwitchButton muteToggle;
    private View notificationsRow;
    private View airPurifierNotificationRows;
    private SwitchButton filterLifeToggle;
    private SwitchButton filterReplaceToggle;
    private View airCoolerNotificationRows;
    private SwitchButton noWaterToggle;
    private AppCompatButton resetPurifierFilterButton;
    private AppCompatButton deleteDeviceButton;

    /**
     * Gateway model read from the fragment arguments. When it is null, most of the screen keeps
     * its layout defaults and every request guarded by it is skipped.
     */
    private AuthGatewayModel authGateway;
    /**
     * Deep copy of the app-wide connection with its auth token cleared and its identifier set to
     * this device. Rename, unlink, version and timezone requests all use it, and each of them does
     * nothing while it is null.
     */
    private GatewayConnection localConnection;
    /**
     * Device model looked up by identifier in the app's data source, and looked up again on each
     * state broadcast. It can be null, and so can its state, which is why every read of the state
     * is guarded.
     */
    private ClimateDevice device;
    /**
     * Name at open versus the name currently in the edit field. saveDeviceSettings treats any
     * difference between them as a pending rename.
     */
    private String currentDeviceName;
    private String updatedDeviceName;
    /**
     * Server snapshot of enabled notifications and the copy the toggles edit. Both stay null until
     * the notification fetch succeeds, and save compares them with List.equals, so order matters.
     */
    private List<String> currentNotificationsList;
    private List<String> updateNotificationList;

    /**
     * Host activity seen through the state-update interface. It receives every device patch this
     * screen produces.
     */
    private ClimateStateUpdate<ClimateDevice> stateUpdate;

    /**
     * Casts the host to the state-update interface. The generic argument is erased at runtime, so
     * only the interface itself is checked; a host without it fails here with a ClassCastException
     * naming the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Unchecked cast: the ClimateDevice type argument cannot be verified at runtime.
            stateUpdate = (ClimateStateUpdate<ClimateDevice>) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "Activity must implement ClimateStateUpdate");
        }
    }

    /**
     * Same cast as the Activity overload, so stateUpdate holds the host whichever overload the
     * framework calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            stateUpdate = (ClimateStateUpdate<ClimateDevice>) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "Context must implement ClimateStateUpdate");
        }
    }

    /**
     * Resolves which device this screen edits and prepares a connection scoped to it, before any
     * view exists.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The caller stores the gateway model under this literal key. If the key is absent or
            // the value is not this type, authGateway stays null or the cast throws.
            authGateway = (AuthGatewayModel) getArguments().getSerializable("auth_gateway_device_key");
            if (authGateway != null) {
                // The data source may not know this identifier, in which case device stays null
                // and the view falls back to defaults.
                device = App.getInstance().getDeviceDataSource().getDevice(authGateway.getIdentifier());
                // Both names start equal, so saveDeviceSettings sees no rename until the user
                // edits the field.
                currentDeviceName = authGateway.getName();
                updatedDeviceName = currentDeviceName;

                // Cloning means the token and identifier changes below do not touch the connection
                // the rest of the app shares; a failed clone yields null and disables the device
                // requests.
                localConnection = CloneUtil.Companion.deepClone(App.getInstance().getGatewayConnection());
                if (localConnection != null) {
                    // The copy carries no auth token and is addressed to this device's identifier.
                    // Every request made through localConnection in this class targets this
                    // device.
                    localConnection.setAuthToken(null);
                    localConnection.setIdentifier(authGateway.getIdentifier());
                }
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_climate_devices_settings, container, false);
    }

    /**
     * Binds all views, wires their listeners, starts the asynchronous notification fetch and fills
     * the screen from authGateway and device.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cached so listeners and network callbacks can build toasts and read strings after this
        // method returns.
        context = view.getContext();

        loadingView = view.findViewById(R.id.loadingLayout);
        name = (EditText) view.findViewById(R.id.name);
        type = (TextView) view.findViewById(R.id.type);
        icon = (ImageView) view.findViewById(R.id.icon);
        // The editor listener only hides the keyboard; the text watcher mirrors every edit,
        // including programmatic ones, into updatedDeviceName.
        name.setOnEditorActionListener(deviceNameListener);
        name.addTextChangedListener(watcher);
        loadingSoftware = (ProgressBar) view.findViewById(R.id.loadingSoftware);
        software = (TextView) view.findViewById(R.id.software);
        identifier = (TextView) view.findViewById(R.id.identifier);
        timezoneRow = view.findViewById(R.id.timezoneRow);
        loadingTimezone = (ProgressBar) view.findViewById(R.id.loadingTimezone);
        timezone = (TextView) view.findViewById(R.id.timezone);
        // Made visible only once the timezone request answers, together with the timezone text.
        rightArrow = (ImageView) view.findViewById(R.id.rightArrow);

        deviceOptionsRow = view.findViewById(R.id.deviceOptionsRow);
        warningRow = view.findViewById(R.id.warningRow);
        warningToggle = (SwitchButton) view.findViewById(R.id.warningToggle);
        // This toggle writes straight to local settings and plays no part in saveDeviceSettings.
        warningToggle.setOnCheckedChangeListener(warningToggleListener);
        clockFormatRow = view.findViewById(R.id.clockFormatRow);
        clockFormatDivider = view.findViewById(R.id.clockFormatDivider);
        hourFormat12 = (AppCompatRadioButton) view.findViewById(R.id.hourFormat12);
        hourFormat24 = (AppCompatRadioButton) view.findViewById(R.id.hourFormat24);
        // Both radio buttons share one listener, which tells them apart by comparing the clicked
        // view with each field.
        hourFormat12.setOnClickListener(formatClockListener);
        hourFormat24.setOnClickListener(formatClockListener);
        muteRow = view.findViewById(R.id.muteRow);
        muteDivider = view.findViewById(R.id.muteDivider);
        muteToggle = (SwitchButton) view.findViewById(R.id.muteToggle);
        muteToggle.setOnCheckedChangeListener(muteToggleListener);
        notificationsRow = view.findViewById(R.id.notificationsRow);
        airPurifierNotificationRows = view.findViewById(R.id.airPurifierNotifications);
        filterLifeToggle = (SwitchButton) view.findViewById(R.id.filterLifeToggle);
        filterLifeToggle.setOnCheckedChangeListener(filterLifeToggleListener);
        filterReplaceToggle = (SwitchButton) view.findViewById(R.id.filterReplaceToggle);
        filterReplaceToggle.setOnCheckedChangeListener(filterReplaceToggleListener);
        airCoolerNotificationRows = view.findViewById(R.id.airCoolerNotifications);
        noWaterToggle = (SwitchButton) view.findViewById(R.id.noWaterToggle);
        noWaterToggle.setOnCheckedChangeListener(noWaterToggleListener);
        resetPurifierFilterButton = (AppCompatButton) view.findViewById(R.id.resetPurifierFilterButton);
        resetPurifierFilterButton.setOnClickListener(resetPurifierFilterListener);
        deleteDeviceButton = (AppCompatButton) view.findViewById(R.id.deleteDeviceButton);
        deleteDeviceButton.setOnClickListener(deleteDeviceListener);

        // Runs in the background. The notification toggles and the loading overlay are only
        // updated in its callback, after the rest of the screen is filled.
        getNotificationsSettings();

        updateToolbarView();
        // setText here fires the text watcher, which sets updatedDeviceName to the same gateway
        // name, so it still equals currentDeviceName.
        updateDeviceName();
        updateView();
    }

    /**
     * Version and timezone are requested again on each resume, so returning from the timezone
     * screen shows the current timezone. The receiver registered here is paired with the
     * unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        getSoftwareVersion();
        getTimezoneSettings();

        // Two actions report the connection status and two report device state updates; all four
        // go to homeFragmentBroadcastReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.homewizrd.climate.CONNECTED");
        filter.addAction("com.homewizrd.climate.CONNECT_FAILED");
        filter.addAction("com.daldevio.climate.STATE_RECEIVED");
        filter.addAction("com.daldevio.climate.PATCH_STATE_CHANGED");
        // Local broadcasts are delivered only within this app's process.
        LocalBroadcastManager.getInstance(context).registerReceiver(homeFragmentBroadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must mirror the registration in onResume; otherwise a second resume would register the
        // receiver again.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(homeFragmentBroadcastReceiver);
    }

    /**
     * Dispatches the four registered actions. Connection results show a toast; state updates
     * reload device from the data source and redraw the view.
     */
    private BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Handlers touch views and the context, so broadcasts that arrive after the fragment
            // has left its activity are dropped.
            if (intent.getAction() == null || getActivity() == null) return;
            switch (intent.getAction()) {
                case "com.homewizrd.climate.CONNECTED":
                    onConnected();
                    break;
                case "com.homewizrd.climate.CONNECT_FAILED":
                    // Error and response travel as serializable extras and are cast back here.
                    onConnectFailed((Throwable) intent.getSerializableExtra("error"),
                            (WebSocketResponse) intent.getSerializableExtra("response"));
                    break;
                case "com.daldevio.climate.STATE_RECEIVED":
                    // The data source holds the fresh state, so device is replaced by a new lookup
                    // rather than edited in place.
                    device = App.getInstance().getDeviceDataSource().getDevice(authGateway.getIdentifier());
                    updateView();

                    Log.d(TAG, "ACTION_STATE_RECEIVED: " + device);
                    break;
                case "com.daldevio.climate.PATCH_STATE_CHANGED":
                    device = App.getInstance().getDeviceDataSource().getDevice(authGateway.getIdentifier());
                    updateView();

                    Log.w(TAG, "---ACTION_PATCH_STATE_CHANGED: " + device);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Uses the activity's toolbar, not one in this layout. The title is the name at open and does
     * not follow edits.
     */
    private void updateToolbarView() {
        if (getActivity() == null) return;

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ToolbarHelper.setTitle(toolbar, currentDeviceName);
        // The navigation button runs the save path instead of a plain back, so leaving through it
        // sends any pending rename or notification edits first.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                saveDeviceSettings();
            }
        });
    }

    /**
     * Fills the edit field from the gateway model; see the note on the text watcher in
     * onViewCreated.
     */
    private void updateDeviceName() {
        if (authGateway != null) {
            name.setText(authGateway.getName());
        }
    }

    /**
     * Picks the image and label for the device, then shows the option rows that fit its gateway
     * type, or its model in the air conditioner case. It runs on open and again on every state
     * broadcast.
     */
    private void updateView() {
        if (authGateway == null) return;

        // The helper is chosen from the device's type or model, whichever Utils.getTypeOrModel
        // returns for it.
        DeviceHelper info = DeviceHelpers.get(Utils.getTypeOrModel(device));

        icon.setImageResource(info.getDeviceImageResource());
        type.setText(info.getDeviceNameResource());
        // Shows the part after the first slash: "group/12345" becomes "12345". Without a slash,
        // indexOf returns -1, the start becomes 0 and the whole identifier is shown.
        identifier.setText(authGateway.getIdentifier()
                .substring(authGateway.getIdentifier().indexOf("/") + 1));

        // Without a gateway type, only the image, label and identifier are filled.
        if (authGateway.getType() == null) return;

        // HeaterFan is handled by type, Airconditioner by model and the rest by type
        String model = "";
        // Defaults to the empty string so the contains checks below never see null.
        if (device != null && device.getModel() != null) model = device.getModel();

        // The options row appears for these gateway types, or for any device whose model contains
        // the air conditioner model value. For a plain Heater none of the inner branches match, so
        // only the warning toggle's state is set.
        if (authGateway.getType().equals(AuthGatewayTypeEnum.Heater) ||
                authGateway.getType().equals(AuthGatewayTypeEnum.HeaterFan) ||
                (model != null && model.contains(ClimateModelEnum.PrincessAirco.getValue())) ||
                authGateway.getType().equals(AuthGatewayTypeEnum.Purifier) ||
                authGateway.getType().equals(AuthGatewayTypeEnum.InfraredHeater) ||
                authGateway.getType().equals(AuthGatewayTypeEnum.AirCooler)) {
            deviceOptionsRow.setVisibility(View.VISIBLE);

            // Reads the stored per-device warning flag, which defaults to on; see isTurnOnWarning.
            warningToggle.setChecked(isTurnOnWarning());
            // HeaterFan is tested before the model check, so a HeaterFan whose model also matched
            // would still take this branch.
            if (authGateway.getType().equals(AuthGatewayTypeEnum.HeaterFan)) {
                muteRow.setVisibility(View.VISIBLE);
                boolean isSilent = false;
                if (device != null && device.getState() != null) {
                    // The state is cast to the class that matches the gateway type; a state of
                    // another class would throw here.
                    isSilent = ((HeaterFanState) device.getState()).deviceIsSilent();
                }
                // The mute toggle keeps its listener during this call. If the checked state
                // changes, muteToggleListener runs and sends a patch built from the value the
                // device already reports.
                muteToggle.setChecked(isSilent);
            } else if (model != null && model.contains(ClimateModelEnum.PrincessAirco.getValue())) {
                warningRow.setVisibility(View.GONE);

                muteRow.setVisibility(View.VISIBLE);
                boolean isSilent = false;
                if (device != null && device.getState() != null) {
                    isSilent = ((AirconditionerState) device.getState()).deviceIsSilent();
                }
                muteToggle.setChecked(isSilent);
            } else if (authGateway.getType().equals(AuthGatewayTypeEnum.Purifier)) {
                warningRow.setVisibility(View.GONE);
                muteRow.setVisibility(View.VISIBLE);
                boolean isMute = false;
                if (device != null && device.getState() != null) {
                isMute = ((PurifierState)device.getState()).deviceIsMute();
                }
                muteToggle.setChecked(isMute);

                notificationsRow.setVisibility(View.VISIBLE);
                airPurifierNotificationRows.setVisibility(View.VISIBLE);
                resetPurifierFilterButton.setVisibility(View.VISIBLE);
            } else if (authGateway.getType().equals(AuthGatewayTypeEnum.InfraredHeater)) {
                warningRow.setVisibility(View.VISIBLE);
                clockFormatDivider.setVisibility(View.VISIBLE);
                clockFormatRow.setVisibility(View.VISIBLE);
                ClockFormat clockFormat = ClockFormat.Hour24;
                if (device != null && device.getState() != null) {
                    clockFormat = ((InfraredHeaterState)device.getState()).getClockFormat();
                }
                updateClockFormat(clockFormat);
                muteDivider.setVisibility(View.VISIBLE);
                muteRow.setVisibility(View.VISIBLE);
                boolean isMuted = false;
                if (device != null && device.getState() != null) {
                    isMuted = ((InfraredHeaterState)device.getState()).deviceIsMuted();
                }
                muteToggle.setChecked(isMuted);
            } else if (authGateway.getType().equals(AuthGatewayTypeEnum.AirCooler)) {
                warningRow.setVisibility(View.GONE);
                muteRow.setVisibility(View.VISIBLE);
                boolean isSilent = false;
                if (device != null && device.getState() != null) {
                    isSilent = ((AirCoolerState) device.getState()).getMuted();
                }
                muteToggle.setChecked(isSilent);

                notificationsRow.setVisibility(View.VISIBLE);
                airCoolerNotificationRows.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks exactly one radio button for a known format. A null format is treated as Unknown,
     * which leaves both buttons as they are.
     */
    private void updateClockFormat(ClockFormat clockFormat) {
        if (clockFormat == null) clockFormat = ClockFormat.Unknown;
        switch (clockFormat) {
            case Unknown:
            default:
                break;
            case Hour24:
                hourFormat12.setChecked(false);
                hourFormat24.setChecked(true);
                break;
            case Hour12:
                hourFormat12.setChecked(true);
                hourFormat24.setChecked(false);
                break;
        }
    }

    /**
     * Fades the loading overlay out once the notification settings are loaded. If the list is
     * still null, or the overlay is already GONE, nothing is scheduled; for example, a loaded list
     * with the overlay VISIBLE starts a fade to GONE after 200 ms.
     */
    private void updateNotificationsView() {
        int visibility = (currentNotificationsList != null) ? View.GONE : View.VISIBLE;
        if (currentNotificationsList != null && loadingView != null && visibility != loadingView.getVisibility()) {
            final int loadingViewVisibility = visibility;
            Runnable visibilityUpdate = new Runnable() {
                @Override
                public void run() {
                    ViewAnimationHelper.fadeViewBetweenVisibleAndGone(loadingView, loadingViewVisibility);
                }
            };
            // The fade is posted on the overlay view with a 200 ms delay rather than run at once.
            loadingView.postDelayed(visibilityUpdate, 200);
        }
    }

    /**
     * On connected to channel
     */
    private void onConnected() {
        Toast.makeText(context, "Connected to the server", Toast.LENGTH_SHORT).show();
    }

    /**
     * On failed to connect to channel
     * @param e {@link Throwable} exception
     * @param response {@link WebSocketResponse} web socket response
     */
    private void onConnectFailed(Throwable e, WebSocketResponse response) {
        Toast.makeText(context, "Failed to connect to the server", Toast.LENGTH_SHORT).show();
    }

    /**
     * Create a diff (patch) with the updated device
     */
    private void sendDevicePatch(ClimateDevice oldDevice, ClimateDevice updatedDevice) {
        // Dropped silently when the fragment has no activity or no host interface. The old device
        // goes along with the patch so the host knows which device it applies to.
        if (getActivity() != null && stateUpdate != null) {
            // The patch is the difference between the current device and the edited clone, as
            // computed by LibObjectMapper.createPatch.
            stateUpdate.sendDevicePatch(oldDevice, LibObjectMapper.createPatch(oldDevice, updatedDevice));
        }
    }

    /**
     * True only when both the device and its state are present.
     */
    private boolean deviceIsAvailable() {
        return device != null && device.getState() != null;
    }

    /**
     * Stores the warning flag per device identifier in local settings and persists it at once;
     * nothing is sent to the device.
     */
    private SwitchButton.OnCheckedChangeListener warningToggleListener = new SwitchButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().put(authGateway.getIdentifier(), isChecked);
            App.getInstance().getSettings().storeSettings();
        }
    };

    /**
     * Edits a deep clone so the current device stays as the reference for the diff. The setter is
     * chosen by the clone's own type rather than the gateway type; for any other type the clone is
     * unchanged and the patch is still sent.
     */
    private SwitchButton.OnCheckedChangeListener muteToggleListener = new SwitchButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ClimateDevice updatedDevice = CloneUtil.Companion.deepClone(device);
            if (updatedDevice != null && updatedDevice.getState() != null) {
                switch (updatedDevice.getType()) {
                    case InfraredHeater:
                        ((InfraredHeaterState) updatedDevice.getState()).setMuted(isChecked);
                        break;
                    case Purifier:
                        ((PurifierState) updatedDevice.getState()).setMute(isChecked);
                        break;
                    case HeaterFan:
                        ((HeaterFanState) updatedDevice.getState()).setSilent(isChecked);
                        break;
                    case Airconditioner:
                        ((AirconditionerState) updatedDevice.getState()).setSilent(isChecked);
                        break;
                    case AirCooler:
                        ((AirCoolerState) updatedDevice.getState()).setMuted(isChecked);
                        break;
                    default:
                        break;
                }
                sendDevicePatch(device, updatedDevice);
            }
        }
    };

    /**
     * Adds or removes the filter-low key in the edited list, only for purifiers. The contains
     * checks keep the list free of duplicates. This relies on updateNotificationList having been
     * set by the notification fetch.
     */
    private SwitchButton.OnCheckedChangeListener filterLifeToggleListener = new SwitchButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (authGateway.getType()) {
                case Purifier:
                    // Order matters for save: with a server list [low, check], turning low off
                    // gives [check] and turning it on again gives [check, low], which does not
                    // equal the server list, so save treats it as a change.
                    if (!updateNotificationList.contains(PURIFIER_FILTER_LOW) && isChecked) {
                        updateNotificationList.add(PURIFIER_FILTER_LOW);
                    } else if (updateNotificationList.contains(PURIFIER_FILTER_LOW) && !isChecked) {
                        updateNotificationList.remove(PURIFIER_FILTER_LOW);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Same add and remove rules as the filter-life toggle, for the filter-check key.
     */
    private SwitchButton.OnCheckedChangeListener filterReplaceToggleListener = new SwitchButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (authGateway.getType()) {
                case Purifier:
                    if (!updateNotificationList.contains(PURIFIER_FILTER_CHECK) && isChecked) {
                        updateNotificationList.add(PURIFIER_FILTER_CHECK);
                    } else if (updateNotificationList.contains(PURIFIER_FILTER_CHECK) && !isChecked) {
                        updateNotificationList.remove(PURIFIER_FILTER_CHECK);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Same add and remove rules, for the air cooler no-water key and only on air coolers.
     */
    private SwitchButton.OnCheckedChangeListener noWaterToggleListener = new SwitchButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (authGateway.getType()) {
                case AirCooler:
                    if (!updateNotificationList.contains(AIR_COOLER_NO_WATER) && isChecked) {
                        updateNotificationList.add(AIR_COOLER_NO_WATER);
                    } else if (updateNotificationList.contains(AIR_COOLER_NO_WATER) && !isChecked) {
                        updateNotificationList.remove(AIR_COOLER_NO_WATER);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Done, Go and Next, plus a back key event, drop focus from the name field and hide the
     * keyboard. keyEvent is read only when actionId matches none of the three actions, thanks to
     * short-circuit evaluation.
     */
    private TextView.OnEditorActionListener deviceNameListener = new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Clear focus of the name field and hide the soft keyboard
                name.clearFocus();
                // Turning focusability off and on again makes the cursor leave the field while
                // leaving it tappable for a later edit.
                name.setFocusable(false);
                name.setFocusableInTouchMode(false);
                name.setFocusable(true);
                name.setFocusableInTouchMode(true);
                Utils.closeKeyboard(context, name);
            }
            // Returns true for every action, so the editor's own handling of any action is
            // skipped.
            return true;
        }
    };

    /**
     * Each text change, including an empty field, becomes the pending name. An empty string
     * differs from currentDeviceName and would be sent as a rename on save.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) {
            updatedDeviceName = s.toString();
        }
    };

    /**
     * Attached to the timezone row only after the timezone request answers, whether it succeeded
     * or failed.
     */
    private View.OnClickListener timezoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showTimezoneFragment();
        }
    };

    /**
     * Updates the radio buttons first, then sends the new format to the device as a patch.
     */
    private final View.OnClickListener formatClockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ClockFormat format = ClockFormat.Unknown;
            // Compares the clicked view with the two fields. Any other view would leave the format
            // as Unknown.
            if (v.equals(hourFormat12)) format = ClockFormat.Hour12;
            else if (v.equals(hourFormat24)) format = ClockFormat.Hour24;

            updateClockFormat(format);

            if (device != null && device.getState() != null) {
                // The clone is cast to InfraredHeater because only infrared heaters show the clock
                // format row.
                InfraredHeater updatedDevice = (InfraredHeater) CloneUtil.Companion.deepClone(device);
                if (updatedDevice != null && updatedDevice.getState() != null) {
                    updatedDevice.getState().setClockFormat(format);
                    sendDevicePatch(device, updatedDevice);
                }
            }
        }
    };

    /**
     * Asks for confirmation first. Yes runs resetPurifierFilterRetry; No passes null, so it does
     * nothing more.
     */
    private View.OnClickListener resetPurifierFilterListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            showMessageDialog(context.getString(R.string.purifier_filter_reset_title),
                    context.getString(R.string.purifier_filter_reset_message),
                    context.getString(R.string.dialog_yes),
                    context.getString(R.string.dialog_no),
                    resetPurifierFilterRetry, null);
        }
    };

    /**
     * Works only on a purifier with a known state. It sets the clone's filter life to 100 and
     * hands the clone to the current device-changed callback, which by default sends it as a
     * patch.
     */
    private View.OnClickListener resetPurifierFilterRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (deviceIsAvailable() && device.getState() instanceof PurifierState) {
                Purifier updatedDevice = Purifier.deepClone((Purifier)device);
                updatedDevice.getState().setFilterLifeRemaining(100);

                // Going through the getter means a callback installed with
                // setDeviceChangedCallBack receives the change in place of the default patch.
                if (getDeviceChangedCallBack() != null) {
                    getDeviceChangedCallBack().deviceChanged(updatedDevice);
                }
            }
        }
    };

    /**
     * Default callback: sends the difference between the current device and the changed one to the
     * host.
     */
    private DeviceChangedCallBack deviceChangedCallBack = new DeviceChangedCallBack() {
        @Override
        public void deviceChanged(ClimateDevice updatedDevice) {
            sendDevicePatch(device, updatedDevice);
        }
    };

    /**
     * Confirms before unlinking. Yes shows progress and calls deleteDeviceFromAccount; No passes
     * null, so it does nothing more.
     */
    private View.OnClickListener deleteDeviceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMessageDialog(context.getString(R.string.delete_device),
                    context.getString(R.string.dialog_content_delete_device),
                    context.getString(R.string.dialog_yes),
                    context.getString(R.string.dialog_no),
                    deleteDeviceFromAccountRetry, null);
        }
    };

    /**
     * Used as Retry in the rename error dialog. The progress is shown again because the error
     * handler dismissed it.
     */
    private View.OnClickListener renameDeviceSettingsRetry = new View.OnClickListener() {
        @Override public void onClick(View v) {
            showLoadingProgress(null, context.getString(R.string.saving));
            renameDeviceSettings();
        }
    };

    private View.OnClickListener deleteDeviceFromAccountRetry = new View.OnClickListener() {
        @Override public void onClick(View v) {
            showLoadingProgress(null, context.getString(R.string.loading));
            deleteDeviceFromAccount();
        }
    };

    /**
     * Retry for the notification fetch, without a progress dialog; the loading overlay still
     * covers the screen until it succeeds.
     */
    private View.OnClickListener getNotificationsSettingsRetry = new View.OnClickListener() {
        @Override public void onClick(View v) {
            getNotificationsSettings();
        }
    };

    /**
     * Retry for saving notifications. It resends the current edited list, including any toggles
     * changed since the failure.
     */
    private View.OnClickListener editNotificationsSettingsRetry = new View.OnClickListener() {
        @Override public void onClick(View v) {
            showLoadingProgress(null, context.getString(R.string.saving));
            editNotificationsSettings(updateNotificationList);
        }
    };

    /**
     * The callback that receives purifier filter resets. Replacing it reroutes those changes away
     * from the default patch.
     */
    public DeviceChangedCallBack getDeviceChangedCallBack() {
        return deviceChangedCallBack;
    }

    public void setDeviceChangedCallBack(DeviceChangedCallBack deviceChangedCallBack) {
        this.deviceChangedCallBack = deviceChangedCallBack;
    }

    public void saveDeviceSettings() {
        // Three cases, checked in order. Nothing changed: just go back. Name changed: save the
        // name only. Otherwise notifications changed: save those. A null currentNotificationsList
        // means the settings never loaded, so notifications count as unchanged. When both the name
        // and the notifications changed, the rename is sent first, and its success handler then
        // saves the notifications.
        if (updatedDeviceName.equals(currentDeviceName) &&
                (currentNotificationsList == null || currentNotificationsList.equals(updateNotificationList))) {
            if (getActivity() != null) getActivity().onBackPressed();
        } else if (!updatedDeviceName.equals(currentDeviceName)) {
            showLoadingProgress(null, context.getString(R.string.saving));
            renameDeviceSettings();
        } else if (!currentNotificationsList.equals(updateNotificationList)) {
            showLoadingProgress(null, context.getString(R.string.saving));
            editNotificationsSettings(updateNotificationList);
        }
    }

    /**
     * Fetches the enabled notification types for this device and sets the three toggles to match.
     * Without a gateway or an identifier it only logs, and the loading overlay stays up.
     */
    private void getNotificationsSettings() {
        if (authGateway == null || authGateway.getIdentifier() == null) {
            Log.d(TAG, "-- GetNotifications, authGateway or device identifier is null: " + authGateway);
            return;
        }

        NotificationRequestHandler.INSTANCE.getNotificationSettingsForAppliance(
                HWNotificationManager.Companion.getConnection(),
                HWNotificationManager.Companion.getProjectId(),
                HWNotificationManager.Companion.getAppId(),
                authGateway.getIdentifier(), new Response.Listener<NotificationsSettingsResponse>() {
                    @Override
                    public void onResponse(NotificationsSettingsResponse response) {
                        Log.d(TAG, "GetNotifications Response: " + response);
                        // A missing list is treated as empty, so save compares the toggles against
                        // an empty list.
                        currentNotificationsList = (response.getNotifications() != null) ? response.getNotifications() : new ArrayList<String>();
                        // A serialized copy, so the toggles edit a separate list while
                        // currentNotificationsList stays the server snapshot save compares
                        // against.
                        updateNotificationList = deepClone(currentNotificationsList);

                        // A toggle is checked only when its key is enabled and the gateway type
                        // matches; a purifier key on an air cooler leaves that toggle unchecked.
                        if (currentNotificationsList.contains(PURIFIER_FILTER_LOW) && authGateway.getType().equals(AuthGatewayTypeEnum.Purifier)) {
                            // The listener is removed around setChecked so setting the loaded
                            // state does not add or remove entries in the edited list.
                            filterLifeToggle.setOnCheckedChangeListener(null);
                            filterLifeToggle.setChecked(true);
                            filterLifeToggle.setOnCheckedChangeListener(filterLifeToggleListener);
                        } else {
                            filterLifeToggle.setOnCheckedChangeListener(null);
                            filterLifeToggle.setChecked(false);
                            filterLifeToggle.setOnCheckedChangeListener(filterLifeToggleListener);
                        }

                        if (currentNotificationsList.contains(PURIFIER_FILTER_CHECK) && authGateway.getType().equals(AuthGatewayTypeEnum.Purifier)) {
                            filterReplaceToggle.setOnCheckedChangeListener(null);
                            filterReplaceToggle.setChecked(true);
                            filterReplaceToggle.setOnCheckedChangeListener(filterReplaceToggleListener);
                        } else {
                            filterReplaceToggle.setOnCheckedChangeListener(null);
                            filterReplaceToggle.setChecked(false);
                            filterReplaceToggle.setOnCheckedChangeListener(filterReplaceToggleListener);
                        }

                        if (currentNotificationsList.contains(AIR_COOLER_NO_WATER) && authGateway.getType().equals(AuthGatewayTypeEnum.AirCooler)) {
                            noWaterToggle.setOnCheckedChangeListener(null);
                            noWaterToggle.setChecked(true);
                            noWaterToggle.setOnCheckedChangeListener(noWaterToggleListener);
                        } else {
                            noWaterToggle.setOnCheckedChangeListener(null);
                            noWaterToggle.setChecked(false);
                            noWaterToggle.setOnCheckedChangeListener(noWaterToggleListener);
                        }

                        // Only now does the loading overlay start to fade, since the toggles
                        // finally hold real values.
                        updateNotificationsView();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Offers Retry or Back. Retry refetches without a progress dialog.
                        showMessageDialog(context.getString(R.string.dialog_title_server_error),
                                context.getString(R.string.dialog_message_setup_generic_request_error),
                                context.getString(R.string.dialog_retry),
                                context.getString(R.string.dialog_back),
                                getNotificationsSettingsRetry,
                                onBackClickedDialog);
                        if (error != null && error.networkResponse != null) {
                            // Logs the raw body of the error response, decoded with the platform's
                            // default charset.
                            Log.w(TAG, "Error GetNotifications: " + new String(error.networkResponse.data));
                        }
                    }
                });
    }

    /**
     * Sends the whole list of enabled notification types for this device, not just the changes.
     * Success leaves the screen; failure offers Retry, which resends updateNotificationList.
     */
    private void editNotificationsSettings(List<String> notificationTypes) {
        if (authGateway == null || authGateway.getIdentifier() == null) {
            Log.d(TAG, "-- EditNotifications, authGateway or device identifier is null: " + authGateway);
            return;
        }

        // The request takes an array, so the list is copied into one of the same size.
        String[] notificationTypesFinal = new String[notificationTypes.size()];
        notificationTypes.toArray(notificationTypesFinal);

        NotificationRequestHandler.INSTANCE.editEnabledNotifications(
                HWNotificationManager.Companion.getConnection(),
                HWNotificationManager.Companion.getProjectId(),
                HWNotificationManager.Companion.getAppId(),
                authGateway.getIdentifier(), notificationTypesFinal,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        Log.e(TAG, "EditNotifications Response: " + response);
                        // Saving notifications is the last step of the save chain, so success
                        // closes the progress and leaves the screen.
                        dismissLoadingDialog();
                        if (getActivity() != null) getActivity().onBackPressed();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoadingDialog();
                        showMessageDialog(context.getString(R.string.dialog_title_server_error),
                                context.getString(R.string.dialog_save_error_message),
                                context.getString(R.string.dialog_retry),
                                context.getString(R.string.dialog_cancel),
                                editNotificationsSettingsRetry,
                                onBackClickedDialog);
                        if (error != null && error.networkResponse != null) {
                            Log.w(TAG, "Error EditNotifications: " + new String(error.networkResponse.data));
                        }
                    }
                });
    }

    /**
     * Sends the pending name through the device-scoped connection. Success may chain into saving
     * notifications; failure offers Retry or Back.
     */
    private void renameDeviceSettings() {
        if (localConnection != null) {
            EasyOnlineRequestHandler.renameAppliance(
                    localConnection, updatedDeviceName, new Response.Listener<AuthGatewayModel>() {
                        @Override public void onResponse(AuthGatewayModel authGatewayModel) {
                            Log.w(TAG, "Rename authGateway: " + authGatewayModel.getName());
                            // After a rename of the last selected device, the stored gateway name
                            // and that device are updated to the name the server returned, not the
                            // text that was typed.
                            ClimateDevice selectedDevice = App.getInstance().getLastSelectedDevice();
                            // Only when this device is the last selected one are the stored
                            // gateway name and the cached device updated.
                            if (selectedDevice != null && authGateway.getIdentifier().equals(selectedDevice.getIdentifier())) {
                                App.getInstance().getSettings().setGatewayName(authGatewayModel.getName());
                                selectedDevice.setName(authGatewayModel.getName());
                                App.getInstance().setLastSelectedDevice(selectedDevice);
                            }

                            dismissLoadingDialog();
                            // Continues the save chain: notifications are sent only if they loaded
                            // and differ; otherwise the screen closes here.
                            if (currentNotificationsList != null && !currentNotificationsList.equals(updateNotificationList)) {
                                showLoadingProgress(null, context.getString(R.string.saving));
                                editNotificationsSettings(updateNotificationList);
                            } else if (getActivity() != null) getActivity().onBackPressed();
                        }
                    }, new Response.ErrorListener() {
                        @Override public void onErrorResponse(VolleyError error) {
                            dismissLoadingDialog();
                            String message = "";
                            if (error != null) {
                                // With a network response, the message is the status code, a
                                // newline, then the error message or its string form, for example
                                // "500\nTimeout". Without one, it is just the error's string form.
                                message = (error.networkResponse != null) ? error.networkResponse.statusCode + "\n" + ((error.getMessage() != null) ? error.getMessage() : error.toString()) : error.toString();
                                Log.d(TAG, "ERROR RenameDevice: " + error);
                            }
                            showMessageDialog(context.getString(R.string.dialog_title_server_error),
                                    context.getString(R.string.request_error_save_settings_message, message),
                                    context.getString(R.string.dialog_retry),
                                    context.getString(R.string.dialog_cancel),
                                    renameDeviceSettingsRetry,
                                    onBackClickedDialog);
                        }
                    });
        }
    }

    /**
     * Unlinks the device whose identifier onCreate put on localConnection. On success it removes
     * the device locally, moves the selection if needed and leaves.
     */
    private void deleteDeviceFromAccount() {
        if (localConnection != null) {
            EasyOnlineRequestHandler.unlinkApplianceFromAccount(
                    localConnection, localConnection.getIdentifier(),
                    new Response.Listener<DevicePackage>() {
                        @Override public void onResponse(DevicePackage response) {
                            Log.w(TAG, "Check device package response: " + response);
                            dismissLoadingDialog();

                            // Removing the device from the local data source keeps other screens
                            // from listing a device the account no longer has.
                            ClimateDeviceDataSource dataSource = App.getInstance().getDeviceDataSource();
                            ClimateDevice deviceToRemove =
                                    dataSource.getDevice(localConnection.getIdentifier());
                            if (deviceToRemove != null) {
                                dataSource.removeDevice(deviceToRemove);
                                // If the removed device was selected, the first remaining device
                                // in the data source becomes the selection.
                                if (deviceToRemove.getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier()))
                                    App.getInstance().setLastSelectedDevice(dataSource.getFirstDevice());
                            }

                            if (getActivity() != null) getActivity().onBackPressed();
                        }
                    }, new Response.ErrorListener() {
                        @Override public void onErrorResponse(VolleyError error) {
                            dismissLoadingDialog();
                            String message = "";
                            if (error != null) {
                                message = (error.networkResponse != null) ? error.networkResponse.statusCode + "\n" + ((error.getMessage() != null) ? error.getMessage() : error.toString()) : error.toString();
                                Log.d(TAG, "ERROR DeleteDevice: " + error);
                            }
                            // Retry runs the unlink again; Cancel passes null, so it only closes
                            // the dialog.
                            showMessageDialog(context.getString(R.string.request_error_title),
                                    context.getString(R.string.request_error_message, message),
                                    context.getString(R.string.dialog_retry),
                                    context.getString(R.string.dialog_cancel),
                                    deleteDeviceFromAccountRetry, null);
                        }
                    });
        }
    }

    /**
     * Asks the device for its firmware version. Either way the spinner is replaced by the text; a
     * null version keeps the layout's text, and a failure shows the unknown string.
     */
    private void getSoftwareVersion() {
        if (localConnection != null) {
            ClimateRequestHandler.getFirmwareVersion(
                    authGateway.getType(), localConnection, new Response.Listener<ClimateVersion>() {
                        @Override
                        public void onResponse(ClimateVersion version) {
                            loadingSoftware.setVisibility(View.GONE);
                            software.setVisibility(View.VISIBLE);

                            if (version.getVersion() != null) {
                                software.setText(version.getVersion());
                            }

                            Log.v(TAG, "ClimateVersion Settings: " + version.getVersion());
                        }
                    }, new Response.ErrorListener(){
                        @Override public void onErrorResponse(VolleyError error) {
                            loadingSoftware.setVisibility(View.GONE);
                            software.setVisibility(View.VISIBLE);
                            software.setText(R.string.unknown);

                            if (error != null && error.networkResponse != null) {
                                Log.v(TAG, "Error status version: " + error.networkResponse.statusCode);
                            }
                        }});
        }
    }

    /**
     * Asks the device for its timezone. Both success and failure show the row and make it
     * clickable, so the user can open the timezone screen even when the current value is unknown.
     */
    private void getTimezoneSettings() {
        if (localConnection != null) {
            ClimateRequestHandler.getTimezoneSettings(
                    authGateway.getType(), localConnection, new Response.Listener<DeviceSettings>() {
                        @Override
                        public void onResponse(DeviceSettings settings) {
                            loadingTimezone.setVisibility(View.GONE);
                            timezone.setVisibility(View.VISIBLE);
                            rightArrow.setVisibility(View.VISIBLE);

                            timezone.setText(settings.getTimezone());
                            timezoneRow.setOnClickListener(timezoneListener);
                            Log.v(TAG, "Timezone Settings: " + settings.getTimezone());
                        }
                    }, new Response.ErrorListener(){
                        @Override public void onErrorResponse(VolleyError error) {
                            loadingTimezone.setVisibility(View.GONE);
                            timezone.setVisibility(View.VISIBLE);
                            rightArrow.setVisibility(View.VISIBLE);

                            timezone.setText(R.string.unknown);
                            timezoneRow.setOnClickListener(timezoneListener);
                            if (error != null && error.networkResponse != null) {
                                Log.v(TAG, "Error status timezone: " + error.networkResponse.statusCode);
                            }
                        }});
        }
    }

    /**
     * Hands the gateway model and the device-scoped connection to the timezone screen under the
     * public keys, then opens it through the inherited loadFragment.
     */
    private void showTimezoneFragment() {
        Bundle arguments = new Bundle();
        arguments.putSerializable(AUTH_GATEWAY_KEY, authGateway);
        arguments.putSerializable(GATEWAY_CONNECTION_KEY, localConnection);

        Fragment fragment = new MyClimateDevicesTimezoneFragment();
        fragment.setArguments(arguments);
        loadFragment(fragment);
    }

    /**
     * Copies a connection by writing it to an in-memory Java serialization stream and reading it
     * back. Any failure, such as a member that is not serializable, prints the stack trace and
     * returns null.
     */
    private static GatewayConnection deepClone(GatewayConnection original) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(original);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            return (GatewayConnection) objectInputStream.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The same serialization round trip for a list of strings. It gives updateNotificationList its
     * own list with separate elements; any failure returns null.
     */
    private static List<String> deepClone(List<String> original) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(original);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            return (List<String>) objectInputStream.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the stored warning flag for this device, or true when the map has no entry for it.
     * For example, no entry gives true and a stored false gives false. The null check comes first
     * because unboxing a missing Boolean would throw.
     */
    private boolean isTurnOnWarning() {
        boolean isWarningTurnOn = true;
        if (App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap()
                .get(authGateway.getIdentifier()) != null) {
            isWarningTurnOn = App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap()
                    .get(authGateway.getIdentifier());
        }
        return isWarningTurnOn;
    }
}
