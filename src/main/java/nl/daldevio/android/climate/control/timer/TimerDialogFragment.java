/*
 * Lets the user start or stop a countdown timer on a climate device from a dialog. When the
 * device's state has no timer, an hour picker and a subtitle with the expected end time are shown.
 * When a timer is running, the remaining value and a stop button are shown instead. Pressing the
 * button writes the new timer into the device state and reports the change through the callback.
 * Heaters may first show a safety confirmation dialog. While the dialog is resumed, a broadcast
 * receiver refreshes the end time as the clock or time zone changes.
 */
package nl.daldevio.android.climate.control.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.afollestad.materialdialogs.MaterialDialog;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.control.base.DeviceChangedCallBack;
import nl.daldevio.android.climate.fragment.BaseDialogFragment;
import nl.daldevio.android.climate.ui.pager.VerticalViewPager;
import nl.daldevio.android.climate.util.DialogUtil;
import nl.daldevio.android.climate.util.TimerUtilKt;
import nl.daldevio.android.hw.ui.view.numberpicker.HwMaterialNumberPicker;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.ClimateState;
import nl.daldevio.android.link.library.climate.device.types.Airconditioner;
import nl.daldevio.android.link.library.climate.device.types.Dehumidifier;
import nl.daldevio.android.link.library.climate.device.types.Fan;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

import org.joda.time.DateTime;

public class TimerDialogFragment extends BaseDialogFragment
{
  public static final String TAG        = "TimerDialogFragment";
  /**
   * Minutes of the running timer, where 0 means none; it decides which of the two layouts
   * updateView shows.
   */
  private int                timerDevice;
  private TextView           timerValue, timerSubTitle;
  private VerticalViewPager  viewTimerFlipper;
  private ClimateDevice      device;
  private ImageView          closeButton;
  private HwMaterialNumberPicker hourPicker;
  private MaterialDialog messageDialog;
  private Button timerButton;
  /**
   * Kept so the pager adapter can hand out a child of this layout as its page.
   */
  private View         view;
  private DeviceChangedCallBack deviceChangedCallback;

