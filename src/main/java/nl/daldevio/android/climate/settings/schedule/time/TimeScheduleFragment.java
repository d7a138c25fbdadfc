/*
 * Lets the user pick when a scheduled task fires: at a clock time, or at sunrise or sunset shifted
 * by a minute offset. onCreate makes two separate copies of the passed ScheduleTaskEvent, an
 * untouched original and a working copy. Each picker listener writes its change into the working
 * copy and then calls updateView. updateView moves a two-page vertical pager between the
 * hour/minute row and the offset row, and reloads the hour and minute pickers from the copy. The
 * set button and the toolbar back arrow both go through setTimeSchedule, which fills in missing
 * fields, passes the copy to the callback only if it differs from the original, and then leaves
 * through the activity's back handling.
 */
package nl.daldevio.android.climate.settings.schedule.time;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;

import javax.annotation.Nonnull;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.climate.ui.pager.VerticalViewPager;
import nl.daldevio.android.hw.ui.view.numberpicker.HwMaterialNumberPicker;
import nl.daldevio.android.link.library.climate.schedule.model.EventEnum;
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskEvent;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

/**
 * A fragment to display the time dialog on.
 */
public class TimeScheduleFragment extends OverlayFragment {

    /** The log tag. */
    public static final String TAG = "TimeScheduleFragment";
    /** The hour picker. */
    private HwMaterialNumberPicker hourPicker;
    /** The minute picker. */
    private HwMaterialNumberPicker minutePicker;
    /** The time minute values map. */
    private EventValuesMap minuteValuesMap = new EventValuesMap();
    /** The event selection map. */
    private EventSelectionMap eventMap = new EventSelectionMap();
    /** The offset minute picker. */
    private HwMaterialNumberPicker offsetMinutePicker;
    /** The type picker. */
    private HwMaterialNumberPicker typePicker;
    /** The flipper. */
    private VerticalViewPager flipper;
    /** The set button. */
    private Button setTimeButton;
    /** The toolbar view. */
    private Toolbar toolbar;
    /** The time status. */
    private String timeStatus = "";
    /** The current time schedule. */
    private ScheduleTaskEvent currentTaskEvent = new ScheduleTaskEvent();
    /** The updated time schedule. */
    private ScheduleTaskEvent updatedTaskEvent = new ScheduleTaskEvent();

    /** The on time schedule changed callback. */
    private TimeScheduleFragment.OnTimeScheduleChangedCallback onTimeScheduleChangedCallback;

    /** The view. */
    private View view;

    /**
     * @param savedInstanceState The saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both events stay as fresh empty instances and timeStatus stays empty.
        if (getArguments() != null) {
            timeStatus = getArguments().getString("time_status");
            // Two separate deep clones keep the original unchanged while the listeners edit the
            // working copy. setTimeSchedule compares the two with equals, so if they were one
            // shared instance, every edit would look like no change.
            currentTaskEvent = ScheduleTaskEvent.deepClone((ScheduleTaskEvent) getArguments().getSerializable("time_schedule_task"));
            updatedTaskEvent = ScheduleTaskEvent.deepClone((ScheduleTaskEvent) getArguments().getSerializable("time_schedule_task"));
        }
    }

    /**
     * @param inflater The layout inflater.
     * @param group The view group.
     * @param savedInstanceState the saved state.
     * @return the inflated view.
     */
    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // The root view is kept in a field because WizardPagerAdapter looks up its pages inside
        // it.
        view = inflater.inflate(R.layout.fragment_time_schedule, group, false);
        toolbar = view.findViewById(R.id.toolbar);

        int backgroundColor = inflater.getContext().getResources().getColor(R.color.transparent);

        setTimeButton = view.findViewById(R.id.setTimeButton);
        typePicker = (HwMaterialNumberPicker) view.findViewById(R.id.typePicker);
        typePicker.setMinValue(0);
        typePicker.setValue(0);
        typePicker.setMaxValue(0);
        typePicker.setWrapSelectorWheel(false);
        typePicker.setBackgroundColor(backgroundColor);
        // The three labels match EventSelectionMap keys 0, 1 and 2, which the type listener uses
        // to turn a picked index into an event.
        typePicker.setDisplayedValues(new String[]{
                view.getContext().getString(R.string.time),
                view.getContext().getString(R.string.sunrise),
                view.getContext().getString(R.string.sunset)});
        typePicker.setOnValueChangedListener(typeSelectListener);

