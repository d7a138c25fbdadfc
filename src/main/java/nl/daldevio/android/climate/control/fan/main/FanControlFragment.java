/*
 * Shows one fan's live state (power, timer, mode, speed, oscillation) and turns the user's taps
 * into device patches. Local broadcasts and onResume re-read the fan from the app's device data
 * source when this page's identifier is the selected device. They then call updateView, which
 * refreshes every control on the main thread. Each edit copies the current fan, changes the copy
 * directly or through a dialog, and sends the difference from a base fan through the host
 * activity's ClimateStateUpdate. The host must implement that interface, and onCreateView must run
 * before any updateView because the update methods use its views.
 */
package nl.daldevio.android.climate.control.fan.main;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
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
import nl.daldevio.android.climate.control.fan.mode.ModeHelper;
import nl.daldevio.android.climate.control.fan.mode.ModeHelpers;
import nl.daldevio.android.climate.control.fan.mode.ModeSelectFragment;
import nl.daldevio.android.climate.control.fan.speed.SpeedHelper;
import nl.daldevio.android.climate.control.fan.speed.SpeedHelpers;
import nl.daldevio.android.climate.control.fan.speed.SpeedSelectFragment;
import nl.daldevio.android.climate.control.timer.TimerDialogFragment;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.util.TimerUtilKt;
import nl.daldevio.android.climate.websocket.message.WebSocketResponse;
import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar;
import nl.daldevio.android.hw.ui.view.buttonbar.button.ButtonEntry;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.types.Fan;

/**
 * Serves as its own click listener for the power and timer buttons and as the touch listener that
 * drives the power button's press animation; DeviceView lets the container hand in the identifier
 * and device.
 */
public class FanControlFragment extends OverlayFragment implements View.OnClickListener, DeviceView<Fan>, View.OnTouchListener {

    private final String TAG = FanControlFragment.class.getSimpleName();

    /**
     * Last known device state, read by every click handler and update method; while it is null
     * every control renders as disabled.
     */
    private Fan fan;

    private TextView timerValue;
    private RelativeLayout timerButton;
    private ImageView      homeActionButtonStateRing;
    private RelativeLayout homeActionButton;
    private TextView       homeActionButtonTitle;
    private TextView       homeActionButtonSubtext;
    private ButtonBar bar;
    /**
     * Ids 0, 1 and 2 of these entries are the keys the update methods and buttonBarListener use
     * for mode, speed and oscillation.
     */
    private ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();

    private View homeActionButtonView;
    private View noConnectionView;

    /**
     * Holds the running press-down scale animation; actionUpAnimation checks whether it is still
     * running before starting the release.
     */
    private AnimatorSet animatorSet;
    /**
     * Assigned inside a deferred release listener and cancelled before a later release queues a
     * new listener.
     */
    private AnimatorSet endSet;

    /**
     * Reused buffer for the power button's hit rectangle, in its parent's coordinates.
     */
    protected Rect rect = new Rect();
    private String deviceIdentifier;
    /**
     * Replaced by the config_hw_anim_time resource in onCreateView; 300 holds only before then.
     */
    private int transitionTime = 300;
    /**
     * Time of the last click in either click handler; dialog, timer and bar actions within 400 ms
     * of it are ignored, and it is updated even then, so taps at 1000, 1300 and 1650 ms act only
     * on the first.
     */
    private long lastClick;

    /**
     * Host activity, set in onAttach; every patch leaves this fragment through it.
     */
    private ClimateStateUpdate<Fan> stateUpdate;

    /**
     * Snapshot of the fan taken when a dialog opens; the dialog's result is diffed against it.
     */
    private Fan dialogBaseFan;

    private float enabledAlpha = 1f;
    private float disabledAlpha = 0.35f;
    /**
     * True after a press-down animation until the matching release animation is set up, so the
     * button is only scaled back once.
     */
    private boolean increased;

