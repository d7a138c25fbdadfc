/*
 * Shows a dialog that lists fan modes for one climate device and stores the chosen mode in the
 * device state. newInstance hands over the device and the change callback, and onCreateView reads
 * the current mode from the Fan or HeaterFan state to seed the adapter, the title and the icon.
 * While the dialog is resumed it listens for two broadcasts: the local one only moves the
 * adapter's selection, while the app-wide one writes a changed mode, notifies the callback and
 * dismisses. Receivers are registered in onResume and removed in onPause, and dismiss resets the
 * adapter's clicked flag.
 */
package nl.daldevio.android.climate.control.fan.mode;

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
import nl.daldevio.android.climate.control.base.DeviceChangedCallBack;
import nl.daldevio.android.climate.control.fan.adapter.ModeSelectAdapter;
import nl.daldevio.android.climate.fragment.BaseDialogFragment;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.enums.FanMode;
import nl.daldevio.android.link.library.climate.device.state.FanState;
import nl.daldevio.android.link.library.climate.device.state.HeaterFanState;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

/**
 * A simple {@link BaseDialogFragment} subclass.
 * This dialog is used to display a list of available modes.
 * When a click on one of the modes is performed, the {@link ClimateDevice}
 * device object is updated accordingly.
 * The implementing adapters are responsible for providing the selected mode, this way
 * the correct modes trigger a click listener.
 */
public class ModeSelectFragment extends BaseDialogFragment {
    public static final String TAG = "ModeSelectFragment";

    /**
     * Broadcast actions: the local one only highlights a mode in the list, and the app-wide one
     * commits it to the device.
     */
    public static final String MODE_SELECT_LOCAL_KEY = "mode_local_key";
    public static final String MODE_SELECT_APP_WIDE_KEY = "mode_app_wide_key";

    /**
     * Intent extra that carries the FanMode, read as a Serializable by both receivers.
     */
    public static final String MODE_KEY = "mode_selected";

    private ClimateDevice device;
    private DeviceChangedCallBack deviceChangedCallback;
    private RecyclerView modeSelectList;
    private TextView modeTitle;
    private TextView modeHeader;
    private ImageView modeIcon;
    private ImageView backButton;
    /**
     * Starts as an empty adapter so dismiss can reset its clicked flag even before onCreateView
     * swaps in the real one.
     */
    private ModeSelectAdapter adapter = new ModeSelectAdapter();

