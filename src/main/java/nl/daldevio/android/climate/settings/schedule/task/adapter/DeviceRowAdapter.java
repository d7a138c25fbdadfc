/*
 * Flattens device rows into one list in which each row's kind name, read from a string resource,
 * is followed by its devices, and binds each item as a header or a clickable device line. The Java
 * type of an item picks its view type and its layout, and both layouts are inflated as a bare
 * TextView.
 */
package nl.daldevio.android.climate.settings.schedule.task.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.device.DeviceHelpers;
import nl.daldevio.android.climate.settings.schedule.task.base.DeviceRowModel;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;

/**
 * Lists the device rows as one header per device type (or air-conditioner model) followed by the
 * devices of that kind. A device row carries its ClimateDevice as the view tag and hands clicks to
 * the select page's listener.
 */
public class DeviceRowAdapter extends RecyclerView.Adapter<DeviceRowAdapter.ViewHolder> {
    /**
     * A ClimateDevice item is a device row, and any other item is a header.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DEVICE = 1;

    private final Context context;
    private final View.OnClickListener deviceClickListener;
    /** Type headers (the kind's name) and devices (ClimateDevice), in display order. */
    private final List<Object> items = new ArrayList<>();

    public DeviceRowAdapter(Context context, List<DeviceRowModel> deviceRows, View.OnClickListener deviceClickListener) {
        this.context = context;
        this.deviceClickListener = deviceClickListener;
        setDeviceRows(deviceRows);
    }

    public void setDeviceRows(List<DeviceRowModel> deviceRows) {
        items.clear();
        for (DeviceRowModel deviceRow : deviceRows) {
            // The header text is read from the kind's resource here, so headers are stored as
            // plain Strings.
            items.add(context.getString(DeviceHelpers.get(deviceRow.getType()).getDeviceNameResource()));
            // E.g. a kind with devices d1 and d2 adds [name, d1, d2].
            items.addAll(deviceRow.getDevices());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof ClimateDevice ? TYPE_DEVICE : TYPE_HEADER;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_DEVICE ? R.layout.list_row_schedule_device : R.layout.list_row_schedule_header;
        // The cast needs each layout's root to be a TextView, or it throws ClassCastException.
        return new ViewHolder((TextView) LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof ClimateDevice) {
            holder.title.setText(((ClimateDevice) item).getName());
            // The listener gets the clicked view, whose tag is this device.
            holder.title.setTag(item);
            holder.title.setOnClickListener(deviceClickListener);
        } else {
            // Headers never get a listener, and since view types differ, recycling does not mix
            // them with device rows.
            holder.title.setText((String) item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        ViewHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
