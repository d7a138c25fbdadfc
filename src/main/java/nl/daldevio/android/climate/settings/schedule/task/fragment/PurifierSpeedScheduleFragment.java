/*
 * Lets the user pick a purifier fan speed for a scheduled task on a circular seek bar and writes
 * the result into the PurifierState taken from the arguments. The number of steps comes from the
 * device model: a model string containing the large purifier value gets 3 steps, and anything else
 * gets 2. The formatter converts between raw progress and whole speeds starting at 1 using that
 * step count. onResume loads the stored speed into the bar.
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
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.enums.ClimateModelEnum;
import nl.daldevio.android.link.library.climate.device.state.PurifierState;

public class PurifierSpeedScheduleFragment extends OverlayFragment {

    public static final String TAG = PurifierSpeedScheduleFragment.class.getSimpleName();
    private PurifierState purifierState;
    private ClimateDevice device;
    private SwitchableCircularSeekbar circularSeekBar;
    private Toolbar toolbar;
    /**
     * Step count used by the formatter, set in onCreate; it stays 0 when no arguments were given.
     */
    private float floatNumber;

    /**
     * Progress changes are only logged; the chosen speed is written to the state when the drag
     * ends.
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
            if (purifierState != null && circularSeekBar.getValue() != null) {
                // intValue() drops any fraction, so purifierState gets a whole speed.
                purifierState.setFanSpeed(circularSeekBar.getValue().intValue());
                Log.v(TAG, "Check Speed: " + purifierState.getFanSpeed());
            }
        }
    };

    private SeekBarValueFormatter seekBarValueFormatter = new SeekBarValueFormatter() {

        @Override
        public int convertValueToProgress(Number value, int max) {
            // Speed 1 maps to progress 0. Example with getNMax() 90 and a large model (floatNumber
            // 3): the divider is 30, so speed 2 maps to progress 30. For other models (floatNumber
            // 2) the divider is 45, so speed 2 maps to 45.
            float valueProportion = value.intValue() - 1F;
            float divider = circularSeekBar.getNMax() / floatNumber;
            return Math.round(valueProportion * divider);
        }

        @Override
        public Number convertProgressToValue(int progress, int max) {
            // Rounds to the nearest step: with max 90 and floatNumber 2, progress 60 gives 60 / 45
            // + 1 ≈ 2.33, which rounds to speed 2; progress 90 gives the top speed, 3.
            float divider = max / floatNumber;
            float progressProportion = 1F;
            float value = progress / divider + progressProportion;
            return Math.round(value);
        }

        @Override
        public SpannableString convertProgressToDisplayString(SwitchableCircularSeekbar seekBar, int progress, int max) {
            float divider = max / floatNumber;
            float progressProportion = 1F;
            float value = progress / divider + progressProportion;
            // Uses the same rounding as convertProgressToValue, so the label matches the speed
            // that gets stored.
            int roundedNumber = Math.round(value);
            SpannableString spannableString = new SpannableString(String.valueOf(roundedNumber));
            spannableString.setSpan(new RelativeSizeSpan(1.4f), 0, spannableString.length(), 0);

            if (progress == 0 && purifierState != null) {
                // Only logs at the start position, and only when a state was given.
                Log.v(TAG, "Check Progress: " + progress + ", spannableString: " + spannableString + ", Speed: " + purifierState.getFanSpeed());
            }

            return spannableString;
        }

        @Override
        public int convertDisplayStringToProgress(SwitchableCircularSeekbar seekBar, SpannableString s, int backupValue) {
            // Display text is not parsed back; any string yields progress 0.
            return 0;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Both entries come from the same arguments; the device only feeds the step count
            // below.
            purifierState = (PurifierState) getArguments().getSerializable("purifier_state_schedule_task");
            device = (ClimateDevice) getArguments().getSerializable("save_state_device");
            // A null device or model falls back to 2 steps; contains() matches the enum value
            // anywhere in the model string.
            floatNumber = (device != null && device.getModel() != null && device.getModel().contains(ClimateModelEnum.LargePurifier.getValue()) ? 3F : 2F);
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

        // get the green color
        circularSeekBar.updateGradientColorSeekBar(GradientColor.getGreenDarkLightGradientColor(), GradientColor.getGreenLightDarkGradientColor());

        updateToolbarView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so the bar shows the state's current speed after returning to this
        // page.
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
        // Without a state the bar keeps whatever the layout gives it.
        if (purifierState != null) {
            circularSeekBar.setEnabled(true, true);
            circularSeekBar.setChecked(true, true);
            circularSeekBar.setShowToggle(false);

            // A null speed leaves the bar position unchanged.
            if (purifierState.getFanSpeed() != null) {
                circularSeekBar.setValue(purifierState.getFanSpeed(), true);
            }
        }
    }

}
