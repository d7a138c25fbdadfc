/*
 * Shows one selectable row per climate device, followed by one extra row for adding a new device.
 * The row type depends only on position: the last position is the add row and every earlier one
 * indexes into the device list. Each device row stores its device as the row view's tag, and a
 * single click listener reads it back and hands it to OnSelectedDevice. The add row calls
 * OnAddNewDevice. A row is shown as checked when its identifier equals selectedIdentifier, and
 * both setters rebind every row.
 */
package nl.daldevio.android.climate.select.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;

public class ClimateSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String TAG = "MyClimateDevicesSelectAdapter";

	private Context context;
	private List<ClimateDevice> devices;
	/**
	 * May be null; then no row is shown as checked.
	 */
	private String selectedIdentifier;
	private OnSelectedDevice onSelectedListener;
	private OnAddNewDevice onAddNewListener;
	/**
	 * One instance is shared by all device rows; it learns which device was tapped from the tag
	 * that ClimateSelectViewHolder.update puts on the row view.
	 */
	private View.OnClickListener onClickListener;
	private View.OnClickListener onNewClickListener;

	/**
	 * Values returned by getItemViewType and checked in onCreateViewHolder.
	 */
	private static final int EXISTING_DEVICE_ROW = 0;
	private static final int NEW_DEVICE_ROW = 1;

	public ClimateSelectAdapter(Context context,
								List<ClimateDevice> devices,
								String selectedIdentifier,
								OnSelectedDevice onSelectedListener,
								OnAddNewDevice onAddNewListener) {
		this.context = context;
		this.devices = devices;
		this.selectedIdentifier = selectedIdentifier;
		this.onSelectedListener = onSelectedListener;
		this.onAddNewListener = onAddNewListener;

		this.onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast works only because update() sets a ClimateDevice as the tag before it
				// attaches this listener.
				onSelectedListener.onSelectedDevice((ClimateDevice) v.getTag());
			}
		};

		this.onNewClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddNewListener.onAddNewDevice();
			}
		};
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Any view type other than EXISTING_DEVICE_ROW builds the add row.
		if (viewType == EXISTING_DEVICE_ROW) {
			return new ClimateSelectViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row_climate_select, parent, false));
		} else {
			return new NewClimateSelectViewHolder(LayoutInflater.from(context).inflate(R.layout.list_row_climate_add, parent, false));
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if(holder instanceof ClimateSelectViewHolder){
			// Device holders are only made for positions below devices.size(), so the position can
			// index the list directly.
			ClimateDevice device = devices.get(position);

			boolean isSelected = false;
			// A row is checked only on an exact string match, e.g. selectedIdentifier "abc" checks
			// only the device whose getIdentifier() is "abc".
			if(selectedIdentifier != null && selectedIdentifier.equals(device.getIdentifier())) {
				isSelected = true;
			}

			((ClimateSelectViewHolder)holder).update(device, isSelected, onClickListener);
		} else if(holder instanceof NewClimateSelectViewHolder) {
			((NewClimateSelectViewHolder)holder).update(onNewClickListener);
		}
	}

	// The last row is always the "add new device" row
	@Override
	public int getItemViewType(int position) {
		// With 3 devices the count is 4, so position 3 is the add row and 0 to 2 are devices; with
		// an empty list, position 0 is the add row.
		if(position == getItemCount() - 1){
			return NEW_DEVICE_ROW;
		}

		return EXISTING_DEVICE_ROW;
	}

	@Override
	public int getItemCount() {
		// The extra one is the add row, so the list is never empty and devices must be non-null.
		return devices.size() + 1;
	}

	public List<ClimateDevice> getDevices() {
		return devices;
	}

	public void setDevices(List<ClimateDevice> devices) {
		this.devices = devices;
		// Row count and contents may both change, so every row is rebound.
		notifyDataSetChanged();
	}

	public String getSelectedIdentifier() {
		return selectedIdentifier;
	}

	public void setSelectedIdentifier(String selectedIdentifier) {
		// Rebinding every row moves the checked radio button to the newly selected device.
		this.selectedIdentifier = selectedIdentifier;
		notifyDataSetChanged();
	}

	public interface OnSelectedDevice{
		void onSelectedDevice(ClimateDevice climateDevice);
	}

	public interface OnAddNewDevice {
		void onAddNewDevice();
	}
}
