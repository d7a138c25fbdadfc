/*
 * Displays and edits one heater's state. A circular seekbar sets power and target temperature, a
 * button bar switches mode and safety lock, a timer button opens a dialog, and an error panel
 * covers unreachable or incomplete states. The device is reloaded from the app's device data
 * source on resume and on local state broadcasts, then drawn on the main thread by updateView.
 * User actions never change the held device; each one deep-clones it, edits the clone, and passes
 * both to sendDevicePatch, which builds a patch from the difference and hands it to the host
 * through ClimateStateUpdate.
 */
package nl.daldevio.android.climate.control.heater.main;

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
import nl.daldevio.android.climate.control.heater.power.PowerHelper;
import nl.daldevio.android.climate.control.heater.power.PowerHelpers;
import nl.daldevio.android.climate.control.timer.TimerDialogFragment;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.ui.gradient.GradientColor;
import nl.daldevio.android.climate.util.DialogUtil;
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
import nl.daldevio.android.link.library.climate.device.enums.HeaterMode;
import nl.daldevio.android.link.library.climate.device.state.HeaterState;
import nl.daldevio.android.link.library.climate.device.types.Heater;

/**
 * As a DeviceView, the host can supply the identifier and device before the view exists;
 * onCreateView must run before any updateView post executes, because the update methods use the
 * views it assigns.
 */
public class HeaterControlFragment extends OverlayFragment implements DeviceView<Heater> {

    private static final String TAG = HeaterControlFragment.class.getSimpleName();

    /**
     * Set in onAttach from the host; sendDevicePatch does nothing while it is null.
     */
    private ClimateStateUpdate<Heater> stateUpdate;
    /**
     * Current snapshot of the heater, replaced on resume and on state broadcasts; handlers only
     * read it and send patches against it, never mutating it.
     */
    private Heater device;
    /**
     * Clone taken when the timer dialog opens, so the dialog's patch is computed against the state
     * it was opened with, even if device is replaced by a broadcast meanwhile.
     */
    private Heater dialogBaseDevice;
    /**
     * Only used by getIdentifier while device or its identifier is null.
     */
    private String deviceIdentifier;
    private ButtonBar bar;
    private SwitchableCircularSeekbar heaterSeekBar;
    private TextView timerValue;
    private TextView errorTitle;
    private View errorView;
    private View timerButton;
    /**
     * Shared by the timer button and the button bar, and updated on every click, including dropped
     * ones, so any click within 400 ms of the previous click on either control is ignored.
     */
    private long lastClick;
    private ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();
    protected Rect rect = new Rect();
    private int transitionTime = 300;
    /**
     * Alpha for enabled views; disabledAlpha below dims the seekbar, timer button and error
     * states.
     */
    private float enabledAlpha = 1.0f;
    private float disabledAlpha = 0.35f;

