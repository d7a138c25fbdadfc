/*
 * Binds one fan-mode row: it shows the mode's title, description and icon from ModeHelpers,
 * mirrors the selection on a radio button and the row's activated state, and on click broadcasts
 * the chosen mode twice. The row content and listener are rebuilt only when the bound mode
 * changes, which is tracked in modeEnum. The two intents are created once per holder and reused by
 * every click.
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
import nl.daldevio.android.climate.control.fan.mode.ModeHelper;
import nl.daldevio.android.climate.control.fan.mode.ModeHelpers;
import nl.daldevio.android.link.library.climate.device.enums.FanMode;

public class ModeSelectViewHolder extends RecyclerView.ViewHolder {
    private String TAG = ModeSelectViewHolder.class.getSimpleName();
    /**
     * Last mode bound to this holder; it starts at Unknown, so the first bind to any other mode
     * fills the row.
     */
    private FanMode modeEnum = FanMode.Unknown;
    protected View parent;
    private TextView modeTitle;
    private TextView modeDescription;
    private ImageView modeIcon;
    protected View divider;
    private AppCompatRadioButton selectedButton;

    private Intent localIntent;
    private Intent appWideIntent;

    public ModeSelectViewHolder(final View parentView) {
        super(parentView);
        parent = parentView;

        modeTitle = parentView.findViewById(R.id.modeTitle);
        modeDescription = parentView.findViewById(R.id.modeDescription);
        modeIcon = parentView.findViewById(R.id.modeIcon);
        divider = parentView.findViewById(R.id.divider);
        selectedButton = parentView.findViewById(R.id.selected);

        // Created once and reused: each click overwrites the mode_selected extra before sending.
        this.localIntent = new Intent();
        this.localIntent.setAction("mode_local_key");
        this.appWideIntent = new Intent();
        this.appWideIntent.setAction("mode_app_wide_key");
    }

    public void update(final FanMode modeEnum, final boolean isSelected, final boolean bottom, final View.OnClickListener clickListener) {
        Log.d(TAG, "current tag " + this.modeEnum + " new tag = " + modeEnum + " updating " + (modeEnum != this.modeEnum));

        selectedButton.setChecked(isSelected);
        // Binding the same mode again skips rebuilding the listener and texts, so only the checked
        // and activated state is refreshed.
        if (modeEnum != this.modeEnum) {
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the row at once, before the adapter rebinds with the new selection.
                    v.setActivated(true);

                    //Send local update
                    localIntent.putExtra("mode_selected", modeEnum);
                    v.getContext().sendBroadcast(localIntent);

                    //Send application wide update after 200ms
                    appWideIntent.putExtra("mode_selected", modeEnum);
                    // The local broadcast and the callback below run immediately; the app-wide one
                    // follows 200 ms later and carries whatever extra the intent holds when it
                    // fires.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.getContext().sendBroadcast(appWideIntent);
                        }
                    }, 200);
                    clickListener.onClick(v);

                }
            });
            ModeHelper helper = ModeHelpers.get(modeEnum);
            modeTitle.setText(helper.getModeTitleResource());
            modeDescription.setText(helper.getModeDescriptionResource());
            modeIcon.setImageResource(helper.getModeIconResource());
            // INVISIBLE keeps the divider's space in the layout while hiding it on the bottom row.
            divider.setVisibility(bottom ? View.INVISIBLE : View.VISIBLE);
        }
        if (parent.isActivated() != isSelected) {
            Log.d(TAG, "selected = " + isSelected);
            parent.setActivated(isSelected);

        }
        // Stored last so the comparison above sees the previously bound mode.
        this.modeEnum = modeEnum;
    }

}
