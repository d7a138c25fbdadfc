/*
 * Lets the user set a dehumidifier's target humidity for a schedule task with a circular seek bar.
 * A DehumidifierState comes from the fragment arguments, and onResume pushes its target into the
 * bar. When the user lifts their finger, the bar value is written back into that state. A
 * formatter maps humidity between 30 and 90 percent onto the bar's progress range, rounds back in
 * steps of 5, and builds the percentage label.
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
import nl.daldevio.android.link.library.climate.device.state.DehumidifierState;

public class TargetHumidityScheduleFragment extends OverlayFragment {

	public static final String TAG = "TargetHumidityScheduleFragment";

	private Toolbar toolbar;
	private SwitchableCircularSeekbar dehumidifierSeekBar;
	private DehumidifierState dehumidifierState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Without this argument the state stays null, so updateView does nothing, no touch is
			// stored and the label stays empty.
			dehumidifierState = (DehumidifierState)getArguments().getSerializable("dehumidifier_state_schedule_task");
		}
	}

	@Override
	public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_target_humidity_schedule, container, false);
		toolbar = view.findViewById(R.id.toolbar);
		dehumidifierSeekBar = view.findViewById(R.id.dehumidifierSeekBar);
		dehumidifierSeekBar.setSeekBarListener(seekBarChangeListener);
		dehumidifierSeekBar.setSeekBarValueFormatter(seekBarValueFormatter);
		dehumidifierSeekBar.updateGradientColorProgress(GradientColor.getBlueDarkNavyGradientColor());
		updateToolbarView();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Running updateView here rather than in onCreateView re-applies the stored target every
		// time the fragment comes back to the foreground.
		updateView();
	}

	private void updateToolbarView(){
		if (getActivity() != null) {
			ToolbarHelper.setTitle(toolbar, R.string.set_target_humidity);
			toolbar.setNavigationIcon(R.drawable.ic_chevron_left_vector);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getActivity() != null) {
						getActivity().onBackPressed();
					}
				}
			});
		}
	}

	private void updateView(){
		if (dehumidifierState != null) {
			dehumidifierSeekBar.setEnabled(true, true);
			dehumidifierSeekBar.setChecked(true, true);
			// The bar is forced enabled and checked with its toggle hidden, so the label always
			// takes the percentage branch of convertProgressToDisplayString and never shows the
			// off text.
			dehumidifierSeekBar.setShowToggle(false);
			if (dehumidifierState.getTargetHumidity() != null) {
				dehumidifierSeekBar.setValue(dehumidifierState.getTargetHumidity(), true);
			}
		}
	}

	private CircularGradientSeekBar.OnCircularSeekBarChangeListener seekBarChangeListener = new CircularGradientSeekBar.OnCircularSeekBarChangeListener() {
		@Override
		public void onProgressChanged(CircularGradientSeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && dehumidifierSeekBar.getValue() != null) {
				Log.w(TAG, "---Check progress: " + progress);
			}
		}

		@Override
		public void onStartTrackingTouch(CircularGradientSeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(CircularGradientSeekBar seekBar) {

			// The value is saved only when the touch ends, so only the final position is stored.
			// intValue drops any fraction.
			if (dehumidifierState != null && dehumidifierSeekBar.getValue() != null) {
				dehumidifierState.setTargetHumidity(dehumidifierSeekBar.getValue().intValue());
				Log.w(TAG, "Check TargetHumidity: " + dehumidifierState.getTargetHumidity() + "%");
			}
		}
	};

	private SeekBarValueFormatter seekBarValueFormatter = new SeekBarValueFormatter() {

		@Override
		public int convertValueToProgress(@Nonnull Number value, int max) {
			int newValue;

			/* Clamp the value to the 30-90 range */
			if (value.intValue() < 30) { newValue = 30; }
			else if (value.intValue() > 90) {newValue = 90;}
			else { newValue = value.intValue(); }

			// Progress units per humidity percent across the 60-point span. Example: with
			// getNMax() 120, step is 2, so 55% maps to (55 - 30) * 2 = 50, and 20% is first
			// clamped to 30, giving 0.
			float step = ((float)dehumidifierSeekBar.getNMax() / 60);
			return Math.round((newValue - 30) * step);
		}

		@Override
		public Number convertProgressToValue(int progress, int max) {
			// This is the inverse mapping. Example: with max 120, progress 47 gives 47 / 2 + 30 =
			// 53.5, which rounds to 55.
			Number value = (progress / ((float)max / 60)) + 30;
			return round(value.floatValue(), 5);
		}

		int round(float d, int decimal) {
			// Math.round on a float rounds halves up, so 52.5 becomes 10.5 * 5, then 11 * 5 = 55.
			return Math.round(d/decimal) * decimal;
		}

		@Override
		public int convertDisplayStringToProgress(SwitchableCircularSeekbar seekBar, SpannableString value, int max) {
			return 0;
		}

			@Override
		public SpannableString convertProgressToDisplayString(SwitchableCircularSeekbar seekbar, int progress, int max) {
			SpannableString spannableString;
			// Label cases: a disabled bar shows an empty string, an unchecked bar shows the off
			// text, a present state shows a value such as "55%", and anything else shows empty.
			if(seekbar.isEnabled() == false) {
				spannableString = new SpannableString("");
			} else if (seekbar.isChecked() == false) {
				spannableString = new SpannableString(seekbar.getContext().getString(R.string.state_off));
			} else if (dehumidifierState != null) {
				int value = convertProgressToValue(progress, max).intValue();
				spannableString = new SpannableString(value + "%");
				// For "55%" (length 3), the first span enlarges the digits at indexes 0 to 2 by
				// 1.4 and the second shrinks the "%" at indexes 2 to 3 by 0.7.
				spannableString.setSpan(new RelativeSizeSpan(1.4f), 0, spannableString.length() - 1, 0);
				spannableString.setSpan(new RelativeSizeSpan(0.7f), String.valueOf(value).length(), spannableString.length(), 0);
				// Logs when the bar reads zero progress while the state already holds a target.
				if (progress == 0 && dehumidifierState.getTargetHumidity() != null){
					Log.w(TAG, "Check Progress: " + progress + ", spannableString: " + spannableString + ", TargetHumidity: " + dehumidifierState.getTargetHumidity());
				}
			} else {
				spannableString = new SpannableString("");
			}

			return spannableString;
		}
	};

}