    /**
     * State actions refresh only when this page's identifier is the app's selected device, so
     * pages for other devices keep their last fan.
     */
    private BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An action-less intent or a detached fragment is ignored, since the handlers need the
            // activity.
            if (intent.getAction() == null || getActivity() == null) {
                return;
            }

            switch (intent.getAction()) {
                case "com.homewizrd.climate.CONNECTED":
                    onConnected();
                    break;
                case "com.homewizrd.climate.CONNECT_FAILED":
                    // getSerializableExtra returns null for a missing extra, so either argument
                    // may be null.
                    Throwable error = (Throwable) intent.getSerializableExtra("error");
                    WebSocketResponse response = (WebSocketResponse) intent.getSerializableExtra("response");
                    onConnectFailed(error, response);
                    break;
                case "com.daldevio.climate.STATE_RECEIVED":
                    if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                        // The fan is re-read from the shared data source rather than from the
                        // intent, so the view shows the stored state.
                        fan = (Fan) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                        updateView(fan);
                        Log.d(TAG, "ACTION_STATE_RECEIVED: " + fan);
                    }
                    break;
                case "com.daldevio.climate.PATCH_STATE_CHANGED":
                    if ((getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier()))) {
                        fan = (Fan) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                        updateView(fan);
                        Log.w(TAG, "---ACTION_PATCH_STATE_CHANGED: " + fan);
                    }
                    break;
            }
        }
    };

    /**
     * The toast is skipped while detached, because it needs the activity as context.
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
        View root = inflater.inflate(R.layout.fragment_fan_control, container, false);

        // The list is a field and onCreateView can run again for a recreated view, so it is
        // emptied first to avoid duplicate entries.
        buttonEntries.clear();
        // The first argument is the id that getButtonForId looks up; the normal, low and off look
        // stays until the first updateView replaces it.
        ButtonEntry modeButton    = new ButtonEntry(0, null, R.drawable.ic_normal, R.string.mode_normal, null, R.string.mode_control, null, false);
        ButtonEntry speedButton   = new ButtonEntry(1, null, R.drawable.ic_fan_low, R.string.speed_low, null, R.string.speed_control, null, false);
        ButtonEntry oscillationButton = new ButtonEntry(2, null, R.drawable.ic_oscillation_off, R.string.state_off, null, R.string.oscillation_control, null, false);
        buttonEntries.add(modeButton);
        buttonEntries.add(speedButton);
        buttonEntries.add(oscillationButton);

        bar = root.findViewById(R.id.buttonBar);
        bar.setButtons(buttonEntries);
        bar.invalidate();
        bar.setButtonListener(buttonBarListener);

        // Reads the shared animation time from resources.
        transitionTime = root.getContext().getResources().getInteger(R.integer.config_hw_anim_time);

        homeActionButtonStateRing = root.findViewById(R.id.homeActionButtonStateRing);
        homeActionButton = root.findViewById(R.id.homeActionButton);
        homeActionButtonTitle = root.findViewById(R.id.homeActionButtonTitle);
        homeActionButtonSubtext = root.findViewById(R.id.homeActionButtonSubtext);

        timerButton = root.findViewById(R.id.timerButtonLayout);
        timerButton.setOnClickListener(this);
        timerValue = root.findViewById(R.id.timerText);
        homeActionButton.setOnClickListener(this);
        // The same button gets both listeners; onTouch returns false, so the click still reaches
        // onClick after the press animation.
        homeActionButton.setOnTouchListener(this);

        homeActionButtonView = root.findViewById(R.id.homeActionButtonLayout);
        noConnectionView = root.findViewById(R.id.noConnectionLayout);

        return root;
    }

    /**
     * Both attach overloads cast the host and fail at once with a ClassCastException if it does
     * not implement ClimateStateUpdate, since no patch could be sent otherwise.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            stateUpdate = (ClimateStateUpdate<Fan>) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "Activity must implement ClimateStateUpdate");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            stateUpdate = (ClimateStateUpdate<Fan>) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + "Context must implement ClimateStateUpdate");
        }
    }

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
            // Only the selected device is reloaded; otherwise the current fan is kept, even if it
            // is null.
            if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                fan = (Fan) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                Log.w(TAG, "onResume control, Fan: " + fan);
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.homewizrd.climate.CONNECTED");
            intentFilter.addAction("com.homewizrd.climate.CONNECT_FAILED");
            intentFilter.addAction("com.daldevio.climate.STATE_RECEIVED");
            intentFilter.addAction("com.daldevio.climate.PATCH_STATE_CHANGED");
            // Registered in onResume and unregistered in onPause, so updates only arrive while the
            // fragment is resumed.
            // onResume also runs each time the page becomes visible, so an earlier registration is
            // dropped first and each broadcast is handled once.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(homeFragmentBroadcastReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(homeFragmentBroadcastReceiver, intentFilter);

            // Runs even with a null fan, which draws the disconnected, disabled state.
            updateView(fan);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(homeFragmentBroadcastReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The hit rectangle is in the parent's coordinates, so the touch point is moved into them
        // by adding the view's x and y.
        v.getHitRect(rect);
        switch (v.getId()) {
            case R.id.homeActionButton:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    actionDownAnimation(v);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Lets the parent intercept touches again once the finger lifts.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    if (increased) {
                        actionUpAnimation(v);
                    }

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL || rect.contains(Math.round(v.getX() + event.getX()), Math.round(v.getY() + event.getY())) == false) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    if (increased) {
                        actionUpAnimation(v);
                    }
                }
                break;
            default:
                Log.i(TAG, "Default");
                break;
        }
        // Returning false leaves the event unconsumed, so the normal click handling still runs.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Work is done on a deep clone so that fan keeps the old state to diff against; with no
        // state or an unreachable device the click returns early and lastClick is left unchanged.
        Fan fanCopy = Fan.deepClone(fan);
        if(fanCopy == null || fanCopy.getState() == null || !fanCopy.deviceIsReachable()) return;

        switch (v.getId()) {
            case R.id.homeActionButton:
                // Power toggling is not throttled by lastClick and is patched against the current
                // fan.
                fanCopy.getState().setPowerOn(!fanCopy.getState().deviceIsPowerOn());
                sendDevicePatch(fan, fanCopy);
                break;
            case R.id.timerButtonLayout:
                // A tap within 400 ms of the previous click does not open a second timer dialog.
                if (System.currentTimeMillis() - lastClick > 400) {
                    if(getActivity() != null) {
                        // The dialog edits fanCopy, while this snapshot becomes the base for the
                        // patch built in deviceChangedCallBack.
                        dialogBaseFan = Fan.deepClone(fan);
                        FragmentManager fragmentManager = getActivity().getFragmentManager();
                        TimerDialogFragment timerDialogFragment = TimerDialogFragment.newInstance(fanCopy, deviceChangedCallBack);
                        timerDialogFragment.show(fragmentManager, "TimerDialogFragment");
                    }
                }
                break;
            default:
                Log.i(TAG, "Default");
                break;
        }

        lastClick = System.currentTimeMillis();
    }

    /**
     * Posts to the main looper so broadcast and lifecycle callers can trigger it from any thread;
     * the five updates run together in one pass on the fan given.
     */
    private void updateView(final Fan fan) {
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                updateTimerButton(fan);
                updateControlButton(fan);
                updateModeButton(fan);
                updateSpeedButton(fan);
                updateOscillationButton(fan);
            }
        };
        new Handler(Looper.getMainLooper()).post(updateRunnable);
    }

    /**
     * No fan, no state or an unreachable device disables the timer button; a null timer leaves the
     * text as it was, 0 shows the plain label and any other value is formatted by toTimerString.
     */
    private void updateTimerButton(Fan fan){
        if(fan == null || fan.getState() == null || !fan.deviceIsReachable()) {
            timerValue.setText(R.string.timer);
            timerButton.setAlpha(disabledAlpha);
            timerButton.setClickable(false);
        } else if(fan.getState() != null){
                timerButton.setAlpha(enabledAlpha);
                timerButton.setClickable(true);

                if (fan.getState().getTimer() != null) {
                    if(fan.getState().getTimer() == 0) {
                        timerValue.setText(R.string.timer);
                    } else {
                        timerValue.setText(TimerUtilKt.toTimerString(fan.getState().getTimer()));
                    }
                }
        }
    }

    /**
     * An unreachable fan shows the no-connection layer, dims the button to 0.1 and hides its
     * texts; otherwise the power state picks the title, action text and ring.
     */
    private void updateControlButton(Fan fan){
        if(fan == null || fan.getState() == null || !fan.deviceIsReachable()) {
            noConnectionView.setVisibility(View.VISIBLE);
            homeActionButtonView.setAlpha(0.1F);
            homeActionButtonView.postInvalidate();
            homeActionButtonTitle.setVisibility(View.INVISIBLE);
            homeActionButtonSubtext.setVisibility(View.INVISIBLE);
            homeActionButtonStateRing.setImageResource(R.drawable.state_ring);
            homeActionButton.setEnabled(false);
        } else if(fan.getState() != null) {
            noConnectionView.setVisibility(View.GONE);
            homeActionButtonView.setAlpha(enabledAlpha);
            homeActionButtonView.postInvalidate();
            homeActionButtonTitle.setVisibility(View.VISIBLE);
            homeActionButtonSubtext.setVisibility(View.VISIBLE);
            homeActionButton.setEnabled(true);

            // Both branches set the same title colour; only the texts and ring image differ
            // between on and off.
            if (fan.getState().deviceIsPowerOn()) {
                homeActionButtonTitle.setTextColor(homeActionButtonTitle.getResources().getColor(R.color.linkWalterWhite));
                homeActionButtonTitle.setText(R.string.state_on);
                homeActionButtonSubtext.setText(R.string.action_turn_off);
                homeActionButtonStateRing.setImageResource(R.drawable.state_ring_active);
            } else {
                homeActionButtonTitle.setTextColor(homeActionButtonTitle.getResources().getColor(R.color.linkWalterWhite));
                homeActionButtonTitle.setText(R.string.state_off);
                homeActionButtonSubtext.setText(R.string.action_turn_on);
                homeActionButtonStateRing.setImageResource(R.drawable.state_ring);
            }
        }
    }

    /**
     * Mode, speed and oscillation entries are enabled and checked only while the fan is on; for an
     * unreachable fan their last title and icon stay.
     */
    private void updateModeButton(Fan fan){
        ButtonEntry button = bar.getButtonForId(0);
        if(button == null) return;

        if(fan == null || fan.getState() == null || !fan.deviceIsReachable()) {
            button.setEnabled(false);
            button.setChecked(false);
        } else if(fan.getState() != null) {
            // ModeHelpers maps the fan's mode to its title and icon resources.
            ModeHelper helper = ModeHelpers.get(fan.getState().getMode());
            button.setTitleResource(helper.getModeTitleResource());
            button.setDrawableResource(helper.getModeIconResource());

            button.setEnabled(fan.getState().deviceIsPowerOn());
            button.setChecked(fan.getState().deviceIsPowerOn());
        }
        // The entry is changed in place, so the bar must be told to redraw it.
        bar.notifyItemChanged(0);
    }

    private void updateSpeedButton(Fan fan){
        ButtonEntry button = bar.getButtonForId(1);
        if(button == null) return;

        if(fan == null || fan.getState() == null || !fan.deviceIsReachable()) {
            button.setEnabled(false);
            button.setChecked(false);
        } else if(fan.getState() != null) {
            // SpeedHelpers maps the fan's speed to its title and icon resources.
            SpeedHelper helper = SpeedHelpers.get(fan.getState().getSpeed());
            button.setTitleResource(helper.getSpeedTitleResource());
            button.setDrawableResource(helper.getSpeedIconResource());

            button.setEnabled(fan.getState().deviceIsPowerOn());
            button.setChecked(fan.getState().deviceIsPowerOn());
        }
        bar.notifyItemChanged(1);
    }

    private void updateOscillationButton(Fan fan){
        ButtonEntry button = bar.getButtonForId(2);
        if(button == null) return;

        if(fan == null || fan.getState() == null || !fan.deviceIsReachable()) {
            button.setEnabled(false);
            button.setChecked(false);
        } else if(fan.getState() != null) {
            // Enabled state follows power, as for the other bar buttons; the title and icon follow
            // oscillation.
            button.setEnabled(fan.getState().deviceIsPowerOn());
            button.setChecked(fan.getState().deviceIsPowerOn());

            if(!fan.getState().deviceIsOscillation()){
                button.setTitleResource(R.string.state_off);
                button.setDrawableResource(R.drawable.ic_oscillation_off);
            } else{
                button.setTitleResource(R.string.state_on);
                button.setDrawableResource(R.drawable.ic_oscillation_on);
            }
        }
        bar.notifyItemChanged(2);
    }

    // Button ids: 0 = mode, 1 = speed, 2 = oscillation
    private ButtonBar.ButtonClickListener buttonBarListener = new ButtonBar.ButtonClickListener() {
        @Override
        public void onButtonClick(ButtonEntry buttonEntry) {
            // Bar taps within 400 ms of the previous click or without a loaded fan do nothing, but
            // lastClick is still updated below.
            if(System.currentTimeMillis() - lastClick > 400
                    && getActivity() != null && buttonEntry.getId() != null
                    && fan != null && fan.getState() != null){
                // The select dialogs get a clone to edit, and their changes come back through
                // deviceChangedCallBack as a patch against the fan as it was then.
                Fan newFanClone = Fan.deepClone(fan);
                dialogBaseFan = Fan.deepClone(fan);

                switch (buttonEntry.getId()) {
                    case 0:
                        ModeSelectFragment selectFragment = ModeSelectFragment.newInstance(newFanClone, deviceChangedCallBack);
                        selectFragment.show(getActivity().getFragmentManager(), "ModeSelectFragment");
                        break;
                    case 1:
                        SpeedSelectFragment speedSelectFragment = SpeedSelectFragment.newInstance(newFanClone, deviceChangedCallBack);
                        speedSelectFragment.show(getActivity().getFragmentManager(), "SpeedSelectFragment");
                        break;
                    case 2:
                        // Oscillation toggles without a dialog and is patched against the current
                        // fan, not the dialog snapshot.
                        if(newFanClone != null && newFanClone.getState() != null){
                            newFanClone.getState().setOscillation(!newFanClone.getState().deviceIsOscillation());
                            sendDevicePatch(fan, newFanClone);
                        }
                        break;
                }
            }
            lastClick = System.currentTimeMillis();
        }
    };

    /**
     * Shared callback for the mode, speed and timer dialogs. It diffs the edited device against
     * the fan as it was when the dialog was opened.
     */
    private DeviceChangedCallBack deviceChangedCallBack = new DeviceChangedCallBack() {
        @Override
        public void deviceChanged(ClimateDevice newDevice) {
            // Falls back to the current fan when no snapshot was taken.
            sendDevicePatch(dialogBaseFan != null ? dialogBaseFan : fan, newDevice);
        }
    };

    /**
     * createPatch builds the changes from the old device to the new one; the old fan goes along
     * with the patch. Nothing is sent while detached or without a host.
     */
    private void sendDevicePatch(ClimateDevice climateDevice, ClimateDevice newDevice) {
        if (getActivity() != null && stateUpdate != null) {
            stateUpdate.sendDevicePatch((Fan) climateDevice, LibObjectMapper.createPatch(climateDevice, newDevice));
        }
    }

    /**
     * Scales 1.0 to 1.02 to 0.94 over 200 ms with an overshoot, so the button bulges slightly and
     * then looks pressed; any running press is cancelled first.
     */
    public void actionDownAnimation(final View v) {
        if (v != null) {
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 1.02f, 0.94f);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, 1.02f, 0.94f);
            animatorSet.setInterpolator(new OvershootInterpolator());
            animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
            animatorSet.setDuration(200);
            //Ensure old animation is stopped
            if (this.animatorSet != null && this.animatorSet.isRunning()) {
                this.animatorSet.cancel();
            }
            this.animatorSet = animatorSet;
            this.animatorSet.start();
            increased = true;
        }
    }

    /**
     * Returns the button to full size after a press; it is called only when increased is true, so
     * one press gives one release.
     */
    public void actionUpAnimation(final View v) {
        if (v != null) {
            final ObjectAnimator[] scaleXAnimator = {null};
            final ObjectAnimator[] scaleYAnimator = {null};
            // Below 0.93 the press has overshot, so the release replays 0.94 to 0.92 to 1.0;
            // otherwise it runs from the current scale, e.g. 0.97 to 1.0.
            if(v.getScaleX() < 0.93) {
                scaleXAnimator[0] = ObjectAnimator.ofFloat(v, "scaleX", 0.94f, 0.92f, 1.0f);
                scaleYAnimator[0] = ObjectAnimator.ofFloat(v, "scaleY", 0.94f, 0.92f, 1.0f);
            } else {
                scaleXAnimator[0] = ObjectAnimator.ofFloat(v, "scaleX", v.getScaleX(), 1.0f);
                scaleYAnimator[0] = ObjectAnimator.ofFloat(v, "scaleY", v.getScaleY(), 1.0f);
            }

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setInterpolator(new OvershootInterpolator());
            animatorSet.playTogether(scaleXAnimator[0], scaleYAnimator[0]);
            animatorSet.setDuration(300);

            // While the press is still running, the release waits in a listener and starts when
            // the press ends; otherwise it starts at once.
            if (this.animatorSet != null && this.animatorSet.isRunning()) {
                if (endSet != null) {
                    endSet.cancel();
                }
                this.animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        endSet = animatorSet;
                        // By the time the press ends the scale has moved on, so a scale above 0.93
                        // is animated from its current value to 1.0.
                        if(v.getScaleX() > 0.93) {
                            scaleXAnimator[0] = ObjectAnimator.ofFloat(v, "scaleX", v.getScaleX(), 1.0f);
                            scaleYAnimator[0] = ObjectAnimator.ofFloat(v, "scaleY", v.getScaleY(), 1.0f);
                        }
                        AnimatorSet newAnimatorSet = new AnimatorSet();
                        newAnimatorSet.setInterpolator(new OvershootInterpolator());
                        newAnimatorSet.playTogether(scaleXAnimator[0], scaleYAnimator[0]);
                        newAnimatorSet.setDuration(300);
                        newAnimatorSet.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            } else {
                animatorSet.start();
            }
            // Cleared right away, even when the release is deferred, so a second release before
            // the press ends does nothing.
            increased = false;
        }
    }

    @Override
    public void setIdentifier(String identifier) {
        deviceIdentifier = identifier;
    }

    @Override
    public String getIdentifier() {
        // The loaded fan's own identifier wins; the stored one applies only while no fan with an
        // identifier is set.
        return fan != null && fan.identifier != null ? fan.identifier : deviceIdentifier;
    }

    @Override
    public void setDevice(Fan fan) {
        // The view is not redrawn here; the new fan is shown on the next updateView.
        this.fan = fan;
    }

    @Override
    public Fan getDevice() {
        return fan;
    }
}
