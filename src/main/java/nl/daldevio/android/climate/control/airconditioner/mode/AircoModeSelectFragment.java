/*
 * Shows a dialog listing the Cool, Dehumidify and Fan modes of an airconditioner and writes the
 * chosen mode into the device's state. The device and a change callback come in through
 * newInstance and live in plain fields, so a recreated dialog has no device, an empty list and the
 * default title and icon. While the dialog is resumed, a local receiver only moves the list's
 * highlight, and an app-wide receiver commits the mode, calls the callback on a change and closes
 * the dialog. The device's first error code also decides whether the list and title report a full
 * water tank.
 */
package nl.daldevio.android.climate.control.airconditioner.mode;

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
import nl.daldevio.android.climate.control.airconditioner.adapter.AircoModeSelectAdapter;
import nl.daldevio.android.climate.control.base.DeviceChangedCallBack;
import nl.daldevio.android.climate.control.fan.mode.ModeHelper;
import nl.daldevio.android.climate.fragment.BaseDialogFragment;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.enums.AircoMode;
import nl.daldevio.android.link.library.climate.device.state.AirconditionerState;
import nl.daldevio.android.link.library.climate.device.types.Airconditioner;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class AircoModeSelectFragment extends BaseDialogFragment {

    public static final String TAG = "AircoModeSelectFragment";
    /**
     * Action of the broadcast that commits a mode; its receiver updates the device and always
     * dismisses.
     */
    public static final String MODE_SELECT_APP_WIDE_KEY = "mode_app_wide_key";
    /**
     * Action of the broadcast that only changes the highlighted row.
     */
    public static final String MODE_SELECT_LOCAL_KEY = "mode_local_key";
    /**
     * Extra under which both broadcasts carry the AircoMode as a Serializable.
     */
    public static final String MODE_KEY = "mode_selected";
    private ClimateDevice device;
    private DeviceChangedCallBack deviceChangedCallback;

    private TextView modeHeader;
    private TextView modeTitle;
    private ImageView modeIcon;
    private ImageView backButton;
    private RecyclerView modeSelectList;
    /**
     * Empty adapter, so dismiss and the local receiver have an object to call before onCreateView
     * replaces it.
     */
    private AircoModeSelectAdapter adapter = new AircoModeSelectAdapter();

    /**
     * Broadcast receiver that applies a selected mode to the device
     */
    private BroadcastReceiver modeSelectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AircoMode newMode = (AircoMode) intent.getSerializableExtra(MODE_KEY);
            // A fragment recreated without newInstance has no device, which reads as no type.
            AuthGatewayTypeEnum type = getDevice() != null ? getDevice().getType() : null;
            AircoMode currentMode = getMode(type);
            // Write and notify only on a real change: with the state at Cool, a Cool broadcast
            // skips both; the dialog closes either way.
            if ((type != null) && (newMode != currentMode)) {
                setMode(type, newMode);
                if (getDeviceChangedCallback() != null) {
                    getDeviceChangedCallback().deviceChanged(getDevice());
                }
            }

            dismiss();
        }
    };

    /**
     * Broadcast receiver that updates the selected mode in the list
     */
    private BroadcastReceiver modeSelectLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the update when the fragment is detached.
            if (getActivity() != null) {
                AircoMode newMode = (AircoMode) intent.getSerializableExtra(MODE_KEY);
                adapter.setSelectedMode(newMode);
            }
        }
    };

    public AircoModeSelectFragment() {
        super();
    }

    /**
     * Use this factory; the bare constructor leaves device and callback null.
     */
    public static AircoModeSelectFragment newInstance(ClimateDevice device, DeviceChangedCallBack deviceChangedCallBack) {
        AircoModeSelectFragment fragment = new AircoModeSelectFragment();
        fragment.setDevice(device);
        fragment.setDeviceChangedCallback(deviceChangedCallBack);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mode_select, container, false);

        modeSelectList = view.findViewById(R.id.modeSelectList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        modeSelectList.setLayoutManager(layoutManager);

        modeIcon = view.findViewById(R.id.modeIcon);
        modeIcon.setActivated(true);
        modeHeader = view.findViewById(R.id.modeHeader);
        modeHeader.setText(R.string.mode_control);
        modeTitle = view.findViewById(R.id.modeTitle);

        backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Without a device, as after the system recreates the dialog, no type is known.
        AuthGatewayTypeEnum type = getDevice() != null ? getDevice().getType() : null;
        AircoMode currentMode = getMode(type);
        // The water-tank flag is computed once here and handed to the adapter; the item listener
        // sets the clicked flag that dismiss clears.
        adapter = new AircoModeSelectAdapter(currentMode, getAircoModeValues(type), isWaterTankFull(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.setClickedMode(true);
            }
        });
        adapter.setSelectedMode(currentMode);
        modeSelectList.setAdapter(adapter);
        updateAircoModeView(currentMode);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passing null still makes the root view clickable, so taps on empty parts of the dialog
        // are consumed rather than falling through.
        view.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so broadcasts count only while resumed;
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        getActivity().registerReceiver(modeSelectLocalReceiver, new IntentFilter(MODE_SELECT_LOCAL_KEY), Context.RECEIVER_NOT_EXPORTED);
        getActivity().registerReceiver(modeSelectReceiver, new IntentFilter(MODE_SELECT_APP_WIDE_KEY), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws for a receiver that is not registered; the catch keeps onPause
        // from failing.
        try {
            getActivity().unregisterReceiver(modeSelectLocalReceiver);
            getActivity().unregisterReceiver(modeSelectReceiver);
        } catch (Exception e) {
            // do nothing if there is no receiver attached
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clears the clicked flag after the dialog has closed.
        adapter.setClickedMode(false);
    }

    private void updateAircoModeView(AircoMode mode) {
        ModeHelper currentMode = AircoModeHelpers.get(mode);
        modeTitle.setText(currentMode.getModeTitleResource());
        modeIcon.setImageResource(currentMode.getModeIconResource());

        // A full tank overrides the title set just above with the tank-full text, while the icon
        // keeps the mode's image.
        if (isWaterTankFull()) {
            modeTitle.setText(R.string.airco_mode_water_tank_full_description);
        }
    }

    /**
     * A null type or a type other than Airconditioner gives Unknown; otherwise the mode is read
     * from the state cast to AirconditionerState.
     */
    private AircoMode getMode(AuthGatewayTypeEnum type) {
        AircoMode mode = AircoMode.Unknown;
        if (type != null) {
            switch (type) {
                case Airconditioner:
                    mode = ((AirconditionerState)(getDevice().getState())).getMode();
                    break;
            }
        }
        return mode;
    }

    private void setMode(AuthGatewayTypeEnum type, AircoMode mode) {
        // type must not be null, since a switch on a null enum throws NullPointerException; the
        // receiver checks it first.
        switch (type) {
            case Airconditioner:
                ((AirconditionerState)(getDevice().getState())).setMode(mode);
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

    private AircoMode[] getAircoModeValues(AuthGatewayTypeEnum type) {
        AircoMode[] values = {};
        if (type != null) {
            switch (type) {

                case Airconditioner:
                    // As the last case, it needs no break; a null or other type leaves the array
                    // empty and the list without rows.
                    values = new AircoMode[]{AircoMode.Cool, AircoMode.Dehumidify, AircoMode.Fan};
            }
        }
        return values;
    }

    private boolean isWaterTankFull() {
        boolean waterTankFull = false;
        // Returns false unless device, type and state are all present; only the Airconditioner
        // type is examined.
        if (device != null && device.getType() != null && device.getState() != null) {

            switch (device.getType()) {

                case Airconditioner:
                    // The cast lets getState return an AirconditionerState directly. Only the
                    // first error entry counts: errors [E4, E1] give true, [E1, E2] give false,
                    // and an empty list gives false.
                    Airconditioner airconditioner =  (Airconditioner)device;
                    AirconditionerState state = airconditioner.getState();
                    // error codes E2 and E4 indicate a full water tank
                    waterTankFull = (!state.getError().isEmpty() && (state.getError().get(0).equals("E2") || state.getError().get(0).equals("E4")));
            }
        }
        return waterTankFull;
    }



}