        hourPicker = (HwMaterialNumberPicker) view.findViewById(R.id.hourPicker);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(12);
        hourPicker.setBackgroundColor(backgroundColor);
        hourPicker.setWrapSelectorWheel(false);
        // Pads hours to two digits, so 7 shows as "07"; the minute picker gets the same look from
        // its displayed values instead.
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        hourPicker.setOnValueChangedListener(hourSelectListener);

        minutePicker = (HwMaterialNumberPicker) view.findViewById(R.id.timeMinutePicker);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        // The time entry of EventValuesMap is 59, so this gives 60 labels, "00" to "59", one for
        // each picker value.
        minutePicker.setDisplayedValues(minuteValuesMap.getDisplayValuesArray(EventEnum.time));
        minutePicker.setValue(12);
        minutePicker.setBackgroundColor(backgroundColor);
        minutePicker.setWrapSelectorWheel(false);
        minutePicker.setOnValueChangedListener(timeMinuteSelectListener);

        offsetMinutePicker = (HwMaterialNumberPicker) view.findViewById(R.id.offsetPicker);
        offsetMinutePicker.setMinValue(0);
        // A max of 48 matches the sunrise entry of EventValuesMap, which gives 49 labels from
        // "-120" to "+120" in 5-minute steps. Value 24 is labelled "0", so the default set just
        // below means no offset.
        offsetMinutePicker.setMaxValue(48);
        offsetMinutePicker.setDisplayedValues(minuteValuesMap.getDisplayValuesArray(EventEnum.sunrise));
        offsetMinutePicker.setValue(24);
        offsetMinutePicker.setBackgroundColor(backgroundColor);
        offsetMinutePicker.setWrapSelectorWheel(false);
        offsetMinutePicker.setOnValueChangedListener(offsetMinuteSelectListener);

        flipper = view.findViewById(R.id.viewFlipper);
        // Page 0 holds the hour and minute pickers and page 1 the offset picker; updateView
        // chooses the page.
        flipper.setAdapter(new WizardPagerAdapter());

        // Disable swiping
        flipper.setEnabled(false);

        setTimeButton.setOnClickListener(setTimeButtonListener);

        // Must run after the toolbar has been found in the inflated layout.
        updateToolbarView();

