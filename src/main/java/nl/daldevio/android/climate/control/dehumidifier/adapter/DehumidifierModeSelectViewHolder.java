/*
 * Binds one mode row and turns a tap into two package-scoped broadcasts carrying the chosen
 * DehumidifierMode, which DehumidifierModeSelectFragment receives. On a tap the local broadcast
 * goes out at once and the app-wide one is posted for 200 ms later. The supplied click listener
 * then runs immediately. The mode last bound is cached, so labels, icon, divider and listener are
 * rebuilt only when a recycled holder is given a different mode.
 */
package nl.daldevio.android.climate.control.dehumidifier.adapter;

import static nl.daldevio.android.climate.control.dehumidifier.mode.DehumidifierModeSelectFragment.DEHUMIDIFIER_MODE_KEY;
import static nl.daldevio.android.climate.control.dehumidifier.mode.DehumidifierModeSelectFragment.DEHUMIDIFIER_MODE_SELECT_APP_WIDE_KEY;
import static nl.daldevio.android.climate.control.dehumidifier.mode.DehumidifierModeSelectFragment.DEHUMIDIFIER_MODE_SELECT_LOCAL_KEY;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.control.dehumidifier.mode.DehumidifierModeHelpers;
import nl.daldevio.android.climate.control.fan.mode.ModeHelper;
import nl.daldevio.android.link.library.climate.device.enums.DehumidifierMode;

public class DehumidifierModeSelectViewHolder extends RecyclerView.ViewHolder {

    private String TAG = "DehumidifierModeSelectViewHolder";
    protected View parent;
    private TextView modeTitle;
    private TextView modeDescription;
    private ImageView modeIcon;

    protected View divider;
    private DehumidifierMode modeEnum = DehumidifierMode.Unknown;
    private AppCompatRadioButton selectedButton;
    /**
     * Both intents are built once per holder and reused. Each tap rewrites the mode extra before
     * sending.
     */
    private Intent localIntent;
    private Intent appWideIntent;

    public DehumidifierModeSelectViewHolder(View itemView) {
        super(itemView);
        this.parent = itemView;
        this.modeTitle = itemView.findViewById(R.id.modeTitle);
        this.modeDescription = itemView.findViewById(R.id.modeDescription);
        this.modeIcon = itemView.findViewById(R.id.modeIcon);
        this.divider = itemView.findViewById(R.id.divider);
        this.selectedButton = itemView.findViewById(R.id.selected);
        this.localIntent = new Intent();
        this.localIntent.setAction(DEHUMIDIFIER_MODE_SELECT_LOCAL_KEY);
        // Setting the package limits delivery to receivers inside this app.
        this.localIntent.setPackage(itemView.getContext().getPackageName());
        this.appWideIntent = new Intent();
        this.appWideIntent.setAction(DEHUMIDIFIER_MODE_SELECT_APP_WIDE_KEY);
        this.appWideIntent.setPackage(itemView.getContext().getPackageName());
    }

    public void update(DehumidifierMode mode, boolean selected, boolean last, View.OnClickListener clickListener) {
        Log.d(TAG, "current tag " + modeEnum + " new tag = " + mode + " updating " + (mode != modeEnum));
        selectedButton.setChecked(selected);
        // Title, description, icon, divider and listener are rebuilt only when this holder last
        // showed another mode. Rebinding the same mode refreshes just the check and the activated
        // state.
        if (mode != modeEnum) {

            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Marks the tapped row as chosen at once, before either broadcast is handled.
                    v.setActivated(true);
                    localIntent.putExtra(DEHUMIDIFIER_MODE_KEY, mode);
                    v.getContext().sendBroadcast(localIntent);

                    appWideIntent.putExtra(DEHUMIDIFIER_MODE_KEY, mode);
                    // The 200 ms delay lets the local broadcast's rebind show the new check before
                    // the app-wide receiver applies the mode and dismisses the dialog.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.getContext().sendBroadcast(appWideIntent);
                        }
                    }, 200);

                    // Runs immediately, ahead of the delayed broadcast. The fragment's listener
                    // sets the adapter's clickedMode here.
                    clickListener.onClick(v);
                }
            });

            // A mode without an entry falls back to the shared DefaultModeHelper.
            ModeHelper helper = DehumidifierModeHelpers.get(mode);
            modeTitle.setText(helper.getModeTitleResource());
            modeDescription.setText(helper.getModeDescriptionResource());
            modeIcon.setImageResource(helper.getModeIconResource());
            divider.setVisibility(last?View.INVISIBLE:View.VISIBLE);
        }
        // Changes the activated state only when it differs from selected.
        if (parent.isActivated() != selected) {
            Log.d(TAG, "selected = " + selected);
            parent.setActivated(selected);
        }
        // Stored last, so the next update compares against this bind.
        this.modeEnum = mode;
    }
}
