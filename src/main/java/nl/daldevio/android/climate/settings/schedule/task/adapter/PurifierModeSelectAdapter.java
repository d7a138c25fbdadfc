/*
 * Shows a fixed list of three purifier modes as radio rows and checks the one equal to
 * selectedMode. Binding hands each holder its mode, whether it is selected and whether it is the
 * last row. The holder then sets the text, icon, divider and click handling for that mode.
 * setSelectedMode redraws all rows so the check moves to the new mode.
 */
package nl.daldevio.android.climate.settings.schedule.task.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.settings.schedule.task.fragment.SelectPurifierModeScheduleFragment;
import nl.daldevio.android.link.library.climate.device.enums.PurifierMode;

/**
 * Lists the purifier modes a task can set (Manual, Auto, Sleep) with a radio row each and
 * selectedMode marked. Tapping a row broadcasts the mode, locally first and app wide 200 ms later,
 * as the other mode select rows do.
 */
public class PurifierModeSelectAdapter extends RecyclerView.Adapter<PurifierModeSelectAdapter.ViewHolder> {
    /**
     * Sets the order of the rows; Unknown and any other mode are never offered.
     */
    private static final PurifierMode[] MODES = {PurifierMode.Manual, PurifierMode.Auto, PurifierMode.Sleep};

    /**
     * Unknown matches no row, so no row is checked until a mode is set.
     */
    private PurifierMode selectedMode = PurifierMode.Unknown;
    private View.OnClickListener clickListener;

    /**
     * With this constructor no row is checked and a tap only broadcasts, since clickListener stays
     * null.
     */
    public PurifierModeSelectAdapter() {
    }

    public PurifierModeSelectAdapter(PurifierMode selectedMode, View.OnClickListener clickListener) {
        this.selectedMode = selectedMode;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_mode_control, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // isLast is true only at position 2, the Sleep row, which hides its divider.
        holder.update(MODES[position], selectedMode == MODES[position], position == getItemCount() - 1, clickListener);
    }

    @Override
    public int getItemCount() {
        return MODES.length;
    }

    /**
     * Redraws every row, since both the old and the new choice change.
     */
    public void setSelectedMode(PurifierMode selectedMode) {
        this.selectedMode = selectedMode;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView modeTitle;
        private final TextView modeDescription;
        private final ImageView modeIcon;
        private final View divider;
        private final AppCompatRadioButton selectedButton;

        ViewHolder(View itemView) {
            super(itemView);
            modeTitle = itemView.findViewById(R.id.modeTitle);
            modeDescription = itemView.findViewById(R.id.modeDescription);
            modeIcon = itemView.findViewById(R.id.modeIcon);
            divider = itemView.findViewById(R.id.divider);
            selectedButton = itemView.findViewById(R.id.selected);
        }

        void update(final PurifierMode mode, boolean isSelected, boolean isLast, final View.OnClickListener clickListener) {
            selectedButton.setChecked(isSelected);
            // The activated state follows the selection, as the radio check does.
            itemView.setActivated(isSelected);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Marks the tapped row right away, before any redraw.
                    v.setActivated(true);
                    Intent localIntent = new Intent(SelectPurifierModeScheduleFragment.MODE_SELECT_LOCAL_KEY);
                    localIntent.putExtra(SelectPurifierModeScheduleFragment.MODE_KEY, mode);
                    // Sent with Context.sendBroadcast, not through LocalBroadcastManager.
                    v.getContext().sendBroadcast(localIntent);

                    final Intent appWideIntent = new Intent(SelectPurifierModeScheduleFragment.MODE_SELECT_APP_WIDE_KEY);
                    appWideIntent.putExtra(SelectPurifierModeScheduleFragment.MODE_KEY, mode);
                    // The app-wide broadcast goes 200 ms after the local one, through the view's
                    // message queue.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.getContext().sendBroadcast(appWideIntent);
                        }
                    }, 200);
                    // The listener runs right after the local broadcast, before the delayed one.
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
            // Any mode other than Manual and Auto gets the Sleep texts and icon.
            switch (mode) {
                case Manual:
                    modeTitle.setText(R.string.purifier_mode_manual);
                    modeDescription.setText(R.string.purifier_mode_manual_detail);
                    modeIcon.setImageResource(R.drawable.ic_mode_manual);
                    break;
                case Auto:
                    modeTitle.setText(R.string.purifier_mode_auto);
                    modeDescription.setText(R.string.purifier_mode_auto_detail);
                    modeIcon.setImageResource(R.drawable.ic_mode_auto);
                    break;
                default:
                    modeTitle.setText(R.string.purifier_mode_sleep);
                    modeDescription.setText(R.string.purifier_mode_sleep_detail);
                    modeIcon.setImageResource(R.drawable.ic_mode_sleep);
                    break;
            }
            // INVISIBLE keeps the last row the same height as the others while hiding its line.
            divider.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
