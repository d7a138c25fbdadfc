/*
 * Holds the views of one device row. It looks up the name and radio button once, and update()
 * rebinds them each time the holder is reused for another device.
 */
package nl.daldevio.android.climate.select.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;

public class ClimateSelectViewHolder extends RecyclerView.ViewHolder{
	public TextView name;
	public AppCompatRadioButton selectedButton;
	public View parent;

	public ClimateSelectViewHolder(View parent) {
		super(parent);
		this.parent = parent;

		this.name = (TextView) parent.findViewById(R.id.climateName);
		this.selectedButton = (AppCompatRadioButton) parent.findViewById(R.id.selected);
	}

	public void update(ClimateDevice device, boolean selected, View.OnClickListener onSelectedListener) {
		// The tag has to hold the current device, because the shared click listener reads it to
		// find out which device was tapped.
		parent.setTag(device);
		name.setText(device.getName());
		parent.setOnClickListener(onSelectedListener);
		// Set on every bind, so a reused holder never keeps the checked state of an earlier
		// device.
		selectedButton.setChecked(selected);
	}
}
