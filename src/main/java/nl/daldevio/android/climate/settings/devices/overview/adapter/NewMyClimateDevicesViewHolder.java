/*
 * Holds the trailing add-device row and only attaches the shared click listener, setting no tag on
 * the row, unlike the gateway rows.
 */
package nl.daldevio.android.climate.settings.devices.overview.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class NewMyClimateDevicesViewHolder extends RecyclerView.ViewHolder {

    public View parent;

    public NewMyClimateDevicesViewHolder(View view) {
        super(view);

        this.parent = view;
    }

    public void update(View.OnClickListener onClickListener) {
        parent.setOnClickListener(onClickListener);
    }
}
