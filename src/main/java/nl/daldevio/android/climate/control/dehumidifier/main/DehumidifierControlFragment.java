/*
 * Shows and controls one dehumidifier through a circular seekbar for power and target humidity, a
 * four-button bar for mode, fan speed, swing and safety lock, a timer button and an error overlay.
 * The device is read from the app's device data source on resume and whenever a local broadcast
 * reports received or patched state, and updateView then refreshes every widget on the main
 * thread. Input handlers never edit the held device: each one deep-clones it, changes the copy,
 * and sendDevicePatch hands the original plus a patch built from the pair to the attached
 * activity. The mode and timer dialogs get a clone and report back through deviceChangedCallBack,
 * which diffs against the snapshot taken when the dialog opened. A shared lastClick timestamp
 * throttles the timer and button-bar handlers to one accepted click per 400 ms.
 */
package nl.daldevio.android.climate.control.dehumidifier.main;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.control.base.ClimateStateUpdate;
import nl.daldevio.android.climate.control.base.DeviceChangedCallBack;
import nl.daldevio.android.climate.control.base.DeviceView;
import nl.daldevio.android.climate.control.dehumidifier.fanspeed.FanSpeedHelper;
import nl.daldevio.android.climate.control.dehumidifier.fanspeed.FanSpeedHelpers;
import nl.daldevio.android.climate.control.dehumidifier.mode.DehumidifierModeHelpers;
import nl.daldevio.android.climate.control.dehumidifier.mode.DehumidifierModeSelectFragment;
import nl.daldevio.android.climate.control.fan.mode.ModeHelper;
import nl.daldevio.android.climate.control.timer.TimerDialogFragment;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.ui.gradient.GradientColor;
import nl.daldevio.android.climate.util.TimerUtilKt;
import nl.daldevio.android.climate.websocket.message.WebSocketResponse;
import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar;
import nl.daldevio.android.hw.ui.view.buttonbar.button.ButtonEntry;
import nl.daldevio.android.hw.ui.view.seekbar.CircularGradientSeekBar;
import nl.daldevio.android.hw.ui.view.switchablecircularseekbar.SeekBarValueFormatter;
import nl.daldevio.android.hw.ui.view.switchablecircularseekbar.SwitchableCircularSeekbar;
import nl.daldevio.android.hw.ui.view.toggle.OnToggleListener;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.enums.DehumidifierFanSpeed;
import nl.daldevio.android.link.library.climate.device.enums.DehumidifierFault;
import nl.daldevio.android.link.library.climate.device.enums.DehumidifierMode;
import nl.daldevio.android.link.library.climate.device.state.DehumidifierState;
import nl.daldevio.android.link.library.climate.device.types.Dehumidifier;

/**
 * Besides the DeviceView accessors, this fragment requires its host to implement
 * ClimateStateUpdate, because that host is where every patch is sent.
 */
public class DehumidifierControlFragment extends OverlayFragment implements DeviceView<Dehumidifier> {

    private final static String TAG = DehumidifierControlFragment.class.getSimpleName();

    /**
     * Latest known copy of the device, replaced wholesale from the data source. Handlers treat it
     * as the base of a diff and edit only clones of it.
     */
    private Dehumidifier device;
    /**
     * Snapshot taken when a dialog opens, used as the diff base for that dialog's result. It is
     * not cleared afterwards, so later callbacks also diff against it.
     */
    private Dehumidifier dialogBaseDevice;
    /**
     * Identifier set by the host, used by getIdentifier only while device is null or carries no
     * identifier.
     */
    private String deviceIdentifier;
    /**
     * Host activity captured in onAttach. sendDevicePatch does nothing while this is null.
     */
    private ClimateStateUpdate<Dehumidifier> stateUpdate;

    // Data
    private ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();

    // Screen objects
    private ButtonBar bar;

    // Timer button
    private TextView timerValue;
    /**
     * Held as a plain View although it is found as a RelativeLayout, since only alpha,
     * clickability and the click listener are used.
     */
    private View timerButton;

