package nl.daldevio.android.climate.control.fan.speed;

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
import nl.daldevio.android.climate.control.fan.adapter.SpeedSelectAdapter;
import nl.daldevio.android.climate.fragment.BaseDialogFragment;
import nl.daldevio.android.link.library.climate.device.enums.FanSpeed;
import nl.daldevio.android.link.library.climate.device.state.FanState;
import nl.daldevio.android.link.library.climate.device.types.Fan;

/**
 * A simple {@link BaseDialogFragment} subclass.
 * This dialog is used to display a list of available speeds.
 * When a click on one of the speeds is performed, the {@link Fan}
 * device object is updated accordingly.
 * The implementing adapters are responsible for providing the selected speed, this way
 * the correct speeds trigger a click listener.
 */
public class SpeedSelectFragment extends BaseDialogFragment {
    public static final String TAG = "SpeedSelectFragment";

    public static final String SPEED_SELECT_LOCAL_KEY = "speed_local_key";
    public static final String SPEED_SELECT_APP_WIDE_KEY = "speed_app_wide_key";

    public static final String SPEED_KEY = "speed_selected";

    private Fan fan;
    private DeviceChangedCallBack deviceChangedCallback;
    private RecyclerView speedSelectList;
    private TextView speedTitle;
    private TextView speedHeader;
    private ImageView speedIcon;
    private ImageView backButton;
    private SpeedSelectAdapter adapter = new SpeedSelectAdapter();

    private BroadcastReceiver speedSelectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No fan is set after the fragment is recreated without newInstance.
            final FanState state = getFan() != null ? getFan().getState() : null;
            // A missing fan or a fan without state cannot take a speed, so the dialog is only
            // dismissed.
            if (state != null) {
                // A missing extra gives a null speed, which is still written if it differs from
                // the current one.
                final FanSpeed speed = (FanSpeed) intent.getSerializableExtra(SPEED_KEY);
                // Apply the speed to the device if it changed.
                final FanSpeed currentSpeed = state.getSpeed();
                if (speed != currentSpeed) {
                    state.setSpeed(speed);
                    // Execute potential callback method.
                    if (getDeviceChangedCallback() != null) {
                        getDeviceChangedCallback().deviceChanged(getFan());
                    }
                }
            }
            // Dismisses whether or not the speed changed, so picking the current speed still
            // closes the dialog.
            dismiss();
        }
    };

    private BroadcastReceiver speedSelectLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only update the UI while attached to an activity.
            if (getActivity() != null) {
                final FanSpeed speed = (FanSpeed) intent.getSerializableExtra(SPEED_KEY);
                // Moves only the highlighted row; the fan is not changed until the app wide
                // broadcast arrives.
                adapter.setSelectedSpeed(speed);
            }
        }
    };

    public SpeedSelectFragment() {
    }

    /**
     * The fan and callback are kept only in fields, not in arguments, so a fragment recreated by
     * the system has a null fan.
     */
    public static SpeedSelectFragment newInstance(Fan fan, DeviceChangedCallBack deviceChangedCallback) {
        SpeedSelectFragment fragment = new SpeedSelectFragment();
        fragment.setFan(fan);
        fragment.setDeviceChangedCallback(deviceChangedCallback);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        final View v = inflater.inflate(R.layout.fragment_mode_select, container, false);

        // Create the speed list.
        speedSelectList = (RecyclerView) v.findViewById(R.id.modeSelectList);
        final RecyclerView.LayoutManager speedSelectListLayoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) speedSelectListLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        speedSelectList.setLayoutManager(speedSelectListLayoutManager);

        // Query the speed select items.
        speedIcon = (ImageView) v.findViewById(R.id.modeIcon);
        speedIcon.setActivated(true);
        speedHeader = (TextView) v.findViewById(R.id.modeHeader);
        speedHeader.setText(R.string.speed_control);
        speedTitle = (TextView) v.findViewById(R.id.modeTitle);
        backButton = (ImageView) v.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Apply the current selection to the adapter.
        final FanState state = getFan() != null ? getFan().getState() : null;
        // A missing fan or a fan without state shows as Unknown speed, which maps to the default helper.
        final FanSpeed speed = state != null ? state.getSpeed() : FanSpeed.Unknown;
        // Replaces the placeholder adapter made at field init; the receivers and dismiss always
        // use this newer instance.
        adapter = new SpeedSelectAdapter(speed, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setClickedSpeed(true);
            }
        });
        adapter.setSelectedSpeed(speed);
        speedSelectList.setAdapter(adapter);

        // Apply the current state to the view.
        updateFanSpeedView(speed);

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
        getActivity().registerReceiver(speedSelectLocalReceiver,
                new IntentFilter(SPEED_SELECT_LOCAL_KEY), Context.RECEIVER_NOT_EXPORTED);
        // Both receivers are registered on every resume and removed on every pause, so broadcasts
        // only reach a visible dialog.
        getActivity().registerReceiver(speedSelectReceiver,
                new IntentFilter(SPEED_SELECT_APP_WIDE_KEY), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // If the first unregister throws, the second is skipped as well.
        try {
            getActivity().unregisterReceiver(speedSelectLocalReceiver);
            getActivity().unregisterReceiver(speedSelectReceiver);
        } catch (Exception e) {
            // Ignore receivers that are not registered.
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Since a dismiss was performed, the click event was completed.
        adapter.setClickedSpeed(false);
    }

    /**
     * For Unknown the default helper gives resource id 0, so the title and icon are set from id 0.
     */
    private void updateFanSpeedView(FanSpeed mode) {
        final SpeedHelper helper = SpeedHelpers.get(mode);

        speedTitle.setText(helper.getSpeedTitleResource());
        speedIcon.setImageResource(helper.getSpeedIconResource());
    }

    public Fan getFan() {
        return fan;
    }

    public void setFan(Fan fan) {
        this.fan = fan;
    }

    public DeviceChangedCallBack getDeviceChangedCallback() {
        return deviceChangedCallback;
    }

    public void setDeviceChangedCallback(DeviceChangedCallBack deviceChangedCallback) {
        this.deviceChangedCallback = deviceChangedCallback;
    }
}
