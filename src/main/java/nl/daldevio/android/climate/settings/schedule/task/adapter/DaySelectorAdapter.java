package nl.daldevio.android.climate.settings.schedule.task.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.TreeMap;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.link.library.climate.schedule.model.ClimateDayEnum;

/**
 * One check box per week day, labelled from the first seven of dayStringList (Monday first) and tagged with its
 * ClimateDayEnum. A toggle is recorded in the day map, then handed to the task page's listener.
 */
public class DaySelectorAdapter extends RecyclerView.Adapter<DaySelectorAdapter.ViewHolder> {
    private TreeMap<ClimateDayEnum, Boolean> selectedDayMap;
    private final List<String> dayStringList;
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public DaySelectorAdapter(TreeMap<ClimateDayEnum, Boolean> selectedDayMap, List<String> dayStringList, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.selectedDayMap = selectedDayMap;
        this.dayStringList = dayStringList;
        this.checkedChangeListener = checkedChangeListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder((CheckBox) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_day_selector, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position equals the enum ordinal, and the label is taken from the same index in
        // dayStringList.
        final ClimateDayEnum day = ClimateDayEnum.values()[position];
        CheckBox checkBox = holder.checkBox;
        // The listener is detached while the box is set from the map, so binding reports no toggle.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(dayStringList.get(position));
        checkBox.setTag(day);
        // A day missing from the map, or mapped to null, shows unchecked.
        checkBox.setChecked(Boolean.TRUE.equals(selectedDayMap.get(day)));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The map is written first, so the page's listener already sees the new selection.
                selectedDayMap.put(day, isChecked);
                checkedChangeListener.onCheckedChanged(buttonView, isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One box per day; the page may hand a label list that it has filled more than once.
        return ClimateDayEnum.values().length;
    }

    /**
     * The boxes are rebound from the new map, and later toggles write into it rather than the old
     * one.
     */
    public void setSelectedDayMap(TreeMap<ClimateDayEnum, Boolean> selectedDayMap) {
        this.selectedDayMap = selectedDayMap;
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;

        ViewHolder(CheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;
        }
    }
}
