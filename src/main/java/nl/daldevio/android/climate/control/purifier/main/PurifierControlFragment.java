/*
 * Shows the live state of one air purifier (filter life, timer, power, PM2.5, temperature,
 * humidity and a web-page animation) and turns taps into device patches. In onResume and on state
 * broadcasts, the device is reloaded from the App's data source, but only when this fragment's
 * identifier matches the selected device. updateView then redraws every widget on the main thread.
 * Buttons open dialogs with deep copies of the device. Edits come back through
 * deviceChangedCallBack and go as patches to the hosting activity, which onAttach requires to
 * implement ClimateStateUpdate. All debounced buttons share one lastClick timestamp.
 */
package nl.daldevio.android.climate.control.purifier.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.control.base.ClimateStateUpdate;
import nl.daldevio.android.climate.control.base.DeviceChangedCallBack;
import nl.daldevio.android.climate.control.base.DeviceView;
import nl.daldevio.android.climate.control.purifier.control.PurifierControlDialogFragment;
import nl.daldevio.android.climate.control.purifier.filter.PurifierFilterDialogFragment;
import nl.daldevio.android.climate.control.purifier.measurement.PurifierHumidityDialogFragment;
import nl.daldevio.android.climate.control.purifier.measurement.PurifierPm25DialogFragment;
import nl.daldevio.android.climate.control.purifier.measurement.PurifierTemperatureDialogFragment;
import nl.daldevio.android.climate.control.timer.TimerDialogFragment;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.util.TimerUtilKt;
import nl.daldevio.android.climate.websocket.message.WebSocketResponse;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.types.Purifier;

/**
 * Implements DeviceView so the host can give this page an identifier or a device before it
 * resumes.
 */
public class PurifierControlFragment extends OverlayFragment implements DeviceView<Purifier>{

    protected Rect rect = new Rect();
    private final static String TAG = PurifierControlFragment.class.getSimpleName();

    /**
     * Fallback identifier, returned by getIdentifier while no device with an identifier is loaded.
     */
    private String deviceIdentifier;
    /**
     * Current device snapshot. It is replaced in onResume and by state broadcasts, and read by the
     * click listeners and the value getters.
     */
    private Purifier device;
    /**
     * Separate copy taken when the filter or timer dialog opens, used as the patch base when that
     * dialog reports a change.
     */
    private Purifier dialogBaseDevice;

    /**
     * Taken from the inflated view in onCreateView. Toasts, resources and the broadcast manager
     * all use it, so onResume and onPause depend on onCreateView having run first.
     */
    private Context context;
    private View noConnectionView;

    private ProgressBar filterProgress;
    private TextView filterText;

    private ImageView filterReplaceIcon;
    private TextView timerValue;
    private SeekBar pm25SeekBar;
    private TextView pm25Value;
    private SeekBar temperatureSeekBar;
    private TextView temperatureValue;
    private SeekBar humiditySeekBar;
    private TextView humidityValue;
    private ClimateStateUpdate<Purifier> stateUpdate;

    /**
     * Alphas for widgets of a reachable device versus an absent, stateless or unreachable one; the
     * PM2.5 button also uses half of enabledAlpha when power is off.
     */
    private final float enabledAlpha = 1.0f;
    private final float disabledAlpha = 0.35f;

    private TextView errorTitle;
    private TextView errorSubtitle;
    private View errorView;

    private View filterButton;
    private View timerButton;
    private View controlButton;
    private View powerButton;
    private View pm25Button;
    private View temperatureButton;
    private View humidityButton;
    private WebView webView;

