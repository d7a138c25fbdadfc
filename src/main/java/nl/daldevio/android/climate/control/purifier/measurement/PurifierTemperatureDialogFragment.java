/*
 * Shows a read-only dial with a purifier's measured temperature and a close icon. The value comes
 * in through newInstance and is mirrored into the argument bundle, so onCreateView can read it
 * back after the fragment is recreated. updateView turns the value into a position on a seven-step
 * ring and records that position. The seek bar listener puts the ring back to that position
 * whenever the user drags it. The formatter builds the centre text from the raw value and colours
 * it by temperature band.
 */
package nl.daldevio.android.climate.control.purifier.measurement;

import android.graphics.Color;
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

public class PurifierTemperatureDialogFragment extends BaseDialogFragment
{
  private static final String  TAG           = "PurifierTemperatureDialogFragment";
  /**
   * Bundle key under which setValue stores the temperature and onCreateView reads it back.
   */
  private static final String  ARG_VALUE     = "value";
  private        float                                    value           = 0.0f;
  private SwitchableCircularSeekbarCustom                 axisCircle;
  private SwitchableCircularSeekbarCustom seekBar;
  private ImageView                                       closeIcon;
  /**
   * Ring position worked out in updateView; user drags are reset to it.
   */
  private int savedProgress = 0;

  public static PurifierTemperatureDialogFragment newInstance(float value)
  {
    // setArguments must run before setValue, because setValue only writes into the bundle when one
    // is already attached.
    PurifierTemperatureDialogFragment fragment = new PurifierTemperatureDialogFragment();
    fragment.setArguments(new Bundle());
    fragment.setValue(value);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Bundle args = getArguments();
    // Without a stored value, the field keeps whatever setValue or its default of 0 gave it.
    if(args != null && args.containsKey(ARG_VALUE))
    {
      value = args.getFloat(ARG_VALUE);
    }
    View view = inflater.inflate(R.layout.fragment_dialog_purifier_temperature, container, false);

    closeIcon = view.findViewById(R.id.closeIcon);
    axisCircle = view.findViewById(R.id.circle);
    seekBar = view.findViewById(R.id.seekBar);

    updateView();

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    //Do no allow close when clicking on dialog.
    view.setOnClickListener(null);
  }

  private void updateView()
  {
    closeIcon.setOnClickListener(closeIconListener);

    // The second circle is drawn full and without a pointer, as a fixed background track behind
    // the value ring.
    axisCircle.setProgress(axisCircle.getNMax());
    axisCircle.setPointerEnabled(false);
    axisCircle.setTitle("");

    // The value ring's own circle and pointer are transparent, so only its progress arc shows over
    // the background track.
    seekBar.updateCircleColor(Color.TRANSPARENT);
    seekBar.updatePointerColor(Color.TRANSPARENT);
    seekBar.setSeekBarListener(seekBarChangeListener);
    seekBar.setSeekBarValueFormatterCustom(seekBarValueFormatter);
    // Seven steps cover 18 up to 25 degrees, one step per degree: 21.6 is cast to 21 and gives
    // progress 3, and anything from 25 up fills the ring.
    seekBar.setNMax(7);
    if(value < 18)
    {
      seekBar.setProgress(0);
    }
    else if(value < 25)
    {
      seekBar.setProgress((int) value - 18);
    }
    else
    {
      seekBar.setProgress(seekBar.getNMax());
    }
    // Must be read after setProgress, since this is the position the change listener restores.
    savedProgress = seekBar.getProgress();

  }

  private CircularGradientSeekBarCustom.OnCircularSeekBarChangeListener seekBarChangeListener = new CircularGradientSeekBarCustom.OnCircularSeekBarChangeListener()
  {
    @Override public void onProgressChanged(CircularGradientSeekBarCustom seekBar, int progress, boolean fromUser)
    {
      // Only user changes are undone; programmatic setProgress calls pass through, so the restore
      // call does not trigger itself again.
      if(fromUser)
      {
        PurifierTemperatureDialogFragment.this.seekBar.setProgress(savedProgress);
      }
    }

    @Override public void onStartTrackingTouch(CircularGradientSeekBarCustom seekBar)
    {

    }

    @Override public void onStopTrackingTouch(CircularGradientSeekBarCustom seekBar)
    {


    }
  };

  private SeekBarValueFormatterCustom seekBarValueFormatter = new SeekBarValueFormatterCustom()
  {
    @Override public Number convertProgressToValue(int progress, int nMax)
    {
      return 0;
    }

    @Override public SpannableString convertProgressToDisplayString(SwitchableCircularSeekbarCustom bar, int progress, int nMax)
    {
      // The text comes from the stored value, not from the progress argument, so decimals such as
      // 21.6 still show, at 35% of the normal size.
      SpannableString valueText = new SpannableString(String.valueOf(value));
      valueText.setSpan(new RelativeSizeSpan(0.35f), 0, valueText.length(), 0);
      final int id;
      // Colour bands are up to 18 blue, below 25 green, and otherwise orange: 18.0 is blue and
      // 24.9 is green.
      if(value <= 18)
      {
        id = R.color.blueFilter;
      }
      else if(value < 25)
      {
        id = R.color.greenFilter;
      }
      else
      {
        id = R.color.orangeFilter;
      }
      valueText.setSpan(new ForegroundColorSpan(getResources().getColor(id)), 0, valueText.length(), 0);

      return valueText;
    }

    @Override public int convertDisplayStringToProgress(SwitchableCircularSeekbarCustom bar, SpannableString value, int nMax)
    {
      return 0;
    }

    @Override public int convertValueToProgress(Number value, int nMax)
    {
      return 0;
    }
  };

  /**
   * A listener class for handling when a user clicks the close icon.
   */
  private final View.OnClickListener closeIconListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      dismiss();
    }
  };


  public float getValue()
  {
    return value;
  }

  public void setValue(float value)
  {
    // Updating the field alone would be lost when the fragment is recreated, so the bundle copy is
    // kept in step.
    this.value = value;
    Bundle args = getArguments();
    if(args != null)
    {
      args.putFloat(ARG_VALUE, value);
    }
  }
}
