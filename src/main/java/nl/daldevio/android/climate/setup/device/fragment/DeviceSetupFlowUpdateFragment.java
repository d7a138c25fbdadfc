/*
 * Runs the firmware update step of device setup. The setup's device type is mapped to a Wi-Fi
 * device type, and the page jumps straight to completion when no mapping exists. An
 * activity-scoped DeviceUpdateViewModel does the work, and its progress LiveData is observed here
 * so each state redraws the title, description, spinner, button and horizontal bar. Creating the
 * view posts an update check, and the button then starts or retries the install, or moves on once
 * an install has finished. A finished install with an update shows a full bar for two seconds
 * before the complete page loads, while a finished check without an update moves on at once.
 */
package nl.daldevio.android.climate.setup.device.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.climate.setup.device.viewmodel.DeviceUpdateViewModel;
import nl.daldevio.android.climate.setup.device.viewmodel.DeviceUpdateViewModel.Progress;
import nl.daldevio.android.climate.setup.device.viewmodel.DeviceUpdateViewModel.SimulationOutcome;
import nl.daldevio.android.climate.setup.device.viewmodel.UpdateUtil;
import nl.daldevio.android.wifidevices.wifidevices.models.base.AbstractWiFiDevice;
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceState;
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType;

public class DeviceSetupFlowUpdateFragment extends BaseDeviceSetupFlowFragment {
    private static final String TAG = "DeviceSetupFlowUpdateFragment";

    protected TextView progressTitle;
    protected ProgressBar horizontalProgressBar;

    private WiFiDeviceType wiFiDeviceType = null;
    private String deviceTypeName = "";
    private DeviceUpdateViewModel viewModel = null;
    /**
     * Set only when an installed update has finished, so that the next button click loads the
     * complete page instead of starting another install.
     */
    private boolean hasFinishedUpdateProcess = false;

