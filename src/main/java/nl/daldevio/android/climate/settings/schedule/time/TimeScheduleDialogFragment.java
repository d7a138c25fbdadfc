/*
 * A dialog lets the user pick when a schedule task fires: either a clock time (hour and minute
 * pickers) or a sunrise/sunset event shifted by an offset in 5-minute steps. A ScheduleTaskEvent
 * is handed in through newInstance and edited in place by the picker listeners. Each listener then
 * calls updateView, which compares the event with a deep-cloned snapshot from the previous call to
 * decide whether to switch the type picker and the pager page. After that, updateTimeSchedule
 * refreshes the pickers and header texts. The set button fills any missing time or offset, passes
 * the same object to the callback and dismisses.
 */
package nl.daldevio.android.climate.settings.schedule.time;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.fragment.BaseDialogFragment;
import nl.daldevio.android.climate.ui.pager.VerticalViewPager;
import nl.daldevio.android.hw.ui.view.numberpicker.HwMaterialNumberPicker;
import nl.daldevio.android.link.library.climate.schedule.model.EventEnum;
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskEvent;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

public class TimeScheduleDialogFragment extends BaseDialogFragment {
    private static final String TAG = TimeScheduleDialogFragment.class.getSimpleName();

    // Views
    private ImageView closeButton;
    private AppCompatTextView headerTitle;
    private AppCompatTextView headerSubtitle;
    private AppCompatTextView headerDescription;

    private HwMaterialNumberPicker typePicker;
    private HwMaterialNumberPicker hourPicker;
    private HwMaterialNumberPicker minutePicker;
    private HwMaterialNumberPicker offsetMinutePicker;

    private Button setTimeButton;

    private VerticalViewPager flipper;

    private View view;

    /**
     * Gives, per event type, the highest picker index and builds that picker's display labels.
     */
    private EventValuesMap minuteValuesMap = new EventValuesMap();
    /**
     * Translates a type-picker index into an EventEnum, with unknown for any index other than 0–2.
     */
    private EventSelectionMap eventMap = new EventSelectionMap();

    /**
     * Header title text, read from the "time_status" argument in onCreate; it is also lower-cased
     * into the description line.
     */
    private String timeStatus = "";

    /**
     * Snapshot of the edited event as it was at the end of the last updateView, used to detect a
     * change of event type.
     */
    private ScheduleTaskEvent currentTaskEvent = new ScheduleTaskEvent();
    /**
     * The event being edited; it is the caller's own object, since newInstance stores the
     * reference and the listeners mutate it directly.
     */
    private ScheduleTaskEvent updatedTaskEvent = new ScheduleTaskEvent();

    private OnTimeScheduleChangedCallback onTimeScheduleChangedCallback;

    /**
     * The event and callback are kept in fields rather than in the arguments Bundle, so only
     * "time_status" travels through getArguments.
     */
    public static TimeScheduleDialogFragment newInstance(ScheduleTaskEvent event, OnTimeScheduleChangedCallback callback) {
        TimeScheduleDialogFragment timeScheduleDialogFragment = new TimeScheduleDialogFragment();
        timeScheduleDialogFragment.setUpdatedTaskEvent(event);
        timeScheduleDialogFragment.setOnTimeScheduleChangedCallback(callback);
        return timeScheduleDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null){
            timeStatus = getArguments().getString("time_status");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_time_schedule_dialog, container, false);
        int transparentColor = inflater.getContext().getResources().getColor(R.color.transparent);

        closeButton = (ImageView) view.findViewById(R.id.closeButton);
        setTimeButton = (Button) view.findViewById(R.id.setTimeButton);

        // Header
        headerTitle = (AppCompatTextView) view.findViewById(R.id.headerTitle);
        headerSubtitle = (AppCompatTextView) view.findViewById(R.id.headerSubtitle);
        headerDescription = (AppCompatTextView) view.findViewById(R.id.headerDescription);

        // Setup typePicker
        typePicker = (HwMaterialNumberPicker) view.findViewById(R.id.typePicker);
        typePicker.setMinValue(0);
        typePicker.setValue(0);
        typePicker.setMaxValue(0);
        typePicker.setWrapSelectorWheel(false);
        typePicker.setBackgroundColor(transparentColor);
        typePicker.setDisplayedValues(new String[]{
                view.getContext().getString(R.string.time),
                view.getContext().getString(R.string.sunrise),
                view.getContext().getString(R.string.sunset)
        });
        typePicker.setOnValueChangedListener(typeSelectListener);

