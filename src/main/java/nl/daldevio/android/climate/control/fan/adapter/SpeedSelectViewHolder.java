/*
 * Fills one fan-speed row and turns a tap on it into broadcasts of the chosen FanSpeed. update
 * compares the new speed with speedEnum, the one bound before. Only on a change does it install a
 * new click listener and load the title, description and icon from SpeedHelpers. The radio button
 * and the row's activated state follow isSelected on every call.
 */
package nl.daldevio.android.climate.control.fan.adapter;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.control.fan.speed.SpeedHelper;
import nl.daldevio.android.climate.control.fan.speed.SpeedHelpers;
import nl.daldevio.android.link.library.climate.device.enums.FanSpeed;

public class SpeedSelectViewHolder extends RecyclerView.ViewHolder {
    private String TAG = SpeedSelectViewHolder.class.getSimpleName();
    /**
     * Starting at Unknown forces a full fill on the first bind to any other speed.
     */
    private FanSpeed speedEnum = FanSpeed.Unknown;
    protected View parent;
    private TextView speedTitle;
    private TextView speedDescription;
    private ImageView speedIcon;
    protected View divider;
    private AppCompatRadioButton selectedButton;

    private Intent localIntent;
    private Intent appWideIntent;

    public SpeedSelectViewHolder(final View parentView) {
        super(parentView);
        parent = parentView;

        speedTitle = parentView.findViewById(R.id.speedTitle);
        speedDescription = parentView.findViewById(R.id.speedDescription);
        speedIcon = parentView.findViewById(R.id.speedIcon);
        divider = parentView.findViewById(R.id.divider);
        selectedButton = parentView.findViewById(R.id.selected);

        // speed_local_key and speed_app_wide_key are the actions receivers must match; both
        // intents live as long as the holder.
        this.localIntent = new Intent();
        this.localIntent.setAction("speed_local_key");
        this.appWideIntent = new Intent();
        this.appWideIntent.setAction("speed_app_wide_key");
    }

    public void update(final FanSpeed speedEnum, final boolean isSelected, final boolean bottom, final View.OnClickListener clickListener) {
        Log.d(TAG, "current tag " + this.speedEnum + " new tag = " + speedEnum + " updating " + (speedEnum != this.speedEnum));

        selectedButton.setChecked(isSelected);
        // A recycled holder bound to a new speed gets a fresh listener that captures that speed,
        // replacing the old one.
        if (speedEnum != this.speedEnum) {
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setActivated(true);

                    //Send local update
                    localIntent.putExtra("speed_selected", speedEnum);
                    // Sent synchronously with the speed under speed_selected, before the caller's
                    // listener runs.
                    v.getContext().sendBroadcast(localIntent);

                    //Send application wide update after 200ms
                    appWideIntent.putExtra("speed_selected", speedEnum);
                    // Posted on the view's handler; if the row is tapped again within 200 ms, both
                    // pending sends use the latest extra, since the intent is shared.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.getContext().sendBroadcast(appWideIntent);
                        }
                    }, 200);
                    // The adapter's listener runs after the local broadcast but before the delayed
                    // one.
                    clickListener.onClick(v);
                }
            });

            SpeedHelper helper = SpeedHelpers.get(speedEnum);
            speedTitle.setText(helper.getSpeedTitleResource());
            speedDescription.setText(helper.getSpeedDescriptionResource());
            speedIcon.setImageResource(helper.getSpeedIconResource());

            divider.setVisibility(bottom ? View.INVISIBLE : View.VISIBLE);
        }
        // Skips the write when the state already matches; a tapped row stays activated until a
        // bind reports it unselected.
        if (parent.isActivated() != isSelected) {
            Log.d(TAG, "selected = " + isSelected);
            parent.setActivated(isSelected);
        }
        this.speedEnum = speedEnum;
    }
}