    private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            if (hasFinishedUpdateProcess) {
                showDeviceSetupComplete();
            } else {
                // The click's UI changes and the install start are posted to a Handler, so they
                // run after the current click dispatch returns.
                Handler handlerToUpdate = new Handler();
                Runnable runnableToUpdate = () -> {
                    title.setText(R.string.setup_device_update_checking_title);
                    description.setText(R.string.empty);
                    spinner.setVisibility(View.VISIBLE);
                    button.setVisibility(View.GONE);
                    // The device is built from the gateway connection's identifier and the mapped
                    // type, not from a device found by scanning.
                    startDeviceUpdate(new WiFiDevice(App.getInstance().getGatewayConnection().getIdentifier(), wiFiDeviceType));
                };
                handlerToUpdate.post(runnableToUpdate);
            }
        }
    };

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setup_device_update, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        image = view.findViewById(R.id.imageSetup);
        title = view.findViewById(R.id.titleSetup);
        description = view.findViewById(R.id.descriptionSetup);
        button = view.findViewById(R.id.buttonSetup);
        progressTitle = view.findViewById(R.id.progressTitle);
        spinner = view.findViewById(R.id.progressBar);
        horizontalProgressBar = view.findViewById(R.id.progressBarWithProgress);

        return view;
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A null result means this setup type has no update step, so the page is skipped before
        // the listener and view model are set up, and viewModel stays null.
        wiFiDeviceType = UpdateUtil.INSTANCE.convertToWiFiDeviceType(this.deviceType);
        if (wiFiDeviceType == null) {
            showDeviceSetupComplete();
            return;
        }

        updateViewToInitialState();

        button.setOnClickListener(buttonOnClickListener);
        horizontalProgressBar.setMax(100);

        // The view model is scoped to the activity, so its progress and in-progress state outlive
        // this fragment's view and are shared with other fragments of the same activity.
        viewModel = new ViewModelProvider(requireActivity()).get(DeviceUpdateViewModel.class);
        // The observer is tied to the view lifecycle, so it stops when the view is destroyed and
        // gets the current progress again when a new view observes.
        viewModel.getUpdateProgress().observe(getViewLifecycleOwner(), progress -> {
            if (progress instanceof Progress.Finished) {
                // Only show the completed progress bar when an update was actually installed
                if (((Progress.Finished) progress).getHadUpdateAvailable()) {
                    horizontalProgressBar.setProgress(100);
                    hasFinishedUpdateProcess = true;
                    // The two-second delay keeps the full bar visible before the complete page
                    // replaces this one.
                    new Handler().postDelayed(this::showDeviceSetupComplete, 2000);
                } else {
                    showDeviceSetupComplete();
                }
            } else {
                updateViewForProgress(progress);
            }
        });

        // The check is posted on every onViewCreated, so recreating the view starts a new check
        // against the shared view model.
        Handler handler = new Handler();
        Runnable runnable = () -> {
            title.setText(R.string.setup_device_update_checking_title);
            description.setText(R.string.empty);
            spinner.setVisibility(View.VISIBLE);
            button.setVisibility(View.GONE);
            viewModel.checkForUpdate(new WiFiDevice(App.getInstance().getGatewayConnection().getIdentifier(), wiFiDeviceType));
        };
        handler.post(runnable);
    }

    private void updateViewToInitialState() {
        toolbar.setNavigationIcon(null);

        // -1 marks "no matching image", so device types other than the three handled keep the
        // image from the layout.
        int resource = -1;
        if (wiFiDeviceType != null) {
            // The lowercased name is inserted into the ready and updating descriptions, for
            // example in "...start_description" for a heater.
            deviceTypeName = wiFiDeviceType.getLocalizedName().toLowerCase();
            if (wiFiDeviceType.equals(WiFiDeviceType.Heater)) {
                resource = R.drawable.panel_heater_firmware_update;
            } else if (wiFiDeviceType.equals(WiFiDeviceType.Purifier)) {
                resource = R.drawable.purifier_firmware_update;
            } else if (wiFiDeviceType.equals(WiFiDeviceType.AirCooler)) {
                resource = R.drawable.air_cooler_firmware_update;
            }
        }

        if (resource != -1) {
            image.setImageResource(resource);
        }
    }

    /**
     * If the view model is idle, the install starts. If it is busy, the install restarts only when
     * the last progress was Failed, after a reset. Any other click while busy, such as a second
     * tap during Updating, does nothing.
     */
    private void startDeviceUpdate(WiFiDevice device) {
        if (!viewModel.isInProgress()) {
            // Start installation
            viewModel.startDeviceUpdate(device);
        } else {
            // Restart installation if update failed
            if (viewModel.getUpdateProgress().getValue() instanceof Progress.Failed) {
                Log.d(TAG, "startDeviceUpdate: Restart update process");
                viewModel.reset();
                viewModel.startDeviceUpdate(device);
            }
        }
    }

    /**
     * Each progress subtype becomes a runnable that sets the views for that state. Subtypes not
     * listed here, including Finished, which the observer handles itself, leave the views
     * unchanged.
     */
    private void updateViewForProgress(Progress progress) {
        Log.d(TAG, "updateViewForProgress: " + progress);

        Runnable runnable = null;
        Handler handler = new Handler();

        if (progress instanceof Progress.CheckingForUpdates) {
            runnable = () -> {
                title.setText(R.string.setup_device_update_checking_title);
                description.setText(R.string.empty);
                spinner.setVisibility(View.VISIBLE);
            };
        } else if (progress instanceof Progress.ReadyToUpdate) {
            runnable = () -> {
                title.setText(R.string.setup_device_update_start_title);
                description.setText(getString(R.string.setup_device_update_start_description, deviceTypeName));
                spinner.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.button_install);
            };
        } else if (progress instanceof Progress.Updating) {
            runnable = () -> {
                title.setText(R.string.setup_device_updating_title);
                description.setText(getString(R.string.setup_device_updating_description, deviceTypeName));
                spinner.setVisibility(View.GONE);
                // The percentage is shown on the 0 to 100 scale set in onViewCreated, so a value
                // of 42 fills 42% of the bar.
                horizontalProgressBar.setProgress(((Progress.Updating) progress).getPercentage());
                horizontalProgressBar.setVisibility(View.VISIBLE);
            };
            handler.post(runnable);
        } else if (progress instanceof Progress.Failed) {
            runnable = () -> {
                title.setText(R.string.setup_device_updating_failed_title);
                description.setText(getString(R.string.setup_device_updating_failed_description));
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.button_try_again);
                spinner.setVisibility(View.GONE);
                // Hiding the bar means a retry starts from the spinner, and the bar appears again
                // with the next Updating progress.
                horizontalProgressBar.setVisibility(View.GONE);
            };
        }

        if (runnable != null) {
            handler.post(runnable);
        }
    }

    private void showDeviceSetupComplete() {
        // The setup handler replaces this page with a new complete page, whether the update
        // finished, was not needed or the type has no update step.
        setupHandler.loadDeviceSetupPage(new DeviceSetupFlowCompleteFragment());
    }

    @SuppressWarnings("unused")
    private void simulateUpdate() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
            new ContextThemeWrapper(getContext(), R.style.MaterialBaseTheme_Dialog));

        List<CharSequence> titles = new ArrayList<>();
        List<SimulationOutcome> outcomes = new ArrayList<>();
        for (SimulationOutcome simulationOutcome : SimulationOutcome.values()) {
            outcomes.add(simulationOutcome);
            titles.add(simulationOutcome.getDisplayName());
        }
        builder.setItems(titles.toArray(new CharSequence[]{}), (dialog, which) -> {
            viewModel.setSimulateOutcome(outcomes.get(which));

            Handler handlerToUpdate = new Handler();
            Runnable runnableToUpdate = () -> {
                title.setText(R.string.setup_device_update_checking_title);
                description.setText(R.string.empty);
                spinner.setVisibility(View.VISIBLE);
                button.setVisibility(View.GONE);
                startDeviceUpdate(new WiFiDevice(App.getInstance().getGatewayConnection().getIdentifier(), wiFiDeviceType));
            };
            handlerToUpdate.post(runnableToUpdate);
        });
        builder.show();
    }

    private static class WiFiDevice extends AbstractWiFiDevice<GenericDeviceState> {
        public WiFiDevice(String serialNumber, WiFiDeviceType deviceType) {
            super(serialNumber, deviceType);
        }

        @Override public GenericDeviceState getState() {
            return null;
        }

        @Override public void setState(GenericDeviceState state) {

        }
    }

    private static class GenericDeviceState implements WiFiDeviceState  {
        @Override public WiFiDeviceState clone() {
            return null;
        }
    }
}
