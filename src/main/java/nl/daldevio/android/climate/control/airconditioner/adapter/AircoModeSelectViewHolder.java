package nl.daldevio.android.climate.control.airconditioner.adapter;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.control.airconditioner.mode.AircoModeHelpers;
import nl.daldevio.android.climate.control.fan.mode.ModeHelper;
import nl.daldevio.android.link.library.climate.device.enums.AircoMode;

/**
 * One mode row; the title, icon, divider and click listener are rebuilt only when the bound mode
 * differs from the one it showed last, while the dimming is refreshed on every bind.
 */
public class AircoModeSelectViewHolder extends RecyclerView.ViewHolder {

    private String TAG = "AircoModeSelectViewHolder";
    private AircoMode modeEnum = AircoMode.Unknown;
    protected View parent;

    private TextView modeTitle;
    private TextView modeDescription;
    private ImageView modeIcon;
    protected View divider;

    private AppCompatRadioButton selectedButton;
    private Intent localIntent;
    private Intent appWideIntent;

    public AircoModeSelectViewHolder(View itemView) {
        super(itemView);
        parent = itemView;
        modeTitle = (TextView) itemView.findViewById(R.id.modeTitle);
        modeDescription = (TextView) itemView.findViewById(R.id.modeDescription);
        modeIcon = (ImageView) itemView.findViewById(R.id.modeIcon);
        divider = itemView.findViewById(R.id.divider);

        selectedButton = (AppCompatRadioButton) itemView.findViewById(R.id.selected);

        localIntent = new Intent();
        localIntent.setAction("mode_local_key");

        appWideIntent = new Intent();
        appWideIntent.setAction("mode_app_wide_key");
    }

    /**
     * The selection state and dimming are refreshed on every call, while the rest is rebuilt only
     * when the mode changes.
     */
    public void update(final AircoMode modeEnum, boolean waterTankFull, boolean isSelected, boolean isLast, final View.OnClickListener clickListener) {
        Log.d(TAG, "current tag " + this.modeEnum + " new tag = " + modeEnum + " updating " + (modeEnum != this.modeEnum));
        selectedButton.setChecked(isSelected);
        // A recycled holder that returns with the same mode keeps its listener.
        if (modeEnum != this.modeEnum) {
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    v.setActivated(true);
                    // The same Intent objects are reused on every click; each putExtra overwrites
                    // the earlier mode value.
                    localIntent.putExtra("mode_selected", modeEnum);
                    v.getContext().sendBroadcast(localIntent);
                    appWideIntent.putExtra("mode_selected", modeEnum);
                    // The app-wide broadcast goes out 200 ms after the local one, so the two are
                    // always sent in that order.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.getContext().sendBroadcast(appWideIntent);
                        }
                    }, 200);
                    // The adapter's listener runs straight after the local broadcast, before the
                    // delayed one.
                    clickListener.onClick(v);
                }
            });

            ModeHelper helper = AircoModeHelpers.get(modeEnum);
            modeTitle.setText(helper.getModeTitleResource());
            modeDescription.setText(helper.getModeDescriptionResource());
            modeIcon.setImageResource(helper.getModeIconResource());

            divider.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);

        }

        parent.setAlpha(1f);
        parent.setClickable(true);
        // Modes that need the water tank are disabled while it is full
        if (waterTankFull) {
            // Only Cool and Dehumidify are dimmed and made unclickable.
            switch(modeEnum) {
                case Cool:
                case Dehumidify:
                    parent.setAlpha(0.35f);
                    parent.setClickable(false);
                    break;
            }
        }

        // Activated is written only when it differs, so a row that set itself activated on click
        // is not toggled again.
        if (parent.isActivated() != isSelected) {
            Log.d(TAG, "selected = " + isSelected);
            parent.setActivated(isSelected);
        }

        // Stored last, because the checks above compare against the previously bound mode.
        this.modeEnum = modeEnum;
    }
}