        // Setup hourPicker
        hourPicker = (HwMaterialNumberPicker) view.findViewById(R.id.hourPicker);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(12);
        hourPicker.setBackgroundColor(transparentColor);
        hourPicker.setWrapSelectorWheel(false);
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        hourPicker.setOnValueChangedListener(hourSelectListener);

        // Setup minute/movement picker
        minutePicker = (HwMaterialNumberPicker) view.findViewById(R.id.timeMinutePicker);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        // Displayed labels run "00" to "59", one per index, so the picker index equals the minute.
        minutePicker.setDisplayedValues(minuteValuesMap.getDisplayValuesArray(EventEnum.time));
        minutePicker.setValue(12);
        minutePicker.setBackgroundColor(transparentColor);
        minutePicker.setWrapSelectorWheel(false);
        minutePicker.setOnValueChangedListener(timeMinuteSelectListener);

        // Index 24 is the zero offset; each step away from it is 5 minutes, so indices 0–48 cover
        // -120 to +120 minutes.
        offsetMinutePicker = (HwMaterialNumberPicker) view.findViewById(R.id.offsetPicker);
        offsetMinutePicker.setMinValue(0);
        offsetMinutePicker.setMaxValue(48);
        offsetMinutePicker.setDisplayedValues(minuteValuesMap.getDisplayValuesArray(EventEnum.sunrise));
        offsetMinutePicker.setValue(24);
        offsetMinutePicker.setBackgroundColor(transparentColor);
        offsetMinutePicker.setWrapSelectorWheel(false);
        offsetMinutePicker.setOnValueChangedListener(offsetMinuteSelectListener);

        flipper = (VerticalViewPager) view.findViewById(R.id.viewFlipper);
        // The pager does not inflate pages; its adapter returns rows that already exist in this
        // inflated layout, so view must be assigned before this line.
        flipper.setAdapter(new WizardPagerAdapter());
        // Disabled so the page changes only through setCurrentItem in updateView, not by user
        // swipes.
        flipper.setEnabled(false);

        // OnClickListeners for buttons
        closeButton.setOnClickListener(closeButtonListener);
        setTimeButton.setOnClickListener(setTimeButtonListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In Android, setOnClickListener marks the view clickable even when given null, so taps on
        // the dialog body are consumed by the root view.
        view.setOnClickListener(null);
    }

