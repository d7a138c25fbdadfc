/*
 * Binds a list of device types to rows of the select-device layout in a RecyclerView, one row per
 * entry. Each bind passes the entry, one click listener shared by all rows and a last-row flag to
 * DeviceSelectViewHolder.update. That method tags the row with its entry, so the listener can tell
 * which device was tapped.
 */
package nl.daldevio.android.climate.setup.device.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nl.daldevio.android.climate.R;

public class DeviceSelectAdapter extends RecyclerView.Adapter<DeviceSelectViewHolder> {

    private static final String TAG = DeviceSelectAdapter.class.getSimpleName();
    private List<Object> deviceTypeList;
    private View.OnClickListener onClickListener;

    public DeviceSelectAdapter(List<Object> deviceTypeList, View.OnClickListener onClickListener) {
        this.deviceTypeList = deviceTypeList;
        this.onClickListener = onClickListener;
    }

    @Override
    public DeviceSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceSelectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_select_device, parent, false));
    }

    @Override
    public void onBindViewHolder(DeviceSelectViewHolder holder, int position) {
        // The flag is true only at index size minus one; for three entries, only position 2 passes
        // true.
        holder.update(deviceTypeList.get(position), onClickListener, position == (deviceTypeList.size() - 1));
    }

    @Override
    public int getItemCount() {
        return deviceTypeList.size();
    }
}