  /**
   * Device and callback live only in fields, so a copy recreated by the system has neither and
   * setTimerAction then does nothing.
   */
  public static TimerDialogFragment newInstance(ClimateDevice device, DeviceChangedCallBack deviceChangedCallback)
  {
    TimerDialogFragment fragment = new TimerDialogFragment();
    fragment.setDevice(device);
    fragment.setDeviceChangedCallback(deviceChangedCallback);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    view = inflater.inflate(R.layout.fragment_timer_card_dialog, container, false);
    int transparent = inflater.getContext().getResources().getColor(R.color.transparent);
    timerSubTitle = (TextView) view.findViewById(R.id.headerDescription);
    timerValue = (TextView) view.findViewById(R.id.timerValue);
    closeButton = (ImageView) view.findViewById(R.id.closeButton);
    timerButton = (Button) view.findViewById(R.id.timerButton);
    hourPicker = (HwMaterialNumberPicker) view.findViewById(R.id.hourPicker);
    // Fans step in half hours and start at index 0, which means 30 minutes; other devices step in
    // whole hours from 1 to 24.
    if(getDevice() instanceof Fan)
    {
      hourPicker.setMinValue(0);
      hourPicker.setMaxValue(15);
      hourPicker.setValue(0);
    }
    else
    {
      hourPicker.setMinValue(1);
      hourPicker.setMaxValue(24);
      hourPicker.setValue(1);
    }
    hourPicker.setBackgroundColor(transparent);
    hourPicker.setWrapSelectorWheel(false);
    hourPicker.setFormatter(new NumberPicker.Formatter()
    {
      @Override public String format(int value)
      {
        // Labels show the duration rather than the index: on a fan, index 3 gives 120 minutes,
        // shown as "2:00".
        return TimerUtilKt.toTimerString(convertPickerToMinute(value), "H:mm");
      }
    });
    hourPicker.setOnValueChangedListener(hourPickerListener);

    viewTimerFlipper = (VerticalViewPager) view.findViewById(R.id.viewTimerFlipper);
    viewTimerFlipper.setAdapter(new WizardPagerAdapterFrom());
    // Disabled so the single page cannot be swiped.
    viewTimerFlipper.setEnabled(false);

    timerButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // A running timer is always stopped without the safety check; only starting one on a
        // heater can ask for confirmation.
        if(timerDevice != 0)
        {
          setTimerAction();
        }
        else if(getDevice() != null && (getDevice().getType().equals(AuthGatewayTypeEnum.Heater) || getDevice().getType().equals(AuthGatewayTypeEnum.InfraredHeater)))
        {
          if(isTurnOnWarning())
          {
            showSafetyDialog();
          }
          else
          {
            setTimerAction();
          }
        }
        else
        {
          setTimerAction();
        }
      }
    });
    closeButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        dismiss();
      }
    });

    // Read last, once the device is known; the layout itself is first filled in by updateView from
    // onResume.
    timerDevice = getDevice() != null && getDevice().getState() != null && getDevice().getState().getTimer() != null ? getDevice().getState().getTimer() : 0;

    return view;
  }

  private NumberPicker.OnValueChangeListener hourPickerListener = new NumberPicker.OnValueChangeListener()
  {
    @Override public void onValueChange(NumberPicker picker, int oldVal, int newVal)
    {
      updateView();
    }
  };

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    //Do no allow close when clicking on dialog.
    view.setOnClickListener(null);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Besides the clock actions, the filter also takes the server sync broadcast, which onReceive
    // ignores.
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_TIME_TICK);
    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    filter.addAction(Intent.ACTION_TIME_CHANGED);
    filter.addAction("server_sync_result");

    if(getActivity() != null)
      getActivity().registerReceiver(timeChangedReceiver, filter);
    updateView();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    if(getActivity() != null)
      getActivity().unregisterReceiver(timeChangedReceiver);
    if(messageDialog != null)
    {
      // Closes any open safety dialog so it does not stay on screen after this fragment pauses.
      messageDialog.dismiss();
    }
  }

  private void updateView()
  {
    if(timerDevice != 0)
    {
      viewTimerFlipper.setVisibility(View.INVISIBLE);
      timerValue.setVisibility(View.VISIBLE);
      timerValue.setText(TimerUtilKt.toTimerString(timerDevice));
      timerButton.setText(R.string.timer_stop_value_button);
      timerSubTitle.setVisibility(View.INVISIBLE);
    }
    else
    {
      viewTimerFlipper.setVisibility(View.VISIBLE);
      timerValue.setVisibility(View.INVISIBLE);
      timerButton.setText(R.string.timer_set_value_button);
      // The subtitle shows when the currently picked duration would end.
      updateTimerSubTitle(convertPickerToMinute(hourPicker.getValue()));
    }
  }

  private int convertPickerToMinute(int value)
  {
    if(device instanceof Fan)
    {
      // Index 0 maps to 30 minutes and index 15 to 480 minutes, so each fan step adds half an
      // hour.
      return ((value * 30) + 30);
    }
    else
    {
      return value * 60;
    }
  }

  private void updateTimerSubTitle(int minutes)
  {
    DateTime now = new DateTime();
    DateTime inMinutes = now.plusMinutes(minutes);
    String dayText;
    // Comparing day-of-year marks any end time past midnight as tomorrow: at 23:00, adding 120
    // minutes gives 01:00 and "tomorrow". The longest duration, 1440 minutes, always ends on the
    // next day.
    if(now.getDayOfYear() == inMinutes.getDayOfYear())
    {
      dayText = getString(R.string.today);
    }
    else
    {
      dayText = getString(R.string.tomorrow);
    }
    String timestamp = getString(R.string.timer_subtitle, dayText, inMinutes.toString("HH:mm"));
    timerSubTitle.setVisibility(View.VISIBLE);
    timerSubTitle.setText(timestamp);
  }

  /**
   * The pager has a single page, and that page is a child of the already inflated layout, not a
   * newly created view.
   */
  class WizardPagerAdapterFrom extends PagerAdapter
  {
    @Override public Object instantiateItem(ViewGroup collection, int position)
    {
      int resId = 0;
      switch(position)
      {
        case 0:
          resId = R.id.timestampHolder;
          break;
      }
      // Any position other than 0 leaves resId at 0, but getCount allows only position 0.
      return view.findViewById(resId);
    }

    @Override public int getCount()
    {
      return 1;
    }

    @Override public boolean isViewFromObject(View view, Object object)
    {
      return view == object;
    }
  }

  public int getTimerDevice()
  {
    return timerDevice;
  }

  public void setTimerDevice(int timerDevice)
  {
    this.timerDevice = timerDevice;
  }

  public ClimateDevice getDevice()
  {
    return device;
  }

  public void setDevice(ClimateDevice device)
  {
    this.device = device;
  }

  public DeviceChangedCallBack getDeviceChangedCallback()
  {
    return deviceChangedCallback;
  }

  public void setDeviceChangedCallback(DeviceChangedCallBack deviceChangedCallBack)
  {
    this.deviceChangedCallback = deviceChangedCallBack;
  }

  private String getIdentifier()
  {
    // An empty identifier is used when there is none, so it can still serve as a key for the
    // safety-setting lookup.
    return device != null && device.identifier != null ? device.identifier : "";
  }

  private void setTimerAction()
  {
    // A dialog recreated without newInstance has no device to set.
    ClimateState state = getDevice() != null ? getDevice().getState() : null;
    // Returns silently when there is no device or state, leaving both the view and the callback
    // untouched.
    if(state == null)
    {
      return;
    }
    if(timerDevice != 0)
    {
      // Stopping is done by storing 0 in both the field and the device state.
      setTimerDevice(0);
      state.setTimer(getTimerDevice());
    }
    else
    {
      setTimerDevice(convertPickerToMinute(hourPicker.getValue()));
      state.setTimer(getTimerDevice());
      // Starting a timer also switches on every device except dehumidifiers and air conditioners.
      if(!(device instanceof Dehumidifier) && !(device instanceof Airconditioner))
      {
        state.setPowerOn(true);
      }
    }
    // Refreshes the layout first, then passes the changed device to the callback, if one was set.
    updateView();
    if(getDeviceChangedCallback() != null)
    {
      getDeviceChangedCallback().deviceChanged(getDevice());
    }

  }

  private boolean isTurnOnWarning()
  {
    // Devices with no stored setting default to showing the warning.
    if(App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier()) != null)
    {
      return App.getInstance().getSettings().getSafetyToggleStorage().getSafetyToggleMap().get(getIdentifier());
    }
    return true;
  }

  private void showSafetyDialog()
  {
    if(getActivity() != null)
    {
      messageDialog = DialogUtil.INSTANCE.openDialog(getActivity(), R.string.dialog_safety_power_on_heater_title, R.string.dialog_safety_power_on_heater_content, R.string.dialog_yes, R.string.dialog_no,
          new View.OnClickListener()
          {
            @Override public void onClick(View v)
            {
              // Confirming runs the same timer action as a direct press.
              setTimerAction();
            }
          }, new View.OnClickListener()
      {
        @Override public void onClick(View v)
        {
          // The no button closes only the safety dialog; the timer dialog stays open.
          messageDialog.dismiss();
        }
      }, false);
      messageDialog.show();
    }
  }

  private final BroadcastReceiver timeChangedReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if(action != null && (action.equals(Intent.ACTION_TIME_TICK) || action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)))
      {
        // Refresh the expected end time while no timer is running.
        if(timerDevice == 0)
        {
          updateTimerSubTitle(convertPickerToMinute(hourPicker.getValue()));
        }
      }
    }
  };
}
