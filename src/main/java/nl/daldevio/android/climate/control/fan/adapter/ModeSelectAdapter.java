/*
 * Lists the FanMode constants as selectable rows, checking the row whose mode equals the selected
 * one. Rows are built from list_row_mode_control and filled by ModeSelectViewHolder.update, which
 * receives the shared click listener. setSelectedMode rebinds every row, while setClickedMode
 * makes later binds strip the row click listeners.
 */
package nl.daldevio.android.climate.control.fan.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.link.library.climate.device.enums.FanMode;

public class ModeSelectAdapter extends RecyclerView.Adapter<ModeSelectViewHolder> {
    private static String TAG = ModeSelectAdapter.class.getSimpleName();
    private FanMode selectedMode = FanMode.Unknown;
    private View.OnClickListener clickListener;
    private boolean clickedMode;

    public ModeSelectAdapter() {
    }

    public ModeSelectAdapter(FanMode selectedMode, View.OnClickListener clickListener) {
        this.selectedMode = selectedMode;
        this.clickListener = clickListener;
    }

    @Override
    public ModeSelectViewHolder onCreateViewHolder(ViewGroup parent, int code) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.list_row_mode_control, parent, false);
        return new ModeSelectViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ModeSelectViewHolder holder, int position) {
        final FanMode[] fanModes = FanMode.values();
        final boolean isSelected = selectedMode == fanModes[position];
        // Position n maps to the constant with ordinal n, and the last listed row is flagged so
        // its divider is hidden.
        holder.update(fanModes[position], isSelected, (position == getItemCount() - 1), clickListener);
        // Runs after update, so it removes the listener update may have just installed; that
        // holder stays without one until it is rebound to a different mode.
        if (this.clickedMode) {
            holder.parent.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // With four constants, three rows are shown, for ordinals 0 to 2.
        return FanMode.values().length - 1; // the last enum value is not listed
    }

    public FanMode getSelectedMode() {
        return selectedMode;
    }

    public void setSelectedMode(FanMode selectedMode) {
        this.selectedMode = selectedMode;
        notifyDataSetChanged();
    }

    public boolean isClickedMode() {
        return clickedMode;
    }

    public void setClickedMode(boolean clickedMode) {
        this.clickedMode = clickedMode;
    }
}
