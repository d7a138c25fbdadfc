/*
 * Shows and controls one infrared heater. It draws the device state into a WebView page, a
 * temperature wheel, a timer button, an error panel and a power button, and turns user input into
 * patches sent through the hosting activity. The activity must implement ClimateStateUpdate, which
 * onAttach enforces. Local broadcasts, received only between onResume and onPause, reload the
 * heater from the app's data source and adjust the shared target-temperature flags. Each path then
 * calls updateView, which refreshes all widgets on the main thread. Every edit deep-clones device,
 * changes the clone and sends the difference, with device as the old side.
 */
package nl.daldevio.android.climate.control.infraredheater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.control.base.ClimateStateUpdate;
import nl.daldevio.android.climate.control.base.DeviceChangedCallBack;
import nl.daldevio.android.climate.control.base.DeviceView;
import nl.daldevio.android.climate.control.timer.TimerDialogFragment;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.util.DialogUtil;
import nl.daldevio.android.climate.util.TimerUtilKt;
import nl.daldevio.android.climate.websocket.message.WebSocketResponse;
import nl.daldevio.android.hw.ui.component.HorizontalWheel;
import nl.daldevio.android.hw.ui.component.HorizontalWheelItem;
import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar;
import nl.daldevio.android.hw.ui.view.buttonbar.button.ButtonEntry;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.types.InfraredHeater;

public class InfraredHeaterControlFragment extends OverlayFragment implements DeviceView<InfraredHeater> {

    private static final String TAG = InfraredHeaterControlFragment.class.getSimpleName();

    /**
     * Minimum gap in milliseconds between accepted clicks. The timer button and the button bar
     * share lastClick, so a tap on one within 400 ms of the other is ignored.
     */
    private static final int DURATION_MILLIS_TIME = 400;

    /**
     * Compared with the app's selected device identifier to decide whether broadcasts and onResume
     * reload the heater; while it is null, no reload happens.
     */
    private String deviceIdentifier;
    /**
     * Last known heater, replaced from the data source on resume and on state broadcasts; it is
     * the old side of every patch and the source of every clone.
     */
    private InfraredHeater device;
    /**
     * Taken from the inflated root view in onCreateView; onResume and onPause use it for
     * LocalBroadcastManager, so they rely on the view having been created.
     */
    private Context context;

    private ClimateStateUpdate<InfraredHeater> stateUpdate;

    private View timerButton;
    private TextView timerValue;

    private WebView webView;

    private View errorView;
    private TextView errorTitle;
    private TextView errorSubtitle;
    private TextView currentStatusText;

    private HorizontalWheel wheel;
    /**
     * Position in this list equals wheel position, so a wheel index maps straight to a temperature
     * value; it is filled once and then reused.
     */
    private List<WheelItemContainer> itemList = new ArrayList<>();

    private ButtonBar bar;

    /**
     * Target temperature last synced from the device; 0 is treated as not yet known and is
     * replaced on the next state broadcast.
     */
    private Integer targetTemperature = 0;
    /**
     * Asks updateWheel to search for the device's target again and snap to it; updateWheel clears
     * it after every search, match or not.
     */
    private boolean isChangedTemperature = false;
    /**
     * Set when the wheel sends a patch, so the echoed target change does not trigger a re-snap;
     * the first changed echo clears it.
     */
    private boolean userChangedTargetTemperature = false;
    /**
     * Wheel position of the synced target; null until the first search, then 0 if no value
     * matched.
     */
    private Integer currentIndex;

    private ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();

    /**
     * Time of the last click on either control, updated even when the click was rejected.
     */
    private long lastClick = 0;

    private final float enabledAlpha = 1.0f;
    private final float disabledAlpha = 0.35f;

    public void setIdentifier(String identifier) {
        this.deviceIdentifier = identifier;
    }

    public String getIdentifier() {
        return this.deviceIdentifier;
    }

    public void setDevice(InfraredHeater device) {
        this.device = device;
    }

