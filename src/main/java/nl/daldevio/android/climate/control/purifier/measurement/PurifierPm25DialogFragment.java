/*
 * Read-only dialog that shows a PM2.5 reading on a circular gauge. It works like the humidity
 * dialog, but the seek bar has 170 steps, covering readings from 90 to 260. User drags are snapped
 * back, and the centre text is the integer reading coloured by band. The reading is kept in the
 * fragment's arguments bundle rather than in the saved instance state.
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

public class PurifierPm25DialogFragment extends BaseDialogFragment {
    private static final String TAG = PurifierPm25DialogFragment.class.getSimpleName();
    /**
     * Key under which the reading is stored in the fragment arguments.
     */
    private static final String ARG_VALUE = "value";
    private ImageView closeIcon;
    /**
     * Current reading. setValue mirrors it into the arguments, and onCreateView reads it back from
     * them.
     */
    private int value = 0;
    private int savedProgress = 0;
    private SwitchableCircularSeekbarCustom circle;
    private SwitchableCircularSeekbarCustom seekBar;

    private CircularGradientSeekBarCustom.OnCircularSeekBarChangeListener seekBarChangeListener = new CircularGradientSeekBarCustom.OnCircularSeekBarChangeListener() {
        @Override
        public void onProgressChanged(CircularGradientSeekBarCustom circularGradientSeekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // A user drag is undone by restoring the position computed in updateView. Progress
                // set by code passes through.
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
            // The integer reading itself, e.g. "120", regardless of where the bar is clamped.
            SpannableString contentText = new SpannableString(String.valueOf(value));
            contentText.setSpan(new RelativeSizeSpan(0.35f), 0, contentText.length(), 0);
            int color = R.color.greenFilter;

            // Bands are 90 or below green, 91–175 yellow, 176–259 orange, and 260 or above red.
            // For example, 200 is orange.
            if (value <= 90) {
                color = R.color.greenFilter;
            } else if (value <= 175) {
                color = R.color.yellowFilter;
            } else if (value < 260) {
                color = R.color.orangeFilter;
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

    public static PurifierPm25DialogFragment newInstance(int value) {

        PurifierPm25DialogFragment fragment = new PurifierPm25DialogFragment();
        // The empty bundle must be attached before setValue, because setValue writes into the
        // arguments only when they exist.
        fragment.setArguments(new Bundle());
        fragment.setValue(value);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_purifier_pm25, container, false);
        // Arguments are kept by the fragment across recreation, so the reading is read back from
        // them here. The field value is the fallback.
        if (getArguments() != null) {
            value = getArguments().getInt(ARG_VALUE, value);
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
        // The background circle is drawn full, with its pointer hidden and no title.
        circle.setProgress(circle.getNMax());
        circle.setPointerEnabled(false);
        circle.setTitle("");

        seekBar.updateCircleColor(0);
        seekBar.updatePointerColor(0);
        seekBar.setSeekBarListener(seekBarChangeListener);
        seekBar.setSeekBarValueFormatterCustom(seekBarValueFormatter);
        // 170 steps cover readings 90 through 260.
        seekBar.setNMax(170);

        // Readings below 90 pin the bar to 0, and 260 or above pin it to 170. In between, the
        // progress is the reading minus 90: 150 gives 60.
        if (value < 90) {
            seekBar.setProgress(0);
        } else if (value < 260) {
            seekBar.setProgress(value - 90);
        } else {
            seekBar.setProgress(seekBar.getNMax());
        }

        // Stored so the change listener can restore this position after a user drag.
        savedProgress = seekBar.getProgress();
    }

    public int getValue() {
        return value;
    }

    /**
     * Updates the field and, when arguments are present, the stored copy that onCreateView reads.
     */
    public void setValue(int value) {
        this.value = value;
        if (getArguments() != null) {
            getArguments().putInt(ARG_VALUE, value);
        }
    }
}
