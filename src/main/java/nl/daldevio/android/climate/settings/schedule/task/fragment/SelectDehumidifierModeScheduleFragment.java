/*
 * Shows a list of dehumidifier modes for a schedule task and keeps the chosen mode in a
 * DehumidifierState passed in through the fragment arguments. onCreate reads that state, and
 * onCreateView builds the list with the state's current mode selected. onResume and onPause
 * register and unregister two broadcast receivers with separate jobs. The local broadcast only
 * moves the highlighted row in the adapter, while the app-wide broadcast writes the new mode into
 * the state object, so a choice is both shown and stored only when both broadcasts arrive.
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
import nl.daldevio.android.climate.control.dehumidifier.adapter.DehumidifierModeSelectAdapter;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.link.library.climate.device.enums.DehumidifierMode;
import nl.daldevio.android.link.library.climate.device.state.DehumidifierState;

public class SelectDehumidifierModeScheduleFragment extends OverlayFragment {

    public static final String TAG = SelectDehumidifierModeScheduleFragment.class.getSimpleName();
    /**
     * Extra key under which both broadcasts carry the DehumidifierMode; the two strings below are
     * the IntentFilter actions the receivers listen on.
     */
    public static final String DEHUMIDIFIER_MODE_KEY = "mode_dehumidifier_selected";
    public static final String DEHUMIDIFIER_MODE_SELECT_APP_WIDE_KEY = "mode_dehumidifier_app_wide_key";
    public static final String DEHUMIDIFIER_MODE_SELECT_LOCAL_KEY = "mode_dehumidifier_local_key";

    private Toolbar toolbar;
    private RecyclerView modeSelectList;
    private DehumidifierState dehumidifierState;

    /**
     * Starts as an empty adapter so the field is never null, then is replaced in onCreateView by
     * one built around the current mode.
     */
    private DehumidifierModeSelectAdapter adapter = new DehumidifierModeSelectAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The state is stored in the arguments as a Serializable; without arguments it stays
            // null and the list starts on Unknown.
            dehumidifierState = (DehumidifierState) getArguments().getSerializable("dehumidifier_state_schedule_task");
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

        // Falls back to Unknown when there is no state or the state has no mode, e.g. a state
        // created without setMode shows Unknown as selected.
        DehumidifierMode mode = dehumidifierState != null && dehumidifierState.getMode() != null ? dehumidifierState.getMode() : DehumidifierMode.Unknown;

        adapter = new DehumidifierModeSelectAdapter(mode, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        adapter.setSelectedMode(mode);

        modeSelectList.setAdapter(adapter);

        // Runs after the toolbar field is bound above, because it dereferences that field.
        updateToolbarView();

        return view;
    }

    /**
     * Sets the title and back chevron only while attached to an activity; the navigation click
     * hands off to the activity's back handling, like the system back button.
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
            // Registered in onResume and removed in onPause, so selection broadcasts are handled
            // only while this screen is in the foreground; RECEIVER_NOT_EXPORTED limits delivery
            // to broadcasts from this app.
            getActivity().registerReceiver(modeSelectLocalReceiver, new IntentFilter(DEHUMIDIFIER_MODE_SELECT_LOCAL_KEY), Context.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(modeSelectReceiver, new IntentFilter(DEHUMIDIFIER_MODE_SELECT_APP_WIDE_KEY), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, e.g. when onResume found no activity; the catch logs it instead of letting
        // onPause fail.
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
     * Stores the new mode only if the state exists, already has a mode, and the mode differs. For
     * example, a state at Dehumidify and a broadcast carrying Dehumidify leaves the state
     * untouched, and a state whose mode is null is never filled in here.
     */
    private BroadcastReceiver modeSelectReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            DehumidifierMode newMode = (DehumidifierMode) intent.getSerializableExtra(DEHUMIDIFIER_MODE_KEY);


            if (dehumidifierState != null && dehumidifierState.getMode() != null && dehumidifierState.getMode() != newMode) {
                dehumidifierState.setMode(newMode);
            }
        }
    };

    /**
     * Only changes which row the adapter shows as selected; dehumidifierState is not touched, and
     * the broadcast is ignored once the fragment is detached.
     */
    private BroadcastReceiver modeSelectLocalReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                DehumidifierMode newMode = (DehumidifierMode) intent.getSerializableExtra(DEHUMIDIFIER_MODE_KEY);
                adapter.setSelectedMode(newMode);
            }
        }
    };
}
