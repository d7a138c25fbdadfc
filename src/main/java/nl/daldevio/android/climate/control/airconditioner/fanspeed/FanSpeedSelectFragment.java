/*
 * Shows a dialog that lists the Low, Medium and High fan speeds of an airconditioner and writes
 * the chosen speed into the device's state. The device and a change callback come in through
 * newInstance and are kept in plain fields. A dialog the system recreates therefore has no device
 * and shows an empty list with the default title and icon. While the dialog is resumed, two
 * receivers listen: the local one only moves the highlight in the adapter, and the app-wide one
 * commits the speed, calls the callback when it changed and closes the dialog.
 */
package nl.daldevio.android.climate.control.airconditioner.fanspeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.control.airconditioner.adapter.FanSpeedSelectAdapter;
import nl.daldevio.android.climate.control.base.DeviceChangedCallBack;
import nl.daldevio.android.climate.control.dehumidifier.fanspeed.FanSpeedHelper;
import nl.daldevio.android.climate.fragment.BaseDialogFragment;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.enums.AircoFanSpeed;
import nl.daldevio.android.link.library.climate.device.state.AirconditionerState;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class FanSpeedSelectFragment extends BaseDialogFragment {

    public static final String TAG = "FanSpeedSelectFragment";
    /**
     * Action of the broadcast that commits a choice; its receiver updates the device and always
     * dismisses.
     */
    public static final String SPEED_SELECT_APP_WIDE_KEY = "speed_app_wide_key";
    /**
     * Action of the broadcast that only changes the highlighted row, leaving the device untouched.
     */
    public static final String SPEED_SELECT_LOCAL_KEY = "speed_local_key";
    /**
     * Extra under which both broadcasts carry the AircoFanSpeed as a Serializable.
     */
    public static final String SPEED_KEY = "speed_selected";
    private ClimateDevice device;
    private DeviceChangedCallBack deviceChangedCallback;

    private TextView speedHeader;
    private TextView speedTitle;
    private ImageView speedIcon;
    private ImageView backButton;
    private RecyclerView speedSelectList;
    /**
     * Empty adapter, so dismiss and the local receiver have an object to call before onCreateView
     * builds the real one.
     */
    private FanSpeedSelectAdapter adapter = new FanSpeedSelectAdapter();

    /**
     * Broadcast receiver that applies a selected fan speed to the device
     */
    private BroadcastReceiver speedSelectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cast expects the sender to have put an AircoFanSpeed under SPEED_KEY.
            AircoFanSpeed newSpeed = (AircoFanSpeed) intent.getSerializableExtra(SPEED_KEY);
            // A fragment recreated without newInstance has no device, which reads as no type.
            AuthGatewayTypeEnum type = getDevice() != null ? getDevice().getType() : null;
            AircoFanSpeed currentSpeed = getFanSpeed(type);
            // Write and notify only on a real change: with the state at Medium, a Medium broadcast
            // skips both, yet the dialog still closes below.
            if ((type != null) && (newSpeed != currentSpeed)) {
                setFanSpeed(type, newSpeed);
                if (getDeviceChangedCallback() != null) {
                    getDeviceChangedCallback().deviceChanged(getDevice());
                }
            }

            dismiss();
        }
    };

    /**
     * Broadcast receiver that updates the selected fan speed in the list
     */
    private BroadcastReceiver speedSelectLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A detached fragment ignores the broadcast.
            if (getActivity() != null) {
                AircoFanSpeed newSpeed = (AircoFanSpeed) intent.getSerializableExtra(SPEED_KEY);
                adapter.setSelectedSpeed(newSpeed);
            }
        }
    };

    public FanSpeedSelectFragment() {
        super();
    }

    /**
     * Use this factory rather than the bare constructor, which leaves device and callback null.
     */
    public static FanSpeedSelectFragment newInstance(ClimateDevice device, DeviceChangedCallBack deviceChangedCallBack) {
        FanSpeedSelectFragment fragment = new FanSpeedSelectFragment();
        fragment.setDevice(device);
        fragment.setDeviceChangedCallback(deviceChangedCallBack);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the mode-select layout and its view ids, setting its header to the speed text.
        View view = inflater.inflate(R.layout.fragment_mode_select, container, false);

        speedSelectList = view.findViewById(R.id.modeSelectList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        speedSelectList.setLayoutManager(layoutManager);

        speedIcon = view.findViewById(R.id.modeIcon);
        speedIcon.setActivated(true);
        speedHeader = view.findViewById(R.id.modeHeader);
        speedHeader.setText(R.string.speed_control);
        speedTitle = view.findViewById(R.id.modeTitle);

        backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Without a device, as after the system recreates the dialog, no type is known.
        AuthGatewayTypeEnum type = getDevice() != null ? getDevice().getType() : null;
        AircoFanSpeed currentSpeed = getFanSpeed(type);
        // The item listener sets the adapter's clicked flag, which dismiss resets; the anonymous
        // class reads the field adapter, so it sees whichever adapter is current when clicked.
        adapter = new FanSpeedSelectAdapter(currentSpeed, getFanSpeedValues(type), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.setClickedSpeed(true);
            }
        });
        adapter.setSelectedSpeed(currentSpeed);
        speedSelectList.setAdapter(adapter);
        // Title and icon follow the device's stored speed; an Unknown speed gets the default
        // helper's resources.
        updateFanSpeedView(currentSpeed);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passing null still makes the root view clickable, so taps on the dialog's empty areas
        // are consumed instead of reaching what lies beneath.
        view.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so broadcasts are handled only while resumed;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        getActivity().registerReceiver(speedSelectLocalReceiver, new IntentFilter(SPEED_SELECT_LOCAL_KEY), Context.RECEIVER_NOT_EXPORTED);
        getActivity().registerReceiver(speedSelectReceiver, new IntentFilter(SPEED_SELECT_APP_WIDE_KEY), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws for a receiver that is not registered; the catch keeps that
        // from failing onPause.
        try {
            getActivity().unregisterReceiver(speedSelectLocalReceiver);
            getActivity().unregisterReceiver(speedSelectReceiver);
        } catch (Exception e) {
            // do nothing if there is no receiver attached
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after the dialog closes, clearing the flag set by a list click.
        adapter.setClickedSpeed(false);
    }

    private void updateFanSpeedView(AircoFanSpeed speed) {
        FanSpeedHelper currentMode = AircoFanSpeedHelpers.get(speed);
        speedTitle.setText(currentMode.getFanSpeedTitleResource());
        speedIcon.setImageResource(currentMode.getFanSpeedIconResource());
    }

    /**
     * Reads the speed from the state cast to AirconditionerState; a null type or any other type
     * gives Unknown.
     */
    private AircoFanSpeed getFanSpeed(AuthGatewayTypeEnum type) {
        AircoFanSpeed speed = AircoFanSpeed.Unknown;
        if (type != null) {
            switch (type) {
                case Airconditioner:
                    speed = ((AirconditionerState)(getDevice().getState())).getFanSpeed();
                    break;
            }
        }
        return speed;
    }

    private void setFanSpeed(AuthGatewayTypeEnum type, AircoFanSpeed speed) {
        // type must not be null, since switching on a null enum throws NullPointerException; the
        // receiver checks it first. Other types leave the state unchanged.
        switch (type) {
            case Airconditioner:
                ((AirconditionerState)(getDevice().getState())).setFanSpeed(speed);
                break;
        }
    }

    public ClimateDevice getDevice() {
        return device;
    }

    public void setDevice(ClimateDevice device) {
        this.device = device;
    }

    public DeviceChangedCallBack getDeviceChangedCallback() {
        return deviceChangedCallback;
    }

    public void setDeviceChangedCallback(DeviceChangedCallBack deviceChangedCallback) {
        this.deviceChangedCallback = deviceChangedCallback;
    }

    /**
     * A null or non-airconditioner type gives an empty array, so the list shows no rows.
     */
    private AircoFanSpeed[] getFanSpeedValues(AuthGatewayTypeEnum type) {
        AircoFanSpeed[] values = {};
        if (type != null) {
            switch (type) {
                case Airconditioner:
                    values = new AircoFanSpeed[]{AircoFanSpeed.Low, AircoFanSpeed.Medium, AircoFanSpeed.High};
                    break;
            }
        }
        return values;
    }

}