    public InfraredHeater getDevice() {
        return this.device;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The cast checks only the raw interface type; the generic parameter cannot be checked
            // at runtime.
            stateUpdate = (ClimateStateUpdate<InfraredHeater>) activity;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the context so a wrongly built activity fails fast on
            // attach.
            throw new ClassCastException(activity.toString() + "Context must implement ClimateStateUpdate");
        }
    }

    /* Life cycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_infrared_heater_control, container, false);
        this.context = rootView.getContext();

        this.timerButton = rootView.findViewById(R.id.timerButtonLayout);
        this.timerValue = rootView.findViewById(R.id.timerText);
        this.webView = rootView.findViewById(R.id.webView);

        this.errorView = rootView.findViewById(R.id.errorLayout);
        this.errorTitle = rootView.findViewById(R.id.errorTitle);
        this.errorSubtitle = rootView.findViewById(R.id.errorSubtitle);
        this.currentStatusText = rootView.findViewById(R.id.currentStatusText);

        this.wheel = rootView.findViewById(R.id.temperaturePicker);

        this.bar = rootView.findViewById(R.id.buttonBar);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners are wired here rather than in onCreateView, once the view hierarchy is fully
        // created.
        this.timerButton.setOnClickListener(this.timerButtonListener);

        // JavaScript must be on for evaluateJavascript to call window.setDeviceState in the loaded
        // page.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setBackgroundColor(Color.TRANSPARENT);

        // Bundled page with a hash route selecting the heater view; the same route is kept when
        // the page comes from internal storage.
        String urlString = "file:android_asset/www/index.html#/infraredheater";

        // When App reports an animation file, the page is loaded from the app's internal files
        // directory named "animation" instead of the assets.
        if(App.hasAnimationFile()) {
            File animationDirectory = getContext().getFileStreamPath("animation");
            urlString = "file:///" + animationDirectory + "/index.html#/infraredheater";
        }

        this.webView.loadUrl(urlString);
        // Once the page finishes, the WebView is made visible and given the current device as
        // JSON. Jackson writes a null device as the text null.
        this.webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                webViewEvaluateJavascript(device);
            }
        });

        // Placeholder text until updateStatusTextView writes the real current temperature.
        currentStatusText.setText(getString(R.string.infrared_heater_current_status, "22°C"));
        // The first call builds the wheel items. With no device yet, getTargetTemperature returns
        // 0, so a snap only happens if 0 is one of the wheel values.
        updateWheel();

        // Id 0 is the key that updatePowerButton and buttonBarListener use to find this power
        // button.
        ButtonEntry offButton = new ButtonEntry(0, null, R.drawable.ic_on_off, R.string.state_off, null,  null, "", false);
        buttonEntries.add(offButton);

        this.bar.setButtons(buttonEntries);

        // Redraw and relayout so the newly set buttons appear at once.
        this.bar.invalidate();
        this.bar.requestLayout();

        this.bar.setButtonListener(buttonBarListener);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only when this fragment's heater is the app's selected device; otherwise the
        // device set through setDevice stays.
        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
            this.device = (InfraredHeater) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
            Log.d(TAG, "onResume control, Heater: " + device);
        }

        // Action strings must match the senders' exactly; they use two different prefixes.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.homewizrd.climate.CONNECTED");
        filter.addAction("com.homewizrd.climate.CONNECT_FAILED");
        filter.addAction("com.daldevio.climate.STATE_RECEIVED");
        filter.addAction("com.daldevio.climate.PATCH_STATE_CHANGED");

        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(homeFragmentBroadcastReceiver, filter);

        // Runs even when device is null, which shows the no-connection state and hides the wheel.
        updateView(this.device);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(homeFragmentBroadcastReceiver);
    }

    /* Show Messages */
    private void onConnected() {
        // A broadcast can arrive while the fragment is detached, so the toast needs a live
        // activity.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "Connected to the server", Toast.LENGTH_SHORT).show();
        }
    }

    private void onConnectFailed(Throwable throwable, WebSocketResponse response) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "Failed to connect to the server", Toast.LENGTH_SHORT).show();
        }
    }


    /* Actions & listeners */
    private final BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without an action, or arriving after detach, are dropped before any field
            // is touched.
            if (intent.getAction() == null || getActivity() == null) {
                return;
            }

            String action = intent.getAction();

            switch (action) {
                case "com.homewizrd.climate.CONNECTED":
                    onConnected();
                    break;
                case "com.homewizrd.climate.CONNECT_FAILED":
                    onConnectFailed((Throwable) intent.getSerializableExtra("error"),
                            (WebSocketResponse) intent.getSerializableExtra("response"));
                    break;
                case "com.daldevio.climate.STATE_RECEIVED":
                    if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                        device = (InfraredHeater) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());

                        if (device != null && device.getState() != null && targetTemperature == null || targetTemperature == 0) {
                            // Seeds targetTemperature from the device, falling back to 0 when no
                            // target is present, and asks updateWheel to re-snap.
                            targetTemperature = getTargetTemperature(device);
                            isChangedTemperature = true;
                        }

                        updateView(device);
                        Log.w(TAG, "ACTION_STATE_RECEIVED: " + device);
                    }
                    break;
                // The device is reloaded only when it is the selected one; the steps below then
                // use whatever device holds.
                case "com.daldevio.climate.PATCH_STATE_CHANGED":
                    if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                        device = (InfraredHeater) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                        Log.w(TAG, "---ACTION_PATCH_STATE_CHANGED: " + device);
                    }

                    if (device != null && device.getState() != null) {
                        // First sync when no target is known yet, as in the STATE_RECEIVED branch.
                        if (targetTemperature == null || targetTemperature == 0) {
                            targetTemperature = getTargetTemperature(device);
                            isChangedTemperature = true;
                        }

                        // Target temperature changed on the heater itself: resync the wheel unless the user caused it
                        if (device != null && device.getState() != null) {
                            // Example: stored 22, device now reports 24, so targetTemperature
                            // becomes 24. Without a wheel edit the wheel snaps to 24. After a
                            // wheel edit the wheel is already there, so only the flag is cleared.
                            if (!getTargetTemperature(device).equals(targetTemperature)) {
                                targetTemperature = getTargetTemperature(device);

                                if (!userChangedTargetTemperature) {
                                    isChangedTemperature = true;
                                } else {
                                    userChangedTargetTemperature = false;
                                }
                            }
                        }

                        // Refreshes only when a state is present; a patch broadcast for a device
                        // without state leaves the view as it is.
                        updateView(device);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Serialises the whole device with Jackson and passes it to the page's window.setDeviceState
     * as one string argument.
     */
    private void webViewEvaluateJavascript(ClimateDevice<?> device) {
        try {
            ObjectMapper Obj = new ObjectMapper();
            String jsonStr = Obj.writeValueAsString(device);
            Log.d(TAG, "webViewEvaluateJavascript: " + jsonStr);
            // Escape for embedding inside a single-quoted JavaScript string
            String escapedJson = jsonStr.replace("\\", "\\\\").replace("'", "\\'");
            // A null result callback discards the script's return value.
            this.webView.evaluateJavascript("javascript: window.setDeviceState('" + escapedJson + "')", null);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Json ERROR: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Posts the refresh to the main looper so callers on any thread may use it. The work runs on a
     * later loop turn, even when called on the main thread.
     */
    private void updateView(InfraredHeater device) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateTimerButton(device);
                updateErrorView(device);
                updateWebView(device);
                updateStatusTextView(device);

                // The wheel is usable only with a reachable device that has a state; INVISIBLE
                // keeps its layout space so nothing shifts.
                if (device != null && device.getState() != null && device.deviceIsReachable()) {
                    wheel.setVisibility(View.VISIBLE);
                    updateWheel();
                } else {
                    wheel.setVisibility(View.INVISIBLE);
                }

                updatePowerButton(device);
            }
        });
    }

    /**
     * Disables the timer button and shows the default label when the heater is missing, stateless
     * or unreachable.
     */
    private void updateTimerButton(InfraredHeater heater) {
        if (heater == null || heater.getState() == null || !heater.deviceIsReachable()) {
            this.timerValue.setText(R.string.timer);
            this.timerButton.setAlpha(disabledAlpha);
            this.timerButton.setClickable(false);
        } else if (heater.getState() != null) {
            this.timerButton.setAlpha(enabledAlpha);
            this.timerButton.setClickable(true);

            // A null timer leaves the label unchanged. A value of 0 shows the default label, and
            // any other value is formatted by TimerUtilKt.
            if (heater.getState().getTimer() != null) {
                if (heater.getState().getTimer() == 0) {
                    timerValue.setText(R.string.timer);
                } else {
                    timerValue.setText(TimerUtilKt.toTimerString(heater.getState().getTimer()));
                }
            }
        }
    }

    /**
     * No reachable state shows the no-connection texts. Otherwise only the first error code is
     * shown, and any code missing from errorDisplayMap falls back to the no-connection title.
     */
    private void updateErrorView(InfraredHeater heater) {
        if (heater == null || heater.getState() == null || !heater.deviceIsReachable()) {
            this.errorView.setVisibility(View.VISIBLE);
            this.errorTitle.setText(R.string.state_no_connection);
            this.errorSubtitle.setText(R.string.no_connection_description);
        } else if (heater.getState().getErrors() != null && !heater.getState().getErrors().isEmpty()) {
            Integer stringId;
            try {
                // Example: "temp_sensor" maps to the temp sensor string; any other code gives null
                // and takes the fallback below.
                stringId = errorDisplayMap().get(heater.getState().getErrors().get(0));
            } catch (Exception e) {
                stringId = R.string.state_no_connection;
            }
            if (stringId == null) {
                stringId = R.string.state_no_connection;
            }

            this.errorView.setVisibility(View.VISIBLE);
            this.errorTitle.setText(stringId);
            this.errorSubtitle.setText(R.string.no_connection_description);
        } else {
            this.errorView.setVisibility(View.INVISIBLE);
            this.errorTitle.setText(R.string.empty);
            this.errorSubtitle.setText(R.string.empty);
        }
    }

    /**
     * Dims the page when there is no reachable state, and pushes state to the page only when there
     * is.
     */
    private void updateWebView(InfraredHeater heater) {
        if (heater == null || heater.getState() == null || !heater.deviceIsReachable()) {
            this.webView.setAlpha(disabledAlpha);
        } else if (heater.getState() != null) {
            this.webView.setAlpha(enabledAlpha);
            webViewEvaluateJavascript(heater);
        }
    }

    private void updateStatusTextView(InfraredHeater heater) {
        if (heater == null || heater.getState() == null || !heater.deviceIsReachable()) {
            this.currentStatusText.setVisibility(View.INVISIBLE);
        } else if (heater.getState() != null) {
            this.currentStatusText.setVisibility(View.VISIBLE);

            // A missing current temperature becomes 0, so the text then reads 0°C.
            Integer currentTemperature = getCurrentTemperature(heater);
            String temperatureWithUnit = appendTemperatureUnit(currentTemperature);

            this.currentStatusText.setText(context.getString(R.string.infrared_heater_current_status, temperatureWithUnit));
        }
    }

    /**
     * Returns early when the items exist and no re-snap is requested, so repeated refreshes do not
     * move a wheel the user is turning.
     */
    private void updateWheel() {
        if (!itemList.isEmpty() && !isChangedTemperature) {
            return;
        }

        if (itemList.isEmpty()) {
            itemList = new ArrayList<>();
            List<HorizontalWheelItem> titlesList = new ArrayList<>();

            // One item per whole degree, both range ends included. For example, a range of 16 to
            // 18 gives positions 0, 1 and 2, labelled 16°C, 17°C and 18°C.
            for (int i = InfraredHeater.temperatureRangeStart; i <= InfraredHeater.temperatureRangeEnd; i++) {
                HorizontalWheelItem newItem = new HorizontalWheelItem(appendTemperatureUnit(i), null, null);
                itemList.add(new WheelItemContainer(i, newItem));
                titlesList.add(newItem);
            }

            // On selection it clones the current device, sets the chosen target and sends the
            // patch. It does nothing when there is no reachable state, and returns null as the
            // callback result.
            wheel.setup(titlesList, position -> {
                WheelItemContainer wheelItemContainer = itemList.get(position);
                Log.w(TAG, "Index: " + position + ", Item: " + wheelItemContainer.item.getTitle() + " " + wheelItemContainer.item.getSubtitle());
                InfraredHeater infraredHeater = InfraredHeater.deepClone(device);

                if (infraredHeater != null && infraredHeater.getState() != null && infraredHeater.deviceIsReachable()) {
                    infraredHeater.getState().setTargetTemperature(wheelItemContainer.value);
                    sendDevicePatch(device, infraredHeater);
                    // Marks the coming patch echo as user-caused, so the PATCH_STATE_CHANGED
                    // handler does not snap the wheel back.
                    userChangedTargetTemperature = true;
                }

                return null;
            });
        }

        boolean isSnap = false;

        // The search runs on the first call or when a re-snap is requested. Wheel values are
        // unique, so at most one index matches. With no match, currentIndex keeps its previous
        // value and no snap happens.
        if (currentIndex == null || isChangedTemperature) {
            for (int i = 0; i < itemList.size(); i++) {
                Integer currentTemp = getTargetTemperature(device);
                Integer currentWheelItemKey = itemList.get(i).value;
                if (currentTemp.equals(currentWheelItemKey)) {
                    currentIndex = i;
                    targetTemperature = itemList.get(currentIndex).value;
                    isSnap = true;
                }
            }

            // Cleared even without a match, so an out-of-range target does not trigger a new
            // search on every refresh.
            isChangedTemperature = false;
        }

        if (currentIndex == null) {
            currentIndex = 0;
        }

        // Snaps only when a matching value was found in this call.
        if (isSnap) {
            Log.d(TAG, "updateWheel: Snapping to " + currentIndex);
            wheel.snapToPosition(currentIndex);
        }
    }

    private void updatePowerButton(InfraredHeater heater) {
        // Fetched by id 0, the id given to the power button in onViewCreated; if it is missing,
        // only the redraw below runs.
        final ButtonEntry powerButton = bar.getButtonForId(0);

        if (powerButton != null) {
            if (heater == null || heater.getState() == null || !heater.deviceIsReachable()) {
                powerButton.setEnabled(false);
                powerButton.setChecked(false);
            } else if (heater.getState() != null) {
                powerButton.setEnabled(true);

                // Title and checked state both follow the device's power state.
                if (heater.getState().deviceIsPowerOn()) {
                    powerButton.setTitleResource(R.string.state_on);
                    powerButton.setChecked(true);
                } else {
                    powerButton.setTitleResource(R.string.state_off);
                    powerButton.setChecked(false);
                }
            }
        }

        // Asks the bar to redraw the entry at position 0, where the single power button sits.
        bar.notifyItemChanged(0);
    }

    private final View.OnClickListener timerButtonListener = v -> {
        // The dialog gets a clone, so its edits never touch device; deviceChangedCallBack then
        // sends the difference against device.
        InfraredHeater heaterCopy = InfraredHeater.deepClone(device);

        if (System.currentTimeMillis() - lastClick > DURATION_MILLIS_TIME &&
                getActivity() != null && heaterCopy != null && heaterCopy.getState() != null && heaterCopy.deviceIsReachable()) {
            TimerDialogFragment newFragment = TimerDialogFragment.newInstance(heaterCopy, this.deviceChangedCallBack);
            // Uses the activity's platform FragmentManager, as TimerDialogFragment is shown
            // through it.
            newFragment.show(getActivity().getFragmentManager(), "TimerDialogFragment");
        }

        // Updated on every click, so a burst of taps less than 400 ms apart keeps being rejected.
        lastClick = System.currentTimeMillis();
    };

    private final ButtonBar.ButtonClickListener buttonBarListener = new ButtonBar.ButtonClickListener() {
        @Override
        public void onButtonClick(ButtonEntry buttonEntry) {
            if (System.currentTimeMillis() - lastClick > DURATION_MILLIS_TIME &&
                    getActivity() != null && buttonEntry.getId() != null && device.deviceIsReachable()) {

                // On switches off at once; off switches on directly only when the safety dialog is
                // disabled for this device.
                if (buttonEntry.getId() == 0) {
                    boolean isOn = device != null && device.getState() != null && device.getState().deviceIsPowerOn();

                    if (isOn) {
                        switchPowerToggle(false);
                    } else {
                        if (shouldShowSafetyDialog()) {
                            showTurnOnSafetyDialog();
                        } else {
                            switchPowerToggle(true);
                        }
                    }
                }
            }

            lastClick = System.currentTimeMillis();
        }
    };

    /**
     * Per-device setting keyed by identifier. A missing entry, or a null anywhere in the settings
     * chain, means the dialog is shown.
     */
    private Boolean shouldShowSafetyDialog() {
        try {
            Boolean powerToggle = App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier());
            return powerToggle != null ? powerToggle : true;
        } catch (NullPointerException npe) {
            return true;
        }
    }

    /**
     * Yes sends the power-on patch and No dismisses the dialog; nothing is shown when the fragment
     * is detached.
     */
    private void showTurnOnSafetyDialog() {
        if (getActivity() != null) {
            messageDialog = DialogUtil.INSTANCE.openDialog(
                    getActivity(),
                    getString(R.string.dialog_safety_power_on_device_title, device.getName()),
                    getString(R.string.dialog_safety_power_on_device_content, device.getName()),
                    getString(R.string.dialog_yes),
                    getString(R.string.dialog_no),
                    view -> {
                        switchPowerToggle(true);
                    },
                    view ->  {
                        messageDialog.dismiss();
                    },
                    false
            );

            messageDialog.show();
        }
    }

    private void switchPowerToggle(boolean turnOn) {
        // Only the clone changes, so the patch carries just the difference between the clone and
        // device.
        InfraredHeater infraredHeaterClone = InfraredHeater.deepClone(device);

        if (infraredHeaterClone != null && infraredHeaterClone.getState() != null) {
            infraredHeaterClone.getState().setPowerOn(turnOn);
            Log.d(TAG, "Check PowerOn: " + infraredHeaterClone.getState().deviceIsPowerOn());
            sendDevicePatch(device, infraredHeaterClone);
        }
    }

    private void sendDevicePatch(InfraredHeater oldDevice, InfraredHeater newDevice) {
        if (getActivity() != null && stateUpdate != null) {
            // The patch is built from the two objects' difference and sent through the activity;
            // when detached or without stateUpdate the change is dropped.
            stateUpdate.sendDevicePatch(oldDevice, LibObjectMapper.createPatch(oldDevice, newDevice));
        }
    }

    /**
     * Called by the timer dialog with its edited clone, which is diffed against the current
     * device.
     */
    private final DeviceChangedCallBack<InfraredHeater> deviceChangedCallBack = new DeviceChangedCallBack<InfraredHeater>() {
        @Override
        public void deviceChanged(InfraredHeater heater) {
            sendDevicePatch(device, heater);
        }
    };

    private String appendTemperatureUnit(Integer temperature) {
        return temperature + "°C";
    }

    /**
     * Returns 0 when the heater, its state or its target is null; the explicit throw routes a null
     * target into the same fallback.
     */
    private Integer getTargetTemperature(InfraredHeater heater) {
        try {
            Integer temperature = heater.getState().getTargetTemperature();
            if (temperature == null) {
                throw new NullPointerException();
            }
            return temperature;
        } catch(NullPointerException e) {
            return 0;
        }
    }

    /**
     * Same fallback as getTargetTemperature, applied to the measured temperature.
     */
    private Integer getCurrentTemperature(InfraredHeater heater) {
        try {
            Integer temperature = heater.getState().getCurrentTemperature();
            if (temperature == null) {
                throw new NullPointerException();
            }
            return temperature;
        } catch(NullPointerException e) {
            return 0;
        }
    }

    /**
     * Built anew on each call; "temp_sensor" is the only code with its own title.
     */
    private HashMap<String, Integer> errorDisplayMap() {
        HashMap<String, Integer> errorMap = new HashMap<>();
        errorMap.put("temp_sensor", R.string.error_infrared_heater_temp_sensor);
        return errorMap;
    }

    /**
     * Pairs a wheel item with the temperature it stands for, so a wheel position resolves to a
     * value without parsing its label.
     */
    private static class WheelItemContainer {
        Integer value;
        HorizontalWheelItem item;

        public WheelItemContainer(Integer value, HorizontalWheelItem item) {
            this.value = value;
            this.item = item;
        }
    }
}