    private NumberPicker.OnValueChangeListener typeSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int i, int i1) {
            // i1 is the newly selected index; eventMap maps it to time, sunrise or sunset.
            getUpdatedTaskEvent().setEvent(eventMap.get(i1));
            updateView(true);
        }
    };

    private NumberPicker.OnValueChangeListener hourSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int i, int i1) {

            // Clamps to the last valid hour before it is passed to withHourOfDay.
            if (i1 >= 24) {
                i1 = 23;
            }

            // Keeps the existing minute when a time is already set; otherwise it starts from
            // midnight (epoch 0 in UTC), so picking hour 7 with no time yields 07:00:00.
            if (getUpdatedTaskEvent().hasValidTime()) {
                getUpdatedTaskEvent().setTime(getUpdatedTaskEvent().getTime().withHourOfDay(i1).withSecondOfMinute(0));
            } else {
                getUpdatedTaskEvent().setTime(new LocalTime(0L, DateTimeZone.UTC).withHourOfDay(i1).withMinuteOfHour(0).withSecondOfMinute(0));
            }
            updateView(true);
        }
    };

    private NumberPicker.OnValueChangeListener timeMinuteSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int i, int i1) {

            // Clamps to 59 so withMinuteOfHour never receives an out-of-range value.
            if (i1 >= 60) {
                i1 = 59;
            }

            if (getUpdatedTaskEvent().hasValidTime()) {
                getUpdatedTaskEvent().setTime(getUpdatedTaskEvent().getTime().withMinuteOfHour(i1).withSecondOfMinute(0));
            } else {
                getUpdatedTaskEvent().setTime(new LocalTime(0L, DateTimeZone.UTC).withHourOfDay(0).withMinuteOfHour(i1).withSecondOfMinute(0));
            }

            updateView(true);
        }
    };

    private NumberPicker.OnValueChangeListener offsetMinuteSelectListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

            // Converts the index to signed minutes, e.g. index 30 gives (30 - 24) * 5 = +30 and
            // index 18 gives -30.
            int movement = offsetPickerValueToOffsetInMinutes(newVal);

            // The offset is written only if the event already has a valid offset; otherwise it is
            // reset to 0.
            if (getUpdatedTaskEvent().hasValidOffset()) {
                getUpdatedTaskEvent().setOffset(movement);
            } else {
                getUpdatedTaskEvent().setOffset(0);
            }

            updateView(true);
        }
    };

    @Override
    protected void updateView(boolean animate, int delay) {
        super.updateView(animate, delay);

        // The type picker and the pager are touched only when the event type differs from the
        // snapshot, or when there is no snapshot yet. The pickers and header are refreshed on
        // every call.
        if (updatedTaskEvent != null) {
            int pageNumber = 0;
            EventEnum updatedEvent = updatedTaskEvent.getEvent();

            if (currentTaskEvent == null || currentTaskEvent.getEvent() != updatedTaskEvent.getEvent()) {
                switch (updatedEvent) {
                    case time:
                        typePicker.setValue(0); // time
                        pageNumber = 0;
                        break;
                    // An unknown event is shown as sunset, on the offset page.
                    case unknown:
                    case sunset:
                        typePicker.setValue(2); // sunset
                        pageNumber = 1;
                        break;
                    case sunrise:
                        typePicker.setValue(1); // sunrise
                        pageNumber = 1;
                        break;
                    default:
                        pageNumber = 1;
                        break;
                }

                flipper.setCurrentItem(pageNumber);
            }

            updateTimeSchedule();

            // Taken after the refresh so that the next call compares against the state that is now
            // shown; a deep clone keeps later in-place edits from reaching the snapshot.
            currentTaskEvent = ScheduleTaskEvent.deepClone(updatedTaskEvent);
        }

    }

    private void updateTimeSchedule() {
        // A valid time takes precedence, so the offset branch runs only for events without one.
        if (updatedTaskEvent.hasValidTime()) {

            hourPicker.setValue(updatedTaskEvent.getTime().getHourOfDay());
            minutePicker.setValue(updatedTaskEvent.getTime().getMinuteOfHour());
            headerSubtitle.setText(getString(R.string.time_selection_title, updatedTaskEvent.getTime().toString("HH:mm")));

        } else if (updatedTaskEvent.hasValidOffset()) {
            // Index is derived from minutes, e.g. -15 gives -15 / 5 + 24 = 21, whose label is
            // "-15".
            offsetMinutePicker.setValue(minutesToOffsetPickerValue(updatedTaskEvent.getOffset()));

            int timeOffset = updatedTaskEvent.getOffset();
            if (timeOffset == 0) {
                headerSubtitle.setText(getString(R.string.time_selection_title, updatedTaskEvent.getEvent().getTypeString()));
            } else {
                // This local shadows the timeStatus field only inside this block; the header title
                // below still uses the field.
                String timeStatus = getString((timeOffset < 0) ? R.string.before : R.string.after);
                headerSubtitle.setText(getString(R.string.offset_selection_title, Math.abs(timeOffset), timeStatus, updatedTaskEvent.getEvent().getTypeString()));
            }
        }

        // Title and description are set on every refresh, whichever branch ran above.
        headerTitle.setText(timeStatus);
        headerDescription.setText(getString(R.string.time_selection_subtext, timeStatus.toLowerCase()));
    }

    /**
     * Two fixed pages: page 0 holds the hour/minute row and page 1 holds the offset row.
     */
    class WizardPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            int layoutId = 0;

            switch (position) {
                case 0:
                    layoutId = R.id.timestampHolder;
                    break;
                case 1:
                    layoutId = R.id.offSetRow;
                    break;
                default:  break;
            }

            // The returned object is the page view itself, which is why isViewFromObject compares
            // by identity.
            return view.findViewById(layoutId);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Integer division truncates toward zero, so -7 minutes gives -1 + 24 = 23, which is the -5
     * label.
     */
    private int minutesToOffsetPickerValue(int offsetInMinutes) {
        // Every 5 minutes
        return Math.abs((offsetInMinutes / 5) + 24);
    }

    private int offsetPickerValueToOffsetInMinutes(int offsetPickerValue) {
        // Inverse of minutesToOffsetPickerValue for multiples of 5: index 24 gives 0 and index 48
        // gives +120.
        return (offsetPickerValue - 24) * 5;
    }

    private View.OnClickListener closeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    private View.OnClickListener setTimeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Before reporting, it fills whichever part is missing: an event without a valid time
            // gets midnight. Only an event that has a time but no valid offset gets offset 0.
            if ((getUpdatedTaskEvent() != null && !getUpdatedTaskEvent().hasValidTime())) {
                getUpdatedTaskEvent().setTime(new LocalTime(0L, DateTimeZone.UTC).withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0));
            } else {
                if ((getUpdatedTaskEvent() != null && !getUpdatedTaskEvent().hasValidOffset())) {
                    getUpdatedTaskEvent().setOffset(0);
                }
            }

            if (getOnTimeScheduleChangedCallback() != null) {
                // The callback receives the same object the listeners edited, not a copy.
                getOnTimeScheduleChangedCallback().onTimeScheduleChanged(getUpdatedTaskEvent());
            }

            dismiss();
        }
    };

    public OnTimeScheduleChangedCallback getOnTimeScheduleChangedCallback() {
        return onTimeScheduleChangedCallback;
    }

    public void setOnTimeScheduleChangedCallback(OnTimeScheduleChangedCallback onTimeScheduleChangedCallback) {
        this.onTimeScheduleChangedCallback = onTimeScheduleChangedCallback;
    }

    public ScheduleTaskEvent getUpdatedTaskEvent() {
        return updatedTaskEvent;
    }

    public void setUpdatedTaskEvent(ScheduleTaskEvent updatedTaskEvent) {
        this.updatedTaskEvent = updatedTaskEvent;
    }

    public class EventSelectionMap extends HashMap<Integer, EventEnum> {

        /**
         * Returned by get for any key not put in the constructor, for example a picker index above
         * 2.
         */
        protected EventEnum defaultValue = EventEnum.unknown;

        public EventSelectionMap() {
            this.put(0, EventEnum.time);
            this.put(1, EventEnum.sunrise);
            this.put(2, EventEnum.sunset);
        }

        @Override
        public EventEnum get(Object key) {

            // The containsKey check lets a missing key fall back to defaultValue instead of
            // returning null.
            if (this.containsKey(key)) {
                return super.get(key);
            }

            return defaultValue;
        }
    }

    public class EventValuesMap extends HashMap<EventEnum, Integer> {

        /**
         * Fallback highest index for events not listed, giving a 0–59 range like the time picker.
         */
        protected Integer defaultValue = 59;

        public EventValuesMap() {
            this.put(EventEnum.time, 59);
            this.put(EventEnum.sunrise, 48);
            this.put(EventEnum.sunset, 48);
        }

        @Override
        public Integer get(Object key) {

            if (this.containsKey(key)) {
                return super.get(key);
            }

            return defaultValue;
        }

        public String[] getDisplayValuesArray(EventEnum event) {
            // Array length is the highest index plus one, e.g. 48 gives 49 labels for indices
            // 0–48.
            int size = this.get(event) + 1;
            String[] values = new String[size];

            // Offset labels are (index * 5) - 120, e.g. 0 gives "-120", 24 gives "0" and 25 gives
            // "+5"; the "+" prefix is added only above index 24.
            if ((event == EventEnum.sunrise) || (event == EventEnum.sunset)) {
                for (int xa = 0; xa < size; xa++) {
                    values[xa] = ((xa > 24) ? "+" : "") + (((xa * 5) - 120));
                }
            } else {
                for (int xa = 0; xa < size; xa++) {
                    // Plain two-digit labels such as "05", matching the hour picker's formatter.
                    values[xa] = "" + String.format("%02d", xa);
                }
            }

            return values;
        }
    }

    /**
     * Receives the edited event once, when the set button is pressed, just before the dialog
     * dismisses.
     */
    public interface OnTimeScheduleChangedCallback {
        public void onTimeScheduleChanged(ScheduleTaskEvent updatedTaskEvent);
    }
}
