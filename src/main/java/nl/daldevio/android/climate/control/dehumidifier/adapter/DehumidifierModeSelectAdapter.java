/*
 * Feeds a RecyclerView one row per DehumidifierMode constant except the last, with the row equal
 * to selectedMode checked. Rows inflate list_row_mode_control and are filled by
 * DehumidifierModeSelectViewHolder.update, which also wires each row's tap. setSelectedMode
 * redraws every row. Once setClickedMode(true) has been called, each later bind removes the row's
 * click listener, so a second tap is not taken.
 */
package nl.daldevio.android.climate.control.dehumidifier.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.link.library.climate.device.enums.DehumidifierMode;

public class DehumidifierModeSelectAdapter extends RecyclerView.Adapter<DehumidifierModeSelectViewHolder> {

    private static String TAG = "DehumidifierModeSelectAdapter";
    private DehumidifierMode selectedMode = DehumidifierMode.Unknown;
    private View.OnClickListener clickListener;
    /**
     * Set by the fragment's click listener on a tap, and cleared when the dialog is dismissed.
     */
    private boolean clickedMode;

    public DehumidifierModeSelectAdapter() {

    }

    public DehumidifierModeSelectAdapter(DehumidifierMode selectedMode, View.OnClickListener clickListener) {
        this.selectedMode = selectedMode;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public DehumidifierModeSelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_mode_control, parent, false);
        return new DehumidifierModeSelectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DehumidifierModeSelectViewHolder holder, int position) {

        DehumidifierMode mode = DehumidifierMode.values()[position];
        boolean selected = selectedMode == DehumidifierMode.values()[position];
        // Tells the holder to hide the divider under the final row.
        boolean last = position == getItemCount() - 1;
        holder.update(mode, selected, last, clickListener);

        // Runs after update, so a listener that update has just set is cleared as well.
        if (clickedMode) {
            holder.parent.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // One less than the constant count, so the final DehumidifierMode constant never gets a
        // row. The position doubles as the values() index.
        return DehumidifierMode.values().length - 1;
    }

    public DehumidifierMode getSelectedMode() {
        return selectedMode;
    }

    public void setSelectedMode(DehumidifierMode selectedMode) {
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