        return view;
    }

    /**
     * Refreshes the display when the fragment resumes.
     */
    public void onResume() {
        super.onResume();

        // Brings the pickers and pager in line with the working copy each time the fragment comes
        // back to the front.
        updateView();
    }

    /**
     * Returns views that already exist in the fragment layout instead of inflating new ones, so
     * the view field must be set by onCreateView before the pager asks for pages.
     */
    class WizardPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // getCount keeps positions to 0 and 1, so only the two cases below are reached.
            int resId = 0;

            switch (position) {
                case 0:
                    resId = R.id.timestampHolder;
                    break;
                case 1:
                    resId = R.id.offSetRow;
                    break;
            }

            return view.findViewById(resId);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity check is enough because instantiateItem returns the page view itself as
            // its key.
            return view == object;
        }

    }

    /** A map to link picker value to event. */
    public class EventSelectionMap extends HashMap<Integer, EventEnum> {
        /**
         * Returned for any key other than 0 to 2, so a stray picker index becomes unknown rather
         * than null.
         */
        protected EventEnum defaultValue = EventEnum.unknown;

        public EventSelectionMap() {
            super();

            put(0, EventEnum.time);
            put(1, EventEnum.sunrise);
            put(2, EventEnum.sunset);
        }

        @Override
        public EventEnum get(Object key) {
            // Checks containsKey first, so a missing key, even one of another type, gives the
            // default instead of null.
            return containsKey(key) ? super.get(key) : defaultValue;
        }

    }

    /** A map to link event to the highest picker value. */
    public class EventValuesMap extends HashMap<EventEnum, Integer> {
        /**
         * 59 serves both as the time entry and as the fallback for events not in the map, such as
         * unknown.
         */
        protected Integer defaultValue = 59;

        public EventValuesMap() {
            this.put(EventEnum.time, defaultValue);
            this.put(EventEnum.sunrise, 48);
            this.put(EventEnum.sunset, 48);
        }

        @Override
        public Integer get(Object key) {
            return containsKey(key) ? super.get(key) : defaultValue;
        }

        /** @return as string array. */
        public String[] getDisplayValuesArray(EventEnum eventEnum) {
            Integer maxItemValue = this.get(eventEnum);
            int valueCount = maxItemValue + 1;
            String[] arrayToReturn = new String[valueCount];

            if (eventEnum == EventEnum.sunrise || eventEnum == EventEnum.sunset) {
                for (int listIndex = 0; listIndex < valueCount; listIndex++) {
                    // Sunrise and sunset have a max of 48, so there are 49 entries: index 0 gives
                    // 0*5-120 = "-120", index 24 gives "0", index 25 gives "+5" and index 48 gives
                    // "+120". The plus sign starts after index 24 because that is the first
                    // positive offset; negative numbers already carry their minus.
                    int offset = (listIndex * 5) - 120;
                    String plusSign = listIndex > 24 ? "+" : "";

                    arrayToReturn[listIndex] = plusSign + offset;
                }
            } else {
                // The time event, and any other event, gets zero-padded numbers equal to their
                // index.
                for (int listIndex = 0; listIndex < valueCount; listIndex++) {
                    arrayToReturn[listIndex] = String.format("%02d", listIndex);
                }
            }

            return arrayToReturn;
        }
    }

    private void updateToolbarView() {
        // Only runs while the fragment is attached to an activity.
        if (getActivity() != null) {
            String title = toolbar.getContext().getString(R.string.set_time_at, timeStatus.toLowerCase());
            ToolbarHelper.setTitle(toolbar, title);
            toolbar.setNavigationIcon(R.drawable.ic_chevron_left_vector);
            // The back arrow commits the edit the same way the set button does, rather than
            // discarding it.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTimeSchedule();
                }
            });
        }
    }

    /** Updates the display. */
    private void updateView() {
        if (updatedTaskEvent != null) {
            EventEnum updatedEvent = updatedTaskEvent.getEvent();
            int pagerItem = 0;

            // The pager and type picker move only when there is no original or the working copy's
            // event differs from the original's; otherwise they stay where the user left them. For
            // example, changing a time event to sunrise sets page 1 and type 1, and changing it
            // back to time leaves pagerItem at 0.
            if(currentTaskEvent == null || currentTaskEvent.getEvent() != updatedTaskEvent.getEvent()) {
                switch (updatedEvent) {
                    case time:
                        typePicker.setValue(0);
                        break;
                    case sunrise:
                        pagerItem = 1;
                        typePicker.setValue(1);
                        break;
                    case sunset:
                        pagerItem = 1;
                        typePicker.setValue(2);
                        break;
                    // Unknown shows the offset page with the sunset label selected, the same as
                    // sunset.
                    case unknown:
                        pagerItem = 1;
                        typePicker.setValue(2);
                        break;
                    default:
                        pagerItem = 1;
                        break;
                }
                flipper.setCurrentItem(pagerItem);
            }

            // Runs whether or not the event changed, so the hour and minute pickers always follow
            // the stored time.
            updateTimeSchedule();
        }

    }

    private void updateTimeSchedule() {
        // Without a valid time the hour and minute pickers keep their current values; the offset
        // picker is never set here.
        if (updatedTaskEvent.hasValidTime()) {
            LocalTime scheduleTime = updatedTaskEvent.getTime();

            hourPicker.setValue(scheduleTime.getHourOfDay());
            minutePicker.setValue(scheduleTime.getMinuteOfHour());
        }
    }

    /**
     * Inverse of offsetPickerValueToOffsetInMinutes: -30 gives 24 + (-6) = 18. Integer division
     * truncates toward zero, so -7 gives 24 - 1 = 23.
     */
    private int minutesToOffsetPickerValue(int offsetMinutes) {
        int pickerValue = 24;

        pickerValue += offsetMinutes / 5;

        return Math.abs(pickerValue);
    }

    public void setTimeSchedule() {
        // With no change, the callback is skipped but the fragment still closes below.
        if (!getUpdatedTaskEvent().equals(currentTaskEvent)) {
            if (getUpdatedTaskEvent() != null && !getUpdatedTaskEvent().hasValidTime()) {
                // A missing time becomes 00:00:00, built from instant 0 in UTC with each field
                // then forced to zero. Because of the else-if, the offset is only repaired when
                // the time was already valid.
                getUpdatedTaskEvent().setTime(new LocalTime(0L, DateTimeZone.UTC).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0));
            } else if (getUpdatedTaskEvent() != null && !getUpdatedTaskEvent().hasValidOffset()) {
                getUpdatedTaskEvent().setOffset(0);
            }
            if (getOnTimeScheduleChangedCallback() != null) {
                getOnTimeScheduleChangedCallback().onTimeScheduleChanged(getUpdatedTaskEvent());
            }
        }
        // Closes whether or not anything changed.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    public TimeScheduleFragment.OnTimeScheduleChangedCallback getOnTimeScheduleChangedCallback() {
        return onTimeScheduleChangedCallback;
    }

    /**
     * The callback may be left null; setTimeSchedule then just closes.
     */
    public void setOnTimeScheduleChangedCallback(TimeScheduleFragment.OnTimeScheduleChangedCallback onTimeScheduleChangedCallback) {
        this.onTimeScheduleChangedCallback = onTimeScheduleChangedCallback;
    }

    /** Callback with the updated timeschedule. */
    public interface OnTimeScheduleChangedCallback {

        /**
         * Receives the working copy itself, the same instance the fragment keeps editing.
         */
        void onTimeScheduleChanged(ScheduleTaskEvent updatedTaskEvent);

    }

    public ScheduleTaskEvent getUpdatedTaskEvent() {
        return updatedTaskEvent;
    }

    /**
     * Replacing the working copy changes what the listeners edit and what setTimeSchedule reports.
     */
    public void setUpdatedTaskEvent(ScheduleTaskEvent updatedTaskEvent) {
        this.updatedTaskEvent = updatedTaskEvent;
    }

    /** The type select listener. */
    private NumberPicker.OnValueChangeListener typeSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // eventMap.get never returns null, so an out-of-range index becomes unknown.
            getUpdatedTaskEvent().setEvent(eventMap.get(newVal));
            // Redraws so the pager and type picker follow the new event.
            updateView();
        }
    };

    /** The hour select listener. */
    private NumberPicker.OnValueChangeListener hourSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Clamps anything past the hour picker's 0–23 range.
            if (newVal >= 24) {
                newVal = 23;
            }

            if (getUpdatedTaskEvent().hasValidTime()) {
                // Keeps the minute, replaces the hour and clears the seconds.
                getUpdatedTaskEvent().setTime(getUpdatedTaskEvent().getTime().withHourOfDay(newVal).withSecondOfMinute(0));
            } else {
                // Without a valid time, a new one is built at the picked hour with minute 0, so
                // picking 7 gives 07:00:00.
                getUpdatedTaskEvent().setTime(new LocalTime(0L, DateTimeZone.UTC).withHourOfDay(newVal).withMinuteOfHour(0).withSecondOfMinute(0));
            }

            updateView();
        }
    };

    /** The timeMinute select listener. */
    private NumberPicker.OnValueChangeListener timeMinuteSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Clamps anything past the minute picker's 0–59 range.
            if (newVal >= 60) {
                newVal = 59;
            }
            if (getUpdatedTaskEvent().hasValidTime()) {
                getUpdatedTaskEvent().setTime(getUpdatedTaskEvent().getTime().withMinuteOfHour(newVal).withSecondOfMinute(0));
            } else {
                // Without a valid time, the hour is set to 0, so picking 45 gives 00:45:00.
                getUpdatedTaskEvent().setTime(new LocalTime(0L, DateTimeZone.UTC).withHourOfDay(0).withMinuteOfHour(newVal).withSecondOfMinute(0));
            }

            updateView();
        }
    };

    /** The offset minute select listener. */
    private NumberPicker.OnValueChangeListener offsetMinuteSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Picker value 18 gives -30 minutes and 30 gives +30.
            int offsetInMinutes = offsetPickerValueToOffsetInMinutes(newVal);

            // The picked offset is stored only if the event already has a valid offset; otherwise
            // the offset is set to 0 and the picked value is dropped.
            if (getUpdatedTaskEvent().hasValidOffset()) {
                getUpdatedTaskEvent().setOffset(offsetInMinutes);
            } else {
                getUpdatedTaskEvent().setOffset(0);
            }

            updateView();
        }
    };

    /**
     * Picker 0 gives (0-24)*5 = -120 and 48 gives +120, matching the labels built by
     * getDisplayValuesArray.
     */
    private int offsetPickerValueToOffsetInMinutes(int pickerValue) {
        int offsetInMinutes = 0;
        int unroundedMinutes = pickerValue - 24;

        offsetInMinutes = unroundedMinutes * 5;

        return offsetInMinutes;
    }

    /** The setTimeListener. */
    private View.OnClickListener setTimeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Takes the same path as the toolbar back arrow.
            setTimeSchedule();
        }
    };
}