    /**
     * Time of the last tap on any debounced button. Every debounced listener updates it, even when
     * it rejects the tap, so one quick tap after another on different buttons is also ignored.
     */
    private long lastClick;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            stateUpdate = (ClimateStateUpdate<Purifier>) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "Activity must implement ClimateStateUpdate");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            stateUpdate = (ClimateStateUpdate<Purifier>) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + "Context must implement ClimateStateUpdate");
        }
    }

    private void onConnected() {
        // Short toast when a connection broadcast arrives while this page is resumed.
        Toast.makeText(context, "Connected to the server", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a fixed toast; the error and response taken from the broadcast extras are not shown.
     */
    private void onConnectFailed(Throwable error, WebSocketResponse response) {
        Toast.makeText(context, "Failed to connect to the server", Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container.
        final View fragmentView = inflater.inflate(R.layout.fragment_purifier_control, container, false);
        context = fragmentView.getContext();

        filterButton = fragmentView.findViewById(R.id.filterButtonLayout);
        filterProgress = fragmentView.findViewById(R.id.filterProgress);
        filterText = fragmentView.findViewById(R.id.filterText);
        filterReplaceIcon = fragmentView.findViewById(R.id.filterReplaceIcon);
        timerButton = fragmentView.findViewById(R.id.timerButtonLayout);
        timerValue = fragmentView.findViewById(R.id.timerText);
        controlButton = fragmentView.findViewById(R.id.controlButtonLayout);
        powerButton = fragmentView.findViewById(R.id.powerButtonLayout);
        pm25Button = fragmentView.findViewById(R.id.pm25ButtonLayout);
        pm25SeekBar = fragmentView.findViewById(R.id.pm25SeekBar);
        pm25Value = fragmentView.findViewById(R.id.pm25Value);
        temperatureButton = fragmentView.findViewById(R.id.temperatureButtonLayout);
        temperatureSeekBar = fragmentView.findViewById(R.id.temperatureSeekBar);
        temperatureValue = fragmentView.findViewById(R.id.temperatureValue);
        humidityButton = fragmentView.findViewById(R.id.humidityButtonLayout);
        humiditySeekBar = fragmentView.findViewById(R.id.humiditySeekBar);
        humidityValue = fragmentView.findViewById(R.id.humidityValue);
        noConnectionView = fragmentView.findViewById(R.id.noConnectionLayout);
        errorView = fragmentView.findViewById(R.id.errorLayout);
        errorTitle = fragmentView.findViewById(R.id.errorTitle);
        errorSubtitle = fragmentView.findViewById(R.id.errorSubtitle);
        webView = fragmentView.findViewById(R.id.webView);

        // Click listeners only; whether each button reacts depends on the clickable flag set later
        // by the update methods.
        filterButton.setOnClickListener(filterButtonListener);
        timerButton.setOnClickListener(timerButtonListener);
        controlButton.setOnClickListener(controlButtonListener);
        powerButton.setOnClickListener(powerButtonListener);
        pm25Button.setOnClickListener(pm25ButtonListener);
        // Consuming every touch turns the three seek bars into read-only gauges that the user
        // can't drag.
        pm25SeekBar.setOnTouchListener((view, motionEvent) -> true);
        temperatureButton.setOnClickListener(temperatureButtonListener);
        temperatureSeekBar.setOnTouchListener((view, motionEvent) -> true);
        humidityButton.setOnClickListener(humidityButtonListener);
        humiditySeekBar.setOnTouchListener((view, motionEvent) -> true);

        // JavaScript must be on, because the device state reaches the page through
        // window.setDeviceState calls.
        webView.getSettings().setJavaScriptEnabled(true);
        // Transparent background lets the animation sit on top of the fragment's own background.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Uses a page from the app's files "animation" folder when App reports one, else the
        // bundled asset; both open index.html with the same #/purifier fragment.
        String url = App.hasAnimationFile()? "file:///" + context.getFileStreamPath("animation") + "/index.html#/purifier" : "file:android_asset/www/index.html#/purifier";
        webView.loadUrl(url);
        // Once the page has loaded, the view is shown and the current device is pushed to it,
        // since state sent before load would not reach setDeviceState.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                webViewEvaluateJavascript(device);
            }
        });

        return fragmentView;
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

        // Reloads only when this page shows the selected device; otherwise the device set through
        // setDevice is kept.
        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
            device = (Purifier)App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
            Log.d(TAG, "onResume control, Heater: " + device);
        }

        // Set-up the broadcast
        IntentFilter intentFilter = new IntentFilter();
        // Two connection actions trigger toasts and two state actions trigger a reload and redraw,
        // as handled in homeFragmentBroadcastReceiver.
        intentFilter.addAction("com.homewizrd.climate.CONNECTED");
        intentFilter.addAction("com.homewizrd.climate.CONNECT_FAILED");
        intentFilter.addAction("com.daldevio.climate.STATE_RECEIVED");
        intentFilter.addAction("com.daldevio.climate.PATCH_STATE_CHANGED");
        // The receiver is registered in onResume and removed in onPause, so state broadcasts
        // update this view only while it is resumed.
        // onResume also runs each time the page becomes visible, so an earlier registration is
        // dropped first and each broadcast is handled once.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(homeFragmentBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(homeFragmentBroadcastReceiver, intentFilter);

        // Runs even with a null device, which draws every button in its disabled state.
        updateView(device);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops state broadcasts from touching the views while the page is not resumed.
        LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(homeFragmentBroadcastReceiver);
    }

    /**
     * Posts the redraw to the main looper so that the widgets and the WebView are touched only on
     * the UI thread, whoever calls this. The device parameter is captured, so a later change to
     * the field does not affect a redraw that is already queued.
     */
    private void updateView(final Purifier device) {
        Runnable updateView = new Runnable() {
            @Override
            public void run() {
                updateFilter(device);
                updateTimerButton(device);
                updateDeviceImage(device);
                updateControlButton(device);
                updatePowerButton(device);
                updatePm25(device);
                updateTemperature(device);
                updateHumidity(device);
            }
        };

        new Handler(Looper.getMainLooper()).post(updateView);
    }

    /**
     * Enabled only for a non-null, reachable device with state. With the filter-check flag set,
     * the label and replace icon replace the ring. Otherwise the ring shows remaining life: 16 to
     * 100 is green and 6 to 15 is orange; below 6, including a null value read as 0, is red; above
     * 100 keeps the transparent ring. Example: 10 gives orange and 3 gives red.
     */
    private void updateFilter(final Purifier device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                filterButton.setAlpha(enabledAlpha);
                filterButton.setClickable(true);
                if (device.getState().deviceIsFilterCheck()) {
                    filterProgress.setVisibility(View.GONE);
                    filterText.setText(R.string.replace_filter);
                    filterReplaceIcon.setVisibility(View.VISIBLE);
                } else {
                    filterProgress.setVisibility(View.VISIBLE);
                    filterText.setText(R.string.filter);
                    filterReplaceIcon.setVisibility(View.GONE);

                    // Set filter image
                    final int progressLowerOk = 16;
                    final int progressUpperOk = 100;
                    final int progressLowerWarning = 6;
                    final int progressUpperWarning = 15;

                    int filterLifeRemaining = (device.getState().getFilterLifeRemaining() != null) ? device.getState().getFilterLifeRemaining() : 0;
                    int drawableFilter = R.drawable.circular_filter_transparent;

                    if (filterLifeRemaining >= progressLowerOk && filterLifeRemaining <= progressUpperOk) {
                        drawableFilter = R.drawable.circular_filter_green;
                    } else if (filterLifeRemaining >= progressLowerWarning && filterLifeRemaining <= progressUpperWarning) {
                        drawableFilter = R.drawable.circular_filter_orange;
                    } else if (filterLifeRemaining <= progressLowerWarning) {
                        drawableFilter = R.drawable.circular_filter_red;
                    }
                    filterProgress.setProgress(filterLifeRemaining);
                    filterProgress.setProgressDrawable(context.getResources().getDrawable(drawableFilter));

                }
            }
         } else {
            filterButton.setAlpha(disabledAlpha);
            filterButton.setClickable(false);
        }
    }

    /**
     * A timer of 0 shows the plain timer label, and a positive value is formatted by
     * toTimerString. A null timer leaves the previous text. An unusable device resets the label
     * and disables the button.
     */
    private void updateTimerButton(final Purifier device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                timerButton.setAlpha(enabledAlpha);
                timerButton.setClickable(true);

                if(device.getState().getTimer() != null) {
                    if(device.getState().getTimer() == 0){
                        timerValue.setText(R.string.timer);
                    }else{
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
     * For a usable device, hides the no-connection overlay and pushes the state to the page.
     * Otherwise it shows the overlay and dims the WebView, which keeps its last state.
     */
    private void updateDeviceImage(final Purifier device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                noConnectionView.setVisibility(View.GONE);
                webView.setAlpha(enabledAlpha);
                webViewEvaluateJavascript(device);
            }
        } else {
            noConnectionView.setVisibility(View.VISIBLE);
            webView.setAlpha(disabledAlpha);
        }
    }

    /**
     * The control button only toggles between enabled and disabled; it shows no state.
     */
    private void updateControlButton(final Purifier device) {
        if (device != null && device.getState() != null && device.deviceIsReachable()) {
            if (device.getState() != null) {
                controlButton.setAlpha(enabledAlpha);
                controlButton.setClickable(true);
            }
        } else {
            controlButton.setAlpha(disabledAlpha);
            controlButton.setClickable(false);
        }
    }

    /**
     * The button background shows whether power is on, in the same way the power click listener
     * sets it before the server replies.
     */
    private void updatePowerButton(final Purifier purifier) {
        if (purifier != null && purifier.getState() != null && purifier.deviceIsReachable()) {
            if (purifier.getState() != null) {
                powerButton.setAlpha(enabledAlpha);
                powerButton.setClickable(true);

                if (purifier.getState().deviceIsPowerOn()) {
                    powerButton.setBackgroundResource(R.drawable.rectangle_power_button_pressed);
                } else {
                    powerButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
                }
            }
         } else {
            powerButton.setAlpha(disabledAlpha);
            powerButton.setClickable(false);
        }
    }

    /**
     * When powered, the gauge progress is level minus 90 for levels 90 to 259, 0 below that, and
     * the seek bar's max from 260 up. Example: 130 gives 40. The quality is good up to 90,
     * moderate up to 175, bad below 260, and very bad otherwise, so 200 is orange and bad. When
     * off, the button stays clickable but shows "-" at alpha 0.5, and the gauge keeps its last
     * progress.
     */
    private void updatePm25(final Purifier purifier) {
        if (purifier != null && purifier.getState() != null && purifier.deviceIsReachable()) {
            if (purifier.getState() != null) {
                pm25Button.setAlpha(enabledAlpha);
                pm25Button.setClickable(true);
                if (purifier.getState().deviceIsPowerOn()) {

                    final int level = (purifier.getState().getPm25Level() != null) ? purifier.getState().getPm25Level() : 0;

                    int threshold = 90;
                    int thresholdHigh = threshold + 170;
                    if (level < threshold) {
                        pm25SeekBar.setProgress(0);
                    } else if (level < thresholdHigh) {
                        pm25SeekBar.setProgress(level - threshold);
                    } else {
                        pm25SeekBar.setProgress(pm25SeekBar.getMax());
                    }

                    int level_good = 90;
                    int level_moderate = 175;
                    int level_bad = 260;

                    int drawableProgress = R.drawable.seekbar_progress_solid_red;
                    int pm25Level = R.string.purifier_pm_quality_very_bad;
                    if (level <= level_good) {
                        drawableProgress = R.drawable.seekbar_progress_solid_green;
                        pm25Level = R.string.purifier_pm_quality_good;
                    } else if (level <= level_moderate) {
                        drawableProgress = R.drawable.seekbar_progress_solid_yellow;
                        pm25Level = R.string.purifier_pm_quality_moderate;
                    } else if (level < level_bad) {
                        drawableProgress = R.drawable.seekbar_progress_solid_orange;
                        pm25Level = R.string.purifier_pm_quality_bad;
                    }

                    pm25SeekBar.setProgressDrawable(context.getResources().getDrawable(drawableProgress));
                    // mutate() gives this seek bar its own thumb drawable state, so the alpha
                    // change does not reach other views sharing that drawable.
                    pm25SeekBar.getThumb().mutate().setAlpha(255);
                    pm25Value.setText(pm25Level);
                    pm25Button.setAlpha(enabledAlpha);
                } else {
                    pm25SeekBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.seekbar_progress_solid_white));
                    pm25SeekBar.getThumb().mutate().setAlpha(0);
                    pm25Value.setText("-");
                    pm25Button.setAlpha(enabledAlpha / 2);
                }
            }
        } else {
            pm25Button.setAlpha(disabledAlpha);
            pm25Button.setClickable(false);
        }
    }

    /**
     * Gauge progress is the integer part minus 18 for 18 up to 25, e.g. 21.7 gives 21 - 18 = 3.
     * Colour is blue at or below 18, green up to 25 and orange from 25. The text shows the raw
     * float, so 21.7 shows "21.7" and null shows "0.0".
     */
    private void updateTemperature(final Purifier purifier) {
        if (purifier != null && purifier.getState() != null && purifier.deviceIsReachable()) {
            if (purifier.getState() != null) {
                temperatureButton.setAlpha(enabledAlpha);
                temperatureButton.setClickable(true);

                final float temperature = (purifier.getState().getCurrentTemperature() != null) ? purifier.getState().getCurrentTemperature() : 0.0f;

                if (temperature < 18.0f) {
                    temperatureSeekBar.setProgress(0);
                } else if (temperature < 25.0f) {
                    temperatureSeekBar.setProgress((int) temperature - 18);
                } else {
                    temperatureSeekBar.setProgress(temperatureSeekBar.getMax());
                }

                int lowerTemp = 18;
                int drawableProgress = R.drawable.seekbar_progress_solid_blue;

                if (temperature > lowerTemp) {
                    int upperTemp = 25;
                    if (temperature < upperTemp) {
                        drawableProgress = R.drawable.seekbar_progress_solid_green;
                    } else {
                        drawableProgress = R.drawable.seekbar_progress_solid_orange;
                    }
                }

                temperatureSeekBar.setProgressDrawable(context.getResources().getDrawable(drawableProgress));
                temperatureValue.setText(Float.toString((purifier.getState().getCurrentTemperature() != null) ? purifier.getState().getCurrentTemperature() : 0.0f));
            }
        } else {
            temperatureButton.setAlpha(disabledAlpha);
            temperatureButton.setClickable(false);
        }
    }

    /**
     * Gauge progress is the integer part minus 25 for 25 up to 70, e.g. 47.5 gives 22. Colour is
     * red at or below 25, yellow below 30, green below 60, yellow below 70, and red from 70. The
     * text shows the raw float, or "0.0" when the value is null.
     */
    private void updateHumidity(final Purifier purifier) {
        if (purifier != null && purifier.getState() != null && purifier.deviceIsReachable()) {
            if (purifier.getState() != null) {
                humidityButton.setAlpha(enabledAlpha);
                humidityButton.setClickable(true);

                int drawableProgress = R.drawable.seekbar_progress_solid_yellow;

                final float humidity = (purifier.getState().getCurrentHumidity() != null) ? purifier.getState().getCurrentHumidity() : 0.0f;

                if (humidity < 25.0f) {
                    humiditySeekBar.setProgress(0);
                } else if (humidity < 70.0f) {
                    humiditySeekBar.setProgress((int) humidity - 25);
                } else {
                    humiditySeekBar.setProgress(humiditySeekBar.getMax());
                }

                if (humidity <= 25) {
                    drawableProgress = R.drawable.seekbar_progress_solid_red;
                } else if (humidity < 30) {
                    drawableProgress = R.drawable.seekbar_progress_solid_yellow;
                } else if (humidity < 60) {
                    drawableProgress = R.drawable.seekbar_progress_solid_green;
                } else if (humidity < 70) {
                    drawableProgress = R.drawable.seekbar_progress_solid_yellow;
                } else {
                    drawableProgress = R.drawable.seekbar_progress_solid_red;
                }

                humiditySeekBar.setProgressDrawable(context.getResources().getDrawable(drawableProgress));
                humidityValue.setText(Float.toString((purifier.getState().getCurrentHumidity() != null) ? purifier.getState().getCurrentHumidity() : 0.0f));
            }
        } else {
            humidityButton.setAlpha(disabledAlpha);
            humidityButton.setClickable(false);
        }
    }

    /**
     * Serializes the whole device with a new Jackson ObjectMapper on each call and passes the JSON
     * as a string to the page's setDeviceState; the script's result is ignored. If serialization
     * fails, it only logs, and the page keeps its previous state.
     */
    private void webViewEvaluateJavascript(Purifier device) {
        try {
            String jsonDevice = new ObjectMapper().writeValueAsString(device);
            // Escape for embedding inside a single-quoted JavaScript string literal
            String escapedJson = jsonDevice.replace("\\", "\\\\").replace("'", "\\'");
            webView.evaluateJavascript("javascript: window.setDeviceState('" + escapedJson + "')", null);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Json ERROR: " + e);
            e.printStackTrace();
        }
    }

    private final BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action, or arriving after the fragment has left its activity,
            // are dropped.
            if ((intent.getAction() != null) && (getActivity() != null)) {

                String action = intent.getAction();
                switch (action) {
                    case "com.homewizrd.climate.CONNECTED":
                        onConnected();
                        break;

                    case "com.homewizrd.climate.CONNECT_FAILED":
                        // Missing extras come back as null and are passed on as null.
                        Throwable error = (Throwable) intent.getSerializableExtra("error");
                        WebSocketResponse response = (WebSocketResponse) intent.getSerializableExtra("response");
                        onConnectFailed(error, response);
                        break;

                    case "com.daldevio.climate.STATE_RECEIVED":
                        // Both state actions reload from the data source and redraw, but only when
                        // this page shows the selected device.
                        if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                            device = (Purifier) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                            updateView(device);
                            Log.w(TAG, "ACTION_STATE_RECEIVED: " + device);
                        }
                        break;

                    case "com.daldevio.climate.PATCH_STATE_CHANGED":
                            if (getIdentifier() != null && getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                            device = (Purifier)App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
                            updateView(device);
                            Log.w(TAG, "---ACTION_PATCH_STATE_CHANGED: " + device);
                        }
                        break;

                    default:
                }
            }

        }
    };

    /**
     * Given to the filter and timer dialogs, which call it with their edited copy.
     */
    private DeviceChangedCallBack deviceChangedCallBack = new DeviceChangedCallBack() {
        @Override
        public void deviceChanged(ClimateDevice newDevice) {
            // The original is the device as it was when the dialog opened, so a broadcast that
            // replaced the device in the meantime is not reverted by the patch.
            sendDevicePatch(dialogBaseDevice != null ? dialogBaseDevice : device, newDevice);
        }
    };

    /**
     * Builds the patch from the original to the new device with LibObjectMapper and hands both to
     * the host. It does nothing when the fragment is detached or no host was stored. The cast to
     * Purifier throws if another device type is passed.
     */
    private void sendDevicePatch(ClimateDevice originalDevice, ClimateDevice newDevice){
            if (getActivity() != null && stateUpdate != null) {
                stateUpdate.sendDevicePatch((Purifier) originalDevice, LibObjectMapper.createPatch(originalDevice, newDevice));
        }
    }

    private final View.OnClickListener filterButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog edits this deep copy, so the shown device is not changed until a new
            // state arrives.
            final Purifier purifierDeepCopy = Purifier.deepClone(device);
            // Debounce example: taps at 0, 300 and 600 ms after an earlier tap; the 300 ms tap is
            // rejected and resets lastClick, so the 600 ms tap is only 300 ms later and is
            // rejected too.
            if ((System.currentTimeMillis() - lastClick) > 400 && getActivity()!= null && purifierDeepCopy != null && purifierDeepCopy.getState() != null && purifierDeepCopy.deviceIsReachable()) {
                // A second, independent copy taken as the patch base, since the dialog's copy will
                // be edited.
                dialogBaseDevice = Purifier.deepClone(device);
                final PurifierFilterDialogFragment filterDialogFragment = PurifierFilterDialogFragment.newInstance(purifierDeepCopy, deviceChangedCallBack);
                filterDialogFragment.show(getActivity().getFragmentManager(), PurifierFilterDialogFragment.class.getSimpleName());
            }
            lastClick = System.currentTimeMillis();
        }
    };

    private final View.OnClickListener timerButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Purifier purifierDeepCopy = Purifier.deepClone(device);
            if ((System.currentTimeMillis() - lastClick) > 400 && getActivity()!= null && purifierDeepCopy != null && purifierDeepCopy.getState() != null && purifierDeepCopy.deviceIsReachable()) {
                dialogBaseDevice = Purifier.deepClone(device);
                final TimerDialogFragment timerDialogFragment = TimerDialogFragment.newInstance(purifierDeepCopy, deviceChangedCallBack);
                timerDialogFragment.show(getActivity().getFragmentManager(), TimerDialogFragment.class.getSimpleName());
            }
            lastClick = System.currentTimeMillis();
        }
    };

    private final View.OnClickListener controlButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Purifier purifierDeepCopy = Purifier.deepClone(device);
            if ((System.currentTimeMillis() - lastClick) > 400 && getActivity()!= null && purifierDeepCopy != null && purifierDeepCopy.getState() != null && purifierDeepCopy.deviceIsReachable()) {
                // The control dialog receives only the copy, without a change callback, and
                // dialogBaseDevice is left as it was.
                final PurifierControlDialogFragment controlDialogFragment = PurifierControlDialogFragment.newInstance(purifierDeepCopy);
                controlDialogFragment.show(getActivity().getFragmentManager(), PurifierControlDialogFragment.class.getSimpleName());
            }
            lastClick = System.currentTimeMillis();
        }
    };

    private final View.OnClickListener powerButtonListener = new View.OnClickListener() {
        // Not debounced and not checked for reachability. It flips power on a copy, redraws the
        // button at once, and patches from the current device to the copy. The next state
        // broadcast redraws the button from the server's state.
        @Override
        public void onClick(View view) {
            final Purifier purifierDeepCopy = Purifier.deepClone(device);
            if (purifierDeepCopy != null && purifierDeepCopy.getState() != null) {
                boolean isPowerOn = !purifierDeepCopy.getState().deviceIsPowerOn();
                if (isPowerOn == true) {
                    powerButton.setBackgroundResource(R.drawable.rectangle_power_button_pressed);
                } else {
                    powerButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
                }
                purifierDeepCopy.getState().setPowerOn(isPowerOn);
                sendDevicePatch(device, purifierDeepCopy);
            }
        }
    };

    private final View.OnClickListener pm25ButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The three measurement dialogs get a plain value from the getters below, so they can
            // open with 0 when no state is loaded.
            if ((System.currentTimeMillis() - lastClick) > 400 && getActivity()!= null) {
                final PurifierPm25DialogFragment pm25DialogFragment = PurifierPm25DialogFragment.newInstance(getPm25Level());
                pm25DialogFragment.show(getActivity().getFragmentManager(), PurifierPm25DialogFragment.class.getSimpleName());
            }
            lastClick = System.currentTimeMillis();
        }
    };

    private final View.OnClickListener temperatureButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ((System.currentTimeMillis() - lastClick) > 400 && getActivity()!= null) {
                final PurifierTemperatureDialogFragment temperatureDialogFragment = PurifierTemperatureDialogFragment.newInstance(getTemperature());
                temperatureDialogFragment.show(getActivity().getFragmentManager(), PurifierTemperatureDialogFragment.class.getSimpleName());
            }
            lastClick = System.currentTimeMillis();
        }
    };

    private final View.OnClickListener humidityButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if ((System.currentTimeMillis() - lastClick) > 400 && getActivity()!= null) {
                final PurifierHumidityDialogFragment humidityDialogFragment = PurifierHumidityDialogFragment.newInstance(getHumidity());
                humidityDialogFragment.show(getActivity().getFragmentManager(), PurifierHumidityDialogFragment.class.getSimpleName());
            }
            lastClick = System.currentTimeMillis();
        }
    };

    /**
     * Returns 0 when the device or its state is missing or the level is null. Reachability is not
     * checked here.
     */
    private int getPm25Level() {
        int pm25Level = 0;
        if (deviceIsAvailable()) {
            if (this.device.getState().getPm25Level() != null) {
                pm25Level  = this.device.getState().getPm25Level();
            }
        }
        return pm25Level;
    }

    /**
     * Returns 0 under the same conditions as getPm25Level.
     */
    private float getTemperature() {
        float temperature = 0;
        if (deviceIsAvailable()) {
            if (this.device.getState().getCurrentTemperature() != null) {
                temperature  = this.device.getState().getCurrentTemperature();
            }
        }
        return temperature;
    }

    /**
     * Returns 0 under the same conditions as getPm25Level.
     */
    private float getHumidity() {
        float humidity = 0;
        if (deviceIsAvailable()) {
            if (this.device.getState().getCurrentHumidity() != null) {
                humidity  = this.device.getState().getCurrentHumidity();
            }
        }
        return humidity;
    }


    /**
     * Checks only that a device and its state exist, not that the device is reachable.
     */
    private boolean deviceIsAvailable() {
        if(this.device != null && this.device.getState() != null) {
            return true;
        }
        return false;
    }

    @Override
    public void setIdentifier(String identifier) {
        this.deviceIdentifier = identifier;
    }

    @Override
    public String getIdentifier() {
        if (device == null || device.identifier == null) {
            return this.deviceIdentifier;
        }
        return this.device.identifier;
    }

    @Override
    public void setDevice(Purifier device) {
        this.device = device;
    }

    @Override
    public Purifier getDevice() {
        return this.device;
    }

}
