/*
 * Shows one air conditioner as a circular temperature seek bar with a power toggle, a timer
 * button, an error panel and a bar of up to four buttons, and turns the user's input into state
 * patches. Input handlers either change one setting on the result of deepClone(device) and send
 * it, or open a dialog that reports back through deviceChangedCallBack. Each patch goes to the
 * hosting activity through the ClimateStateUpdate it must implement. New state arrives as local
 * broadcasts, registered in onResume and dropped in onPause; for the selected device the field
 * device is reloaded from the app's data source. updateView then posts a refresh of every widget
 * to the main thread, and the button list itself is built once per created view, as soon as a
 * device with a model is known.
 */
package nl.daldevio.android.climate.control.airconditioner.main;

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
import nl.daldevio.android.climate.control.airconditioner.fanspeed.AircoFanSpeedHelpers;
import nl.daldevio.android.climate.control.airconditioner.fanspeed.FanSpeedSelectFragment;
import nl.daldevio.android.climate.control.airconditioner.mode.AircoModeHelpers;
import nl.daldevio.android.climate.control.airconditioner.mode.AircoModeSelectFragment;
import nl.daldevio.android.climate.control.base.ClimateStateUpdate;
import nl.daldevio.android.climate.control.base.DeviceChangedCallBack;
import nl.daldevio.android.climate.control.base.DeviceView;
import nl.daldevio.android.climate.control.dehumidifier.fanspeed.FanSpeedHelper;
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
import nl.daldevio.android.link.library.climate.device.enums.AircoFanSpeed;
import nl.daldevio.android.link.library.climate.device.enums.AircoMode;
import nl.daldevio.android.link.library.climate.device.enums.ClimateModelEnum;
import nl.daldevio.android.link.library.climate.device.state.AirconditionerState;
import nl.daldevio.android.link.library.climate.device.types.Airconditioner;

/**
 * Also implements DeviceView, so its owner can hand in the identifier and the device before the
 * view exists; getIdentifier prefers the loaded device's own identifier over the one set by hand.
 */
