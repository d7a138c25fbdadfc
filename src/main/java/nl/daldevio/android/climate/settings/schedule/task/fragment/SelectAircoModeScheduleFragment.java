/*
 * Shows the selectable airconditioner modes for a scheduled task as a list and applies a chosen
 * mode to the ClimateState from the arguments. The list's own click listener does nothing.
 * Selection arrives as broadcasts, which are registered only while the fragment is resumed: the
 * local key only moves the highlight in the adapter, and the app-wide key writes the mode into the
 * state. Only the Airconditioner device type has modes to list and a mode to read or write; every
 * other type shows an empty list and reads as Unknown.
 */
package nl.daldevio.android.climate.settings.schedule.task.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import javax.annotation.Nonnull;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.control.airconditioner.adapter.AircoModeSelectAdapter;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.link.library.climate.device.ClimateState;
import nl.daldevio.android.link.library.climate.device.enums.AircoMode;
import nl.daldevio.android.link.library.climate.device.state.AirconditionerState;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class SelectAircoModeScheduleFragment extends OverlayFragment {

    public static final String TAG = SelectAircoModeScheduleFragment.class.getSimpleName();

    public static final String MODE_SELECT_APP_WIDE_KEY = "mode_app_wide_key";
    public static final String MODE_SELECT_LOCAL_KEY ="mode_local_key";

    public static final String MODE_KEY = "mode_selected";
    private AuthGatewayTypeEnum deviceType;
    private ClimateState state;

    private RecyclerView modeSelectList;

    private AircoModeSelectAdapter adapter = new AircoModeSelectAdapter();

    private Toolbar toolbar;

    private BroadcastReceiver modeSelectReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AircoMode newMode = (AircoMode) intent.getSerializableExtra(MODE_KEY);
            // currentMode is read before the null check below; getMode handles a null type by
            // returning Unknown.
            AircoMode currentMode = getMode(deviceType);

            // A broadcast carrying the mode that is already set is ignored, and nothing is written
            // when the type is null.
            if (deviceType != null && currentMode != newMode) {
                setMode(deviceType, newMode);
            }
        }
    };

    private BroadcastReceiver modeSelectLocalReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // only update the adapter where there is an activity
            if (getActivity() != null) {
                // Only the adapter highlight changes here; the state is written by the app-wide
                // receiver.
                AircoMode mode = (AircoMode) intent.getSerializableExtra(MODE_KEY);
                adapter.setSelectedMode(mode);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // For the Airconditioner type this state is later cast to AirconditionerState, so it
            // has to be one.
            state = (ClimateState) getArguments().getSerializable("climate_state_schedule_task");
            deviceType = (AuthGatewayTypeEnum) getArguments().getSerializable("device_type_schedule_task");
        }
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_select_mode_schedule, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        modeSelectList = view.findViewById(R.id.modeSelectList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        modeSelectList.setLayoutManager(layoutManager);

        // The mode read from the state becomes both the adapter's initial and its selected mode,
        // so the current choice is highlighted when the page opens.
        AircoMode currentMode = getMode(deviceType);
        adapter = new AircoModeSelectAdapter(currentMode, getAircoModeValues(deviceType), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing
            }
        });
        adapter.setSelectedMode(currentMode);

        modeSelectList.setAdapter(adapter);

        updateToolbarView();

        return view;
    }

    private void updateToolbarView() {
        if (getActivity() != null) {
            ToolbarHelper.setTitle(toolbar, R.string.select_mode);

            toolbar.setNavigationIcon(R.drawable.ic_chevron_left_vector);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // Registered on resume and removed on pause, so mode broadcasts are acted on only
            // while this page is in front; RECEIVER_NOT_EXPORTED keeps other apps from delivering
            // to these receivers.
            getActivity().registerReceiver(modeSelectLocalReceiver, new IntentFilter(MODE_SELECT_LOCAL_KEY), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(modeSelectReceiver, new IntentFilter(MODE_SELECT_APP_WIDE_KEY), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onResume found no activity; the catch logs this instead of
        // letting the pause crash.
        try {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(modeSelectLocalReceiver);
                getActivity().unregisterReceiver(modeSelectReceiver);
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception: " + e);
        }
    }

    private AircoMode getMode(AuthGatewayTypeEnum deviceType) {
        if (deviceType != null) {
            switch (deviceType) {
                case Airconditioner:
                    // The cast relies on an Airconditioner type coming with an
                    // AirconditionerState.
                    return ((AirconditionerState)state).getMode();
            }
        }

        return AircoMode.Unknown;
    }

    private void setMode(AuthGatewayTypeEnum deviceType, AircoMode mode) {
        // Unlike getMode, this switch has no null check, so deviceType must be non-null; onReceive
        // checks it before calling.
        switch (deviceType) {
            case Airconditioner:
                ((AirconditionerState)state).setMode(mode);
                break;
        }
    }

    private AircoMode[] getAircoModeValues(AuthGatewayTypeEnum deviceType) {
        if (deviceType != null) {
            switch (deviceType) {
                case Airconditioner:
                    return new AircoMode[]{AircoMode.Cool, AircoMode.Dehumidify, AircoMode.Fan};
            }
        }

        // Other or null types get an empty array, so the list shows no rows.
        return new AircoMode[]{};
    }
}
