/*
 * Feeds an array of air-conditioner modes into a RecyclerView, one row per array entry. Each row's
 * AircoModeSelectViewHolder gets its mode, the shared water-tank flag, whether it matches the
 * selected mode and whether it is the final row. The holder installs the click listener passed in
 * here, and the adapter removes it again after binding while clickedMode is set. Only
 * setSelectedMode triggers a rebind; the two flag setters wait for the next one.
 */
package nl.daldevio.android.climate.control.airconditioner.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.link.library.climate.device.enums.AircoMode;

public class AircoModeSelectAdapter extends RecyclerView.Adapter<AircoModeSelectViewHolder> {

    private static String TAG = "AircoModeSelectAdapter";
    private AircoMode selectedMode = AircoMode.Unknown;
    private boolean clickedMode;
    private AircoMode[] aircoModeValues;
    private boolean waterTankFull;
    private View.OnClickListener clickListener;

    public AircoModeSelectAdapter(){}

    public AircoModeSelectAdapter(AircoMode selectedMode, AircoMode[] aircoModeValues, View.OnClickListener clickListener) {
        this.selectedMode = selectedMode;
        this.aircoModeValues = aircoModeValues;
        this.clickListener = clickListener;
    }

    public AircoModeSelectAdapter(AircoMode selectedMode, AircoMode[] aircoModeValues, boolean waterTankFull, View.OnClickListener clickListener) {
        this.selectedMode = selectedMode;
        this.aircoModeValues = aircoModeValues;
        this.waterTankFull = waterTankFull;
        this.clickListener = clickListener;
    }

    @Override
    public AircoModeSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AircoModeSelectViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_row_mode_control, parent, false));
    }

    @Override
    public void onBindViewHolder(AircoModeSelectViewHolder holder, int position) {
        // Selection is an identity comparison against selectedMode. With four modes, only position
        // 3 counts as last, so only that row's divider is hidden.
        holder.update(aircoModeValues[position], waterTankFull,
                selectedMode == aircoModeValues[position],
                position == getItemCount() - 1,
                clickListener);
        // This runs after update, so it removes any listener update just installed. Update
        // installs one again only when the holder's mode changes.
        if (clickedMode)
            holder.parent.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return aircoModeValues.length;
    }

    public AircoMode getSelectedMode() {
        return selectedMode;
    }

    public void setSelectedMode(AircoMode selectedMode) {
        this.selectedMode = selectedMode;
        notifyDataSetChanged();
    }

    public boolean isClickedMode() {
        return clickedMode;
    }

    public void setClickedMode(boolean clickedMode) {
        this.clickedMode = clickedMode;
    }

    public boolean isWaterTankFull() {
        return waterTankFull;
    }

    public void setWaterTankFull(boolean waterTankFull) {
        // There is no notify call here, so which rows are dimmed only changes on the next bind.
        this.waterTankFull = waterTankFull;
    }

}
