/*
 * Drives the control screen for one heater fan: a circular fan-speed seek bar with a power toggle,
 * the target and current temperature with plus and minus, a timer button, and a three-button bar
 * for mode, heating and oscillation. Each user edit clones the current device and changes the
 * clone. It then hands the old device and a patch built from old and clone to the host activity
 * through ClimateStateUpdate. New state arrives as local broadcasts, which are registered in
 * onResume and dropped in onPause. Each broadcast re-reads the device and posts updateView, which
 * redraws every widget from that one shared device field.
 */
package nl.daldevio.android.climate.control.heaterfan;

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
import java.util.HashMap;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.control.base.ClimateStateUpdate;
import nl.daldevio.android.climate.control.base.DeviceChangedCallBack;
import nl.daldevio.android.climate.control.base.DeviceView;
import nl.daldevio.android.climate.control.fan.mode.ModeHelper;
import nl.daldevio.android.climate.control.fan.mode.ModeHelpers;
import nl.daldevio.android.climate.control.fan.mode.ModeSelectFragment;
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
import nl.daldevio.android.link.library.climate.device.state.HeaterFanState;
import nl.daldevio.android.link.library.climate.device.types.HeaterFan;

/**
 * Implements DeviceView so the host can give the identifier and device before the fragment shows.
 * The listener fields below are built with the instance and wired to views in onCreateView.
 */
public class HeaterFanControlFragment extends OverlayFragment implements DeviceView<HeaterFan> {

    private static final String TAG = "HeaterFanControlFragment";

    /**
     * Identifier given through setIdentifier; getIdentifier falls back to it only while device or
     * its identifier is null.
     */
    private String deviceIdentifier;
    /**
     * Latest device, read from the data source or given by setDevice. Every listener clones it as
     * the base of a patch and every refresh draws from it. It may be null until a read succeeds.
     */
    private HeaterFan device;
    /**
     * Base for patches from dialogs, set just before the timer or mode dialog opens;
     * deviceChangedCallBack falls back to device while it is null.
     */
    private HeaterFan dialogBaseDevice;
    /**
     * The host activity cast in onAttach; sendDevicePatch does nothing while it is null.
     */
    private ClimateStateUpdate<HeaterFan> stateUpdate;
    private SwitchableCircularSeekbar circularSeekBar;
    private View errorView;
    private TextView errorTitle;
    private TextView errorSubtitle;
    private RelativeLayout timerButton;
    private TextView timerValue;

    //Temperature
    private View temperatureLayout;
    private TextView targetTemperatureValue;
    private TextView currentTemperatureValue;
    private View minusButton;
    private View plusButton;

    /**
     * Time of the latest timer or button-bar click, shared by both. A click acts only if more than
     * 400 ms passed since the previous one. With taps at t, t+300 and t+800 ms, the first acts,
     * the second is dropped, and the third acts.
     */
    private long lastClick;

    private ButtonBar bar;
    /**
     * Entries carry ids 0, 1 and 2 for mode, heating and oscillation. The update methods look up
     * the same ids and buttonBarListener switches on them, so all three must stay in step.
     */
    private ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();

    protected Rect rect = new Rect();
    private int transitionTime = 300;

    /**
     * Alpha for active widgets; disabledAlpha dims the widgets the current state does not allow.
     */
    private float enabledAlpha = 1.0f;
    private float disabledAlpha = 0.35f;

