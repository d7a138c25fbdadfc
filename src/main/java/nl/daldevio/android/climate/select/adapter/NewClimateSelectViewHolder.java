/*
 * Holds the add-device row; binding only attaches the click listener the adapter supplies.
 */
package nl.daldevio.android.climate.select.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class NewClimateSelectViewHolder extends RecyclerView.ViewHolder {
	public View parent;

	public NewClimateSelectViewHolder(View parent) {
		super(parent);
		this.parent = parent;
	}

	public void update(View.OnClickListener onClickListener) {
		parent.setOnClickListener(onClickListener);
	}
}
