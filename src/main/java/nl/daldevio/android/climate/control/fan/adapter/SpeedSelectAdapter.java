/*
 * Lists the FanSpeed constants except the last one as rows built from list_row_speed_control. Each
 * row is bound through SpeedSelectViewHolder.update with the shared click listener and a flag for
 * the bottom row. The row whose speed equals selectedSpeed is checked; setSelectedSpeed redraws
 * every row, and once clickedSpeed is set, each later bind removes the row's click listener.
 */
package nl.daldevio.android.climate.control.fan.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.link.library.climate.device.enums.FanSpeed;

public class SpeedSelectAdapter extends RecyclerView.Adapter<SpeedSelectViewHolder> {
    private static String TAG = SpeedSelectAdapter.class.getSimpleName();
    private FanSpeed selectedSpeed = FanSpeed.Unknown;
    private View.OnClickListener clickListener;
    private boolean clickedSpeed;

    public SpeedSelectAdapter() {
    }

    public SpeedSelectAdapter(FanSpeed selectedSpeed, View.OnClickListener clickListener) {
        this.selectedSpeed = selectedSpeed;
        this.clickListener = clickListener;
    }

    @Override
    public SpeedSelectViewHolder onCreateViewHolder(ViewGroup parent, int code) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.list_row_speed_control, parent, false);
        return new SpeedSelectViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SpeedSelectViewHolder holder, int position) {
        final FanSpeed[] fanSpeeds = FanSpeed.values();
        // If selectedSpeed matches no listed constant, for example because it is the excluded last
        // one, no row is checked.
        final boolean isSelected = selectedSpeed == fanSpeeds[position];
        holder.update(fanSpeeds[position], isSelected, (position == getItemCount() - 1), clickListener);
        // Applied after update so it removes the listener update may have set.
        if(this.clickedSpeed) {
            holder.parent.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return FanSpeed.values().length - 1; // the last enum value is not listed
    }

    public FanSpeed getSelectedSpeed() {
        return selectedSpeed;
    }

    public void setSelectedSpeed(FanSpeed selectedSpeed) {
        this.selectedSpeed = selectedSpeed;
        notifyDataSetChanged();
    }

    public boolean isClickedSpeed() {
        return clickedSpeed;
    }

    public void setClickedSpeed(boolean clickedSpeed) {
        // Does not notify, so rows already bound keep their listeners until RecyclerView binds
        // them again.
        this.clickedSpeed = clickedSpeed;
    }
}
