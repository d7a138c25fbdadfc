/*
 * Lets the user pick a fan speed for a scheduled heater/fan task on a circular seek bar and writes
 * the chosen value into the HeaterFanState taken from the arguments. The formatter maps raw seek
 * bar progress to whole speed steps starting at 1, and the step size depends on whether the state
 * reports heating. The gradient is chosen when the view is built, and the stored speed is pushed
 * into the bar on each resume.
 */
package nl.daldevio.android.climate.settings.schedule.task.fragment;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import javax.annotation.Nonnull;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.climate.ui.gradient.GradientColor;
import nl.daldevio.android.hw.ui.view.seekbar.CircularGradientSeekBar;
import nl.daldevio.android.hw.ui.view.switchablecircularseekbar.SeekBarValueFormatter;
import nl.daldevio.android.hw.ui.view.switchablecircularseekbar.SwitchableCircularSeekbar;
import nl.daldevio.android.link.library.climate.device.state.HeaterFanState;

public class FanSpeedScheduleFragment extends OverlayFragment {

    public static final String TAG = FanSpeedScheduleFragment.class.getSimpleName();
    private HeaterFanState heaterFanState;
    private SwitchableCircularSeekbar circularSeekBar;
    private Toolbar toolbar;

    /**
     * Progress changes are only logged; the state is updated once the drag ends, in
     * onStopTrackingTouch.
     */
    private CircularGradientSeekBar.OnCircularSeekBarChangeListener seekBarChangeListener = new CircularGradientSeekBar.OnCircularSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(CircularGradientSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && circularSeekBar.getValue() != null) {
                Log.v(TAG, "---Check progress: " + progress);
            }
        }

        @Override
        public void onStartTrackingTouch(CircularGradientSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(CircularGradientSeekBar seekBar) {
            if (heaterFanState != null && circularSeekBar.getValue() != null) {
                // intValue() drops any fractional part, so the state receives a whole speed.
                heaterFanState.setFanSpeed(circularSeekBar.getValue().intValue());
                Log.v(TAG, "Check Fan Speed: " + heaterFanState.getFanSpeed());
            }
        }
    };

    private SeekBarValueFormatter seekBarValueFormatter = new SeekBarValueFormatter() {

        @Override
        public int convertValueToProgress(Number value, int max) {
            // It reads the bar's getNMax() rather than the max argument. Speed 1 maps to progress
            // 0. Example with getNMax() 90 while heating: the divider is 90 / 3 = 30, so speed 3
            // gives (3 - 1) × 30 = 60. When not heating the divider is 90 / 9 = 10, so speed 3
            // gives 20.
            float valueProportion = value.intValue() - 1F;
            // Heating splits the range into 3 steps (speeds 1 to 4), otherwise 9 steps (speeds 1
            // to 10).
            float divider = circularSeekBar.getNMax() / (heaterFanState.deviceIsHeating() ? 3F : 9F);
            return Math.round(valueProportion * divider);
        }

        @Override
        public Number convertProgressToValue(int progress, int max) {
            float divider = max / (heaterFanState.deviceIsHeating() ? 3F : 9F);
            float progressProportion = 1F;
            // This inverts the mapping and rounds to the nearest step: with max 90 and not
            // heating, progress 24 gives 24 / 10 + 1 = 3.4, which rounds to 3.
            float value = progress / divider + progressProportion;
            return Math.round(value);
        }

        @Override
        public SpannableString convertProgressToDisplayString(SwitchableCircularSeekbar seekBar, int progress, int max) {
            float divider = max / (heaterFanState.deviceIsHeating() ? 3F : 9F);
            float progressProportion = 1F;
            float value = progress / divider + progressProportion;
            // The label shows the same rounded step as convertProgressToValue, enlarged 1.4 times
            // across the whole string.
            int roundedNumber = Math.round(value);
            SpannableString spannableString = new SpannableString(String.valueOf(roundedNumber));
            spannableString.setSpan(new RelativeSizeSpan(1.4f), 0, spannableString.length(), 0);

            if (progress == 0) {
                Log.v(TAG, "Check Progress: " + progress + ", spannableString: " + spannableString + ", Fan Speed: " + heaterFanState.getFanSpeed());
            }

            return spannableString;
        }

        @Override
        public int convertDisplayStringToProgress(SwitchableCircularSeekbar seekBar, SpannableString s, int backupValue) {
            // Display text is not converted back; any string maps to progress 0.
            return 0;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The heater_fan_state_schedule_task argument is required: onCreateView and the formatter
        // call heaterFanState without a null check, while the listener and updateView skip their
        // work when it is null.
        if (getArguments() != null) {
            heaterFanState = (HeaterFanState) getArguments().getSerializable("heater_fan_state_schedule_task");
        }
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_target_temperature_schedule, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        circularSeekBar = view.findViewById(R.id.heaterSeekBar);
        circularSeekBar.setSeekBarListener(seekBarChangeListener);
        circularSeekBar.setSeekBarValueFormatter(seekBarValueFormatter);

        if (heaterFanState.deviceIsHeating()) {
            // get the Orange gradient color by default
            circularSeekBar.updateGradientColorSeekBar(GradientColor.getOrangeRedGradientColor(), GradientColor.getRedOrangeGradientColor());
        } else {
            // get the green color
            circularSeekBar.updateGradientColorSeekBar(GradientColor.getGreenDarkLightGradientColor(), GradientColor.getGreenLightDarkGradientColor());
        }

        updateToolbarView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so the bar shows the state's current speed, for example after
        // returning from another page.
        updateView();
    }

    private void updateToolbarView() {
        if (getActivity() != null) {
            ToolbarHelper.setTitle(toolbar, R.string.set_fan_speed);

            toolbar.setNavigationIcon(R.drawable.ic_chevron_left_vector);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    private void updateView() {
        if (heaterFanState != null) {
            // The bar is forced enabled and checked with its toggle hidden, so only the speed can
            // be adjusted here.
            circularSeekBar.setEnabled(true, true);
            circularSeekBar.setChecked(true, true);
            circularSeekBar.setShowToggle(false);

            // A null speed leaves the bar where the layout put it.
            if (heaterFanState.getFanSpeed() != null) {
                circularSeekBar.setValue(heaterFanState.getFanSpeed(), true);
            }
        }
    }

}
