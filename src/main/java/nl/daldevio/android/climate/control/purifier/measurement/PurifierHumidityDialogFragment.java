/*
 * Read-only dialog that shows a humidity reading on a circular gauge. A background circle is drawn
 * full. The foreground seek bar has 45 steps, covering readings from 25 to 70. Any drag by the
 * user is snapped back, so the gauge only displays. The centre text is the reading itself,
 * coloured by comfort band. The reading is saved in the instance state so it survives recreation.
 */
package nl.daldevio.android.climate.control.purifier.measurement;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.fragment.BaseDialogFragment;
import nl.daldevio.android.hw.ui.view.customseekbar.CircularGradientSeekBarCustom;
import nl.daldevio.android.hw.ui.view.customseekbar.SeekBarValueFormatterCustom;
import nl.daldevio.android.hw.ui.view.customseekbar.SwitchableCircularSeekbarCustom;

public class PurifierHumidityDialogFragment extends BaseDialogFragment {
    private static final String TAG = PurifierHumidityDialogFragment.class.getSimpleName();
    private static final String KEY_VALUE = "value";
    private ImageView closeIcon;
    /**
     * The humidity reading, set through newInstance before the view exists. It is restored from
     * saved state in onCreateView.
     */
    private float value = 0f;
    /**
     * The progress computed in updateView. The change listener returns the bar to it after a user
     * drag.
     */
    private int savedProgress = 0;
    private SwitchableCircularSeekbarCustom circle;
    private SwitchableCircularSeekbarCustom seekBar;

    private CircularGradientSeekBarCustom.OnCircularSeekBarChangeListener seekBarChangeListener = new CircularGradientSeekBarCustom.OnCircularSeekBarChangeListener() {
        @Override
        public void onProgressChanged(CircularGradientSeekBarCustom circularGradientSeekBar, int progress, boolean fromUser) {
            // Only user-made changes are undone. Progress set by code (fromUser false) is left
            // alone.
            if (fromUser) {
                seekBar.setProgress(savedProgress);
            }
        }

        @Override
        public void onStartTrackingTouch(CircularGradientSeekBarCustom seekBar) {
        }

        @Override
        public void onStopTrackingTouch(CircularGradientSeekBarCustom seekBar) {
        }
    };

    private SeekBarValueFormatterCustom seekBarValueFormatter = new SeekBarValueFormatterCustom() {
        @Override
        public Number convertProgressToValue(int progress, int nMax) {
            return 0;
        }

        @Override
        public SpannableString convertProgressToDisplayString(SwitchableCircularSeekbarCustom seekBar, int progress, int nMax) {
            // Shows the stored reading, not the bar progress. So a reading of 80 shows "80.0"
            // while the bar sits at its maximum.
            SpannableString contentText = new SpannableString(String.valueOf(value));
            // Shrinks the text to 35% of its normal size.
            contentText.setSpan(new RelativeSizeSpan(0.35f), 0, contentText.length(), 0);
            int color = R.color.greenFilter;

            // Bands are 25 or below red, under 30 yellow, under 60 green, under 70 yellow, and 70
            // or above red. For example, 29.5 is yellow and 45 is green.
            if (value <= 25) {
                color = R.color.redFilter;
            } else if (value < 30) {
                color = R.color.yellowFilter;
            } else if (value < 60) {
                color = R.color.greenFilter;
            } else if (value < 70) {
                color = R.color.yellowFilter;
            } else {
                color = R.color.redFilter;
            }

            contentText.setSpan(new ForegroundColorSpan(getResources().getColor(color)), 0, contentText.length(), 0);
            return contentText;
        }

        @Override
        public int convertDisplayStringToProgress(SwitchableCircularSeekbarCustom seekBar, SpannableString value, int nMax) {
            return 0;
        }

        @Override
        public int convertValueToProgress(Number value, int nMax) {
            return 0;
        }
    };

    private final View.OnClickListener closeIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public static PurifierHumidityDialogFragment newInstance(float value) {

        PurifierHumidityDialogFragment fragment = new PurifierHumidityDialogFragment();
        fragment.setValue(value);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_purifier_humidity, container, false);
        // After recreation the saved reading wins. Without a saved entry the current field value
        // is kept.
        if (savedInstanceState != null) {
            value = savedInstanceState.getFloat(KEY_VALUE, value);
        }

        closeIcon = (ImageView) view.findViewById(R.id.closeIcon);
        circle = (SwitchableCircularSeekbarCustom) view.findViewById(R.id.circle);
        seekBar = (SwitchableCircularSeekbarCustom) view.findViewById(R.id.seekBar);

        updateView();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(null);
    }


    private void updateView() {
        closeIcon.setOnClickListener(closeIconListener);
        // The background circle is filled to its own maximum, with no pointer and an empty title.
        circle.setProgress(circle.getNMax());
        circle.setPointerEnabled(false);
        circle.setTitle("");

        seekBar.updateCircleColor(0);
        seekBar.updatePointerColor(0);
        seekBar.setSeekBarListener(seekBarChangeListener);
        seekBar.setSeekBarValueFormatterCustom(seekBarValueFormatter);
        // 45 steps cover readings 25 through 70.
        seekBar.setNMax(45);

        // Readings below 25 pin the bar to 0, and 70 or above pin it to 45. In between, the
        // reading is truncated before subtracting: 47.8 becomes 47 − 25 = 22.
        if (value < 25) {
            seekBar.setProgress(0);
        } else if (value < 70) {
            seekBar.setProgress((int) value - 25);
        } else {
            seekBar.setProgress(seekBar.getNMax());
        }

        // Stored so the change listener can restore this position.
        savedProgress = seekBar.getProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the reading so onCreateView can restore it after recreation.
        outState.putFloat(KEY_VALUE, value);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
