/*
 * Lets the user pick a purifier mode for a schedule task, reading a ClimateState and a device type
 * from the fragment arguments and showing a vertical list with the current mode preselected. While
 * the fragment is resumed it listens for two in-app broadcasts. The local one only moves the list
 * highlight. The app-wide one writes the chosen mode into the state object through setMode, and
 * only when it differs from the current mode. Mode reads and writes act only for the Purifier
 * device type; every other type yields Unknown and is left unchanged.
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
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.settings.schedule.task.adapter.PurifierModeSelectAdapter;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.link.library.climate.device.ClimateState;
import nl.daldevio.android.link.library.climate.device.enums.PurifierMode;
import nl.daldevio.android.link.library.climate.device.state.PurifierState;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

public class SelectPurifierModeScheduleFragment extends OverlayFragment {

	public static final String TAG = "SelectPurifierModeScheduleFragment";
	public static final String MODE_SELECT_APP_WIDE_KEY = "mode_app_wide_key";
	public static final String MODE_SELECT_LOCAL_KEY = "mode_local_key";
	public static final String MODE_KEY = "mode_selected";

	/* UI vars */
	private Toolbar toolbar;
	private RecyclerView modeSelectList;
	private PurifierModeSelectAdapter adapter = new PurifierModeSelectAdapter();

	/* Data vars */
	private AuthGatewayTypeEnum deviceType;
	private ClimateState state;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// These keys must match the ones the creating code puts in the arguments; without
			// arguments both fields stay null and getMode falls back to Unknown.
			state = (ClimateState) getArguments().getSerializable("climate_state_schedule_task");
			deviceType = (AuthGatewayTypeEnum) getArguments().getSerializable("device_type_schedule_task");
		}
	}

	@Override
	public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_select_mode_schedule, container, false);

		/* Set up reference UI components */
		toolbar = view.findViewById(R.id.toolbar);
		modeSelectList = view.findViewById(R.id.modeSelectList);

		/* Build vertical recycler view */
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		modeSelectList.setLayoutManager(llm);

		/* Set up recycler view and preselect current mode */
		PurifierMode currentMode = getMode(deviceType);
		adapter = new PurifierModeSelectAdapter(currentMode, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// The current mode is set both in the constructor and here, so the row matching the state
		// is highlighted when the list first draws.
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
				public void onClick(View view) {
					if (getActivity() != null) {
						getActivity().onBackPressed();
					}
				}
			});
		}
	}

	/**
	 * Local receiver that listens to "dynamic" mode changes
	 */
	private final BroadcastReceiver modeSelectLocalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() != null) {
				// The broadcast carries a PurifierMode under MODE_KEY; only the highlight changes
				// here, and the state object is not touched until the app-wide broadcast arrives.
				PurifierMode selectedMode = (PurifierMode) intent.getSerializableExtra(MODE_KEY);
				adapter.setSelectedMode(selectedMode);
			}
		}
	};

	/**
	 * App wide receiver that listens to final mode change selection
	 */
	private final BroadcastReceiver modeSelectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PurifierMode selectedMode = (PurifierMode) intent.getSerializableExtra(MODE_KEY);
			// Returns Unknown for a null deviceType; the null check below then skips the update.
			PurifierMode currentMode = getMode(deviceType);

			/* Only update the mode if it changed */
			if (deviceType != null && currentMode != selectedMode) {
				setMode(deviceType, selectedMode);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			/* Start listening for module mode selection changes */
			getActivity().registerReceiver(modeSelectLocalReceiver, new IntentFilter(MODE_SELECT_LOCAL_KEY), Context.RECEIVER_NOT_EXPORTED);
			getActivity().registerReceiver(modeSelectReceiver, new IntentFilter(MODE_SELECT_APP_WIDE_KEY), Context.RECEIVER_NOT_EXPORTED);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// unregisterReceiver throws if the receiver was never registered, for example when
		// getActivity() was null in onResume; that exception is caught and logged so onPause
		// completes.
		try {
			if (getActivity() != null) {
				/* Stop listening for module mode selection changes */
				getActivity().unregisterReceiver(modeSelectLocalReceiver);
				getActivity().unregisterReceiver(modeSelectReceiver);
			}
		}
		catch (Exception e) {
			Log.w(TAG, "Exception: " + e);
		}
	}

	private PurifierMode getMode(AuthGatewayTypeEnum deviceType) {
		if (deviceType == null || this.state == null) {
			return PurifierMode.Unknown;
		}
		switch (deviceType) {
			case Purifier:
				// For the Purifier type the state must be a PurifierState, otherwise this cast
				// throws ClassCastException.
				return ((PurifierState) this.state).getMode();
			default:
				return PurifierMode.Unknown;
		}
	}

	private void setMode(AuthGatewayTypeEnum deviceType, PurifierMode selectedMode) {
		if (this.state == null) {
			return;
		}
		// Switching on a null enum would throw; the only caller checks deviceType for null first.
		// Types other than Purifier match no case and leave the state unchanged.
		switch (deviceType) {
			case Purifier:
				((PurifierState) this.state).setMode(selectedMode);
				break;
		}
	}


}
