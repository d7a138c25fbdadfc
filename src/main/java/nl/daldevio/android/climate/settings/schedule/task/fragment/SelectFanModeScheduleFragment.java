/*
 * Lets the user choose a fan mode for a schedule task and writes it into a ClimateState passed in
 * through the fragment arguments, together with the device type. The device type decides how the
 * state is read and written: getMode and setMode cast it to FanState or HeaterFanState, while
 * other types read as Unknown and are never written. onCreateView shows the list with the current
 * mode selected. The two receivers, active between onResume and onPause, split the work: the local
 * broadcast moves the selection in the adapter, and the app-wide one stores the mode in the state.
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
import nl.daldevio.android.climate.control.fan.adapter.ModeSelectAdapter;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.link.library.climate.device.ClimateState;
import nl.daldevio.android.link.library.climate.device.enums.FanMode;
import nl.daldevio.android.link.library.climate.device.state.FanState;
import nl.daldevio.android.link.library.climate.device.state.HeaterFanState;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class SelectFanModeScheduleFragment extends OverlayFragment {

    public static final String TAG = SelectFanModeScheduleFragment.class.getSimpleName();
    /**
     * Extra key carrying the FanMode in both broadcasts; the two strings below are the actions
     * each receiver filters on.
     */
    public static final String MODE_KEY = "mode_selected";
    public static final String MODE_SELECT_APP_WIDE_KEY = "mode_app_wide_key";
    public static final String MODE_SELECT_LOCAL_KEY = "mode_local_key";

    private Toolbar toolbar;
    private RecyclerView modeSelectList;
    private ClimateState state;
    private AuthGatewayTypeEnum deviceType;

    /**
     * Placeholder so the field is never null; replaced in onCreateView.
     */
    private ModeSelectAdapter adapter = new ModeSelectAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            state = (ClimateState) getArguments().getSerializable("climate_state_schedule_task");
            // Both values come from the arguments, and the cast in getMode assumes they agree,
            // e.g. a HeaterFan type paired with a HeaterFanState.
            deviceType = (AuthGatewayTypeEnum) getArguments().getSerializable("device_type_schedule_task");
        }
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_select_mode_schedule, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        modeSelectList = (RecyclerView) view.findViewById(R.id.modeSelectList);

        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getActivity());
        verticalLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        modeSelectList.setLayoutManager(verticalLayoutManager);

        // Reads the current mode through the device-type switch, so types other than Fan and
        // HeaterFan start with Unknown selected.
        FanMode mode = getMode(deviceType);

        adapter = new ModeSelectAdapter(mode, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        adapter.setSelectedMode(mode);

        modeSelectList.setAdapter(adapter);

        updateToolbarView();

        return view;
    }

    /**
     * Sets the title and back chevron only while attached; the navigation click behaves like the
     * system back button.
     */
    private void updateToolbarView() {
        if (getActivity() != null) {
            ToolbarHelper.setTitle(toolbar, R.string.select_mode);
            toolbar.setNavigationIcon(R.drawable.ic_chevron_left_vector);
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

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // Receivers are live only between onResume and onPause; RECEIVER_NOT_EXPORTED means
            // only this app's broadcasts reach them.
            getActivity().registerReceiver(modeSelectLocalReceiver, new IntentFilter(MODE_SELECT_LOCAL_KEY), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(modeSelectReceiver, new IntentFilter(MODE_SELECT_APP_WIDE_KEY), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering a receiver that is not registered throws IllegalArgumentException; logging
        // it keeps onPause from failing when registration was skipped.
        try {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(modeSelectLocalReceiver);
                getActivity().unregisterReceiver(modeSelectReceiver);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Exception: " + ex);
        }
    }

    /**
     * Compares against the mode currently stored in the state and writes only when the device type
     * is set and the mode changed. For example, a state at Normal with a broadcast carrying Normal
     * does nothing.
     */
    private BroadcastReceiver modeSelectReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            FanMode newMode = (FanMode) intent.getSerializableExtra(MODE_KEY);

            FanMode oldMode = getMode(deviceType);

            if (deviceType != null && oldMode != newMode) {
                setMode(deviceType, newMode);
            }
        }
    };

    /**
     * Moves the highlighted row only; storing the mode is left to modeSelectReceiver.
     */
    private BroadcastReceiver modeSelectLocalReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                FanMode newMode = (FanMode) intent.getSerializableExtra(MODE_KEY);
                adapter.setSelectedMode(newMode);
            }
        }
    };

    /**
     * Fan and HeaterFan use separate state classes, each with its own getMode, so the type picks
     * the cast; any other type returns Unknown without reading the state.
     */
    private FanMode getMode(AuthGatewayTypeEnum deviceType) {
        switch (deviceType) {
            case Fan:
                return ((FanState) state).getMode();

            case HeaterFan:
                return ((HeaterFanState) state).getMode();
            default:
                return FanMode.Unknown;
        }
    }

    /**
     * Mirror of getMode: writes through the matching cast, and for any other type does nothing, so
     * the mode is not stored.
     */
    private void setMode(AuthGatewayTypeEnum type, FanMode mode) {
        switch (type) {
            case Fan:
                ((FanState) state).setMode(mode);
                break;
            case HeaterFan:
                ((HeaterFanState) state).setMode(mode);
                break;
        }
    }
}