    private BroadcastReceiver modeSelectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final FanMode mode = (FanMode) intent.getSerializableExtra(MODE_KEY);
            // Apply the mode to the device if it changed.
            // A fragment recreated without newInstance has no device, which reads as no type.
            final AuthGatewayTypeEnum type = getDevice() != null ? getDevice().type : null;
            final FanMode currentMode = getMode(type);
            // For a Fan whose state reads Sleep, a broadcast of Natural stores Natural and runs
            // the callback, while a broadcast of Sleep leaves the device as it is.
            if (type != null && mode != currentMode) {
                setMode(type, mode);
                // Execute potential callback method.
                if (getDeviceChangedCallback() != null) {
                    getDeviceChangedCallback().deviceChanged(getDevice());
                }
            }
            // The dialog closes on every app-wide broadcast, whether or not anything changed.
            dismiss();
        }
    };

    private BroadcastReceiver modeSelectLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only update the UI while attached to an activity.
            if (getActivity() != null) {
                final FanMode mode = (FanMode) intent.getSerializableExtra(MODE_KEY);
                // Only the highlighted row moves here; the device keeps its mode until the
                // app-wide broadcast arrives.
                adapter.setSelectedMode(mode);
            }
        }
    };

    /**
     * The framework recreates fragments through this constructor, which leaves the device and the
     * callback null.
     */
    public ModeSelectFragment() {
    }

    /**
     * The device and the callback live in plain fields rather than in the arguments bundle, so
     * they are not restored after recreation, and getDevice is checked for null before its type is
     * read.
     */
    public static ModeSelectFragment newInstance(ClimateDevice device, DeviceChangedCallBack deviceChangedCallback) {
        ModeSelectFragment fragment = new ModeSelectFragment();
        fragment.setDevice(device);
        fragment.setDeviceChangedCallback(deviceChangedCallback);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_mode_select, container, false);

        modeSelectList = (RecyclerView) v.findViewById(R.id.modeSelectList);
        RecyclerView.LayoutManager modeSelectListLayoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) modeSelectListLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        modeSelectList.setLayoutManager(modeSelectListLayoutManager);

        // Query the mode select items.
        modeIcon = (ImageView) v.findViewById(R.id.modeIcon);
        modeIcon.setActivated(true);
        modeHeader = (TextView) v.findViewById(R.id.modeHeader);
        modeHeader.setText(R.string.mode_control);
        modeTitle = (TextView) v.findViewById(R.id.modeTitle);
        backButton = (ImageView) v.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Apply the current selection to the adapter.
        FanMode mode = getMode(getDevice() != null ? getDevice().type : null);
        // The row click listener only marks that a click is under way; dismiss clears the mark
        // again.
        adapter = new ModeSelectAdapter(mode, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setClickedMode(true);
            }
        });
        adapter.setSelectedMode(mode);
        modeSelectList.setAdapter(adapter);

        // Apply the current state to the view.
        updateFanModeView(mode);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Prevent the events from dropping through the fragment.
        view.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register the local and app wide receiver.
        getActivity().registerReceiver(modeSelectLocalReceiver,
                new IntentFilter(MODE_SELECT_LOCAL_KEY), Context.RECEIVER_NOT_EXPORTED);
        // Both receivers are registered as not exported, so broadcasts from other apps do not
        // reach them.
        getActivity().registerReceiver(modeSelectReceiver,
                new IntentFilter(MODE_SELECT_APP_WIDE_KEY), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with onResume, so the receivers only act while the dialog is
        // resumed.
        try {
            getActivity().unregisterReceiver(modeSelectLocalReceiver);
            getActivity().unregisterReceiver(modeSelectReceiver);
        } catch (Exception e) {
            // Ignore receivers that are not registered.
        }
    }

    @Override
    public void dismiss() {
        // The flag is reset after the superclass dismiss, so it is cleared alike for the back
        // button, the receiver and any other caller of this method.
        super.dismiss();

        // Since a dismiss was performed, the click event was completed.
        adapter.setClickedMode(false);
    }

    private void updateFanModeView(FanMode mode) {
        // A null or Unknown mode, or any mode other than Normal, Sleep and Natural, gets
        // DefaultModeHelper, which gives the unknown title and the ic_preset_none icon.
        ModeHelper helper = ModeHelpers.get(mode);

        modeTitle.setText(helper.getModeTitleResource());
        modeIcon.setImageResource(helper.getModeIconResource());
    }

    /**
     * A null type, or a type other than Fan or HeaterFan, reads as Unknown; for the two known
     * types the device state is cast to the matching state class, so the state and the type must
     * agree.
     */
    private FanMode getMode(AuthGatewayTypeEnum type) {
        if (type == null) {
            return FanMode.Unknown;
        }
        switch (type) {
            case Fan:
                return ((FanState) getDevice().getState()).getMode();
            case HeaterFan:
                return ((HeaterFanState) getDevice().getState()).getMode();
            default:
                return FanMode.Unknown;
        }
    }

    /**
     * Types other than Fan and HeaterFan are left unchanged; the type must not be null, because
     * switching on null throws NullPointerException, and the receiver checks this before calling.
     */
    private void setMode(AuthGatewayTypeEnum type, FanMode mode) {
        switch (type) {
            case Fan:
                ((FanState) getDevice().getState()).setMode(mode);
                break;
            case HeaterFan:
                ((HeaterFanState) getDevice().getState()).setMode(mode);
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
}
