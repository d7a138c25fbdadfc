/*
 * Lists air-conditioner fan speeds in a RecyclerView, binding each array entry to a
 * FanSpeedSelectViewHolder row. Each row gets its selection state, a last-row flag and the shared
 * click listener. The adapter works like the mode adapter but has no water-tank flag.
 * setSelectedSpeed rebinds all rows, while clickedSpeed only affects rows bound after it is set.
 */
package nl.daldevio.android.climate.control.airconditioner.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.link.library.climate.device.enums.AircoFanSpeed;

public class FanSpeedSelectAdapter extends RecyclerView.Adapter<FanSpeedSelectViewHolder> {

    private static String TAG = "FanSpeedSelectAdapter";
    private AircoFanSpeed selectedSpeed = AircoFanSpeed.Unknown;
    private boolean clickedSpeed;
    private AircoFanSpeed[] fanSpeedValues;
    private View.OnClickListener clickListener;

    public FanSpeedSelectAdapter(){}

    public FanSpeedSelectAdapter(AircoFanSpeed selectedSpeed, AircoFanSpeed[] fanSpeedValues, View.OnClickListener clickListener) {
        this.selectedSpeed = selectedSpeed;
        this.fanSpeedValues = fanSpeedValues;
        this.clickListener = clickListener;
    }

    @Override
    public FanSpeedSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FanSpeedSelectViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_row_speed_control, parent, false));
    }

    @Override
    public void onBindViewHolder(FanSpeedSelectViewHolder holder, int position) {
        // A row is selected when its value is the same enum constant as selectedSpeed. The final
        // position hides its divider.
        holder.update(fanSpeedValues[position],
                selectedSpeed == fanSpeedValues[position],
                position == getItemCount() - 1, clickListener);
        // Clears the listener that update may have just installed, so rows bound while
        // clickedSpeed is set ignore taps.
        if (clickedSpeed)
            holder.parent.setOnClickListener(null);
    }

    @Override
    public int getItemCount() {
        return fanSpeedValues.length;
    }

    public AircoFanSpeed getSelectedSpeed() {
        return selectedSpeed;
    }

    public void setSelectedSpeed(AircoFanSpeed selectedSpeed) {
        this.selectedSpeed = selectedSpeed;
        notifyDataSetChanged();
    }

    public boolean isClickedSpeed() {
        return clickedSpeed;
    }

    /**
     * This does not rebind. Existing rows only pick up the change after setSelectedSpeed or
     * another notify call.
     */
    public void setClickedSpeed(boolean clickedSpeed) {
        this.clickedSpeed = clickedSpeed;
    }
}