    /**
     * The raw cast only checks the interface, not that its type argument is Heater; a host without
     * it fails here with the host named in the message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            //noinspection unchecked
            stateUpdate = (ClimateStateUpdate) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "Activity must implement ClimateStateUpdate");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            //noinspection unchecked
            stateUpdate = (ClimateStateUpdate) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "Context must implement ClimateStateUpdate");
        }
    }

    /**
     * Actions are ignored when the intent has none or the fragment is detached. The two state
     * actions reload identically and differ only in log level, and only when this page's
     * identifier is the app's selected device, so pages for other heaters keep their state.
     */
    private BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getAction() != null) && (getActivity() != null)) {
                switch (intent.getAction()) {
                    case "com.homewizrd.climate.CONNECTED":
                        onConnected();
                        break;
                    case "com.homewizrd.climate.CONNECT_FAILED":
                        // Both extras are read as Serializable and cast; an absent extra arrives
                        // as null.
                        onConnectFailed((Throwable) intent.getSerializableExtra("error"),
                                (WebSocketResponse) intent.getSerializableExtra("response"));
                        break;
                    case "com.daldevio.climate.STATE_RECEIVED":
                        if (getIdentifier() != null) {
                            if (getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                                // The state is read from the data source rather than from the
                                // intent, and updateView posts the redraw to the main thread.
                                device = (Heater) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                                updateView(device);
                                Log.d(TAG, "ACTION_STATE_RECEIVED: " + device);
                            }
                        }
                        break;
                    case "com.daldevio.climate.PATCH_STATE_CHANGED":
                        if (getIdentifier() != null) {
                            if (getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                                device = (Heater) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                                updateView(device);
                                Log.w(TAG, "---ACTION_PATCH_STATE_CHANGED: " + device);
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Toasts are shown only while attached, since they need the activity as context.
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
        View view = inflater.inflate(R.layout.fragment_heater_control, container, false);
        // Cleared first so a recreated view does not append a second pair of entries.
        buttonEntries.clear();

        // Id 0 is the mode button; the ids here are the keys that buttonBarListener switches on
        // and that the update methods look up and refresh. Its initial icon and title are replaced
        // from the state by updatePowerButton.
        ButtonEntry powerButton = new ButtonEntry(
                0,
                null,
                R.drawable.ic_heater_power_high,
                R.string.speed_high,
                null,
                R.string.heater_mode_title,
                null,
                false
        );

        // Id 1 toggles the safety lock; updateSafetyButton replaces its locked look with the
        // actual lock state.
        ButtonEntry speedButton = new ButtonEntry(
                1,
                null,
                R.drawable.ic_lock_locked,
                R.string.locked,
                null,
                R.string.device_safety_lock,
                null,
                false
        );

        buttonEntries.add(powerButton);
        buttonEntries.add(speedButton);

        bar = (ButtonBar) view.findViewById(R.id.buttonBar);
        bar.setButtons(buttonEntries);
        bar.invalidate();
        bar.requestLayout();
        bar.setButtonListener(buttonBarListener);

        // Replaces the default of 300 with the configured animation time.
        transitionTime = view.getResources().getInteger(R.integer.config_hw_anim_time);

        timerButton = (RelativeLayout) view.findViewById(R.id.timerButtonLayout);
        timerValue = (TextView) view.findViewById(R.id.timerText);
        timerButton.setOnClickListener(timerButtonListener);

        errorView = view.findViewById(R.id.errorLayout);
        errorTitle = (TextView) view.findViewById(R.id.errorTitle);

        // The seekbar's value is the target temperature via the formatter, its release sends the
        // patch, and its switch drives power through toggleListener.
        heaterSeekBar = (SwitchableCircularSeekbar) view.findViewById(R.id.heaterSeekBar);
        heaterSeekBar.setSeekBarListener(seekBarChangeListener);
        heaterSeekBar.setSeekBarValueFormatter(seekBarValueFormatter);
        heaterSeekBar.setToggleListener(toggleListener);
        heaterSeekBar.updateGradientColorSeekBar(
            GradientColor.getOrangeRedGradientColor(),
            GradientColor.getRedOrangeGradientColor()
        );

        return view;
    }

    /**
     * Passed to the timer dialog; if no baseline was captured it falls back to the current device
     * field.
     */
    private DeviceChangedCallBack deviceChangedCallBack = new DeviceChangedCallBack() {
        @Override
        public void deviceChanged(ClimateDevice device) {
            // Diffs the edited device from the dialog against the device as it was when the
            // dialog opened, not against the parameter of the same name.
            sendDevicePatch(dialogBaseDevice != null ? dialogBaseDevice : HeaterControlFragment.this.device, device);
        }
    };

    /**
     * The dialog opens only when the click is not debounced, the fragment is attached, the device
     * exists, has a state and is reachable. The dialog edits its own clone while a second clone is
     * stored as the baseline for the resulting patch.
     */
    private View.OnClickListener timerButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Heater clone = Heater.deepClone(device);
            if (((System.currentTimeMillis() - lastClick) > 400) && (getActivity() != null) && (clone != null)) {
                if (clone.getState() != null  && clone.deviceIsReachable()) {
                    final FragmentManager fm = getActivity().getFragmentManager();
                    dialogBaseDevice = Heater.deepClone(device);
                    TimerDialogFragment newFragment = TimerDialogFragment.newInstance(clone, deviceChangedCallBack);
                    newFragment.show(fm, TimerDialogFragment.class.getSimpleName());
                }
            }
            lastClick = System.currentTimeMillis();
        }
    };

    private CircularGradientSeekBar.OnCircularSeekBarChangeListener seekBarChangeListener = new CircularGradientSeekBar.OnCircularSeekBarChangeListener() {

        @Override
        public void onProgressChanged(CircularGradientSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && heaterSeekBar.getValue() != null) {
                Log.v(TAG, "---Check progress: " + progress);
            }
        }

        @Override
        public void onStartTrackingTouch(CircularGradientSeekBar seekBar) {
        }

        // A patch is sent once on release rather than on every progress change, so one drag
        // produces one patch. For example, a seekbar value of 22 sets the clone's target to 22 and
        // the patch carries the difference from device's target.
        @Override
        public void onStopTrackingTouch(CircularGradientSeekBar seekBar) {
            Heater clone = Heater.deepClone(device);
            if ((clone != null) && (clone.getState() != null) && (heaterSeekBar.getValue() != null)) {
                clone.getState().setTargetTemperature(heaterSeekBar.getValue().intValue());
                sendDevicePatch(device, clone);
                if (clone.getState().getTargetTemperature() != null) {
                    Log.v(TAG, "Check TargetTemperature: " + clone.getState().getTargetTemperature() + "\u00B0C");
                }
            }
        }
    };

    /**
     * Maps progress linearly onto 15 to 35 °C, one twentieth of nMax per degree. With nMax 100,
     * pMax is 5: value 22 gives (22 − 15) × 5 = 35, and progress 35 gives 35 / 5 + 15 = 22.
     */
    private SeekBarValueFormatter seekBarValueFormatter = new SeekBarValueFormatter() {

        @Override
        public int convertValueToProgress(Number value, int nMax) {
            // Takes the maximum from the seekbar rather than the nMax argument; a value below 15
            // gives negative progress, with no clamping here.
            float pMax = heaterSeekBar.getNMax() / 20f;
            return Math.round((value.intValue() - 15) * pMax);
        }

        @Override
        public Number convertProgressToValue(int progress, int nMax) {
            float pMax = nMax / 20f;
            // Rounded to the nearest whole degree, so only integer temperatures are produced.
            return Math.round((progress / pMax) + 15);
        }

        @Override
        public int convertDisplayStringToProgress(SwitchableCircularSeekbar seekbar, SpannableString displayString, int nMax) {
            return 0;
        }

        @Override
        public SpannableString convertProgressToDisplayString(SwitchableCircularSeekbar seekbar, int progress, int nMax) {
            SpannableString spannableString;
            // A disabled bar shows no text, and a bar that is switched off shows the off label.
            // Otherwise it shows the temperature in the same mapping as convertProgressToValue.
            if (!seekbar.isEnabled()) {
                spannableString = new SpannableString("");
            } else if (!seekbar.isChecked()) {
                spannableString = new SpannableString(seekbar.getContext().getString(R.string.state_off));
            } else {
                float pMax = nMax / 20f;
                int temperature = Math.round((progress / pMax) + 15);
                spannableString = new SpannableString(temperature + "\u00B0C");
                // The span starts after the digits, so for 22 it covers indices 2 to 4 and draws
                // "°C" at half size.
                spannableString.setSpan(
                        new RelativeSizeSpan(0.5f),
                        String.valueOf(temperature).length(),
                        spannableString.length(),
                        0
                );
                if ((progress == 0) && (device.getState().getTargetTemperature() != null)) {
                    Log.v(TAG, "Check Progress: " + progress + ", spannableString: " + spannableString
                            + ", TargetTemperature: " + device.getState().getTargetTemperature());
                }
            }
            return spannableString;
        }

    };

    /**
     * If safety warnings apply to this device, switching off goes straight through, while
     * switching on is undone and needs confirmation; without warnings the new state is sent
     * directly.
     */
    private OnToggleListener toggleListener = new OnToggleListener() {
        @Override
        public void onToggle(boolean on) {
            if (isTurnOnWarning()) {
                if(!on){
                    switchPowerToggle(false);
                } else {
                    // Resets the switch so it does not read on until the dialog's yes handler sets
                    // it again.
                    heaterSeekBar.setChecked(false);
                    showSafetyDialog();
                }
            } else {
                switchPowerToggle(on);
            }
        }
    };

    private ButtonBar.ButtonClickListener buttonBarListener = new ButtonBar.ButtonClickListener() {
        @Override
        public void onButtonClick(ButtonEntry entry) {

            // Debounced like the timer button, and ignored while detached or for entries without
            // an id.
            if (((System.currentTimeMillis() - lastClick) > 400) && (getActivity() != null) && (entry.getId() != null)) {

                Heater clone = Heater.deepClone(device);
                HeaterMode currentMode;

                switch (entry.getId()) {
                    case 0:
                        // Mode changes only while powered on with a known mode, matching
                        // updatePowerButton, which disables this button when off.
                        if ((clone != null) && (clone.getState() != null) && (clone.getState().deviceIsPowerOn())
                                && (clone.getState().getMode() != null)) {

                            currentMode = clone.getState().getMode();
                            // Only Low and High swap; any other mode is left as it is.
                            switch (currentMode) {
                                case Low:
                                    clone.getState().setMode(HeaterMode.High);
                                    break;
                                case High:
                                    clone.getState().setMode(HeaterMode.Low);
                                    break;
                            }
                        }
                        break;
                    case 1:
                        if ((clone != null) && (clone.getState() != null)) {
                            clone.getState().setLock(!clone.getState().deviceIsLocked());
                        }
                        break;
                }
                // Sent after the switch for both ids, with the untouched clone when no condition
                // matched.
                sendDevicePatch(device, clone);
            }

            lastClick = System.currentTimeMillis();
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible re-runs onResume to reload the device and register the receiver again.
        if (isVisibleToUser) {
            onResume();
        }
    }

    /**
     * The device is reloaded only when this page shows the selected device; otherwise the earlier
     * device, such as one from setDevice, is kept. updateView runs even with a null device, which
     * draws the unreachable state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {

            if (getIdentifier() != null) {
                if (getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                    device = (Heater) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                    Log.d(TAG, "onResume control, Heater: " + device);
                }
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.homewizrd.climate.CONNECTED");
            filter.addAction("com.homewizrd.climate.CONNECT_FAILED");
            filter.addAction("com.daldevio.climate.STATE_RECEIVED");
            filter.addAction("com.daldevio.climate.PATCH_STATE_CHANGED");
            // Registered in onResume and unregistered in onPause, so no broadcasts are handled
            // while paused.
            // onResume also runs each time the page becomes visible, so an earlier registration is
            // dropped first and each broadcast is handled once.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(homeFragmentBroadcastReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(homeFragmentBroadcastReceiver, filter);

            updateView(device);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(homeFragmentBroadcastReceiver);
        }
    }

    /**
     * Posting to the main looper lets broadcasts and handlers call this from anywhere. The
     * runnable draws the snapshot passed in, not whatever the field holds when it runs.
     */
    private void updateView(final Heater device) {
        Runnable viewUpdate = new Runnable() {
            @Override
            public void run() {
                updateTimerButton(device);
                updateHeaterSeekBar(device);
                updatePowerButton(device);
                updateSafetyButton(device);
            }
        };
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(viewUpdate);
    }

    /**
     * A zero timer shows the plain timer label and a positive one its formatted time; a null timer
     * leaves the previous text. An unreachable or state-less device resets the label and dims and
     * disables the button.
     */
    private void updateTimerButton(Heater device) {
        if ((device != null) && (device.getState() != null)  && device.deviceIsReachable()) {
            if (device.getState() != null) {
                timerButton.setAlpha(enabledAlpha);
                timerButton.setClickable(true);
                if (device.getState().getTimer() != null) {
                    if (device.getState().getTimer() == 0) {
                        timerValue.setText(R.string.timer);
                    } else {
                        timerValue.setText(TimerUtilKt.toTimerString(device.getState().getTimer().intValue()));
                    }
                }
            }
        } else {
            timerValue.setText(R.string.timer);
            timerButton.setAlpha(disabledAlpha);
            timerButton.setClickable(false);
        }
    }

    /**
     * A null resource keeps whatever title the error panel already shows.
     */
    private void enableErrorView(Integer errorMessageResId) {
        errorView.setVisibility(View.VISIBLE);
        heaterSeekBar.setAlpha(disabledAlpha);
        heaterSeekBar.setEnabled(false, true);
        if (errorMessageResId != null) {
            errorTitle.setText(errorMessageResId);
        }
    }

    /**
     * Two error cases: an unreachable device shows the no-connection message, and a reachable one
     * whose state isVariablesNull rejects shows the connection-error message. Otherwise the error
     * panel is hidden, and only non-null fields are applied, so a missing field keeps its previous
     * display.
     */
    private void updateHeaterSeekBar(Heater device) {
        if ((device != null) && (device.getState() != null) && (device.deviceIsReachable())) {
            if (device.getState() != null) {
                HeaterState heaterState = device.getState();
                try {
                    if (isVariablesNull(heaterState)) {
                        enableErrorView(R.string.dialog_internet_connection_error);
                    } else {
                        errorView.setVisibility(View.GONE);
                        heaterSeekBar.setAlpha(enabledAlpha);
                        heaterSeekBar.setEnabled(true, true);

                        if (heaterState.isPowerOn() != null)
                            heaterSeekBar.setChecked(heaterState.isPowerOn(), true);
                        if (heaterState.getCurrentTemperature() != null) {
                            String subtitle = heaterSeekBar.getContext()
                                .getString(R.string.current_temperature_now,
                                    heaterState.getCurrentTemperature().toString());
                            heaterSeekBar.setSubtitle(subtitle);
                        }
                        if (heaterState.getTargetTemperature() != null)
                            heaterSeekBar.setValue(
                                device.getState().getTargetTemperature(),
                                true
                            );
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        } else {
            enableErrorView(R.string.state_no_connection);
        }
    }

    /**
     * PowerHelpers maps the current mode to the title and icon. The button is enabled only while
     * powered on, and is checked whenever the device is reachable.
     */
    private void updatePowerButton(Heater device) {
        ButtonEntry powerButton = bar.getButtonForId(0);
        if (powerButton != null) {
            if ((device != null) && (device.getState() != null) && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    PowerHelper powerHelper = PowerHelpers.get(device.getState().getMode());
                    powerButton.setTitleResource(powerHelper.getPowerTitleResource());
                    powerButton.setDrawableResource(powerHelper.getPowerIconResource());
                    powerButton.setEnabled(device.getState().deviceIsPowerOn());
                    powerButton.setChecked(true);
                }
            } else {
                powerButton.setEnabled(false);
                powerButton.setChecked(false);
            }
        }
        // Refreshed even when no entry with id 0 is found.
        bar.notifyItemChanged(0);
    }

    /**
     * Unlike the mode button, the lock button stays enabled while the heater is off, as long as it
     * is reachable.
     */
    private void updateSafetyButton(Heater device) {
        ButtonEntry speedButton = bar.getButtonForId(1);
        if (speedButton != null) {
            if ((device != null) && (device.getState() != null) && device.deviceIsReachable()) {
                if (device.getState() != null) {

                    boolean deviceLocked = device.getState().deviceIsLocked();
                    speedButton.setEnabled(true);
                    speedButton.setChecked(true);

                    if (!deviceLocked) {
                        speedButton.setTitleResource(R.string.unlocked);
                        speedButton.setDrawableResource(R.drawable.ic_lock_unlocked);
                    } else {
                        speedButton.setTitleResource(R.string.locked);
                        speedButton.setDrawableResource(R.drawable.ic_lock_locked);
                    }
                }
            } else {
                speedButton.setEnabled(false);
                speedButton.setChecked(false);
            }
        }
        bar.notifyItemChanged(1);
    }

    /**
     * The patch describes the change from oldDevice to newDevice, and the old device goes along
     * with it; nothing is sent while detached or before onAttach has set stateUpdate.
     */
    private void sendDevicePatch(ClimateDevice oldDevice, ClimateDevice newDevice) {
        if (getActivity() != null && stateUpdate != null) {
            stateUpdate.sendDevicePatch((Heater) oldDevice, LibObjectMapper.createPatch(oldDevice, newDevice));
        }
    }

    @Override
    public void setIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    /**
     * Prefers the loaded device's own identifier and falls back to the one set through
     * setIdentifier, which lets onResume find the device before it is first loaded.
     */
    @Override
    public String getIdentifier() {
        if (device != null && device.identifier != null) {
            return device.identifier;
        } else {
            return deviceIdentifier;
        }
    }

    @Override
    public void setDevice(Heater device) {
        this.device = device;
    }

    @Override
    public Heater getDevice() {
        return device;
    }

    /**
     * The clone is drawn at once, so the controls show the requested power state before any new
     * state arrives; with no device, updateView(null) draws the unreachable state.
     */
    private void switchPowerToggle(boolean isChecked) {
        Heater clone = Heater.deepClone(device);
        if ((clone != null) && (clone.getState() != null)) {
            clone.getState().setPowerOn(isChecked);
            Log.d(TAG, "Check PowerOn: " + clone.getState().deviceIsPowerOn());
            sendDevicePatch(device, clone);
        }
        updateView(clone);
    }

    /**
     * Yes turns the switch back on and sends the power-on patch; no leaves the switch off and
     * dismisses the dialog.
     */
    private void showSafetyDialog() {
        if (getActivity() != null) {
            messageDialog = DialogUtil.INSTANCE.openDialog(getActivity(),
                R.string.dialog_safety_power_on_heater_title,
                R.string.dialog_safety_power_on_heater_content,
                R.string.dialog_yes, R.string.dialog_no, view -> {
                    heaterSeekBar.setChecked(true);
                    switchPowerToggle(true);
                }, view -> {
                    heaterSeekBar.setChecked(false);
                    messageDialog.dismiss();
                }, false);
            messageDialog.show();
        }
    }

    /**
     * Reads this device's flag from the safety toggle map; the null check guards the unboxing, and
     * a missing entry defaults to true, so the warning applies unless it is turned off for this
     * device.
     */
    private boolean isTurnOnWarning() {
        if (App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier()) != null) {
            return App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier());
        }

        return true;
    }
}
