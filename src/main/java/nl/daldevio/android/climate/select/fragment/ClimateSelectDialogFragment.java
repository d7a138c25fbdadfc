/*
 * Dialog that lists the stored climate devices, with the one in use marked. Picking a device marks
 * it, reports it to OnSelectedClimateChanged only if it differs from currentIdentifier, and
 * dismisses after a short delay. Tapping the add row finishes the hosting activity with a result
 * code instead. The identifier and listener are plain fields set by newInstance, so an instance
 * made through the no-argument constructor starts with both null.
 */
package nl.daldevio.android.climate.select.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.fragment.BaseDialogFragment;
import nl.daldevio.android.climate.select.adapter.ClimateSelectAdapter;
import nl.daldevio.android.climate.main.MainActivity;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;

public class ClimateSelectDialogFragment extends BaseDialogFragment {
	private static final String TAG = ClimateSelectDialogFragment.class.getSimpleName();

	/**
	 * Identifier of the device in use when the dialog opened. A selection is reported as a change
	 * only when it differs from this.
	 */
	private String currentIdentifier;

	private RecyclerView climateList;
	private ImageView closeButton;
	private ProgressBar loadingProgress;
	private ClimateSelectAdapter adapter;
	private OnSelectedClimateChanged onSelectedClimateChanged;

	public ClimateSelectDialogFragment() {
		super();
	}

	/**
	 * Use this rather than the constructor, because it fills in the two fields the dialog depends
	 * on.
	 */
	public static ClimateSelectDialogFragment newInstance(String currentIdentifier, OnSelectedClimateChanged onSelectedClimateChanged) {
		ClimateSelectDialogFragment fragment = new ClimateSelectDialogFragment();
		fragment.setCurrentIdentifier(currentIdentifier);
		fragment.setOnSelectedClimateChanged(onSelectedClimateChanged);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read synchronously, once per view creation, and given to the adapter as is.
		List<ClimateDevice> devices = App.getInstance().getDeviceDataSource().getDevices();
		for( ClimateDevice device : devices) {
			Log.v(TAG, device + "");
		}
		View rootView = inflater.inflate(R.layout.fragment_climate_select, container, false);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

		loadingProgress = (ProgressBar) rootView.findViewById(R.id.loadingProgress);
		climateList = (RecyclerView) rootView.findViewById(R.id.climateList);
		closeButton = (ImageView) rootView.findViewById(R.id.closeButton);

		// The two listener fields are set by field initializers, which run at construction, so
		// they are non-null here.
		adapter = new ClimateSelectAdapter(getActivity(), devices, currentIdentifier, onSelectedDevice, onAddNewDevice);

		climateList.setAdapter(adapter);
		climateList.setLayoutManager(layoutManager);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		adapter.notifyDataSetChanged();

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setOnClickListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The list is already filled in onCreateView, so resuming only swaps the progress bar for
		// the list.
		updateView();
	}

	private void updateView() {
		loadingProgress.setVisibility(View.GONE);
		climateList.setVisibility(View.VISIBLE);
	}

	/**
	 * Skipped when the fragment is detached, or when no listener is set (e.g. after the system
	 * recreates the dialog).
	 */
	private void saveNewGateway(ClimateDevice climateDevice) {
		if(getActivity() != null && App.getInstance() != null && getOnSelectedClimateChanged() != null) {
			getOnSelectedClimateChanged().onSelectedClimateChanged(climateDevice);
		}
	}

	private ClimateSelectAdapter.OnSelectedDevice onSelectedDevice = new ClimateSelectAdapter.OnSelectedDevice() {

		@Override
		public void onSelectedDevice(ClimateDevice device) {
			if(device != null) {
				// Checks the tapped row right away, so the choice is visible before the dialog
				// closes.
				adapter.setSelectedIdentifier(device.getIdentifier());

				// Picking the device that is already current only closes the dialog. If
				// currentIdentifier is null, any pick is reported.
				if(!device.getIdentifier().equals(currentIdentifier)) {
					saveNewGateway(device);
				}

				// The 100 ms delay keeps the checked radio button on screen briefly. The Handler
				// posts to the looper of the thread handling the click.
				Runnable mDismissFragment = new Runnable() {
					public void run() {
						dismiss();
					}
				};
				(new Handler()).postDelayed(mDismissFragment, 100);
			}
		}
	};

	private ClimateSelectAdapter.OnAddNewDevice onAddNewDevice = new ClimateSelectAdapter.OnAddNewDevice() {
		@Override
		public void onAddNewDevice() {
			// The fragment may already be detached when the click arrives, and then there is no
			// activity to finish.
			if(getActivity() != null) {
				// The hosting activity finishes with RESULT_SETUP_NEW_DEVICE instead of opening
				// anything here; the caller decides what to do with it.
				getActivity().setResult(MainActivity.RESULT_SETUP_NEW_DEVICE);
				getActivity().finish();
			}
		}
	};

	public OnSelectedClimateChanged getOnSelectedClimateChanged() {
		return onSelectedClimateChanged;
	}

	public void setOnSelectedClimateChanged(OnSelectedClimateChanged onSelectedClimateChanged) {
		this.onSelectedClimateChanged = onSelectedClimateChanged;
	}

	public String getCurrentIdentifier() {
		return currentIdentifier;
	}

	public void setCurrentIdentifier(String currentIdentifier) {
		this.currentIdentifier = currentIdentifier;
	}

	/**
	 * Implemented by the caller, which receives the newly chosen device.
	 */
	public interface OnSelectedClimateChanged{
		void onSelectedClimateChanged(ClimateDevice climateDevice);
	}
}
