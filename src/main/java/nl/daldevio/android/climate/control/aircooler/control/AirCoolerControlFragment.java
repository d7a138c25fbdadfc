/*
 * Shows and changes one air cooler on a page of the device pager. On resume and on each state
 * broadcast, the page reloads the device from the app's data source, but only while this page's
 * identifier is the selected one. updateView then redraws the power button, timer label and five
 * bar buttons on the main thread. Taps never edit the held device: a deep clone is changed and the
 * difference is sent through the host activity, so the page redraws only when the data source
 * delivers the new state. Timer and bar taps share one 400 ms click guard.
 */
package nl.daldevio.android.climate.control.aircooler.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.control.base.ClimateStateUpdate;
import nl.daldevio.android.climate.control.base.DeviceChangedCallBack;
import nl.daldevio.android.climate.control.base.DeviceView;
import nl.daldevio.android.climate.control.timer.TimerDialogFragment;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.util.TimerUtilKt;
import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar;
import nl.daldevio.android.hw.ui.view.buttonbar.button.ButtonEntry;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.enums.AirCoolerFanSpeed;
import nl.daldevio.android.link.library.climate.device.enums.AirCoolerMode;
import nl.daldevio.android.link.library.climate.device.state.AirCoolerState;
import nl.daldevio.android.link.library.climate.device.types.AirCooler;

/**
 * The air cooler's control page: power, a timer, and a button bar for mode, fan speed, cooling,
 * oscillation and mute. Every change is sent as a patch between the device and a changed clone;
 * the page shows the state the data source holds.
 */
public class AirCoolerControlFragment extends OverlayFragment implements DeviceView<AirCooler> {

    /**
     * Each id is also the button's position in buttonEntries, in the order onCreateView adds them.
     * updateButton passes the id to notifyItemChanged, so the ids and the add order must stay in
     * step.
     */
    private static final int MODE = 0, SPEED = 1, COOLING = 2, OSCILLATION = 3, MUTE = 4;

    /**
     * The last device read from the data source or passed to setDevice. It is null until then, and
     * updateView shows the no-connection view for null.
     */
    private AirCooler device;
    /**
     * Copy taken when the timer dialog opens. Dialog changes are diffed against it rather than
     * against device, which broadcasts may replace while the dialog is up. It stays set after the
     * dialog closes and is replaced only when the dialog opens again.
     */
    private AirCooler dialogBaseDevice;
    /**
     * Identifier given before any device is held; getIdentifier falls back to it.
     */
    private String deviceIdentifier;
    /**
     * The host activity that sends this page's patches, set in onAttach.
     */
    private ClimateStateUpdate<AirCooler> stateUpdate;

    private final ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();
    private ButtonBar bar;
    private View powerButton;
    private View noConnectionView;
    private View timerButton;
    private TextView timerValue;

