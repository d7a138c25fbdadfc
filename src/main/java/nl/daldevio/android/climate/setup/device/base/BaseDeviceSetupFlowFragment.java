/*
 * Base for the step screens of the device setup flow. On attach it takes the host as setup-flow
 * handler and as Wi-Fi configuration handler, and registers itself as the configuration listener.
 * onCreate then gets the Wi-Fi service and reads the device type from the handler, and
 * onViewCreated uses that type to choose the toolbar title. Wi-Fi configuration errors reported by
 * the host become message dialogs, and some of these finish the activity so the caller can restart
 * setup. Subclasses get shared helpers to shake input views, raise the keyboard, toggle button
 * clicks and show lost-connection dialogs.
 */
package nl.daldevio.android.climate.setup.device.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.setup.device.activity.DeviceSetupFlowActivity;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.climate.util.DialogUtil;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.climate.wifi.WifiConfigurationOperation;
import nl.daldevio.android.climate.wifi.WifiConfigurationProgress;
import nl.daldevio.android.climate.wifi.WifiConfigurationResult;
import nl.daldevio.android.climate.main.MainActivity;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public abstract class BaseDeviceSetupFlowFragment extends OverlayFragment implements WifiConfigurationListener {

    protected static final String TAG = BaseDeviceSetupFlowFragment.class.getSimpleName();

    protected Toolbar toolbar;
    protected View view;
    protected TextView title;
    protected TextView subTitle;
    protected TextView description;
    protected ImageView image;
    protected ImageView exclamation;
    protected Button button;
    protected Button buttonOption;
    /**
     * Set in onCreate from the setup handler; it stays null if the host is not an
     * IDeviceSetupFlowHandler, a case onViewCreated checks for.
     */
    protected Object deviceType;
    protected ProgressBar spinner;

    protected WifiManager wifiManager;

    protected EditText editText;
    protected TextView errorText;

    /**
     * Each is the host activity itself when it implements the interface; otherwise it stays null.
     */
    protected IDeviceSetupFlowHandler setupHandler;
    protected WifiConfigurationHandler configurationHandler;

    /**
     * Kept so onDestroyView can dismiss it; each lost-connection method overwrites it with the
     * dialog it just built.
     */
    protected MaterialDialog lostConnectionDialog;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "" + context);

        // The cast is done only when the host implements the interface; registering here means
        // configuration callbacks reach this fragment from attach onward.
        if (context instanceof IDeviceSetupFlowHandler) {
            setupHandler = (IDeviceSetupFlowHandler) context;
        }

        if (context instanceof WifiConfigurationHandler) {
            configurationHandler = (WifiConfigurationHandler) context;
            configurationHandler.setConfigurationListener(this);
        }
    }

    /**
     * Same lookup as the Context overload, for hosts that deliver the Activity form of the
     * callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "" + activity);

        if (activity instanceof IDeviceSetupFlowHandler) {
            setupHandler = (IDeviceSetupFlowHandler) activity;
        }

        if (activity instanceof WifiConfigurationHandler) {
            configurationHandler = (WifiConfigurationHandler) activity;
            configurationHandler.setConfigurationListener(this);
        }
    }

    /**
     * Leaves the step the same way the system back key does; it is set on the toolbar's cross
     * icon.
     */
    protected View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    };

    /**
     * Passed as the action of the failed-to-connect dialog and the disconnected-from-device
     * dialog.
     */
    protected View.OnClickListener restartSetup = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                // RESULT_SETUP_NEW_DEVICE is returned to the caller when the activity finishes,
                // which lets it restart the setup.
                getActivity().setResult(MainActivity.RESULT_SETUP_NEW_DEVICE);
                getActivity().finish();
            }
        }
    };

    /**
     * Left empty, so progress is not shown unless a subclass overrides this.
     */
    @Override
    public void onWifiConfigurationProgress(WifiConfigurationOperation wifiConfigurationOperation, WifiConfigurationProgress progress) {
    }

    /**
     * Turns each listed error result into a dialog. A result without a case falls through the
     * switch and does nothing, and nothing is shown while the fragment is detached.
     */
    @Override
    public void onWifiConfigurationResult(WifiConfigurationOperation wifiConfigurationOperation, WifiConfigurationResult wifiConfigurationResult) {
        if (getActivity() != null) {
            switch (wifiConfigurationResult) {
                case ERROR_WIFI_NOT_ENABLED:
                    showMessageDialog(getActivity().getString(R.string.state_no_connection), getActivity().getString(R.string.dialog_content_wifi_not_enable_error), getActivity().getString(R.string.dialog_ok), null, null, null);
                    break;

                case ERROR_WIFI_NOT_CONNECTED:
                    showMessageDialog(getActivity().getString(R.string.state_no_connection), getActivity().getString(R.string.dialog_content_wifi_not_connected_error), getActivity().getString(R.string.dialog_ok), null, null, null);
                    break;

                case ERROR_WIFI_CONNECTED_TO_DEVICE:
                    showMessageDialog(getActivity().getString(R.string.state_no_connection), getActivity().getString(R.string.dialog_content_wifi_connected_device_error), getActivity().getString(R.string.dialog_ok), null, null, null);
                    break;

                case ERROR_NETWORK_NOT_FOUND:
                    // This message and the failed-to-connect one insert the configuration network
                    // name that Utils.getConfigWifi returns for the current device type.
                    showMessageDialog(getActivity().getString(R.string.state_no_connection), getActivity().getString(R.string.dialog_content_network_not_found_error, Utils.getConfigWifi(deviceType)), getActivity().getString(R.string.dialog_ok), null, null, null);
                    break;

                case ERROR_FAILED_TO_CONNECT:
                    // Only this case passes restartSetup, so its retry button finishes the
                    // activity with the restart result code.
                    showMessageDialog(getActivity().getString(R.string.state_no_connection), getActivity().getString(R.string.dialog_content_failed_to_connect_error, Utils.getConfigWifi(deviceType)), getActivity().getString(R.string.dialog_retry), null, restartSetup, null);
                    break;

                case ERROR_DISCONNECTED_FROM_DEVICE:
                    // Unlike the other cases, this dialog is stored in lostConnectionDialog, so it
                    // is dismissed together with the view.
                    showLostConnectionDialog();
                    break;
            }
        }
    }

    @Override
    public void onWifiConfigurationTimeout() {
        if (getActivity() != null) {
            // Shown as a toast rather than a dialog, so the user does not have to dismiss it.
            Toast.makeText(getActivity(), "Configuration timed out", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            // Uses the application context for the Wi-Fi service, so the manager is not tied to
            // the activity.
            wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        // onAttach runs before onCreate, so setupHandler is already set here when the host
        // implements it.
        if (setupHandler != null) {
            deviceType = setupHandler.getDeviceType();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Example: a Fan device gets setup_device_header_title; any other type, or a null
            // type, keeps setup_device_header.
            int title = R.string.setup_device_header;
            if (deviceType != null && deviceType.equals(AuthGatewayTypeEnum.Fan)) {
                title = R.string.setup_device_header_title;
            }

            ToolbarHelper.setTitle(toolbar, title);
            toolbar.setNavigationIcon(R.drawable.ic_cross_small);
            toolbar.setNavigationOnClickListener(backClickListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Makes clickable again any button that disableClickButton may have turned off during this
        // step.
        if (button != null) {
            enableClickButton(button);
        }
        if (buttonOption != null) {
            enableClickButton(buttonOption);
        }
        // Dismissing here keeps the lost-connection dialog from outliving the fragment's view.
        if (lostConnectionDialog != null) {
            lostConnectionDialog.dismiss();
        }
    }


    /**
     * Shakes each non-null view with the same offset, read from a dimension resource, and with the
     * same two values, 8 and 800, passed to Utils.wiggleViewHorizontally. Nothing happens while
     * detached.
     */
    protected void wiggle(EditText editText, TextView errorMessage, View divider, CheckBox checkBox) {
        if (getActivity() != null) {
            int wiggleAmount = (int) getActivity().getResources().getDimension(R.dimen.wiggle_amount_horizontal);

            if (editText != null) {
                Utils.wiggleViewHorizontally(editText, wiggleAmount, 8, 800);
            }

            if (errorMessage != null) {
                Utils.wiggleViewHorizontally(errorMessage, wiggleAmount, 8, 800);
            }

            if (divider != null) {
                Utils.wiggleViewHorizontally(divider, wiggleAmount, 8, 800);
            }

            if (checkBox != null) {
                Utils.wiggleViewHorizontally(checkBox, wiggleAmount, 8, 800);
            }
        }
    }

    // Simulates a tap on the view after a short delay so the keyboard comes up
    protected void showKeyboard(final View v) {
        // The Handler is bound to the calling thread's looper, so the runnable later runs on that
        // same thread, normally the UI thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The tap is only sent while the host is a DeviceSetupFlowActivity that reports
                // itself running, so a late tap after leaving the screen is dropped.
                if ((getActivity() instanceof DeviceSetupFlowActivity) && ((DeviceSetupFlowActivity) getActivity()).isRunning()) {
                    if (v != null) {
                        long downTime = SystemClock.uptimeMillis();
                        long eventTime = SystemClock.uptimeMillis();
                        // A down event followed by an up event with the same times forms one tap
                        // at x equal to the view width and y 0, the view's top-right corner.
                        MotionEvent event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, v.getWidth(), 0, 0);
                        v.dispatchTouchEvent(event);

                        event = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, v.getWidth(), 0, 0);
                        v.dispatchTouchEvent(event);
                    }
                }
            }
        }, 200);
    }

    /**
     * Only clickability changes; the button stays enabled, so it keeps its normal look.
     */
    protected void disableClickButton(Button button) {
        if (button != null) {
            button.setClickable(false);
        }
    }

    protected void enableClickButton(Button button) {
        if (button != null) {
            button.setClickable(true);
        }
    }

    /**
     * Asks the user to join the configuration network by hand. It sets the flow's manual Wi-Fi
     * flag and builds a dialog that shows the network name and password for the device type, with
     * a button that opens the system Wi-Fi settings. The dialog is kept in lostConnectionDialog.
     */
    protected void showLostConnectionMessageDialog() {
        if (getActivity() != null) {
            setupHandler.setWifiManually(true);
            lostConnectionDialog = DialogUtil.INSTANCE.openDialog(getActivity(), getActivity().getString(R.string.connection_lost), getActivity().getString(R.string.dialog_content_connect_configuration_network_manually, Utils.getConfigWifi(deviceType), Utils.getConfigPassword(deviceType)), getActivity().getString(R.string.dialog_wifi_settings), getActivity().getString(R.string.dialog_close), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        Intent intentOpenWifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        // NEW_TASK opens the settings screen in its own task, outside this
                        // activity's back stack.
                        intentOpenWifiSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intentOpenWifiSettings);
                    }
                }
            }, null, false);
            lostConnectionDialog.show();
        }
    }

    /**
     * Sets the same manual Wi-Fi flag, but this dialog carries only an OK label, with restartSetup
     * passed as its action.
     */
    protected void showLostConnectionDialog() {
        if (getActivity() != null) {
            setupHandler.setWifiManually(true);
            lostConnectionDialog = DialogUtil.INSTANCE.openDialog(getActivity(), getActivity().getString(R.string.connection_lost), getActivity().getString(R.string.dialog_content_disconnected_from_device_error), getActivity().getString(R.string.dialog_ok), null, restartSetup, null, false);
            lostConnectionDialog.show();
        }
    }
}
