package nl.daldevio.android.climate.setup.device.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.link.library.climate.base.ClimateRequestHandler;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

/**
 * Setup step that lets the user rename the newly linked device, then routes to the update step or
 * the completion step depending on device type and firmware.
 */
public class DeviceSetupFlowAddNameFragment extends BaseDeviceSetupFlowFragment {

    private static final String TAG = DeviceSetupFlowAddNameFragment.class.getSimpleName();

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done, Next and Go on the keyboard all act like tapping the button, so the same
            // disable-then-save path runs; any other action is left to the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_GO) {
                button.performClick();
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button is disabled before the request so repeated taps cannot start parallel
            // rename calls; every outcome of addNameDevice re-enables it.
            disableClickButton(button);
            addNameDevice();
        }
    };

    /**
     * Retry from the failure dialog skips disabling the button, because the error path has already
     * re-enabled it.
     */
    protected View.OnClickListener retryAddNameDevice = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addNameDevice();
        }
    };

    protected View.OnClickListener skipAddNameDevice = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeviceSetupComplete();
        }
    };

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.  The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_setup_device_add_name, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        title = (TextView) view.findViewById(R.id.titleSetup);
        description = (TextView) view.findViewById(R.id.descriptionSetup);
        editText = (EditText) view.findViewById(R.id.emailTextSetup);
        errorText = (TextView) view.findViewById(R.id.errorTextSetup);
        button = (Button) view.findViewById(R.id.buttonSetup);
        exclamation = (ImageView) view.findViewById(R.id.exclamation);

        editText.setOnEditorActionListener(editorActionListener);
        button.setOnClickListener(buttonOnClickListener);

        return view;
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     *
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pre-fills the field with the name already held by the gateway connection, so pressing
        // Next without editing keeps that name.
        editText.setText(App.getInstance().getGatewayConnection().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
        // Runs on every resume, so the keyboard reappears whenever the user returns to this step.
        showKeyboard(editText);
    }

    private void updateView() {
        toolbar.setNavigationIcon(null);
        title.setText(R.string.setup_device_add_name_title);
        description.setText(R.string.setup_device_add_name_description);
        button.setText(R.string.next);
    }

    private void addNameDevice() {
        // With no activity or gateway connection nothing happens at all, and a button disabled by
        // the click listener stays disabled.
        if (getActivity() != null && App.getInstance() != null && App.getInstance().getGatewayConnection() != null) {
            // An empty field never reaches the server; only the exact empty string is rejected, so
            // a name of spaces is sent as typed.
            if (!getTextFromEditText().isEmpty()) {
                showLoadingProgress(null, getActivity().getString(R.string.loading));

                EasyOnlineRequestHandler.renameAppliance(App.getInstance().getGatewayConnection(),
                        getTextFromEditText(), new Response.Listener<AuthGatewayModel>() {
                    @Override
                    public void onResponse(AuthGatewayModel authGatewayModel) {
                        Log.d(TAG, "Add Name device: " + authGatewayModel.getName());
                        // The name stored is the one the server returns, not the typed text, so
                        // settings, the device and the UI agree with the server.
                        App.getInstance().getSettings().setGatewayName(authGatewayModel.getName());
                        // The device named is the new one, whose identifier the connection holds
                        ClimateDevice device = App.getInstance().getDeviceDataSource().getDevice(App.getInstance().getGatewayConnection().getIdentifier());
                        if (device != null) {
                            device.setName(authGatewayModel.getName());
                            App.getInstance().setLastSelectedDevice(device);
                        }
                        dismissLoadingDialog();
                        enableClickButton(button);
                        // Only heaters check firmware before finishing; purifiers and air coolers
                        // always go to the update step, and every other type finishes directly.
                        if (deviceType.equals(AuthGatewayTypeEnum.Heater)) {
                            ClimateRequestHandler.getFirmwareVersion((AuthGatewayTypeEnum) deviceType, App.getInstance().getGatewayConnection(),
                                    firmwareResponse -> {
                                        // Versions are compared by their first two dot-separated
                                        // numbers, for example "1.9" or "1.9.3" goes to the update
                                        // step, "2.14" goes to the update step, and "2.15" or "3.0"
                                        // finishes.
                                        String[] split = firmwareResponse.getVersion().split("\\.");

                                        // Both checks apply to any version with at least two
                                        // parts. A version that cannot be read this way finishes
                                        // setup, like a failed version request.
                                        boolean needsUpdate;
                                        try {
                                            needsUpdate = (split.length >= 2 && Integer.parseInt(split[0]) < 2)
                                                    || (Integer.parseInt(split[0]) == 2 && Integer.parseInt(split[1]) < 15);
                                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                                            Log.w(TAG, "Unreadable device version: " + firmwareResponse.getVersion());
                                            needsUpdate = false;
                                        }
                                        if (needsUpdate) {
                                            showDeviceUpdate();
                                        } else {
                                            showDeviceSetupComplete();
                                        }
                                    }, error -> {
                                        // Only an error that carries an HTTP response moves on to
                                        // completion; with no network response the flow stays on
                                        // this screen with the button enabled.
                                        if (error != null && error.networkResponse != null) {
                                            Log.v(TAG, "Error fetching device version: " + error.networkResponse.statusCode);
                                            showDeviceSetupComplete();
                                        }
                                    });
                        } else if (deviceType.equals(AuthGatewayTypeEnum.Purifier) ||
                                deviceType.equals(AuthGatewayTypeEnum.AirCooler)) {
                            showDeviceUpdate();
                        } else {
                            showDeviceSetupComplete();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Dismissing the dialog and re-enabling the button come first, so the
                        // screen is usable whichever choice the user makes in the dialog.
                        dismissLoadingDialog();
                        enableClickButton(button);

                        if (getActivity() != null) {
                            // Retry repeats the rename with the current text, and Skip finishes
                            // setup while the device keeps its existing name.
                            showMessageDialog(getActivity().getString(R.string.dialog_title_unable_save),
                                    getActivity().getString(R.string.setup_device_add_name_skip_content),
                                    getActivity().getString(R.string.dialog_retry),
                                    getActivity().getString(R.string.dialog_skip),
                                    retryAddNameDevice,
                                    skipAddNameDevice);
                        }

                        if (error != null && error.networkResponse != null) {
                            Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);

                        } else {
                            Log.w(TAG, "ERROR RESPONSE: " + error);
                        }
                    }
                });
            } else {
                enableClickButton(button);
                showErrorEmptyName();
            }
        }
    }

    private void showDeviceUpdate() {
        setupHandler.loadDeviceSetupPage(new DeviceSetupFlowUpdateFragment());
    }


    private void showDeviceSetupComplete() {
        setupHandler.loadDeviceSetupPage(new DeviceSetupFlowCompleteFragment());
    }

    public String getTextFromEditText() {
        return editText.getText().toString();
    }

    /**
     * Shows the inline error and wiggles the field, the icon and the text together; without an
     * activity nothing is shown.
     */
    private void showErrorEmptyName() {
        if (getActivity() != null) {
            exclamation.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getActivity().getString(R.string.setup_device_add_name_empty_error));
            wiggle(editText, errorText, exclamation, null);
        }
    }
}