    /**
     * Time of the last timer or bar tap, whether it was accepted or ignored. A tap within 400 ms
     * of the previous tap is ignored, and each ignored tap restarts the wait. Power taps neither
     * read nor set it.
     */
    private long lastClick;
    /**
     * Full alpha for the power and timer buttons while the device is reachable; disabledAlpha dims
     * them otherwise.
     */
    private final float enabledAlpha = 1.0f;
    private final float disabledAlpha = 0.35f;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Only the interface is checked at run time, because the type argument is erased.
            stateUpdate = (ClimateStateUpdate<AirCooler>) context;
        } catch (ClassCastException e) {
            // Rethrown with the context in the message, so a host without the interface fails at
            // attach time rather than at the first patch.
            throw new ClassCastException(context.toString() + "Context must implement ClimateStateUpdate");
        }
    }

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pages of other devices ignore the broadcast; only the selected device's page reloads
            // and redraws.
            if (getActivity() != null && getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                device = (AirCooler) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                updateView(device);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_air_cooler_control, container, false);

        // onCreateView can run again on the same instance when its view is rebuilt. Clearing first
        // keeps the bar at five entries instead of adding five more each time.
        buttonEntries.clear();
        // Starting titles and icons, shown until updateView fills them from a state.
        buttonEntries.add(new ButtonEntry(MODE, null, R.drawable.ic_mode_manual, R.string.air_cooler_mode_manual, null, R.string.mode_control, null, false));
        buttonEntries.add(new ButtonEntry(SPEED, null, R.drawable.ic_fan_speed_low, R.string.fan_speed_low, null, R.string.speed_control, null, false));
        buttonEntries.add(new ButtonEntry(COOLING, null, R.drawable.ic_winter, R.string.state_off, null, R.string.cooling, null, false));
        buttonEntries.add(new ButtonEntry(OSCILLATION, null, R.drawable.ic_swing_off, R.string.state_off, null, R.string.oscillation_control, null, false));
        buttonEntries.add(new ButtonEntry(MUTE, null, R.drawable.ic_mute_off, R.string.state_off, null, R.string.mute, null, false));
        bar = v.findViewById(R.id.buttonBar);
        bar.setButtons(buttonEntries);
        bar.setButtonListener(buttonBarListener);

        powerButton = v.findViewById(R.id.powerButtonLayout);
        powerButton.setOnClickListener(powerButtonListener);
        noConnectionView = v.findViewById(R.id.noConnectionLayout);
        timerButton = v.findViewById(R.id.timerButtonLayout);
        timerValue = v.findViewById(R.id.timerText);
        timerButton.setOnClickListener(timerButtonListener);

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Paging to this page reloads the device and registers the receiver again, through the
            // same path as a resume.
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // A page that is not for the selected device keeps its previous device, and updateView
            // below draws that.
            if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                device = (AirCooler) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.daldevio.climate.STATE_RECEIVED");
            filter.addAction("com.daldevio.climate.PATCH_STATE_CHANGED");
            // onResume also runs each time the page becomes visible, so an earlier registration is
            // dropped first and each broadcast is handled once.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateReceiver, filter);
            updateView(device);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            // No broadcasts reach a paused page until onResume registers the receiver again.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
        }
    }

    private void updateView(final AirCooler device) {
        // Posted to the main looper so both the receiver and the lifecycle methods can call it.
        // The final parameter is what gets drawn, not the field's value when the runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Available needs a device, a state and reachability. Anything less dims and
                // disables the power and timer buttons and shows the no-connection view.
                boolean available = device != null && device.getState() != null && device.deviceIsReachable();
                noConnectionView.setVisibility(available ? View.GONE : View.VISIBLE);
                powerButton.setAlpha(available ? enabledAlpha : disabledAlpha);
                powerButton.setClickable(available);
                timerButton.setAlpha(available ? enabledAlpha : disabledAlpha);
                timerButton.setClickable(available);
                // Reset to the plain label on every redraw, so a timer that drops to zero or null
                // stops showing its old time.
                timerValue.setText(R.string.timer);
                if (available) {
                    AirCoolerState state = device.getState();
                    powerButton.setBackgroundResource(state.deviceIsPowerOn() ? R.drawable.rectangle_power_button_pressed : R.drawable.rectangle_power_button_unpressed);
                    // Example: a timer of 0 or null keeps the label; any other value is shown
                    // through toTimerString.
                    if (state.getTimer() != null && state.getTimer() != 0) {
                        timerValue.setText(TimerUtilKt.toTimerString(state.getTimer()));
                    }
                }
                for (ButtonEntry button : buttonEntries) {
                    // When unavailable, a null state is passed, which leaves each button unchecked
                    // and disabled with its last title.
                    updateButton(button, available ? device.getState() : null);
                }
            }
        });
    }

    private void updateButton(ButtonEntry button, AirCoolerState state) {
        // Enabled only while powered on, but checked whenever a state is known, even when powered
        // off.
        button.setEnabled(state != null && state.deviceIsPowerOn());
        button.setChecked(state != null);
        if (state != null) {
            switch (button.getId()) {
                case MODE:
                    // A null mode counts as Unknown, which matches no case, so the button keeps
                    // its previous title and icon. A null fan speed below is handled the same way.
                    AirCoolerMode mode = state.getMode() != null ? state.getMode() : AirCoolerMode.Unknown;
                    switch (mode) {
                        case Natural:
                            button.setTitleResource(R.string.air_cooler_mode_natural);
                            button.setDrawableResource(R.drawable.ic_mode_natural);
                            break;
                        case Sleep:
                            button.setTitleResource(R.string.air_cooler_mode_sleep);
                            button.setDrawableResource(R.drawable.ic_mode_sleep);
                            break;
                        case Manual:
                            button.setTitleResource(R.string.air_cooler_mode_manual);
                            button.setDrawableResource(R.drawable.ic_mode_manual);
                            break;
                    }
                    break;
                case SPEED:
                    AirCoolerFanSpeed speed = state.getFanSpeed() != null ? state.getFanSpeed() : AirCoolerFanSpeed.Unknown;
                    switch (speed) {
                        case Low:
                            button.setTitleResource(R.string.fan_speed_low);
                            button.setDrawableResource(R.drawable.ic_fan_speed_low);
                            break;
                        case Medium:
                            button.setTitleResource(R.string.fan_speed_medium);
                            button.setDrawableResource(R.drawable.ic_fan_speed_medium);
                            break;
                        case High:
                            button.setTitleResource(R.string.fan_speed_high);
                            button.setDrawableResource(R.drawable.ic_fan_speed_high);
                            break;
                    }
                    break;
                case COOLING:
                    // Only the title follows the cooling flag; the icon stays the one set in
                    // onCreateView.
                    button.setTitleResource(state.getCooling() ? R.string.state_on : R.string.state_off);
                    break;
                case OSCILLATION:
                    button.setTitleResource(state.getOscillating() ? R.string.state_on : R.string.state_off);
                    button.setDrawableResource(state.getOscillating() ? R.drawable.ic_swing_on : R.drawable.ic_swing_off);
                    break;
                case MUTE:
                    button.setTitleResource(state.getMuted() ? R.string.state_on : R.string.state_off);
                    button.setDrawableResource(state.getMuted() ? R.drawable.ic_mute_on : R.drawable.ic_mute_off);
                    break;
            }
        }
        // Redraws only this item, using the id as the bar position.
        bar.notifyItemChanged(button.getId());
    }

    private void sendDevicePatch(ClimateDevice oldDevice, ClimateDevice newDevice) {
        if (getActivity() != null && stateUpdate != null) {
            // The patch is the difference from oldDevice to newDevice and is sent with oldDevice.
            // Nothing is sent while detached or before onAttach sets stateUpdate, and the held
            // device is left unchanged.
            stateUpdate.sendDevicePatch((AirCooler) oldDevice, LibObjectMapper.createPatch(oldDevice, newDevice));
        }
    }

    private final DeviceChangedCallBack deviceChangedCallBack = new DeviceChangedCallBack() {
        @Override
        public void deviceChanged(ClimateDevice newDevice) {
            // Called by the timer dialog with its edited copy. The base is the copy taken when the
            // dialog opened, or the current device if no dialog has opened yet.
            sendDevicePatch(dialogBaseDevice != null ? dialogBaseDevice : device, newDevice);
        }
    };

    private final View.OnClickListener powerButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Power toggles on a clone whenever the device has a state, even an unreachable one.
            // In that case updateView has already made the button unclickable.
            AirCooler newDevice = AirCooler.deepClone(device);
            if (newDevice != null && newDevice.getState() != null) {
                newDevice.getState().setPowerOn(!newDevice.getState().deviceIsPowerOn());
                sendDevicePatch(device, newDevice);
            }
        }
    };

    private final View.OnClickListener timerButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog edits tempDevice, while dialogBaseDevice is a second, separate clone, so
            // the base stays as it was when the dialog opened.
            AirCooler tempDevice = AirCooler.deepClone(device);
            // Opens only when more than 400 ms have passed since the last tap and the device has a
            // state and is reachable.
            if ((System.currentTimeMillis() - lastClick) > 400L && getActivity() != null
                    && tempDevice != null && tempDevice.getState() != null && tempDevice.deviceIsReachable()) {
                dialogBaseDevice = AirCooler.deepClone(device);
                TimerDialogFragment.newInstance(tempDevice, deviceChangedCallBack)
                        .show(getActivity().getFragmentManager(), "TimerDialogFragment");
            }
            // Set after every tap, whether or not the dialog opened.
            lastClick = System.currentTimeMillis();
        }
    };

    /**
     * Mode and fan speed step to the next value; cooling, oscillation and mute toggle.
     */
    private final ButtonBar.ButtonClickListener buttonBarListener = new ButtonBar.ButtonClickListener() {
        @Override
        public void onButtonClick(ButtonEntry entry) {
            AirCooler newDevice = AirCooler.deepClone(device);
            // Bar taps act only while the device is powered on, matching the enabled state that
            // updateButton gives the buttons.
            if ((System.currentTimeMillis() - lastClick) > 400L && entry.getId() != null
                    && newDevice != null && newDevice.getState() != null && newDevice.getState().deviceIsPowerOn()) {
                AirCoolerState state = newDevice.getState();
                switch (entry.getId()) {
                    case MODE:
                        // Cycles Manual to Natural to Sleep to Manual. Any other value, including
                        // null, goes to Manual.
                        state.setMode(state.getMode() == AirCoolerMode.Manual ? AirCoolerMode.Natural
                                : state.getMode() == AirCoolerMode.Natural ? AirCoolerMode.Sleep : AirCoolerMode.Manual);
                        break;
                    case SPEED:
                        // Cycles Low to Medium to High to Low, and any other value becomes Low.
                        // Example: a device at Medium gets a patch setting High.
                        state.setFanSpeed(state.getFanSpeed() == AirCoolerFanSpeed.Low ? AirCoolerFanSpeed.Medium
                                : state.getFanSpeed() == AirCoolerFanSpeed.Medium ? AirCoolerFanSpeed.High : AirCoolerFanSpeed.Low);
                        break;
                    case COOLING:
                        state.setCooling(!state.getCooling());
                        break;
                    case OSCILLATION:
                        state.setOscillating(!state.getOscillating());
                        break;
                    case MUTE:
                        state.setMuted(!state.getMuted());
                        break;
                }
                sendDevicePatch(device, newDevice);
            }
            lastClick = System.currentTimeMillis();
        }
    };

    @Override
    public void setIdentifier(String identifier) {
        this.deviceIdentifier = identifier;
    }

    @Override
    public String getIdentifier() {
        // Once a device with an identifier is held, its identifier wins over the one given to
        // setIdentifier.
        if (device != null && device.identifier != null) {
            return device.identifier;
        }
        return deviceIdentifier;
    }

    @Override
    public void setDevice(AirCooler device) {
        this.device = device;
    }

    @Override
    public AirCooler getDevice() {
        return device;
    }
}