    // Error screen
    private View errorView;
    private TextView errorTitle;
    private TextView errorDescription;

    // Dehumidifier seekbar
    private SwitchableCircularSeekbar dehumidifierSeekBar;


    // Other
    protected Rect rect = new Rect();
    /**
     * Time of the last timer or button-bar click. Both handlers update it even when they ignore a
     * click, so taps that keep arriving less than 400 ms apart keep being ignored.
     */
    private long lastClick;
    /**
     * Default of 300 that onCreateView replaces with the configured animation time.
     */
    private int transitionTime = 300;
    /**
     * Alpha applied to the timer button and the seekbar when they are usable; disabledAlpha dims
     * them.
     */
    private float enabledAlpha = 1.0f;
    private float disabledAlpha = 0.35f;

    /**
     * Casts the attached activity to ClimateStateUpdate
     * @param a
     */
    @Override
    public void onAttach(Activity a) {
        // Both onAttach overloads do the same cast. The generic parameter is unchecked at runtime,
        // so only the raw ClimateStateUpdate interface is verified here.
        super.onAttach(a);

        try {
            // A failed cast is rethrown with the host's description, so a wrongly configured
            // activity fails as soon as it attaches.
            stateUpdate = (ClimateStateUpdate<Dehumidifier>) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString() + "Activity must implement ClimateStateUpdate");
        }
    }

    /**
     * Casts the attached context to ClimateStateUpdate
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            stateUpdate = (ClimateStateUpdate<Dehumidifier>) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "Context must implement ClimateStateUpdate");
        }
    }

    /**
     * Receives connection and state broadcasts while the fragment is resumed. Intents without an
     * action, or arriving when the fragment has no activity, are dropped.
     */
    private BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && getActivity() != null) {
                switch (intent.getAction()) {
                    case "com.homewizrd.climate.CONNECTED":
                        onConnected();
                        break;

                    case "com.homewizrd.climate.CONNECT_FAILED":
                        // Both extras are read as Serializable and passed on, although
                        // onConnectFailed only shows a toast.
                        Throwable error = (Throwable) intent.getSerializableExtra("error");
                        WebSocketResponse response = (WebSocketResponse) intent.getSerializableExtra("response");
                        onConnectFailed(error, response);
                        break;

                    case "com.daldevio.climate.STATE_RECEIVED":
                        // State is reloaded only when this fragment's device is the one selected
                        // in the App, so fragments for other devices ignore the broadcast.
                        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                            device = (Dehumidifier) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                            updateView(device);
                            Log.d(TAG, "ACTION_STATE_RECEIVED: " + device);
                        }
                        break;

                    // Same reload as STATE_RECEIVED, logged at warning level.
                    case "com.daldevio.climate.PATCH_STATE_CHANGED":
                        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                            device = (Dehumidifier) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                            updateView(device);

                            Log.w(TAG, "---ACTION_PATCH_STATE_CHANGED: " + device);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Shows a short toast, but only while attached, because the toast needs the activity as its
     * context.
     */
    private void onConnected() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "Connected to the server", Toast.LENGTH_SHORT).show();
        }
    }

    private void onConnectFailed(Throwable error, WebSocketResponse response) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "Failed to connect to the server", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, as a fragment's root view
        // must be.
        View v = inflater.inflate(R.layout.fragment_dehumidifier_control, container, false);

        // The entry list is a field, so it is cleared before building to keep a repeated
        // onCreateView from adding the four buttons twice.
        this.buttonEntries.clear();
        // Ids 0 to 3 are the keys that the update methods and buttonBarListener look up with
        // getButtonForId. The titles and icons given here show until the first updateView replaces
        // them.
        ButtonEntry buttonMode = new ButtonEntry(0, null, R.drawable.ic_dehumidifier_side, R.string.mode_dehumidify, null, R.string.mode_control, null, false);
        ButtonEntry buttonSpeed = new ButtonEntry(1, null, R.drawable.ic_fan_low, R.string.speed_low, null, R.string.speed_control, null, false);
        ButtonEntry buttonSwing = new ButtonEntry(2, null, R.drawable.ic_swing_turn_off, R.string.oscillation_off, null, R.string.swing, null, false);
        ButtonEntry buttonSafety = new ButtonEntry(3, null, R.drawable.ic_lock_unlocked, R.string.unlocked, null, R.string.device_safety_lock, null, false);
        this.buttonEntries.add(buttonMode);
        this.buttonEntries.add(buttonSpeed);
        this.buttonEntries.add(buttonSwing);
        this.buttonEntries.add(buttonSafety);
        bar = v.findViewById(R.id.buttonBar);
        bar.setButtons(buttonEntries);
        bar.invalidate();
        bar.requestLayout();
        bar.setButtonListener(buttonBarListener);

        // Replaces the default 300 with the duration configured in resources.
        transitionTime = v.getResources().getInteger(R.integer.config_hw_anim_time);

        // The cast to RelativeLayout checks the layout type; only View methods are used after
        // that.
        timerButton = (RelativeLayout) v.findViewById(R.id.timerButtonLayout);
        timerValue = v.findViewById(R.id.timerText);
        timerButton.setOnClickListener(timerButtonListener);

        errorView = v.findViewById(R.id.errorLayout);
        errorTitle = v.findViewById(R.id.errorTitle);
        errorDescription = v.findViewById(R.id.errorDescription);

        // Wiring of the seekbar: the change listener handles drags, the formatter maps humidity to
        // progress and back, and the toggle listener handles power.
        dehumidifierSeekBar = v.findViewById(R.id.dehumidifierSeekBar);
        dehumidifierSeekBar.setSeekBarListener(seekBarChangeListener);
        dehumidifierSeekBar.setSeekBarValueFormatter(seekBarValueFormatter);
        dehumidifierSeekBar.setToggleListener(toggleListener);
        // The same navy gradient is passed for both gradient arguments.
        dehumidifierSeekBar.updateGradientColorSeekBar(GradientColor.getBlueDarkNavyGradientColor(), GradientColor.getBlueDarkNavyGradientColor());

        return v;
    }

    /**
     * When the page becomes visible, onResume is run again so the device is reloaded and the
     * receiver is registered again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without an activity there is no context for LocalBroadcastManager, so the whole refresh
        // is skipped.
        if (getActivity() != null) {
            // If this device is not the selected one, the previously held device stays in place.
            if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                device = (Dehumidifier) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                Log.d(TAG, "onResume control, Dehumidifier: " + device);
            }

            IntentFilter filterHomeFragment = new IntentFilter();
            filterHomeFragment.addAction("com.homewizrd.climate.CONNECTED");
            filterHomeFragment.addAction("com.homewizrd.climate.CONNECT_FAILED");
            filterHomeFragment.addAction("com.daldevio.climate.STATE_RECEIVED");
            filterHomeFragment.addAction("com.daldevio.climate.PATCH_STATE_CHANGED");
            // onResume also runs each time the page becomes visible, so an earlier registration is
            // dropped first and each broadcast is handled once.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(homeFragmentBroadcastReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(homeFragmentBroadcastReceiver, filterHomeFragment);

            // Runs even when device is null, which puts every widget into its disabled or
            // no-connection state.
            updateView(device);
        }
    }

    /**
     * Stops broadcasts while paused; onResume registers the receiver again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(homeFragmentBroadcastReceiver);
        }
    }

    /**
     * Posts the refresh to the main looper, so it runs after the current event even when called
     * from the UI thread. The widgets read the captured parameter, but the fault checks isFault,
     * isWaterFull and isCoil read the device field.
     */
    private void updateView(final Dehumidifier device) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateTimerButton(device);
                updateDehumidifierSeekBar(device);
                updateModeButton(device);
                updateFanSpeedButton(device);
                updateSwingButton(device);
                updateSafetyButton(device);
            }
        };
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The timer is disabled when there is no state, the device is unreachable or any fault is
     * active. Otherwise a timer of 0 shows the plain label and a nonzero timer is formatted by
     * toTimerString.
     */
    private void updateTimerButton(Dehumidifier device) {
        if (device == null || device.getState() == null || !device.deviceIsReachable() || isFault()) {
            timerValue.setText(R.string.timer);

            timerButton.setAlpha(disabledAlpha);
            timerButton.setClickable(false);
        } else if (device.getState() != null) {
            timerButton.setAlpha(enabledAlpha);
            timerButton.setClickable(true);


            // A null timer leaves the text from the previous refresh in place.
            if (device.getState().getTimer() != null) {
                if (device.getState().getTimer() == 0) {
                    timerValue.setText(R.string.timer);
                } else {
                    timerValue.setText(TimerUtilKt.toTimerString(device.getState().getTimer()));
                }
            }
        }
    }

    /**
     * Shows the overlay and disables the seekbar. A null title keeps whatever title was shown
     * before, while a null description clears the text.
     */
    private void enableErrorView(Integer messageTitle, Integer messageDescription) {
        errorView.setVisibility(View.VISIBLE);
        dehumidifierSeekBar.setAlpha(disabledAlpha);
        dehumidifierSeekBar.setEnabled(false, true);

        if (messageTitle != null) {
            errorTitle.setText(messageTitle);
        }

        if (messageDescription != null) {
            errorDescription.setText(messageDescription);
        } else {
            errorDescription.setText("");
        }
    }

    /**
     * The checks run in priority order: unreachable, incomplete state, defrosting, water full,
     * coil. Only when none of them applies is the overlay hidden and the seekbar filled from
     * state.
     */
    private void updateDehumidifierSeekBar(final Dehumidifier device) {
        if (device == null || device.getState() == null || !device.deviceIsReachable()) {
            enableErrorView(R.string.state_no_connection, R.string.no_connection_description);

        } else if (device.getState() != null) {
            try {
                // If this check throws IllegalAccessException, the catch below only prints it and
                // the seekbar keeps its previous look.
                if (isVariablesNull(device.getState())) {
                    enableErrorView(R.string.dialog_internet_connection_error, R.string.no_connection_description);

                } else if (device.getState().deviceIsDefrosting()) {
                    enableErrorView(R.string.state_defrosting, R.string.state_defrosting_description);

                } else if (isWaterFull()) {
                    enableErrorView(R.string.state_water_full, null);

                } else if (isCoil()) {
                    enableErrorView(R.string.state_coil, null);

                } else {
                    errorView.setVisibility(View.GONE);
                    dehumidifierSeekBar.setAlpha(enabledAlpha);
                    dehumidifierSeekBar.setEnabled(true, true);

                    DehumidifierState state = device.getState();

                    // A null power flag leaves the toggle as it was.
                    if (state.isPowerOn() != null)
                        dehumidifierSeekBar.setChecked(state.isPowerOn(), true);

                    if (state.getCurrentTemperature() != null) {
                        dehumidifierSeekBar.setSupertitle(dehumidifierSeekBar.getContext().getString(R.string.current_temperature,
                                state.getCurrentTemperature().toString()));
                    }
                    if (state.getCurrentHumidity() != null) {
                        dehumidifierSeekBar.setSubtitle(dehumidifierSeekBar.getContext().getString(R.string.current_humidify_now,
                                state.getCurrentHumidity().toString()));
                    }

                    // The pointer is shown only in Dehumidify mode with a known target. In any
                    // other mode the progress is set to the maximum and the pointer is hidden, so
                    // the arc shows as full with nothing to drag.
                    if (state.getTargetHumidity() != null && (device.getState().getMode() != null && device.getState().getMode().equals(DehumidifierMode.Dehumidify))) {
                        dehumidifierSeekBar.setPointerEnabled(true, true);
                        dehumidifierSeekBar.setValue(device.getState().getTargetHumidity(), true);
                    } else {
                        dehumidifierSeekBar.setProgress(dehumidifierSeekBar.getNMax());
                        dehumidifierSeekBar.setPointerEnabled(false, true);
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The mode button is disabled on any fault or when the device is unreachable, and enabled only
     * while powered on. A null mode leaves the button untouched.
     */
    private void updateModeButton(final Dehumidifier device) {
        ButtonEntry button = bar.getButtonForId(0);
        if (button != null) {
            if (device == null || device.getState() == null || !device.deviceIsReachable() || isFault()) {
                button.setEnabled(false);
                button.setChecked(false);

            } else if (device.getState() != null && device.getState().getMode() != null) {
                ModeHelper helper = DehumidifierModeHelpers.get(device.getState().getMode());

                button.setTitleResource(helper.getModeTitleResource());
                button.setDrawableResource(helper.getModeIconResource());
                button.setEnabled(device.getState().deviceIsPowerOn());
                button.setChecked(true);
            }
        }
        // The bar is notified even when no entry with this id exists.
        bar.notifyItemChanged(0);
    }

    /**
     * Laundry mode disables the fan speed button whatever the power state; in every other mode the
     * power state decides.
     */
    private void updateFanSpeedButton(final Dehumidifier device) {
        ButtonEntry button = bar.getButtonForId(1);
        if (button != null) {
            if (device == null || device.getState() == null || !device.deviceIsReachable() || isFault()) {
                button.setEnabled(false);
                button.setChecked(false);

            } else if (device.getState() != null && device.getState().getFanSpeed() != null) {
                DehumidifierFanSpeed fanSpeed = device.getState().getFanSpeed();
                if (device.getState().getMode() != null && device.getState().getMode().equals(DehumidifierMode.Laundry)) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(device.getState().deviceIsPowerOn());
                }
                FanSpeedHelper helper = FanSpeedHelpers.get(fanSpeed);

                button.setTitleResource(helper.getFanSpeedTitleResource());
                button.setDrawableResource(helper.getFanSpeedIconResource());
                button.setChecked(true);
            }
        }
        bar.notifyItemChanged(1);
    }

    /**
     * Swing shows on or off with matching icons, and the button is enabled only while powered on.
     */
    private void updateSwingButton(final Dehumidifier device) {
        ButtonEntry button = bar.getButtonForId(2);
        if (button != null) {
            if (device == null || device.getState() == null || !device.deviceIsReachable() || isFault()) {
                button.setEnabled(false);
                button.setChecked(false);

            } else if (device.getState() != null) {
                boolean swing = device.getState().deviceIsSwing();
                button.setEnabled(device.getState().deviceIsPowerOn());
                button.setChecked(true);

                if (!swing) {
                    button.setTitleResource(R.string.state_off);
                    button.setDrawableResource(R.drawable.ic_swing_turn_off);

                } else {
                    button.setTitleResource(R.string.state_on);
                    button.setDrawableResource(R.drawable.ic_swing_on);
                }
            }
        }
        bar.notifyItemChanged(2);
    }

    /**
     * Unlike the other buttons, the lock ignores faults and power, so it stays usable during
     * defrost or a full tank as long as the device is reachable.
     */
    private void updateSafetyButton(final Dehumidifier device) {
        ButtonEntry button = bar.getButtonForId(3);
        if (button != null) {
            if (device == null || device.getState() == null || !device.deviceIsReachable()) {
                button.setEnabled(false);
                button.setChecked(false);

            } else if (device.getState() != null) {
                boolean locked = device.getState().dehumidifierIsLocked();
                button.setEnabled(true);
                button.setChecked(true);

                if (!locked) {
                    button.setTitleResource(R.string.unlocked);
                    button.setDrawableResource(R.drawable.ic_lock_unlocked);

                } else {
                    button.setTitleResource(R.string.locked);
                    button.setDrawableResource(R.drawable.ic_lock_locked);
                }
            }
        }
        bar.notifyItemChanged(3);
    }

    /**
     * Does nothing when detached or without a host. Otherwise the host receives the unchanged
     * original together with the patch computed from the original to the edited copy.
     */
    private void sendDevicePatch(final ClimateDevice oldDevice, final ClimateDevice newDevice) {
        if (getActivity() != null && stateUpdate != null) {
            stateUpdate.sendDevicePatch((Dehumidifier) oldDevice,
                    LibObjectMapper.createPatch(oldDevice, newDevice));
        }
    }

    @Override
    public void setIdentifier(String identifier) {
        this.deviceIdentifier = identifier;
    }

    /**
     * The identifier carried by the held device wins over the one set by the host.
     */
    @Override
    public String getIdentifier() {
        if (device != null && device.identifier != null) {
            return device.identifier;
        }

        return deviceIdentifier;
    }

    @Override
    public void setDevice(Dehumidifier device) {
        this.device = device;
    }

    @Override
    public Dehumidifier getDevice() {
        return device;
    }

    /**
     * True only when a fault collection exists; the caller then checks which faults it contains.
     */
    private boolean getFault() {
        return device != null && device.getState() != null && device.getState().getFault() != null;
    }

    /**
     * True when the fault collection contains WaterFull.
     */
    private boolean isWaterFull() {
        return getFault() && device.getState().getFault().contains(DehumidifierFault.WaterFull);
    }

    private boolean isCoil() {
        return getFault() && device.getState().getFault().contains(DehumidifierFault.Coil);
    }

    /**
     * Reads the device field and its state directly, so callers check the device and its state
     * first.
     */
    private boolean isFault() {
        return (isWaterFull() || isCoil() || device.getState().deviceIsDefrosting());
    }

    /**
     * Dialogs report their edited copy here. It is diffed against the device as it was when the
     * dialog opened.
     */
    private DeviceChangedCallBack deviceChangedCallBack = new DeviceChangedCallBack() {
        // Called by the mode and timer dialogs with their edited copy.
        @Override
        public void deviceChanged(ClimateDevice newDevice) {
            // The snapshot from when the dialog opened is the diff base, so state that changed
            // while the dialog was open is not treated as an edit. Without a snapshot the current
            // device is used.
            sendDevicePatch(dialogBaseDevice != null ? dialogBaseDevice : device, newDevice);
        }
    };

    /**
     * Opens the timer dialog
     */
    private View.OnClickListener timerButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clone is handed to the dialog, so edits made in the dialog never touch the held
            // device.
            Dehumidifier tempDevice = Dehumidifier.deepClone(device);

            // Clicks less than 400 ms after the previous one are ignored, which keeps a double tap
            // from opening two dialogs.
            if ((System.currentTimeMillis() - lastClick) > 400L && getActivity() != null) {
                if (tempDevice != null && tempDevice.getState() != null && tempDevice.deviceIsReachable()) {
                    FragmentManager manager = getActivity().getFragmentManager();
                    // A separate clone is used as the diff base because the dialog edits
                    // tempDevice in place.
                    dialogBaseDevice = Dehumidifier.deepClone(device);
                    TimerDialogFragment timerDialog = TimerDialogFragment.newInstance(tempDevice, deviceChangedCallBack);
                    timerDialog.show(manager, "TimerDialogFragment");
                }
            }

            // Updated for ignored clicks too, which extends the quiet period.
            lastClick = System.currentTimeMillis();
        }
    };

    /**
     * CircularGradientSeekBar listeners
     */
    private CircularGradientSeekBar.OnCircularSeekBarChangeListener seekBarChangeListener = new CircularGradientSeekBar.OnCircularSeekBarChangeListener() {

        // In any mode other than Dehumidify a user drag is snapped back to the maximum, so the
        // target cannot be moved there.
        @Override
        public void onProgressChanged(CircularGradientSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && dehumidifierSeekBar.getValue() != null) {
                if (device == null || device.getState().getMode() == null || !device.getState().getMode().equals(DehumidifierMode.Dehumidify)) {
                    dehumidifierSeekBar.setProgress(dehumidifierSeekBar.getNMax());
                } else {
                    Log.v(TAG, "---Check progress: " + progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(CircularGradientSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(CircularGradientSeekBar seekBar) {
            // The target is sent only when the finger lifts, not on every progress step, so a drag
            // results in one patch.
            Dehumidifier oldDevice = device;
            Dehumidifier newDevice = Dehumidifier.deepClone(device);

            if (newDevice != null && newDevice.getState() != null && dehumidifierSeekBar.getValue() != null
                    && newDevice.getState().getMode() != null && newDevice.getState().getMode().equals(DehumidifierMode.Dehumidify)) {
                // getValue comes through the formatter, so the target is already clamped to 30 to
                // 90 and rounded to a multiple of 5.
                newDevice.getState().setTargetHumidity(dehumidifierSeekBar.getValue().intValue());
                sendDevicePatch(oldDevice, newDevice);

                if (newDevice.getState().getTargetHumidity() != null) {
                    Log.v(TAG, "Check TargetHumidity: " + newDevice.getState().getTargetHumidity() + "%");
                }
            }
        }
    };

    private SeekBarValueFormatter seekBarValueFormatter = new SeekBarValueFormatter() {

        // Clamps the humidity to 30 to 90 and spreads those 60 points over the bar's range. With
        // nMax 120 and value 60, conversion is 2 and progress is (60 - 30) * 2 = 60; a value of 20
        // clamps to 30 and gives 0. The scale comes from getNMax, not from the maxProgress
        // argument.
        @Override
        public int convertValueToProgress(Number value, int maxProgress) {
            int targetHumidity;
            if (value.intValue() < 30) {
                targetHumidity = 30;
            } else if (value.intValue() > 90) {
                targetHumidity = 90;
            } else {
                targetHumidity = value.intValue();
            }

            float conversion = (float) dehumidifierSeekBar.getNMax() / 60;
            float fProgress = (targetHumidity - 30) * conversion;
            return Math.round(fProgress);
        }

        @Override
        public Number convertProgressToValue(int progress, int maxProgress) {
            // This is the inverse mapping. With maxProgress 120, progress 65 gives 65 / 2 + 30 =
            // 62.5, which round turns into 65, so the displayed target moves in steps of 5.
            float fTargetHumidity = (progress / ((float) maxProgress / (float) 60)) + 30;
            return round(fTargetHumidity, 5);
        }

        // Rounds to the nearest multiple of d, with halves going up: 62.4 / 5 = 12.48 rounds to
        // 12, giving 60, and 62.5 / 5 = 12.5 rounds to 13, giving 65.
        int round(float x, int d) {
            return Math.round(x / d) * d;
        }

        // A disabled bar shows nothing and a bar switched off shows the off label. A bar that is
        // on shows the mode name, or the target percentage in Dehumidify mode.
        @Override
        public SpannableString convertProgressToDisplayString(SwitchableCircularSeekbar seekBar, int progress, int maxProgress) {
            SpannableString spannableString;

            if (!seekBar.isEnabled()) {
                spannableString = new SpannableString("");

            } else if (!seekBar.isChecked()) {
                spannableString = new SpannableString(seekBar.getContext().getString(R.string.state_off));

            } else {
                spannableString = new SpannableString("");

                // A mode with no case below leaves the empty string.
                if (device.getState() != null && device.getState().getMode() != null) {
                    switch (device.getState().getMode()) {
                        case Continuous: {
                            spannableString = new SpannableString(seekBar.getContext().getString(R.string.mode_continuous));

                        }
                        break;

                        case Automatic: {
                            spannableString = new SpannableString(seekBar.getContext().getString(R.string.mode_automatic));

                        }
                        break;

                        case Laundry: {
                            spannableString = new SpannableString(seekBar.getContext().getString(R.string.mode_laundry));

                        }
                        break;

                        case Dehumidify: {
                            // For a target of 60 the text is "60%", and the span covers only the
                            // "%" at index 2, drawing it at half size.
                            int targetHumidity = (Integer) convertProgressToValue(progress, maxProgress);
                            spannableString = new SpannableString(targetHumidity + "%");
                            spannableString.setSpan(new RelativeSizeSpan(0.5f), String.valueOf(targetHumidity).length(), spannableString.length(), 0);

                            if (progress == 0 && device.getState().getTargetHumidity() != null) {
                                Log.v(TAG, "Check Progress: " + progress + ", spannableString: " + spannableString +
                                        ", TargetHumidity: " + device.getState().getTargetHumidity());
                            }
                        }
                        break;

                        case Fan: {
                            spannableString = new SpannableString(seekBar.getContext().getString(R.string.device_name_fan));
                        }
                        break;
                    }
                }
            }

            return spannableString;
        }

        // Always returns progress 0, whatever the text.
        @Override
        public int convertDisplayStringToProgress(SwitchableCircularSeekbar seekBar, SpannableString spannableString, int maxProgress) {
            return 0;
        }

    };

    /**
     * CircularGradientSeekBar on/off listener
     */
    private OnToggleListener toggleListener = new OnToggleListener() {

        // Sends the new power flag and then refreshes from the clone, so the toggle shows the new
        // state before any state broadcast confirms it.
        @Override
        public void onToggle(boolean on) {
            Dehumidifier newDevice = Dehumidifier.deepClone(device);

            if (newDevice != null && newDevice.getState() != null) {
                newDevice.getState().setPowerOn(on);

                Log.d(TAG, "Check PowerOn: " + newDevice.getState().deviceIsPowerOn());
                sendDevicePatch(device, newDevice);
            }

            updateView(newDevice);
        }
    };

    /**
     * Mode, fan speed, swing, safety button listener
     */
    private ButtonBar.ButtonClickListener buttonBarListener = new ButtonBar.ButtonClickListener() {
        // Shares lastClick and the 400 ms throttle with the timer button. Each id edits a clone of
        // the device and the result is sent as a single patch.
        @Override
        public void onButtonClick(ButtonEntry entry) {
            if (System.currentTimeMillis() - lastClick > 400L && getActivity() != null) {
                if (entry.getId() != null) {
                    Dehumidifier oldDevice = device;
                    Dehumidifier newDevice = Dehumidifier.deepClone(oldDevice);

                    switch (entry.getId()) {
                        // The mode dialog opens only while the device is powered on and reports a
                        // mode. The snapshot becomes the base for the dialog's later callback.
                        case 0: {
                            if (newDevice != null && newDevice.getState() != null && newDevice.getState().deviceIsPowerOn()
                                    && newDevice.getState().getMode() != null) {
                                dialogBaseDevice = Dehumidifier.deepClone(device);
                                DehumidifierModeSelectFragment dialog = DehumidifierModeSelectFragment.newInstance(newDevice, deviceChangedCallBack);
                                dialog.show(getActivity().getFragmentManager(), "DehumidifierModeSelectFragment");
                            }

                        }
                        break;

                        // Toggles between High and Low only; any other speed is left as it is in
                        // the clone.
                        case 1: {
                            if (newDevice != null && newDevice.getState() != null && newDevice.getState().deviceIsPowerOn()
                                    && newDevice.getState().getFanSpeed() != null) {
                                switch (newDevice.getState().getFanSpeed()) {
                                    case High:
                                        newDevice.getState().setFanSpeed(DehumidifierFanSpeed.Low);
                                        break;

                                    case Low:
                                        newDevice.getState().setFanSpeed(DehumidifierFanSpeed.High);
                                        break;
                                }
                            }
                        }
                        break;

                        // Flips swing on the clone without checking power; the button's enabled
                        // state is what limits this to a powered device.
                        case 2: {
                            if (newDevice != null && newDevice.getState() != null) {
                                newDevice.getState().setSwing(!newDevice.getState().deviceIsSwing());
                            }
                        }
                        break;

                        // Flips the safety lock on the clone.
                        case 3: {
                            if (newDevice != null && newDevice.getState() != null) {
                                newDevice.getState().setLock(!newDevice.getState().dehumidifierIsLocked());
                            }
                        }
                        break;
                    }

                    // Runs for every id, including 0, where the clone has not been edited at this
                    // point; the dialog's change arrives later through deviceChangedCallBack.
                    sendDevicePatch(oldDevice, newDevice);
                }
            }
            // Also updated when the click was throttled or the entry had no id.
            lastClick = System.currentTimeMillis();
        }
    };
}
