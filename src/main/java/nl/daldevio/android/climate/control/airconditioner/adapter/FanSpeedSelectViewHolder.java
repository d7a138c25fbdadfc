/*
 * Shows one fan-speed row and turns a tap on it into two broadcasts and a callback. Each bind
 * checks the radio button and syncs the row's activated state. The click listener, title, icon,
 * hidden description and divider are rebuilt only when the bound speed differs from the last one,
 * which speedEnum remembers.
 */
package nl.daldevio.android.climate.control.airconditioner.adapter;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.control.airconditioner.fanspeed.AircoFanSpeedHelpers;
import nl.daldevio.android.climate.control.dehumidifier.fanspeed.FanSpeedHelper;
import nl.daldevio.android.link.library.climate.device.enums.AircoFanSpeed;

public class FanSpeedSelectViewHolder extends RecyclerView.ViewHolder {

    private String TAG = "FanSpeedSelectViewHolder";
    /**
     * Starts as Unknown, so the first bind of any other speed builds the row. A first bind with
     * Unknown leaves the title, icon and listener unset.
     */
    private AircoFanSpeed speedEnum = AircoFanSpeed.Unknown;
    protected View parent;

    private TextView speedTitle;
    private TextView speedDescription;
    private ImageView speedIcon;
    protected View divider;

    private AppCompatRadioButton selectedButton;
    /**
     * Built once and reused by every click; putExtra overwrites the speed_selected extra each
     * time.
     */
    private Intent localIntent;
    private Intent appWideIntent;

    public FanSpeedSelectViewHolder(View itemView) {
        super(itemView);
        parent = itemView;
        speedTitle = (TextView) itemView.findViewById(R.id.speedTitle);
        speedDescription = (TextView) itemView.findViewById(R.id.speedDescription);
        speedIcon = (ImageView) itemView.findViewById(R.id.speedIcon);
        divider = itemView.findViewById(R.id.divider);

        selectedButton = (AppCompatRadioButton) itemView.findViewById(R.id.selected);

        localIntent = new Intent();
        localIntent.setAction("speed_local_key");

        appWideIntent = new Intent();
        appWideIntent.setAction("speed_app_wide_key");

    }

    public void update(final AircoFanSpeed speedEnum, boolean isSelected, boolean isLast, final View.OnClickListener clickListener) {
        Log.d(TAG, "current tag " + this.speedEnum + " new tag = " + speedEnum + " updating " + (speedEnum != this.speedEnum));

        selectedButton.setChecked(isSelected);
        if (speedEnum != this.speedEnum) {
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setActivated(true);
                    localIntent.putExtra("speed_selected", speedEnum);
                    v.getContext().sendBroadcast(localIntent);
                    // The app-wide broadcast goes out 200 ms after the local one. The intent is
                    // read when the delayed runnable runs.
                    appWideIntent.putExtra("speed_selected", speedEnum);

                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.getContext().sendBroadcast(appWideIntent);
                        }
                    }, 200);
                    // The adapter's listener runs right away, before the delayed broadcast.
                    clickListener.onClick(v);
                }
            });

            FanSpeedHelper helper = AircoFanSpeedHelpers.get(speedEnum);
            speedTitle.setText(helper.getFanSpeedTitleResource());
            speedIcon.setImageResource(helper.getFanSpeedIconResource());

            // Speed rows have no description, unlike mode rows.
            speedDescription.setVisibility(View.GONE);
            divider.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
        }

        // A click sets activated before any rebind, so this resets it when the adapter reports a
        // different selection.
        if (parent.isActivated() != isSelected) {
            Log.d(TAG, "selected = " + isSelected);
            parent.setActivated(isSelected);
        }

        // Stored last so the comparison above sees the previous speed.
        this.speedEnum = speedEnum;
    }

}
