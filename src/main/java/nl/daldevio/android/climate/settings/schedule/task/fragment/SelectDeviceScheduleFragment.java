/*
 * Lists the user's climate devices grouped into rows. When a device is tapped, it gives the host
 * activity that device plus a default schedule task, then opens the task settings screen.
 * getDeviceList builds the row keys: a device type for most devices, but for air conditioners one
 * key per ClimateModelEnum whose value appears in the device's model string. Each row then
 * collects its matching devices. updateView hides the loading view once rows exist, pushes the
 * rows to the adapter, and runs again on every resume. defaultScheduleTask fills a
 * ScheduleTaskModel with all seven days and starting settings for the device's type.
 */
package nl.daldevio.android.climate.settings.schedule.task.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.settings.schedule.task.adapter.DeviceRowAdapter;
import nl.daldevio.android.climate.settings.schedule.task.base.DeviceRowModel;
import nl.daldevio.android.climate.settings.schedule.task.base.ScheduleSettingsActivity;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.climate.ui.ViewAnimationHelper;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.ClimateState;
import nl.daldevio.android.link.library.climate.device.enums.AirCoolerFanSpeed;
import nl.daldevio.android.link.library.climate.device.enums.AirCoolerMode;
import nl.daldevio.android.link.library.climate.device.enums.AircoFanSpeed;
import nl.daldevio.android.link.library.climate.device.enums.AircoMode;
import nl.daldevio.android.link.library.climate.device.enums.ClimateModelEnum;
import nl.daldevio.android.link.library.climate.device.enums.DehumidifierFanSpeed;
import nl.daldevio.android.link.library.climate.device.enums.DehumidifierMode;
import nl.daldevio.android.link.library.climate.device.enums.FanMode;
import nl.daldevio.android.link.library.climate.device.enums.FanSpeed;
import nl.daldevio.android.link.library.climate.device.enums.HeaterMode;
import nl.daldevio.android.link.library.climate.device.enums.PurifierMode;
import nl.daldevio.android.link.library.climate.device.state.AirCoolerState;
import nl.daldevio.android.link.library.climate.device.state.AirconditionerState;
import nl.daldevio.android.link.library.climate.device.state.DehumidifierState;
import nl.daldevio.android.link.library.climate.device.state.FanState;
import nl.daldevio.android.link.library.climate.device.state.HeaterFanState;
import nl.daldevio.android.link.library.climate.device.state.HeaterState;
import nl.daldevio.android.link.library.climate.device.state.InfraredHeaterState;
import nl.daldevio.android.link.library.climate.device.state.PurifierState;
import nl.daldevio.android.link.library.climate.schedule.model.ClimateDayEnum;
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskEvent;
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class SelectDeviceScheduleFragment extends OverlayFragment {

    public static final String TAG = "SelectDeviceScheduleFragment";

    private Toolbar toolbar;
    private View loadingView;
    private RecyclerView deviceList;
    private DeviceRowAdapter adapter;
    /**
     * Null until getDeviceList has run; updateView treats null as the still-loading state.
     */
    private List<DeviceRowModel> deviceRows;
    /**
     * Mixed list of row keys, each either an AuthGatewayTypeEnum or a ClimateModelEnum, in the
     * order first met in the sorted device list. It is a field, so it outlives a view rebuild, and
     * the contains checks below keep each key unique.
     */
    private List<Object> supportedDevices = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_device_schedule, container, false);
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        loadingView = view.findViewById(R.id.loadingLayout);
        deviceList = (RecyclerView) view.findViewById(R.id.deviceList);
        // The adapter starts empty and receives its rows from getDeviceList; deviceClickListener
        // is passed in so row taps reach this fragment.
        this.adapter = new DeviceRowAdapter(getActivity(), new ArrayList<DeviceRowModel>(), deviceClickListener);
        deviceList.setAdapter(this.adapter);
        deviceList.setLayoutManager(verticalLayoutManager);

        updateToolbarView();
        // Reads the app's device data source synchronously, so rows are in place before the view
        // is returned.
        getDeviceList();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the rows and loading state each time the screen returns to the foreground,
        // e.g. after going back from the task settings screen.
        updateView();
    }

    /**
     * Only sets up the toolbar while attached; the navigation click behaves like the system back
     * button.
     */
    private void updateToolbarView() {
        if (getActivity() != null) {
            ToolbarHelper.setTitle(toolbar, R.string.climate_select_title);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    private void updateView() {
        // GONE once rows exist, VISIBLE while deviceRows is null; because the block below runs
        // only for non-null rows, the loading view is only ever faded out here, never back in.
        int visibility = deviceRows != null ? View.GONE : View.VISIBLE;

        if (deviceRows != null) {
            // Skips the fade when the loading view already has the target visibility, so repeated
            // resumes do not restart the animation; the fade is posted to run on the view's
            // message queue rather than inline.
            if (loadingView != null && visibility != loadingView.getVisibility()) {
                final int loadingViewVisibility = visibility;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ViewAnimationHelper.fadeViewBetweenVisibleAndGone(loadingView, loadingViewVisibility);
                    }
                };
                loadingView.post(runnable);
            }

            adapter.setDeviceRows(deviceRows);
        }
    }

    private void getDeviceList() {

        List<ClimateDevice> devices = App.getInstance().getDeviceDataSource().getDevices();
        // Sorts in place using ClimateDevice's natural ordering, which fixes both the row order
        // and the order of devices inside each row.
        Collections.sort(devices);
        for (ClimateDevice device : devices) {
            // Air conditioners are split by model. Every ClimateModelEnum whose value is a
            // substring of the model becomes its own key, so a model string containing two enum
            // values yields two keys, and a model matching no value adds no key at all.
            if (device.getType().equals(AuthGatewayTypeEnum.Airconditioner)) {
                String model = device.getModel() != null ? device.getModel() : "";
                ClimateModelEnum[] models = ClimateModelEnum.values();

                for (ClimateModelEnum clModel : models) {
                    if (model.contains(clModel.getValue()) && !supportedDevices.contains(clModel)) {
                        supportedDevices.add(clModel);
                    }
                }
            } else {
                // Every other device is keyed by its type, once per type.
                if (!supportedDevices.contains(device.getType())) {
                    supportedDevices.add(device.getType());
                }
            }
        }

        this.deviceRows = new ArrayList<>();

        // Create rows with empty lists for the devices
        for (int i = 0; i < supportedDevices.size(); i++) {
            // One row per key, in key order; each row starts empty and is filled by scanning every
            // device.
            this.deviceRows.add(new DeviceRowModel(supportedDevices.get(i), new ArrayList<ClimateDevice>()));

            // Set devices
            for (int x = 0; x < devices.size(); x++) {
                // Type keys take devices of an equal type. Model keys take any device, whatever
                // its type, whose model (looked up again by identifier from the data source)
                // contains the key's value. One air conditioner can therefore appear in several
                // model rows.
                if (this.deviceRows.get(i).getType() instanceof AuthGatewayTypeEnum && this.deviceRows.get(i).getType().equals(devices.get(x).getType())) {
                    this.deviceRows.get(i).getDevices().add(devices.get(x));
                } else if (this.deviceRows.get(i).getType() instanceof ClimateModelEnum) {
                    ClimateDevice device = App.getInstance().getDeviceDataSource().getDevice(devices.get(x).getIdentifier());
                    String model = device != null && device.getModel() != null ? device.getModel() : "";

                    if (model.contains(((ClimateModelEnum) this.deviceRows.get(i).getType()).getValue())) {
                        this.deviceRows.get(i).getDevices().add(devices.get(x));
                    }
                }
            }
        }

        // Rows go to the adapter here and again inside updateView, which also fades out the
        // loading view now that deviceRows is set.
        this.adapter.setDeviceRows(this.deviceRows);
        updateView();
    }

    private View.OnClickListener deviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only views tagged with a ClimateDevice trigger navigation; any other tag is ignored.
            if (view.getTag() instanceof ClimateDevice) {
                ClimateDevice device = (ClimateDevice) view.getTag();

                // The device and default task are stored only when the host is a
                // ScheduleSettingsActivity, but the settings fragment is loaded whatever the host
                // is.
                if (getActivity() instanceof ScheduleSettingsActivity) {
                    ((ScheduleSettingsActivity) getActivity()).setDevice(device);
                    ((ScheduleSettingsActivity) getActivity()).setScheduleTask(defaultScheduleTask(device));
                }
                loadFragment(new ScheduleTaskSettingsFragment());
            }
        }
    };

    /**
     * Builds a fresh task on every tap with an empty name, empty on and off events, all seven
     * days, and a starting state chosen by device type.
     */
    private ScheduleTaskModel defaultScheduleTask(ClimateDevice climateDevice) {
        // A null type is mapped to Unknown because switching on a null enum throws
        // NullPointerException; Unknown then falls through to default.
        AuthGatewayTypeEnum type = climateDevice.getType() != null ? climateDevice.getType() : AuthGatewayTypeEnum.Unknown;
        List<ClimateDayEnum> days = new ArrayList<>();
        days.add(ClimateDayEnum.Monday);
        days.add(ClimateDayEnum.Tuesday);
        days.add(ClimateDayEnum.Wednesday);
        days.add(ClimateDayEnum.Thursday);
        days.add(ClimateDayEnum.Friday);
        days.add(ClimateDayEnum.Saturday);
        days.add(ClimateDayEnum.Sunday);
        ScheduleTaskModel<ClimateState> schedule = new ScheduleTaskModel<>();
        schedule.setName("");
        schedule.setOn(new ScheduleTaskEvent());
        schedule.setOff(new ScheduleTaskEvent());
        schedule.setDays(days);

        ClimateState state;

        // Each case creates the matching state subclass with fixed starting values. For example, a
        // Dehumidifier gets mode Dehumidify, swing on, target humidity 50 and low fan speed, while
        // the heating and air conditioner types start at target temperature 25.
        switch (type) {
            case Fan:
                FanState fanState = new FanState();
                fanState.setMode(FanMode.Normal);
                fanState.setSpeed(FanSpeed.Low);
                fanState.setOscillation(true);
                state = fanState;
                break;

            case Heater:
                HeaterState heaterState = new HeaterState();
                heaterState.setMode(HeaterMode.Low);
                heaterState.setTargetTemperature(25);
                state = heaterState;
                break;

            case Dehumidifier:
                DehumidifierState dehumidifierState = new DehumidifierState();
                dehumidifierState.setMode(DehumidifierMode.Dehumidify);
                dehumidifierState.setSwing(true);
                dehumidifierState.setTargetHumidity(50);
                dehumidifierState.setFanSpeed(DehumidifierFanSpeed.Low);
                state = dehumidifierState;
                break;

            case Purifier:
                PurifierState purifierState = new PurifierState();
                purifierState.setMode(PurifierMode.Manual);
                // Purifier and heater fan speeds are plain numbers here (2), unlike the enum
                // speeds used by the other types.
                purifierState.setFanSpeed(2);
                state = purifierState;
                break;

            case HeaterFan:
                HeaterFanState heaterFanState = new HeaterFanState();
                heaterFanState.setHeating(true);
                heaterFanState.setOscillation(true);
                heaterFanState.setFanSpeed(2);
                heaterFanState.setMode(FanMode.Normal);
                heaterFanState.setTargetTemperature(25);
                state = heaterFanState;
                break;

            case Airconditioner:
                AirconditionerState airconditionerState = new AirconditionerState();
                airconditionerState.setMode(AircoMode.Cool);
                airconditionerState.setFanSpeed(AircoFanSpeed.Low);
                airconditionerState.setTargetTemperature(25);

                // Swing and sleep are switched on only when the model string contains the value of
                // one specific ClimateModelEnum constant; other air conditioner models keep the
                // state's own values for those fields.
                String airconditionerModel = climateDevice.getModel() != null ? climateDevice.getModel() : "";
                if (airconditionerModel.contains(ClimateModelEnum.PrincessAirco.getValue())) {
                    airconditionerState.setSwing(true);
                    airconditionerState.setSleep(true);
                }
                state = airconditionerState;
                break;

            case InfraredHeater:
                InfraredHeaterState infraredHeaterState = new InfraredHeaterState();
                infraredHeaterState.setTargetTemperature(25);
                state = infraredHeaterState;
                break;

            case AirCooler:
                AirCoolerState airCoolerState = new AirCoolerState();
                airCoolerState.setMode(AirCoolerMode.Manual);
                airCoolerState.setFanSpeed(AirCoolerFanSpeed.Low);
                airCoolerState.setOscillating(false);
                airCoolerState.setCooling(false);
                state = airCoolerState;
                break;

            default:
                state = null;
                break;
        }

        // Unknown device types keep the schedule without a state
        if (state != null) {
            schedule.setState(state);
        }

        return schedule;
    }
}
