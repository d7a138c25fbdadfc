/*
 * Flattens schedule rows into one list of device-name headers, each followed by that device's
 * tasks, and draws each item by its type. setScheduleRows rebuilds the flat list and refreshes the
 * whole view. The Java type of an item decides its view type, its layout and how it is bound. A
 * task row shows the task's name, its on and off times as built by describe, and its days in week
 * order.
 */
package nl.daldevio.android.climate.settings.schedule.overview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.chrono.ISOChronology;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.settings.schedule.overview.base.ScheduleRowModel;
import nl.daldevio.android.link.library.climate.schedule.model.ClimateDayEnum;
import nl.daldevio.android.link.library.climate.schedule.model.EventEnum;
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskEvent;
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskModel;

/**
 * Lists the schedule rows as one header per device followed by that device's tasks. A task row
 * carries its ScheduleTaskModel as the view tag and hands clicks to the overview's listener.
 */
public class ScheduleRowAdapter extends RecyclerView.Adapter<ScheduleRowAdapter.ViewHolder> {
    /**
     * View types: a String item is a header and a ScheduleTaskModel item is a task.
     */
    private static final int TYPE_DEVICE = 0;
    private static final int TYPE_TASK = 1;

    private final Context context;
    /**
     * Attached to every task row, whose tag holds that row's task.
     */
    private final View.OnClickListener taskClickListener;
    /** Device names (String) and tasks (ScheduleTaskModel), in display order. */
    private final List<Object> items = new ArrayList<>();

    public ScheduleRowAdapter(Context context, List<ScheduleRowModel> scheduleRows, View.OnClickListener taskClickListener) {
        this.context = context;
        this.taskClickListener = taskClickListener;
        setScheduleRows(scheduleRows);
    }

    /**
     * Each row adds its device name and then its tasks, e.g. rows A[t1, t2] and B[] give [A, t1,
     * t2, B], so a device with no tasks still gets a header.
     */
    public void setScheduleRows(List<ScheduleRowModel> scheduleRows) {
        items.clear();
        for (ScheduleRowModel scheduleRow : scheduleRows) {
            items.add(scheduleRow.getDevice().getName());
            items.addAll(scheduleRow.getScheduleTasks());
        }
        // A full refresh is used because every later position may have shifted.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a task, here the String names, is drawn as a header.
        return items.get(position) instanceof ScheduleTaskModel ? TYPE_TASK : TYPE_DEVICE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_TASK ? R.layout.list_row_schedule_task : R.layout.list_row_schedule_header;
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof ScheduleTaskModel) {
            holder.update((ScheduleTaskModel) item, taskClickListener);
        } else {
            // Header rows only fill the title, so update and the day and time views are left
            // alone.
            holder.title.setText((String) item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView taskTime;
        private final TextView taskDays;

        ViewHolder(View itemView) {
            super(itemView);
            // When the root view itself has the id headerTitle, findViewById returns that root, so
            // a header row gets its title; otherwise the task layout's taskName is used.
            title = itemView.findViewById(itemView.getId() == R.id.headerTitle ? R.id.headerTitle : R.id.taskName);
            // These may be null in a header row, and only task rows use them.
            taskTime = itemView.findViewById(R.id.taskTime);
            taskDays = itemView.findViewById(R.id.taskDays);
        }

        void update(ScheduleTaskModel task, View.OnClickListener clickListener) {
            Context context = itemView.getContext();
            title.setText(task.getName());
            // The on and off events are each turned into text by describe and put into one
            // formatted string.
            taskTime.setText(context.getString(R.string.schedule_task_times, describe(context, task.getOn()), describe(context, task.getOff())));

            // Short day names in week order, e.g. "Mon, Wed, Fri".
            StringBuilder days = new StringBuilder();
            List<ClimateDayEnum> taskDayList = task.getDays();
            // Walks the enum instead of the task's list, so days come out in enum order whatever
            // order the task lists them, and a duplicate shows once.
            for (ClimateDayEnum day : ClimateDayEnum.values()) {
                // A null day list leaves the text empty.
                if (taskDayList != null && taskDayList.contains(day)) {
                    if (days.length() > 0) {
                        days.append(", ");
                    }
                    // Joda numbers the days 1 (Monday) to 7, so ordinal + 1 maps the enum's first
                    // constant to Monday, e.g. ordinal 2 gives 3, which is Wednesday.
                    days.append(ISOChronology.getInstance().dayOfWeek().getAsShortText(day.ordinal() + 1, Locale.getDefault()));
                }
            }
            taskDays.setText(days);

            // The click listener finds the task through this tag.
            itemView.setTag(task);
            itemView.setOnClickListener(clickListener);
        }

        /**
         * A clock time as HH:mm; a sun event by its name, with its offset as the time picker's
         * header tells it.
         */
        private static String describe(Context context, ScheduleTaskEvent event) {
            // A missing event or event type gives an empty string.
            if (event == null || event.getEvent() == null) {
                return "";
            }
            if (event.getEvent() == EventEnum.time) {
                // A clock event with no time value also shows as empty.
                return event.getTime() != null ? event.getTime().toString("HH:mm") : "";
            }
            // A null offset counts as 0, which shows the bare event name.
            int offset = event.getOffset() != null ? event.getOffset() : 0;
            if (offset == 0) {
                return event.getEvent().getTypeString();
            }
            // Otherwise shows the size of the offset, the before or after word and the event name,
            // e.g. an offset of -30 gives 30, the before string and the event's name.
            return context.getString(R.string.offset_selection_title, Math.abs(offset),
                    context.getString(offset < 0 ? R.string.before : R.string.after), event.getEvent().getTypeString());
        }
    }
}