public class AirconditionerControlFragment extends OverlayFragment implements
        DeviceView<Airconditioner> {
    @SuppressWarnings("unused")
    private static final String TAG = AirconditionerControlFragment.class.getSimpleName();

    private SwitchableCircularSeekbar deviceSeekBar;

    /**
     * Guards updateButtonEntries so the buttons are added once; onCreateView resets it together
     * with clearing the list.
     */
    private boolean isUpdatedButtons;
    /**
     * The same list object is handed to the button bar in onCreateView, so entries added to it
     * later land in the bar's list.
     */
    private ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();
    private ButtonBar bar;

    protected Rect rect = new Rect();

    private View timerButton;
    private TextView timerValue;
    private View errorView;
    private TextView errorTitle;

    private String deviceIdentifier;
    private Airconditioner device;
    /**
     * Snapshot of device taken when a dialog opens; deviceChanged diffs the dialog's result
     * against it instead of against device, which broadcasts may replace while the dialog is open.
     */
    private Airconditioner dialogBaseDevice;

    /**
     * Set from the host in onAttach; sendDevicePatch does nothing while it is null.
     */
    private ClimateStateUpdate<Airconditioner> stateUpdate;

    /**
     * The 300 here is only a starting value; onCreateView replaces it with the animation time from
     * resources.
     */
    private int transitionTime = 300;

    /**
     * Alpha pair used to dim the timer button and the seek bar when the device is unreachable or
     * shows an error, and to restore them afterwards.
     */
    private float enabledAlpha = 1.0f;
    private float disabledAlpha = 0.35f;

    /**
     * Time of the last tap on the timer button or the button bar, shared by both, so a tap within
     * 400 ms of the previous one on either control is ignored.
     */
    private long lastClick;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Because of erasure the cast only checks that the activity implements
            // ClimateStateUpdate, not its type argument; a host without it fails here at once
            // instead of at the first patch.
            stateUpdate = (ClimateStateUpdate<Airconditioner>) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "Activity must implement ClimateStateUpdate");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Same check for the Context overload, so the field is set whichever onAttach the
            // platform calls.
            stateUpdate = (ClimateStateUpdate<Airconditioner>) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "Context must implement ClimateStateUpdate");
        }
    }

    /**
     * Lives only between onResume and onPause; the getActivity check drops any broadcast that
     * arrives while the fragment is detached.
     */
    private BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (getActivity() != null) {
                    switch (intent.getAction()) {
                        // Connection results only raise a toast; they change no device state.
                        case "com.homewizrd.climate.CONNECTED":
                            AirconditionerControlFragment.this.onConnected();
                            break;
                        case "com.homewizrd.climate.CONNECT_FAILED":
                            AirconditionerControlFragment.this.onConnectFailed(
                                    (Throwable) intent.getSerializableExtra("error"),
                                    (WebSocketResponse) intent.getSerializableExtra("response"));
                            break;
                        case "com.daldevio.climate.STATE_RECEIVED":
                            // Only the page whose device is the one currently selected in App
                            // reloads, so other pages in the pager ignore state broadcasts meant
                            // for another device.
                            if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                                // The device field is replaced from the data source, not patched,
                                // so every later clone and patch is based on this newest state.
                                device = (Airconditioner)App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                                updateView(device);
                                Log.d(TAG,"ACTION_STATE_RECEIVED: " + device);
                            }
                            break;
                        // Handled the same way as a full state broadcast: reload from the data
                        // source and refresh all widgets.
                        case "com.daldevio.climate.PATCH_STATE_CHANGED":
                            if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                                device = (Airconditioner)App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                                updateView(device);
                                Log.w(TAG,"---ACTION_PATCH_STATE_CHANGED: " + device);
                            }
                            break;
                    }
                }
            }
        }
    };

    private DeviceChangedCallBack deviceChangedCallBack = new DeviceChangedCallBack() {
        @Override
        public void deviceChanged(ClimateDevice climateDevice) {
            // Dialogs hand back their edited copy; the patch is computed against the device as
            // it was when the dialog opened.
            sendDevicePatch(dialogBaseDevice != null ? dialogBaseDevice : device, climateDevice);
        }
    };

    /**
     * Opens the timer dialog on a clone of device, but only after the 400 ms debounce, while
     * attached, and when the device has a state and is reachable.
     */
    private View.OnClickListener timerButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Airconditioner airconditioner;
            // The clone is taken before the debounce check, so it exists even when the tap is then
            // ignored.
            airconditioner = Airconditioner.deepClone(device);
            if ((System.currentTimeMillis() - lastClick) > 400) {
                if (getActivity() != null && airconditioner != null && airconditioner.getState() != null) {
                    if (airconditioner.deviceIsReachable()) {
                        FragmentManager fm = getActivity().getFragmentManager();
                        // The dialog's base snapshot is taken separately from the object handed to
                        // the dialog, so edits in the dialog cannot reach it.
                        dialogBaseDevice = Airconditioner.deepClone(device);
                        TimerDialogFragment.newInstance(airconditioner, deviceChangedCallBack).show(fm, "TimerDialogFragment");
                    }
                }
            }
            // Updated on every tap, also ignored ones, so taps spaced closer than 400 ms keep
            // being ignored until there is a pause.
            lastClick = System.currentTimeMillis();
        }
    };

    /**
     * Only Cool mode has a usable target temperature: outside it the pointer is pushed back to the
     * maximum, and a release sends nothing.
     */
    private CircularGradientSeekBar.OnCircularSeekBarChangeListener seekBarChangeListener = new CircularGradientSeekBar.OnCircularSeekBarChangeListener() {
        @Override
        public void onProgressChanged(CircularGradientSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && deviceSeekBar.getValue() != null) {
                // A drag by the user in any mode other than Cool, or with no device loaded, snaps
                // progress back to nMax, the same position updateDeviceSeekBar uses for those
                // modes.
                if (device == null || device.getState().getMode() == null || !device.getState().getMode().equals(AircoMode.Cool)) {
                    deviceSeekBar.setProgress(deviceSeekBar.getNMax());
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
            // The new target is read when the finger lifts, so one drag sends one patch instead of
            // one for each progress step.
            Airconditioner airconditioner;
            airconditioner = Airconditioner.deepClone(device);

            // deviceSeekBar.getValue() is rounded to a whole number by intValue before it becomes
            // the target temperature.
            if (airconditioner != null && airconditioner.getState() != null && deviceSeekBar.getValue() != null
                    && AircoMode.Cool.equals(airconditioner.getState().getMode())) {
                airconditioner.getState().setTargetTemperature(deviceSeekBar.getValue().intValue());
                sendDevicePatch(device, airconditioner);
                if(airconditioner.getState().getTargetTemperature() != null) {
                    Log.v(TAG, "Check TargetTemperature: " + airconditioner.getState().getTargetTemperature() + "\u00B0C");
                }
            }
        }
    };

    /**
     * Maps temperatures from 16 to 31 onto progress from 0 to nMax, linearly in steps of nMax/15;
     * anything outside the range is clamped first.
     */
    private SeekBarValueFormatter seekBarValueFormatter = new SeekBarValueFormatter() {
        @Override
        public int convertValueToProgress(Number value, int nMax) {
            // Scales with the seek bar's own getNMax instead of the nMax argument.
            int nMaxProgress = deviceSeekBar.getNMax();
            // Clamps the value to 16..31, so for example 12 gives progress 0 and 35 gives the same
            // progress as 31, which is nMax.
            if (value.intValue() < 16){
                value = 16;
            }else if(value.intValue() > 31){
                value = 31;
            }

            // With nMax 150 the modifier is 10, so a value of 20 gives Math.round((20 - 16) * 10)
            // = 40.
            float modifier = (float) nMaxProgress / 15;
            return Math.round((value.intValue() - 16) * modifier);
        }

        @Override
        public Number convertProgressToValue(int progress, int nMax) {
            // The inverse mapping: with nMax 150 a progress of 45 gives 45 / 10 + 16 = 20.5, which
            // rounds to 21.
            return round(progress / ((float) nMax / 15) + 16, 1);
        }

        // With decimal 1 the division and multiplication change nothing, so the result is plain
        // Math.round of d.
        int round(float d, int decimal) {
            return Math.round(d / decimal) * decimal;
        }

        @Override
        public int convertDisplayStringToProgress(SwitchableCircularSeekbar seekbar, SpannableString displayString, int nMax) {
            // Display strings are never parsed back; any string maps to progress 0.
            return 0;
        }

        @Override
        public SpannableString convertProgressToDisplayString(SwitchableCircularSeekbar seekBar, int progress, int nMax) {
            SpannableString spannableString;

            // The order of checks decides the label: a disabled bar shows nothing, a powered-off
            // bar shows the off text, and only a powered-on bar shows a label that depends on the
            // mode.
            if (!seekBar.isEnabled()) {
                spannableString = new SpannableString("");
            } else if (!seekBar.isChecked()) {
                spannableString = new SpannableString(seekBar.getContext().getString(R.string.state_off));
            } else {
                // Stays empty for a missing state, a missing mode or any mode with no case below.
                spannableString = new SpannableString("");
                if (device.getState() != null && device.getState().getMode() != null) {
                    switch (device.getState().getMode()) {
                        case Dehumidify:
                            spannableString = new SpannableString(seekBar.getContext().getString(R.string.mode_dehumidify));
                            spannableString.setSpan(new RelativeSizeSpan(0.7f), 0, spannableString.length(), 0);
                            break;
                        case Fan:
                            spannableString = new SpannableString(seekBar.getContext().getString(R.string.device_name_fan));
                            spannableString.setSpan(new RelativeSizeSpan(0.7f), 0, spannableString.length(), 0);
                            break;
                        case Cool:
                            // Same formula as convertProgressToValue, so the label matches the
                            // value sent on release; with nMax 150 and progress 50 it shows 21.
                            int internalValue = round((progress / ((float) nMax / 15) + 16), 1);
                            spannableString = new SpannableString(internalValue+"\u00B0" + "C");
                            // Shrinks only the unit: for "21°C" the span covers indexes 2 to 4, so
                            // the degree sign and C are drawn at half size.
                            spannableString.setSpan(new RelativeSizeSpan(0.5f), String.valueOf(internalValue).length(), spannableString.length(), 0);
                            if(progress == 0 && device.getState().getTargetTemperature() != null) {
                                Log.v(TAG, "Check Progress: " + progress + ", spannableString: " + spannableString + ", TargetTemperature: " + device.getState().getTargetTemperature());
                            }
                            break;
                    }
                }
            }
            return spannableString;
        }
    };

    /**
     * The power toggle on the seek bar goes straight to switchPowerToggle, which sends the patch
     * and refreshes the view.
     */
    private OnToggleListener toggleListener = new OnToggleListener() {
        @Override
        public void onToggle(boolean isChecked) {
            switchPowerToggle(isChecked);
        }
    };

    /**
     * Ids 0 to 3 match the entries built in updateButtonEntries: mode, fan speed, swing and sleep.
     */
    private ButtonBar.ButtonClickListener buttonBarListener = new ButtonBar.ButtonClickListener() {
        @Override
        public void onButtonClick(ButtonEntry buttonEntry) {
            Airconditioner airconditioner;
            airconditioner = Airconditioner.deepClone(device);
            // Uses the same 400 ms debounce and shared lastClick as the timer button.
            if ((System.currentTimeMillis() - lastClick) > 400) {
                if (getActivity() != null) {
                    if (buttonEntry.getId() != null) {
                        switch (buttonEntry.getId()) {
                            case 0:
                                // Mode is always chosen in a dialog; its result comes back through
                                // deviceChangedCallBack and is diffed against this snapshot.
                                dialogBaseDevice = Airconditioner.deepClone(device);
                                AircoModeSelectFragment.newInstance(airconditioner, deviceChangedCallBack).show(getActivity().getFragmentManager(), "AircoModeSelectFragment");
                                break;
                            case 1:
                                // Fan speed can be changed only while the device is on and already
                                // reports a fan speed.
                                if (airconditioner != null && airconditioner.getState() != null && airconditioner.getState().deviceIsPowerOn() && airconditioner.getState().getFanSpeed() != null) {
                                    // Models whose name contains the enum value that also gets all
                                    // four buttons choose a speed in a dialog; every other model
                                    // toggles in place.
                                    if (airconditioner.getModel() != null && airconditioner.getModel().contains(ClimateModelEnum.PrincessAirco.getValue())) {
                                        dialogBaseDevice = Airconditioner.deepClone(device);
                                        FanSpeedSelectFragment.newInstance(airconditioner, deviceChangedCallBack).show(getActivity().getFragmentManager(), "FanSpeedSelectFragment");
                                    } else {
                                        // The in-place toggle knows only Low and High; any other
                                        // speed is left as it is, so the patch sent below carries
                                        // no change.
                                        switch (airconditioner.getState().getFanSpeed()) {
                                            case Low:
                                                airconditioner.getState().setFanSpeed(AircoFanSpeed.High);
                                                break;
                                            case High:
                                                airconditioner.getState().setFanSpeed(AircoFanSpeed.Low);
                                                break;
                                        }
                                    }
                                }
                                break;
                            case 2:
                                // Swing and sleep are flipped on the clone using the device's
                                // current boolean value.
                                if (airconditioner != null && airconditioner.getState() != null) {
                                    airconditioner.getState().setSwing(!airconditioner.getState().deviceIsSwing());
                                }
                                break;
                            case 3:
                                if (airconditioner != null && airconditioner.getState() != null) {
                                    airconditioner.getState().setSleep(!airconditioner.getState().deviceIsSleep());
                                }
                                break;
                        }
                        // Runs for every id, also after a dialog was opened, when the clone has
                        // not been edited here; the patch is built between device and the clone as
                        // they are at this moment.
                        sendDevicePatch(device, airconditioner);
                    }
                }
            }
            // Recorded after the work above, even when the tap was ignored or fell outside the
            // attached checks.
            lastClick = System.currentTimeMillis();
        }
    };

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
        View view = inflater.inflate(R.layout.fragment_airco_control, container, false);

        // The view is new, so the list is emptied and the guard reset before building it again;
        // otherwise a second onCreateView would add a second set of buttons.
        buttonEntries.clear();
        isUpdatedButtons = false;
        // With no device or no model yet nothing is added here; the first updateView after a
        // device arrives builds the entries then.
        updateButtonEntries(device);
        bar = view.findViewById(R.id.buttonBar);
        bar.setButtons(buttonEntries);
        bar.invalidate();
        bar.requestLayout();
        bar.setButtonListener(buttonBarListener);

        // The value from resources replaces the default of 300.
        transitionTime = view.getResources().getInteger(R.integer.config_hw_anim_time);

        timerButton = (RelativeLayout) view.findViewById(R.id.timerButtonLayout);
        timerValue = view.findViewById(R.id.timerText);
        timerButton.setOnClickListener(timerButtonListener);

        errorView = view.findViewById(R.id.errorLayout);
        errorTitle = view.findViewById(R.id.errorTitle);
        // The seek bar needs the listener, the formatter and the toggle listener before
        // updateView, which first runs from onResume, draws any state on it.
        deviceSeekBar = view.findViewById(R.id.deviceSeekBar);
        deviceSeekBar.setSeekBarListener(seekBarChangeListener);
        deviceSeekBar.setSeekBarValueFormatter(seekBarValueFormatter);
        deviceSeekBar.setToggleListener(toggleListener);
        deviceSeekBar.updateGradientColorSeekBar(GradientColor.getBlueLightDarkGradientColor(), GradientColor.getBlueLightDarkGradientColor());
        return view;
    }

    /**
     * A page becoming visible in a pager does not get its own onResume, so it is called by hand.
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
            // Reloads the device only when this page's identifier is the one selected in App;
            // otherwise the device field keeps whatever was set before.
            if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                device = (Airconditioner)App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                Log.v(TAG, "onResume control, Airco: " + device);
            }
            IntentFilter handlerBroadcastFilter = new IntentFilter();
            handlerBroadcastFilter.addAction("com.homewizrd.climate.CONNECTED");
            handlerBroadcastFilter.addAction("com.homewizrd.climate.CONNECT_FAILED");
            handlerBroadcastFilter.addAction("com.daldevio.climate.STATE_RECEIVED");
            handlerBroadcastFilter.addAction("com.daldevio.climate.PATCH_STATE_CHANGED");
            // onResume also runs each time the page becomes visible, so an earlier registration is
            // dropped first and each broadcast is handled once.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(homeFragmentBroadcastReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(homeFragmentBroadcastReceiver, handlerBroadcastFilter);
            // Refreshes at once from the data just loaded instead of waiting for the next
            // broadcast.
            updateView(device);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            // Stops state updates while the page is paused; onResume registers the receiver again.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(homeFragmentBroadcastReceiver);
        }
    }

    /**
     * Builds the bar's entries from the model name, once per created view; a model that matches
     * neither name still sets the guard and ends up with no buttons.
     */
    private void updateButtonEntries(Airconditioner airconditioner) {
        //Only execute method if buttons are not initialized, device is not null and model is not null.
        if (!isUpdatedButtons && (airconditioner != null && airconditioner.getModel() != null)) {
            // The icon and title given here are only placeholders; the update methods below
            // replace them from the device state.
            ButtonEntry mode = new ButtonEntry(0, null, R.drawable.ic_winter, R.string.cool, null, R.string.mode_control, null, false);
            ButtonEntry fans = new ButtonEntry(1, null, R.drawable.ic_fan_low, R.string.speed_low, null, R.string.speed_control, null, false);
            ButtonEntry swing = new ButtonEntry(2, null, R.drawable.ic_swing_off, R.string.state_off, null, R.string.swing, null, false);
            ButtonEntry sleep = new ButtonEntry(3, null, R.drawable.ic_sleep_off, R.string.state_off, null, R.string.mode_sleep, null, false);
            //Tristar Airco only shows the mode and fan speed buttons.
            if (airconditioner.getModel().contains(ClimateModelEnum.TristarAirco.getValue())) {
                buttonEntries.add(mode);
                buttonEntries.add(fans);
            } else if (airconditioner.getModel().contains(ClimateModelEnum.PrincessAirco.getValue())) {
                //If device is princess airco show all buttons(mode, fans, swing and sleep)
                buttonEntries.add(mode);
                buttonEntries.add(fans);
                buttonEntries.add(swing);
                buttonEntries.add(sleep);
            }
            // Set only inside the branch, so a call with a null device or a null model leaves the
            // guard open for the next call.
            isUpdatedButtons = true;
        }
    }

    /**
     * The refresh is posted to the main looper instead of run at once, so callers on any thread
     * can use it, and the widgets change after the current message has finished.
     */
    private void updateView(Airconditioner device) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The parameter shadows the field, so the runnable uses the device passed in;
                // switchPowerToggle uses this to show its edited clone before the server answers.
                updateButtonEntries(device);
                updateTimerButton(device);
                updateDeviceSeekBar(device);
                updateModeButton(device);
                updateFanSpeedButton(device);
                updateSwingButton(device);
                updateSleepButton(device);
            }
        };
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(r);
    }

    /**
     * An unreachable or stateless device resets the label and disables the button; otherwise a
     * timer of 0 shows the plain label and any other value is formatted by toTimerString, while a
     * null timer leaves the text as it was.
     */
    private void updateTimerButton(Airconditioner device) {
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
     * Shows the error panel and disables and dims the seek bar; a null resource id keeps the
     * previous title.
     */
    private void enableErrorView(Integer stringResID){
        errorView.setVisibility(View.VISIBLE);
        deviceSeekBar.setAlpha(disabledAlpha);
        deviceSeekBar.setEnabled(false,true);

        if (stringResID != null) {
            errorTitle.setText(stringResID);
        }
    }

    /**
     * The seek bar has three outcomes: the no-connection error for a missing or unreachable
     * device, an error view for missing fields or a reported error code, or enabled with power,
     * current temperature and target from the state.
     */
    private void updateDeviceSeekBar(Airconditioner airconditioner) {
        boolean error = false;
        if (airconditioner != null && airconditioner.getState() != null && airconditioner.deviceIsReachable()) {
            if (airconditioner.getState() != null) {
                try {
                    // Fields that are still null are shown as a connection error rather than as
                    // partial data.
                    if (isVariablesNull(airconditioner.getState())){
                        enableErrorView(R.string.dialog_internet_connection_error);
                        error = true;
                    } else{
                        //Device is enabled when there are no errors.
                        if (airconditioner.getState().getError() != null && !airconditioner.getState().getError().isEmpty()) {
                            // Only the first reported error code is shown; a code missing from
                            // ErrorDisplayMap gives null, which keeps the previous title.
                            enableErrorView(ErrorDisplayMap().get(airconditioner.getState().getError().get(0)));
                            error = true;
                        }
                    }
                } catch (IllegalAccessException e) {
                    // A reflection failure is logged and treated as an error, so the seek bar
                    // stays disabled instead of showing unchecked data.
                    e.printStackTrace();
                    error = true;
                }
                //Only runs when no errors.
                if (!error) {
                    errorView.setVisibility(View.GONE);
                    deviceSeekBar.setAlpha(enabledAlpha);
                    deviceSeekBar.setEnabled(true,true);
                    AirconditionerState airConditionerState;
                    airConditionerState = airconditioner.getState();
                    // Power and current temperature are only applied when reported, so a null
                    // value leaves the widget as it was.
                    if (airConditionerState.isPowerOn() != null) {
                        deviceSeekBar.setChecked(airConditionerState.isPowerOn(), true);
                    }
                    if (airConditionerState.getCurrentTemperature() != null) {
                        deviceSeekBar.setSubtitle(deviceSeekBar.getContext().getString(R.string.current_temperature_now, airConditionerState.getCurrentTemperature().toString()));
                    }
                    // Outside Cool mode, or with no target, the pointer is hidden and progress set
                    // to the maximum, matching the snap-back in onProgressChanged.
                    if (airConditionerState.getTargetTemperature() == null || airconditioner.getState().getMode() == null || !airconditioner.getState().getMode().equals(AircoMode.Cool)) {
                        deviceSeekBar.setProgress(deviceSeekBar.getNMax());
                        deviceSeekBar.setPointerEnabled(false, true);
                    } else {
                        deviceSeekBar.setPointerEnabled(true, true);
                        // setValue goes through convertValueToProgress, so a target outside 16..31
                        // is shown at the nearest end.
                        deviceSeekBar.setValue(airconditioner.getState().getTargetTemperature(), true);
                    }
                }
            }
        } else {
            enableErrorView(R.string.state_no_connection);
        }
    }

    /**
     * Each update method looks up its entry by id and returns early for a missing one, so models
     * without swing or sleep entries skip those updates safely; notifyItemChanged still runs for
     * the index either way.
     */
    private void updateModeButton(Airconditioner device) {
        ButtonEntry modeButton = bar.getButtonForId(0);
        if (modeButton != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    ModeHelper aircoMode = AircoModeHelpers.get(device.getState().getMode());
                    modeButton.setTitleResource(aircoMode.getModeTitleResource());
                    modeButton.setDrawableResource(aircoMode.getModeIconResource());
                    // The mode button can be used only while the device is powered on, but is
                    // checked whenever the device is reachable.
                    modeButton.setEnabled(device.getState().deviceIsPowerOn());
                    modeButton.setChecked(true);
                }
            } else {
                modeButton.setEnabled(false);
                modeButton.setChecked(false);
            }
        }
        bar.notifyItemChanged(0);
    }

    private void updateFanSpeedButton(Airconditioner device) {
        ButtonEntry fanspeedButton = bar.getButtonForId(1);
        if (fanspeedButton != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null && device.getState().getFanSpeed() != null) {
                    FanSpeedHelper fanSpeeds = AircoFanSpeedHelpers.get(device.getState().getFanSpeed());
                    fanspeedButton.setTitleResource(fanSpeeds.getFanSpeedTitleResource());
                    fanspeedButton.setDrawableResource(fanSpeeds.getFanSpeedIconResource());
                    // Fan speed is locked while in Dehumidify mode or in sleep; otherwise it
                    // follows the power state.
                    if ((device.getState().getMode() == null || !device.getState().getMode().equals(AircoMode.Dehumidify)) && !device.getState().deviceIsSleep()) {
                        fanspeedButton.setEnabled(device.getState().deviceIsPowerOn());
                        fanspeedButton.setChecked(true);
                    } else {
                        fanspeedButton.setEnabled(false);
                        fanspeedButton.setChecked(false);
                    }
                }
            } else {
                fanspeedButton.setEnabled(false);
                fanspeedButton.setChecked(false);
            }
        }
        bar.notifyItemChanged(1);
    }

    /**
     * Title and icon follow the swing flag; the button can be used only while powered on.
     */
    private void updateSwingButton(Airconditioner device) {
        ButtonEntry swingButton = bar.getButtonForId(2);
        if (swingButton != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    if (device.getState().deviceIsSwing()) {
                        swingButton.setTitleResource(R.string.state_on);
                        swingButton.setDrawableResource(R.drawable.ic_swing_on);
                    } else {
                        swingButton.setTitleResource(R.string.state_off);
                        swingButton.setDrawableResource(R.drawable.ic_swing_off);
                    }
                    swingButton.setEnabled(device.getState().deviceIsPowerOn());
                    swingButton.setChecked(true);
                }
            } else {
                swingButton.setEnabled(false);
                swingButton.setChecked(false);
            }
        }
        bar.notifyItemChanged(2);
    }

    private void updateSleepButton(Airconditioner device) {
        ButtonEntry sleepButton = bar.getButtonForId(3);
        if (sleepButton != null) {
            if (device != null && device.getState() != null && device.deviceIsReachable()) {
                if (device.getState() != null) {
                    if (device.getState().deviceIsSleep()) {
                        sleepButton.setTitleResource(R.string.state_on);
                        sleepButton.setDrawableResource(R.drawable.ic_sleep_on);
                    } else {
                        sleepButton.setTitleResource(R.string.state_off);
                        sleepButton.setDrawableResource(R.drawable.ic_sleep_off);
                    }
                    // Sleep can be used only in Cool mode with the power on; in any other mode it
                    // is disabled and unchecked.
                    if (device.getState().getMode() != null && device.getState().getMode().equals(AircoMode.Cool)) {
                        sleepButton.setEnabled(device.getState().deviceIsPowerOn());
                        sleepButton.setChecked(true);
                    } else {
                        sleepButton.setEnabled(false);
                        sleepButton.setChecked(false);
                    }
                }
            } else {
                sleepButton.setEnabled(false);
                sleepButton.setChecked(false);
            }
        }
        bar.notifyItemChanged(3);
    }

    /**
     * Passes the base device and the patch built from it and the edited object to the host;
     * nothing is sent while detached or before onAttach has set stateUpdate.
     */
    private void sendDevicePatch(ClimateDevice current, ClimateDevice model) {
        if (getActivity() != null && stateUpdate != null) {
            stateUpdate.sendDevicePatch((Airconditioner) current, LibObjectMapper.createPatch(current, model));
        }
    }

    @Override
    public void setIdentifier(String identifier) {
        this.deviceIdentifier = identifier;
    }

    @Override
    public String getIdentifier() {
        // The loaded device's identifier wins over the one set by hand, which is used only until a
        // device with an identifier is known.
        if (device != null && device.identifier != null) {
            return device.identifier;
        } else {
            return deviceIdentifier;
        }
    }

    @Override
    public void setDevice(Airconditioner device) {
        this.device = device;
    }

    @Override
    public Airconditioner getDevice() {
        return device;
    }

    /**
     * The patch is built against the field device, and the view is then refreshed with the edited
     * clone so the toggle shows at once; a missing device or state sends nothing and refreshes
     * with that clone, which can be null and then shows the no-connection state.
     */
    private void switchPowerToggle(boolean isCheck) {
        Airconditioner airconditioner;
        airconditioner = Airconditioner.deepClone(device);
        if(airconditioner != null && airconditioner.getState() != null){
            airconditioner.getState().setPowerOn(isCheck);
            Log.d(TAG,"Check PowerOn: " + airconditioner.getState().deviceIsPowerOn());
            sendDevicePatch(this.device, airconditioner);
        }
        updateView(airconditioner);
    }

    /**
     * Maps the device's error codes to message resources; it is rebuilt on each call, and a code
     * not listed here gives null.
     */
    private HashMap<String, Integer> ErrorDisplayMap() {
        HashMap<String, Integer> map = new HashMap<>();
        map.put("E0", R.string.error_airco_e0);
        map.put("E1", R.string.error_airco_e1);
        map.put("E2", R.string.error_airco_e2);
        map.put("E3", R.string.error_airco_e3);
        map.put("E4", R.string.error_airco_e4);

        return map;
    }
}
