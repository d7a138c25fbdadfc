/*
 * Holds the views of one device row and fills them from a device object. The object is stored as
 * the row's tag, DeviceHelpers.get supplies the name, brand and image resources, and the shared
 * click listener is set on the whole row.
 */
package nl.daldevio.android.climate.setup.device.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.device.DeviceHelper;
import nl.daldevio.android.climate.device.DeviceHelpers;

public class DeviceSelectViewHolder extends RecyclerView.ViewHolder {

    public View parent;
    public TextView name;
    public TextView brand;
    private ImageView icon;
    public View divider;

    public DeviceSelectViewHolder(View parent) {
        super(parent);
        this.parent = parent;

        name = parent.findViewById(R.id.deviceName);
        brand = parent.findViewById(R.id.deviceBrand);
        icon = parent.findViewById(R.id.deviceIcon);
        divider = parent.findViewById(R.id.divider);
    }

    public void update(Object device, View.OnClickListener onClickListener, boolean isLast) {
        // Stored as the tag so the shared click listener can read, from the clicked view, which
        // device this row shows.
        parent.setTag(device);

        // All three displayed values come from this one helper, which yields resource ids rather
        // than ready text.
        DeviceHelper helperInfo = DeviceHelpers.get(device);
        name.setText(helperInfo.getDeviceNameResource());
        brand.setText(helperInfo.getDeviceBrandResource());
        icon.setImageResource(helperInfo.getDeviceImageResource());

        parent.setOnClickListener(onClickListener);
        // The last item shows no divider
        divider.setVisibility(isLast ? View.GONE : View.VISIBLE);
    }
}
