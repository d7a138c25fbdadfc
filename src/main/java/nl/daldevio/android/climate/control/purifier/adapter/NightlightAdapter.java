/*
 * Fills a RecyclerView with one row per night-light option, taken from the NightLight constants in
 * declaration order. Row view holders are built from one layout. Every row shares the single click
 * listener given to the constructor.
 */
package nl.daldevio.android.climate.control.purifier.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.link.library.climate.device.enums.NightLight;

public class NightlightAdapter extends RecyclerView.Adapter<NightlightViewHolder> {
    private final View.OnClickListener onClickListener;

    public NightlightAdapter(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public NightlightViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_nightlight_selector, parent, false);
        return new NightlightViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(NightlightViewHolder holder, int position) {
        // Row position is used as the constant's ordinal, so row 0 shows the first declared
        // constant, row 1 the second, and so on.
        holder.update(Arrays.asList(NightLight.values()).get(position), onClickListener);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The last declared NightLight constant is left out. With five constants, for example,
        // only the first four get rows.
        return NightLight.values().length - 1;
    }
}