    /**
     * Registered only between onResume and onPause; intents that arrive after the fragment has
     * left its activity are ignored.
     */
    private BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (getActivity() != null) {
                    String action = intent.getAction();
                    switch (action) {
                        // These two actions are spelled "homewizrd" and the state actions
                        // "daldevio". The strings must match exactly what the broadcaster sends
                        // and what onResume registers.
                        case "com.homewizrd.climate.CONNECTED":
                            onConnected();
                            break;
                        case "com.homewizrd.climate.CONNECT_FAILED":
                            // Extras are read back as Serializable and cast; an absent extra gives
                            // null, which onConnectFailed does not use.
                            Throwable e = (Throwable) intent.getSerializableExtra("error");
                            WebSocketResponse response = (WebSocketResponse) intent.getSerializableExtra("response");
                            onConnectFailed(e, response);
                            break;

                        case "com.daldevio.climate.STATE_RECEIVED":
                            // The reload runs only when this fragment's device is the selected
                            // one, so other instances of this fragment that are registered do not
                            // re-read and redraw on every message.
                            if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                                device = (HeaterFan) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                                updateView(device);
                                Log.w(TAG, "ACTION_STATE_RECEIVED: " + device);
                            }
                            break;

                        // Handled the same as a full state message: the patched device is re-read
                        // from the data source rather than taken from the intent.
                        case "com.daldevio.climate.PATCH_STATE_CHANGED":
                            if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                                device = (HeaterFan) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                                updateView(device);
                                Log.w(TAG,"---ACTION_PATCH_STATE_CHANGED: " + device);
                            }
                            break;
                    }
                }
            }
        }
    };

    /**
     * Dialogs opened from this fragment report their edited clone here. It is diffed against the
     * device as it was when the dialog opened and sent as a patch.
     */
    private DeviceChangedCallBack deviceChangedCallBack = new DeviceChangedCallBack() {
        @Override
        public void deviceChanged(ClimateDevice updatedDevice) {
            sendDevicePatch(dialogBaseDevice != null ? dialogBaseDevice : device, updatedDevice);
        }
    };

    /**
     * Opens the timer dialog with a clone of device; the dialog's result returns through
     * deviceChangedCallBack.
     */
    private View.OnClickListener timerButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HeaterFan clone = HeaterFan.deepClone(device);

            // The dialog opens only for a reachable device with state, and not within 400 ms of
            // the previous click.
            if (System.currentTimeMillis() - lastClick > 400 && getActivity() != null && clone != null && clone.getState() != null && clone.deviceIsReachable()) {

                FragmentManager fragmentManager = getActivity().getFragmentManager();

                // A second clone, apart from the one handed to the dialog, becomes the patch base.
                dialogBaseDevice = HeaterFan.deepClone(device);
                TimerDialogFragment.newInstance(clone, deviceChangedCallBack)
                        .show(fragmentManager, "TimerDialogFragment");
            }
            lastClick = System.currentTimeMillis();
        }
    };

    /**
     * Lowers the target by one degree. A target of 17 becomes 16 and is sent. A target of 16 would
     * give 15, fails the 16 to 30 check, and sends nothing.
     */
    private View.OnClickListener minusButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HeaterFan clone = HeaterFan.deepClone(device);

            if (clone != null && clone.getState() != null && clone.deviceIsReachable() && clone.getState().getTargetTemperature() != null) {
                int temperature = clone.getState().getTargetTemperature();
                temperature--;
                if (temperature >= 16 && temperature <= 30) {
                    // The label shows the new value at once; the next state broadcast overwrites
                    // it with what the device reports.
                    targetTemperatureValue.setText(targetTemperatureValue.getContext().getString(R.string.current_temperature, String.valueOf(temperature)));
                    clone.getState().setTargetTemperature(temperature);
                    sendDevicePatch(device, clone);
                }
            }
        }
    };

    /**
     * Raises the target by one degree under the same 16 to 30 limit: from 29 a tap sends 30, from
     * 30 it does nothing.
     */
    private View.OnClickListener plusButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HeaterFan clone = HeaterFan.deepClone(device);

            if (clone != null && clone.getState() != null && clone.deviceIsReachable() && clone.getState().getTargetTemperature() != null) {
                int temperature = clone.getState().getTargetTemperature();
                temperature++;
                if (temperature >= 16 && temperature <= 30) {
                    targetTemperatureValue.setText(targetTemperatureValue.getContext().getString(R.string.current_temperature, String.valueOf(temperature)));
                    clone.getState().setTargetTemperature(temperature);
                    sendDevicePatch(device, clone);
                }
            }
        }
    };

    /**
     * Both onAttach overloads cast the host to ClimateStateUpdate, whichever one the platform
     * calls. A host that does not implement it fails here at attach time rather than later, when a
     * patch is sent.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            stateUpdate = (ClimateStateUpdate<HeaterFan>) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "Activity must implement ClimateStateUpdate");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            stateUpdate = (ClimateStateUpdate<HeaterFan>) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "Context must implement ClimateStateUpdate");
        }
    }

    /**
     * Connection feedback is a toast, shown only while the fragment is in an activity; the error
     * and response given to onConnectFailed are not shown.
     */
    private void onConnected() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "Connected to the server", Toast.LENGTH_SHORT).show();
        }
    }

    private void onConnectFailed(Throwable e, WebSocketResponse response) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "Failed to connect to the server", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_heater_fan_control, container, false);

        // The list is a field and the view can be created again for the same instance, so clearing
        // it keeps the three entries from being added twice.
        buttonEntries.clear();

        // Each entry starts in its off look until the first refresh sets title, icon and state.
        ButtonEntry mode = new ButtonEntry(0, null, R.drawable.ic_normal, R.string.mode_normal, null, R.string.mode_control, null, false);
        ButtonEntry heating = new ButtonEntry(1, null, R.drawable.ic_heating_off, R.string.state_off, null, R.string.heating, null, false);
        ButtonEntry oscillation = new ButtonEntry(2, null, R.drawable.ic_oscillation_off, R.string.state_off, null, R.string.oscillation_control, null, false);

        buttonEntries.add(mode);
        buttonEntries.add(heating);
        buttonEntries.add(oscillation);

        bar = view.findViewById(R.id.buttonBar);
        bar.setButtons(buttonEntries);

        bar.invalidate();
        bar.requestLayout();

        bar.setButtonListener(buttonBarListener);

        transitionTime = view.getResources().getInteger(R.integer.config_hw_anim_time);

        timerButton = view.findViewById(R.id.timerButtonLayout);
        timerValue = view.findViewById(R.id.timerText);

        //Temperature
        temperatureLayout = view.findViewById(R.id.temperatureLayout);
        targetTemperatureValue = view.findViewById(R.id.targetTemperature);
        currentTemperatureValue = view.findViewById(R.id.currentTemperature);

        minusButton = view.findViewById(R.id.minusButton);
        plusButton = view.findViewById(R.id.plusButton);

        timerButton.setOnClickListener(timerButtonListener);

        minusButton.setOnClickListener(minusButtonListener);

        plusButton.setOnClickListener(plusButtonListener);

        errorView = view.findViewById(R.id.errorLayout);
        errorTitle = view.findViewById(R.id.errorTitle);
        errorSubtitle = view.findViewById(R.id.errorSubtitle);

        circularSeekBar = view.findViewById(R.id.circularSeekBar);
        // The formatter maps fan speed to progress and back. The toggle listener handles power,
        // and the change listener sends a new speed when a drag ends.
        circularSeekBar.setSeekBarListener(seekBarChangeListener);
        circularSeekBar.setSeekBarValueFormatter(seekBarValueFormatter);
        circularSeekBar.setToggleListener(toggleListener);
        return view;
    }

    /**
     * When the fragment becomes visible, onResume runs again. That re-reads the device and
     * registers the receiver again, in place of the earlier registration.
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

        if (getActivity() != null) {
            // The device is re-read only when this fragment's device is the selected one;
            // otherwise the earlier device, possibly null, is drawn.
            if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                device = (HeaterFan) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                Log.d(TAG, "onResume control, Heater: " + device);
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.homewizrd.climate.CONNECTED");
            intentFilter.addAction("com.homewizrd.climate.CONNECT_FAILED");
            intentFilter.addAction("com.daldevio.climate.STATE_RECEIVED");
            intentFilter.addAction("com.daldevio.climate.PATCH_STATE_CHANGED");
            // onResume also runs each time the page becomes visible, so an earlier registration is
            // dropped first and each broadcast is handled once.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(homeFragmentBroadcastReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(homeFragmentBroadcastReceiver, intentFilter);

            updateView(device);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            // Stops refreshes while paused; onResume registers again and re-reads the device.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(homeFragmentBroadcastReceiver);
        }
    }

    /**
     * Each sub-update checks for a null device, missing state and unreachability itself, so
     * passing null draws the whole screen as disabled.
     */
    private void updateView(HeaterFan device) {
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                updateTimerButton(device);
                updateCircularSeekBar(device);
                updateTemperature(device);
                updateModeButton(device);
                updateHeatingButton(device);
                updateOscillationButton(device);
            }
        };

        // Posting to the main looper runs the view changes on the UI thread whichever thread calls
        // updateView, after the current message finishes.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(updateRunnable);
    }

    /**
     * A timer of 0 shows the plain timer label and any other value the formatted remaining time; a
     * null timer leaves the text as it was. An unreachable device resets the label and makes the
     * button unclickable.
     */
    private void updateTimerButton(HeaterFan device) {

        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                timerButton.setAlpha(enabledAlpha);
                timerButton.setClickable(true);
                if (device.getState().getTimer() != null) {
                    if (device.getState().getTimer() == 0) {
                        timerValue.setText(R.string.timer);
                    } else {
                        timerValue.setText(TimerUtilKt.toTimerString(device.getState().getTimer()));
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
     * Shows the error layout over a dimmed, disabled seek bar. A null errorValue keeps the
     * previous title. The disabled flag shows the subtitle, and only the unreachable case passes
     * true.
     */
    private void enableErrorView(Integer errorValue, boolean disabled) {
        errorView.setVisibility(View.VISIBLE);
        circularSeekBar.setAlpha(disabledAlpha);
        circularSeekBar.setEnabled(false, true);

        if (errorValue != null) {
            errorTitle.setText(errorValue);
        }
        if (disabled) {
            errorSubtitle.setVisibility(View.VISIBLE);
        } else {
            errorSubtitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks one look in order. An unreachable device or missing state gives the no-connection
     * error with subtitle. State with missing values gives the internet error. A non-empty error
     * list shows its first code. Otherwise the live controls are drawn.
     */
    private void updateCircularSeekBar(HeaterFan device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                try {
                    if (isVariablesNull(device.getState())) {
                        enableErrorView(R.string.dialog_internet_connection_error, false);
                    } else if (device.getState().getError() != null && !device.getState().getError().isEmpty()) {
                        // Only the first error is shown; a code not in the map, such as E10, maps
                        // to null and leaves the title unchanged.
                        enableErrorView(ErrorDisplayMap().get(device.getState().getError().get(0)), false);
                    } else {
                        errorView.setVisibility(View.GONE);
                        circularSeekBar.setAlpha(enabledAlpha);
                        circularSeekBar.setEnabled(true, true);

                        HeaterFanState state = device.getState();

                        if (state.isPowerOn() != null) {
                            circularSeekBar.setChecked(state.isPowerOn(), true);
                        }

                        // Speeds outside 1 to 10 are not applied, so the knob keeps its last
                        // position.
                        if (state.getFanSpeed() != null && state.getFanSpeed() >= 1 && state.getFanSpeed() <= 10) {
                            circularSeekBar.setValue(device.getState().getFanSpeed(), true);
                        }

                        // Heating draws an orange-red gradient and fan-only a green one; the
                        // formatter switches its scale on the same heating flag.
                        if (state.deviceIsHeating()) {
                            circularSeekBar.updateGradientColorSeekBar(GradientColor.getOrangeRedGradientColor(), GradientColor.getRedOrangeGradientColor());
                        } else {
                            circularSeekBar.updateGradientColorSeekBar(GradientColor.getGreenDarkLightGradientColor(), GradientColor.getGreenLightDarkGradientColor());
                        }

                        // The reached-target subtitle shows only when the device is on, heating,
                        // and reports heat status idle; any other case clears the subtitle.
                        if (state.deviceIsPowerOn() && state.deviceIsHeating() && state.getHeatStatus().equals("idle")) {
                            circularSeekBar.setSubtitle(circularSeekBar.getContext().getString(R.string.reached_target_temperature));
                        } else {
                            circularSeekBar.setSubtitle(circularSeekBar.getContext().getString(R.string.empty));
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        } else {
            enableErrorView(R.string.state_no_connection, true);
        }
    }

    /**
     * The temperature block is active only while the device is on and heating; the values are
     * written even when the block is dimmed.
     */
    private void updateTemperature(HeaterFan device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                if (device.getState().deviceIsPowerOn() && device.getState().deviceIsHeating()) {
                    setTemperatureLayoutAlpha(true);
                } else {
                    setTemperatureLayoutAlpha(false);
                }

                targetTemperatureValue.setText(targetTemperatureValue.getContext().getString(R.string.current_temperature, String.valueOf(device.getState().getTargetTemperature())));
                currentTemperatureValue.setText(currentTemperatureValue.getContext().getString(R.string.current_temperature_now, String.valueOf(device.getState().getCurrentTemperature())));

            }
        } else {
            setTemperatureLayoutAlpha(false);
        }
    }

    /**
     * Dimming alone does not stop taps, so the buttons' clickability follows the same flag.
     */
    private void setTemperatureLayoutAlpha(boolean state) {
        if (state) {
            temperatureLayout.setAlpha(enabledAlpha);
            minusButton.setClickable(true);
            plusButton.setClickable(true);
        } else {
            temperatureLayout.setAlpha(disabledAlpha);
            minusButton.setClickable(false);
            plusButton.setClickable(false);
        }
    }


    /**
     * ModeHelpers maps the state's mode to a title and icon; the button is enabled and checked
     * exactly when the device is on.
     */
    private void updateModeButton(HeaterFan device) {
        ButtonEntry modeButton = bar.getButtonForId(0);

        if (modeButton != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    ModeHelper modeHelper = ModeHelpers.get(device.getState().getMode());
                    modeButton.setTitleResource(modeHelper.getModeTitleResource());
                    modeButton.setDrawableResource(modeHelper.getModeIconResource());

                    modeButton.setEnabled(device.getState().deviceIsPowerOn());
                    modeButton.setChecked(device.getState().deviceIsPowerOn());
                }
            } else {
                modeButton.setEnabled(false);
                modeButton.setChecked(false);
            }
            // Makes the bar redraw this entry after its fields were changed in place.
            bar.notifyItemChanged(0);
        }
    }

    /**
     * Heating shows on or off with a matching title and icon; like the mode button, it is usable
     * only while the device is on.
     */
    private void updateHeatingButton(HeaterFan device) {
        ButtonEntry heatingButton = bar.getButtonForId(1);

        if (heatingButton != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    heatingButton.setEnabled(device.getState().deviceIsPowerOn());
                    heatingButton.setChecked(device.getState().deviceIsPowerOn());

                    if (!device.getState().deviceIsHeating()) {
                        heatingButton.setTitleResource(R.string.state_off);
                        heatingButton.setDrawableResource(R.drawable.ic_heating_off);
                    } else {
                        heatingButton.setTitleResource(R.string.state_on);
                        heatingButton.setDrawableResource(R.drawable.ic_heating_on);
                    }
                }
            } else {
                heatingButton.setEnabled(false);
                heatingButton.setChecked(false);
            }
        }
        bar.notifyItemChanged(1);
    }

    /**
     * Same pattern as the heating button, driven by the oscillation flag.
     */
    private void updateOscillationButton(HeaterFan device) {
        ButtonEntry oscillationButton = bar.getButtonForId(2);

        if (oscillationButton != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    oscillationButton.setEnabled(device.getState().deviceIsPowerOn());
                    oscillationButton.setChecked(device.getState().deviceIsPowerOn());

                    if (!device.getState().deviceIsOscillation()) {
                        oscillationButton.setTitleResource(R.string.state_off);
                        oscillationButton.setDrawableResource(R.drawable.ic_oscillation_off);
                    } else {
                        oscillationButton.setTitleResource(R.string.state_on);
                        oscillationButton.setDrawableResource(R.drawable.ic_oscillation_on);
                    }
                }
            } else {
                oscillationButton.setEnabled(false);
                oscillationButton.setChecked(false);
            }
            bar.notifyItemChanged(2);
        }
    }

    /**
     * LibObjectMapper computes the patch from the old and new device, and the host receives it
     * with the old device. Nothing is sent while the fragment is outside an activity or before
     * onAttach has set stateUpdate.
     */
    private void sendDevicePatch(ClimateDevice oldDevice, ClimateDevice newDevice) {
        if (getActivity() != null && stateUpdate != null) {
            stateUpdate.sendDevicePatch((HeaterFan) oldDevice, LibObjectMapper.createPatch(oldDevice, newDevice));
        }
    }

    @Override
    public void setIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    @Override
    public String getIdentifier() {
        // The loaded device's identifier wins over the one given through setIdentifier.
        return device != null && device.identifier != null ? device.identifier : deviceIdentifier;
    }

    @Override
    public void setDevice(HeaterFan device) {
        this.device = device;
    }

    @Override
    public HeaterFan getDevice() {
        return device;
    }

    /**
     * Switching off always goes through. Switching on while heating is set and the safety warning
     * applies flips the switch back off and asks for confirmation. Without heating, or with the
     * warning off, switching on goes through at once.
     */
    private OnToggleListener toggleListener = new OnToggleListener() {
        @Override
        public void onToggle(boolean on) {
            boolean isHeating = device != null && device.getState() != null && device.getState().deviceIsHeating();
            if (isTurnOnWarning() && isHeating) {
                if (!on) {
                    switchPowerToggle(false);
                } else {
                    // The toggle already shows as on; it is set back until the user confirms.
                    circularSeekBar.setChecked(false);
                    showSafetyDialog();
                }
            } else {
                switchPowerToggle(on);
            }
        }
    };

    /**
     * Sends the power change and at once redraws from the clone, so the screen shows the new power
     * state before the device confirms. A null clone redraws everything as disabled.
     */
    private void switchPowerToggle(boolean on) {
        HeaterFan clone = HeaterFan.deepClone(device);

        if (clone != null && clone.getState() != null) {
            clone.getState().setPowerOn(on);
            Log.v(TAG, "Check PowerOn: " + clone.getState().deviceIsPowerOn());

            sendDevicePatch(device, clone);
        }
        updateView(clone);
    }

    /**
     * Yes turns the switch on and sends power on; No leaves the switch off and sends nothing.
     */
    private void showSafetyDialog() {
        if (getActivity() != null) {
            messageDialog = DialogUtil.INSTANCE.openDialog(
                    getActivity(),
                    getActivity().getString(R.string.dialog_safety_power_on_heater_fan_title, device.name),
                    getActivity().getString(R.string.dialog_safety_power_on_heater_fan_content, device.name),
                    getActivity().getString(R.string.dialog_yes),
                    getActivity().getString(R.string.dialog_no),
                    view -> {
                        circularSeekBar.setChecked(true);
                        switchPowerToggle(true);
                    },
                    view -> circularSeekBar.setChecked(false),
                    false
            );

            messageDialog.show();
        }
    }

    /**
     * Per-device safety setting keyed by identifier; with no stored entry the warning defaults to
     * on.
     */
    private boolean isTurnOnWarning() {
        if (App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier()) != null) {
            return App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier());
        }
        return true;
    }

    /**
     * Progress changes during a drag are only logged; the new speed is sent once, when the drag
     * ends.
     */
    private CircularGradientSeekBar.OnCircularSeekBarChangeListener seekBarChangeListener = new CircularGradientSeekBar.OnCircularSeekBarChangeListener() {
        @Override
        public void onProgressChanged(CircularGradientSeekBar circularGradientSeekBar, int i, boolean b) {
            if (b && circularSeekBar.getValue() != null) {
                Log.v(TAG, "---Check progress: " + i);
            }
        }

        @Override
        public void onStartTrackingTouch(CircularGradientSeekBar circularGradientSeekBar) {
        }

        @Override
        public void onStopTrackingTouch(CircularGradientSeekBar circularGradientSeekBar) {
            HeaterFan clone = HeaterFan.deepClone(device);

            if (clone != null && clone.getState() != null && circularSeekBar.getValue() != null) {
                clone.getState().setFanSpeed(circularSeekBar.getValue().intValue());
                sendDevicePatch(device, clone);
                if (clone.getState().getFanSpeed() != null) {
                    Log.v(TAG, "Check FanSpeed: " + clone.getState().getFanSpeed());
                }
            }
        }
    };

    /**
     * While heating the scale has 3 steps, giving values 1 to 4; otherwise it has 9 steps, giving
     * values 1 to 10.
     */
    private SeekBarValueFormatter seekBarValueFormatter = new SeekBarValueFormatter() {
        @Override
        public int convertValueToProgress(Number value, int max) {
            float displayStrings = device.getState().deviceIsHeating() ? 3f : 9f;
            // If getNMax() returns 90 and the device is not heating, speed 5 gives (5 - 1) * (90 /
            // 9) = 40. While heating, speed 3 gives 2 * 30 = 60.
            return Math.round((value.intValue() - 1f) * (circularSeekBar.getNMax() / displayStrings));
        }

        @Override
        public Number convertProgressToValue(int progress, int max) {
            float displayStrings = device.getState().deviceIsHeating() ? 3f : 9f;
            // The inverse, with max 90 and no heating: progress 40 gives 40 / 10 + 1 = 5, and
            // progress 44 gives 5.4, which rounds to 5. While heating, progress 60 gives 60 / 30 +
            // 1 = 3.
            return Math.round(progress / (max / displayStrings) + 1);
        }

        @Override
        public SpannableString convertProgressToDisplayString(SwitchableCircularSeekbar circularSeekBar, int progress, int max) {
            SpannableString spannableString;
            if (!circularSeekBar.isEnabled()) {
                spannableString = new SpannableString("");
            } else if (!circularSeekBar.isChecked()) {
                if (device != null && device.getState() != null && device.getState().deviceIsVentHeat() && device.getState().deviceIsHeating()) {
                    spannableString = new SpannableString(circularSeekBar.getContext().getString(R.string.venting_heat));
                    spannableString.setSpan(new RelativeSizeSpan(.56f), 0, spannableString.length(), 0);
                } else {
                    spannableString = new SpannableString(circularSeekBar.getContext().getString(R.string.state_off));
                }
            } else {
                float displayStrings = device.getState().deviceIsHeating() ? 3f : 9f;
                spannableString = new SpannableString(String.valueOf(Math.round(progress / (max / displayStrings) + 1)));
                spannableString.setSpan(new RelativeSizeSpan(1.4f), 0, spannableString.length(), 0);
                if (progress == 0 && device.getState().getFanSpeed() != null) {
                    Log.v(TAG, "Check Progress: " + progress + ", spannableString: " + spannableString + ", FanSpeed: " + device.getState().getFanSpeed());
                }
            }
            return spannableString;
        }

        @Override
        public int convertDisplayStringToProgress(SwitchableCircularSeekbar circularSeekBar, SpannableString displayString, int max) {
            return 0;
        }
    };


    /**
     * Mode opens a dialog whose result comes back through deviceChangedCallBack. Heating and
     * oscillation flip their flag on a clone and send the patch straight away.
     */
    private ButtonBar.ButtonClickListener buttonBarListener = new ButtonBar.ButtonClickListener() {
        @Override
        public void onButtonClick(ButtonEntry buttonEntry) {
            HeaterFan clone = HeaterFan.deepClone(device);

            if (System.currentTimeMillis() - lastClick > 400 && getActivity() != null && buttonEntry.getId() != null && clone != null && clone.getState() != null) {
                switch (buttonEntry.getId()) {
                    case 0:
                        dialogBaseDevice = HeaterFan.deepClone(device);
                        ModeSelectFragment.newInstance(clone, deviceChangedCallBack)
                                .show(getActivity().getFragmentManager(), "ModeSelectFragment");
                        break;
                    case 1:
                        clone.getState().setHeating(!clone.getState().deviceIsHeating());
                        sendDevicePatch(device, clone);
                        break;
                    case 2:
                        clone.getState().setOscillation(!clone.getState().deviceIsOscillation());
                        sendDevicePatch(device, clone);
                        break;
                }
            }

            // Updated even for ignored clicks, so taps that keep coming less than 400 ms apart
            // keep being dropped.
            lastClick = System.currentTimeMillis();
        }
    };

    /**
     * Built afresh on each call; maps the device error codes E1 to E9 to their message strings.
     */
    private HashMap<String, Integer> ErrorDisplayMap() {
        HashMap<String, Integer> errorMap = new HashMap<>();
        errorMap.put("E1", R.string.error_heater_fan_e1);
        errorMap.put("E2", R.string.error_heater_fan_e2);
        errorMap.put("E3", R.string.error_heater_fan_e3);
        errorMap.put("E4", R.string.error_heater_fan_e4);
        errorMap.put("E5", R.string.error_heater_fan_e5);
        errorMap.put("E6", R.string.error_heater_fan_e6);
        errorMap.put("E7", R.string.error_heater_fan_e7);
        errorMap.put("E8", R.string.error_heater_fan_e8);
        errorMap.put("E9", R.string.error_heater_fan_e9);

        return errorMap;
    }
}
