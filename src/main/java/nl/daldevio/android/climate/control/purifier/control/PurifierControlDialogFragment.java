/*
 * Shows a dialog that controls one air purifier. It inflates a small or large layout depending on
 * the device model and paints the device's state onto the lock, power, light, mode, fan-speed and
 * night-light controls. Each user action deep-clones the held device, changes one field on the
 * clone, updates the UI at once and hands the original and the clone to the host activity as a
 * patch. While resumed, a local broadcast receiver handles connection and state events, and each
 * state event reloads the device by identifier and repaints everything. A flag tracks whether the
 * light sub-menu is open, and while it is open most other buttons only close it.
 */
package nl.daldevio.android.climate.control.purifier.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Objects;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.control.base.ClimateStateUpdate;
import nl.daldevio.android.climate.control.purifier.adapter.NightlightAdapter;
import nl.daldevio.android.climate.fragment.BaseDialogFragment;
import nl.daldevio.android.climate.websocket.message.WebSocketResponse;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.climate.device.enums.AqLight;
import nl.daldevio.android.link.library.climate.device.enums.ClimateModelEnum;
import nl.daldevio.android.link.library.climate.device.enums.NightLight;
import nl.daldevio.android.link.library.climate.device.enums.PurifierMode;
import nl.daldevio.android.link.library.climate.device.types.Purifier;

public class PurifierControlDialogFragment extends BaseDialogFragment {

  private static final String TAG = "PurifierControlDialogFragment";

  private Context context;
  /**
   * Host activity cast in onAttach; sendDevicePatch forwards patches through it, and it stays null
   * until the fragment is attached.
   */
  private ClimateStateUpdate<Purifier> stateUpdate;

  private ImageView closeIcon;

  private TextView speedValue;
  private View nightLightLayout;
  private View speedLayout;
  private SeekBar speedSeekBar;

  private TextView lockTitle;
  private TextView powerTitle;
  private TextView lightTitle;
  private ImageView lockIcon;
  private ImageView lightIcon;
  private View lockButton;
  private View powerButton;
  private View lightLayout;
  private View lightButton;
  private View lightOnButton;
  private View lightBreatheButton;

  private View manualLayout;
  private View manualButton;
  private View autoLayout;
  private View autoButton;
  private View sleepLayout;
  private View sleepButton;

  /**
   * The snap helper and the layout manager are shared by the night-light list and its scroll
   * listener, which uses both to find which item the list snapped to.
   */
  private PagerSnapHelper snapHelper = new PagerSnapHelper();
  private LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
  private RecyclerView nightLightView;
  private NightlightAdapter nightLightAdapter;
  /**
   * Set by newInstance and replaced on every state broadcast; handlers only change deep clones of
   * it, so it stays the unchanged base that each patch is diffed against.
   */
  private Purifier device;

  /**
   * True while the light on/breathe sub-buttons are shown; closeSelectedLight clears it, which
   * includes every repaint.
   */
  private boolean isSelectedLight;

  /**
   * The device is set before the view is created, so onCreateView can pick the layout and paint
   * its state.
   */
  public static PurifierControlDialogFragment newInstance(Purifier device) {

    PurifierControlDialogFragment fragment = new PurifierControlDialogFragment();
    fragment.setDevice(device);

    return fragment;
  }

  /**
   * Both onAttach overloads perform the same cast, so stateUpdate is set whichever one the
   * framework calls; a host without ClimateStateUpdate fails here with a ClassCastException.
   */
  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      stateUpdate = (ClimateStateUpdate) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + "Activity must implement ClimateStateUpdate");
    }
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    try {
      stateUpdate = (ClimateStateUpdate) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + "Context must implement ClimateStateUpdate");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // The small layout is inflated first and replaced by the large one when the model matches;
    // every ID looked up below must exist in both layouts, because the results are cast and used
    // without null checks.
    View view = inflater.inflate(R.layout.fragment_dialog_purifier_control_small, container, false);
    if (isLargeModel(device)) {
      view = inflater.inflate(R.layout.fragment_dialog_purifier_control_large, container, false);
    }
    // Saved for toasts and for registering the receiver in onResume and onPause, so those calls
    // rely on this method having run first.
    context = view.getContext();

    closeIcon = (ImageView) view.findViewById(R.id.closeIcon);

    speedLayout = view.findViewById(R.id.speedLayout);
    speedValue = (TextView) view.findViewById(R.id.speedValue);
    speedSeekBar = (SeekBar) view.findViewById(R.id.speedSeekBar);

    nightLightLayout = view.findViewById(R.id.nightLightLayout);
    nightLightView = (RecyclerView) view.findViewById(R.id.nightLightView);
    // Horizontal list that snaps one item at a time; the scroll listener reports the snapped
    // position once scrolling stops, and the list starts at position 0, the Off entry.
    nightLightView.setLayoutManager(layoutManager);
    nightLightView.addOnScrollListener(nightLightListener);
    snapHelper.attachToRecyclerView(nightLightView);
    nightLightAdapter = new NightlightAdapter(adapterListener);
    nightLightView.setAdapter(nightLightAdapter);
    nightLightView.smoothScrollToPosition(0);

    lockTitle = (TextView) view.findViewById(R.id.lockTitle);
    lockIcon = (ImageView) view.findViewById(R.id.lockIcon);
    lockButton = view.findViewById(R.id.lockButton);

    powerTitle = (TextView) view.findViewById(R.id.powerTitle);
    powerButton = view.findViewById(R.id.powerButton);

    lightLayout = view.findViewById(R.id.lightLayout);
    lightTitle = (TextView) view.findViewById(R.id.lightTitle);
    lightIcon = (ImageView) view.findViewById(R.id.lightIcon);
    lightButton = view.findViewById(R.id.lightButton);
    lightOnButton = view.findViewById(R.id.lightOnButton);
    lightBreatheButton = view.findViewById(R.id.lightBreatheButton);

    manualLayout = view.findViewById(R.id.manualLayout);
    manualButton = view.findViewById(R.id.manualButton);
    autoLayout = view.findViewById(R.id.autoLayout);
    autoButton = view.findViewById(R.id.autoButton);
    sleepLayout = view.findViewById(R.id.sleepLayout);
    sleepButton = view.findViewById(R.id.sleepButton);

    closeIcon.setOnClickListener(closeIconListener);
    // The thumb is hidden by mutating its drawable first, so the alpha change stays on this seek
    // bar's own copy.
    speedSeekBar.getThumb().mutate().setAlpha(0);
    speedSeekBar.setOnSeekBarChangeListener(speedSeekBarListener);
    lockButton.setOnClickListener(lockButtonListener);
    powerButton.setOnClickListener(powerButtonListener);
    lightButton.setOnClickListener(lightButtonListener);
    lightOnButton.setOnClickListener(lightOnListener);
    lightBreatheButton.setOnClickListener(lightBreatheListener);
    manualButton.setOnClickListener(manualButtonListener);
    autoButton.setOnClickListener(autoButtonListener);
    sleepButton.setOnClickListener(sleepButtonListener);

    // Paints the current state before the view is shown; with a null device or state nothing is
    // painted and the layout defaults remain.
    updateView(device);

    return view;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Passing null still marks the root view clickable, so taps on the dialog background are
    // consumed by it.
    view.setOnClickListener(null);
  }

  @Override public void onResume() {
    super.onResume();
    // Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
    // dialog is in the foreground; the two calls must stay paired.
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.homewizrd.climate.CONNECTED");
    filter.addAction("com.homewizrd.climate.CONNECT_FAILED");
    filter.addAction("com.daldevio.climate.STATE_RECEIVED");
    filter.addAction("com.daldevio.climate.PATCH_STATE_CHANGED");
    LocalBroadcastManager.getInstance(context).registerReceiver(homeFragmentBroadcastReceiver, filter);
  }

  @Override public void onPause() {
    super.onPause();
    LocalBroadcastManager.getInstance(context).unregisterReceiver(homeFragmentBroadcastReceiver);
  }

  /**
   * Repaints all controls from the given device and does nothing if it or its state is null. A
   * null fan speed shows as 1, the same floor the seek bar enforces; for example, a fan speed of 3
   * sets progress 3 and the label "3".
   */
  private void updateView(Purifier device) {
    if (deviceIsAvailable(device)) {
      speedSeekBar.setProgress(device.getState().getFanSpeed() != null ? device.getState().getFanSpeed() : 1);
      speedValue.setText(String.valueOf(speedSeekBar.getProgress()));
      smoothScrollToPosition(device.getState().getNightLight());
      // The lock control is only painted for the large model.
      if (isLargeModel(device)) {
        if (device.getState().deviceIsLock()) {
          locked();
        } else {
          unlocked();
        }
      }

      // Power is painted before the mode buttons, and those mode methods highlight a button only
      // while the held device is powered on.
      if (device.getState().deviceIsPowerOn()) {
        powerOn();
      } else {
        powerOff();
      }

      // An open light sub-menu is closed first because closeSelectedLight resets the light button
      // to unpressed; the switch below then sets the correct pressed state.
      if (isSelectedLight) {
        closeSelectedLight();
      }

      // A null light state is painted as Off.
      switch (device.getState().getAqLight() != null ? device.getState().getAqLight() : AqLight.Off) {
        case FullOn:
          lightOn();
          break;
        case Breathe:
          lightBreathe();
          break;
        case Off:
          lightOff();
          break;
      }

      // A null mode is painted as Manual.
      switch (device.getState().getMode() != null ? device.getState().getMode() : PurifierMode.Manual) {
        case Manual:
          manualMode();
          break;
        case Auto:
          autoMode();
          break;
        case Sleep:
          sleepMode();
          break;
      }
    }
  }

  //// WEBSOCKET EVENTS

  private void onConnected() {
    Toast.makeText(context, "Connected to the server", Toast.LENGTH_SHORT).show();
  }

  /**
   * Shows a generic toast; the error and response read from the broadcast are not displayed.
   */
  private void onConnectFailed(Throwable error, WebSocketResponse response) {
    Toast.makeText(context, "Failed to connect to the server", Toast.LENGTH_SHORT).show();
  }

  //// PREPARE REQUESTS

  private void sendDevicePatch(Purifier device, Purifier cloneDevice) {
    // The patch is the difference between the original device and the changed clone, in that
    // order; it is dropped when the fragment has no activity or the host is not set.
    if (getActivity() != null && stateUpdate != null) {
      stateUpdate.sendDevicePatch(device, LibObjectMapper.createPatch(device, cloneDevice));
    }
  }

  //// HELPERS

  private final BroadcastReceiver homeFragmentBroadcastReceiver = new BroadcastReceiver() {
    // Broadcasts arriving while the fragment is detached are ignored.
    @Override public void onReceive(Context context, Intent intent) {
      if (intent.getAction() != null && getActivity() != null) {
        switch (intent.getAction()) {
          case "com.homewizrd.climate.CONNECTED":
            onConnected();
            break;

          case "com.homewizrd.climate.CONNECT_FAILED":
            // The extras are read as Serializable and cast to their expected types.
            onConnectFailed((Throwable) intent.getSerializableExtra("error"),
                (WebSocketResponse) intent.getSerializableExtra("response"));
            break;

          case "com.daldevio.climate.STATE_RECEIVED":
            // The device is fetched again from the app's data source by identifier; if the lookup
            // yields null, updateView paints nothing.
            device = (Purifier) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
            updateView(device);
            Log.d(TAG, "ACTION_STATE_RECEIVED: " + device);
            break;

          case "com.daldevio.climate.PATCH_STATE_CHANGED":
            device = (Purifier) App.getInstance().getDeviceDataSource().getDevice(getIdentifier());
            updateView(device);
            Log.w(TAG, "---ACTION_PATCH_STATE_CHANGED: " + device);
            break;
        }
      }
    }
  };

  /**
   * Maps a list position to its night-light value, the inverse of smoothScrollToPosition, so it
   * must match the adapter's item order; for example, a snap on the third item gives position 2,
   * which maps to FullOrange. A position outside 0–4 gives null.
   */
  private HashMap<Integer, NightLight> nightLightMap() {
    HashMap<Integer, NightLight> nightLightMap = new HashMap<>();
    nightLightMap.put(0, NightLight.Off);
    nightLightMap.put(1, NightLight.HalfOrange);
    nightLightMap.put(2, NightLight.FullOrange);
    nightLightMap.put(3, NightLight.HalfWhite);
    nightLightMap.put(4, NightLight.FullWhite);

    return nightLightMap;
  }

  /**
   * A null night light is treated as Off and scrolls to position 0.
   */
  private void smoothScrollToPosition(NightLight nightLight) {
    switch (nightLight != null ? nightLight : NightLight.Off) {
      case Off:
        nightLightView.smoothScrollToPosition(0);
        break;
      case HalfOrange:
        nightLightView.smoothScrollToPosition(1);
        break;
      case FullOrange:
        nightLightView.smoothScrollToPosition(2);
        break;
      case HalfWhite:
        nightLightView.smoothScrollToPosition(3);
        break;
      case FullWhite:
        nightLightView.smoothScrollToPosition(4);
        break;
    }
  }

  private void locked() {
    lockTitle.setText(R.string.locked);
    lockIcon.setImageResource(R.drawable.ic_lock_locked);
    lockButton.setBackgroundResource(R.drawable.rectangle_power_button_pressed);
  }

  private void unlocked() {
    lockTitle.setText(R.string.unlocked);
    lockIcon.setImageResource(R.drawable.ic_lock_unlocked);
    lockButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
  }

  /**
   * Shows the speed slider, hides the night-light list, and enables the light and mode buttons at
   * full opacity; powerOff does the reverse, dimming them to 0.6. The lock and power buttons stay
   * clickable in both states.
   */
  private void powerOn() {
    powerTitle.setText(R.string.state_on);
    powerButton.setBackgroundResource(R.drawable.rectangle_power_button_pressed);
    speedLayout.setVisibility(View.VISIBLE);
    nightLightLayout.setVisibility(View.GONE);
    lightButton.setClickable(true);
    manualButton.setClickable(true);
    autoButton.setClickable(true);
    sleepButton.setClickable(true);
    lightLayout.setAlpha(1.0f);
    manualLayout.setAlpha(1.0f);
    autoLayout.setAlpha(1.0f);
    sleepLayout.setAlpha(1.0f);
  }

  private void powerOff() {
    powerTitle.setText(R.string.state_off);
    powerButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
    speedLayout.setVisibility(View.GONE);
    nightLightLayout.setVisibility(View.VISIBLE);
    lightButton.setClickable(false);
    manualButton.setClickable(false);
    autoButton.setClickable(false);
    sleepButton.setClickable(false);
    lightLayout.setAlpha(0.6f);
    manualLayout.setAlpha(0.6f);
    autoLayout.setAlpha(0.6f);
    sleepLayout.setAlpha(0.6f);
  }

  /**
   * Each light painter sets the light, on and breathe backgrounds together, so only the matching
   * button appears pressed.
   */
  private void lightOn() {
    lightTitle.setText(R.string.state_on);
    lightIcon.setImageResource(R.drawable.ic_light_on);
    lightButton.setBackgroundResource(R.drawable.rectangle_power_button_pressed);
    lightOnButton.setBackgroundResource(R.drawable.rectangle_light_on_button_pressed);
    lightBreatheButton.setBackgroundResource(R.drawable.rectangle_light_breathe_button_unpressed);
  }

  private void lightBreathe() {
    lightTitle.setText(R.string.breathe);
    lightIcon.setImageResource(R.drawable.ic_light_breathe);
    lightButton.setBackgroundResource(R.drawable.rectangle_power_button_pressed);
    lightBreatheButton.setBackgroundResource(R.drawable.rectangle_light_breathe_button_pressed);
    lightOnButton.setBackgroundResource(R.drawable.rectangle_light_on_button_unpressed);
  }

  private void lightOff() {
    lightTitle.setText(R.string.state_off);
    lightIcon.setImageResource(R.drawable.ic_light_off);
    lightButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
    lightOnButton.setBackgroundResource(R.drawable.rectangle_light_on_button_unpressed);
    lightBreatheButton.setBackgroundResource(R.drawable.rectangle_light_breathe_button_unpressed);
  }

  /**
   * Opens the light sub-menu. The light button takes the pressed "off" style only when the current
   * light state is exactly Off; a null state or missing device gives the unpressed style.
   */
  private void showSelectedLight() {
    lightIcon.setImageResource(R.drawable.ic_light_off);
    if (deviceIsAvailable(device)
        && device.getState().getAqLight() != null
        && device.getState().getAqLight().equals(AqLight.Off)) {
      lightButton.setBackgroundResource(R.drawable.rectangle_light_off_button_pressed);
    } else {
      lightButton.setBackgroundResource(R.drawable.rectangle_light_off_button_unpressed);
    }
    lightOnButton.setVisibility(View.VISIBLE);
    lightBreatheButton.setVisibility(View.VISIBLE);
  }

  /**
   * Resets the flag and light-button background and hides the sub-buttons without sending
   * anything; callers repaint or patch the light state afterwards where needed.
   */
  private void closeSelectedLight() {
    isSelectedLight = false;
    lightButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
    lightOnButton.setVisibility(View.GONE);
    lightBreatheButton.setVisibility(View.GONE);
  }

  /**
   * The chosen mode button is highlighted only when the held device is available and powered on;
   * the other two are always cleared. autoMode and sleepMode follow the same pattern.
   */
  private void manualMode() {
    if (deviceIsAvailable(device) && device.getState().deviceIsPowerOn()) {
      manualButton.setBackgroundResource(R.drawable.rectangle_power_button_pressed);
    } else {
      manualButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
    }
    autoButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
    sleepButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
  }

  private void autoMode() {
    if (deviceIsAvailable(device) && device.getState().deviceIsPowerOn()) {
      autoButton.setBackgroundResource(R.drawable.rectangle_power_button_pressed);
    } else {
      autoButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
    }
    manualButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
    sleepButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
  }

  private void sleepMode() {
    if (deviceIsAvailable(device) && device.getState().deviceIsPowerOn()) {
      sleepButton.setBackgroundResource(R.drawable.rectangle_power_button_pressed);
    } else {
      sleepButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
    }
    manualButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
    autoButton.setBackgroundResource(R.drawable.rectangle_power_button_unpressed);
  }

  /**
   * A device counts as available when it and its state are both non-null; every handler checks
   * this on its clone before changing anything.
   */
  private boolean deviceIsAvailable(Purifier device) {
    return device != null && device.getState() != null;
  }

  /**
   * The model check is a substring match against the large purifier's model value; a null device
   * or model counts as small.
   */
  private boolean isLargeModel(Purifier device) {
    return device != null
        && device.getModel() != null
        && device.getModel().contains(ClimateModelEnum.LargePurifier.getValue());
  }

  //// LISTENERS

  private final View.OnClickListener closeIconListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      PurifierControlDialogFragment.this.dismiss();
    }
  };

  /**
   * While the light sub-menu is open, a tap only closes it. Otherwise the new lock value is the
   * inverse of the clone's, the UI is switched at once, and the confirmed state arrives later
   * through a state broadcast and repaint.
   */
  private final View.OnClickListener lockButtonListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (isSelectedLight) {
        closeSelectedLight();
      } else {
        Purifier localDevice = Purifier.deepClone(device);
        if (deviceIsAvailable(localDevice)) {
          boolean deviceLock = !localDevice.getState().deviceIsLock();
          if (deviceLock) {
            locked();
          } else {
            unlocked();
          }
          localDevice.getState().setLock(deviceLock);
          sendDevicePatch(device, localDevice);
        }
      }
    }
  };

  /**
   * Same flow as the lock button, toggling power on a clone, which also enables or disables the
   * light and mode controls through powerOn and powerOff.
   */
  private final View.OnClickListener powerButtonListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (isSelectedLight) {
        closeSelectedLight();
      } else {
        Purifier localDevice = Purifier.deepClone(device);
        if (deviceIsAvailable(localDevice)) {
          boolean powerOn = !localDevice.getState().deviceIsPowerOn();
          if (powerOn) {
            powerOn();
          } else {
            powerOff();
          }
          localDevice.getState().setPowerOn(powerOn);
          sendDevicePatch(device, localDevice);
        }
      }
    }
  };

  private final View.OnClickListener lightButtonListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // A first tap opens the sub-menu; a second tap closes it and sends AqLight.Off, so closing
      // the menu this way always turns the light off.
      isSelectedLight = !isSelectedLight;
      if (isSelectedLight) {
        showSelectedLight();
      } else {
        closeSelectedLight();
        Purifier localDevice = Purifier.deepClone(device);
        if (deviceIsAvailable(localDevice)) {
          lightOff();
          localDevice.getState().setAqLight(AqLight.Off);
          sendDevicePatch(device, localDevice);
        }
      }
    }
  };

  private final View.OnClickListener lightOnListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // The sub-menu is closed before the light state is painted, so lightOn's pressed background
      // is not overwritten.
      closeSelectedLight();
      Purifier localDevice = Purifier.deepClone(device);
      if (deviceIsAvailable(localDevice)) {
        lightOn();
        localDevice.getState().setAqLight(AqLight.FullOn);
        sendDevicePatch(device, localDevice);
      }
    }
  };

  private final View.OnClickListener lightBreatheListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Same order as the on button, sending Breathe instead.
      closeSelectedLight();
      Purifier localDevice = Purifier.deepClone(device);
      if (deviceIsAvailable(localDevice)) {
        lightBreathe();
        localDevice.getState().setAqLight(AqLight.Breathe);
        sendDevicePatch(device, localDevice);
      }
    }
  };

  private final View.OnClickListener manualButtonListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Mode buttons follow one pattern: close an open light sub-menu, or else paint and send that
      // mode on a clone.
      if (isSelectedLight) {
        closeSelectedLight();
      } else {
        Purifier localDevice = Purifier.deepClone(device);
        if (deviceIsAvailable(localDevice)) {
          manualMode();
          localDevice.getState().setMode(PurifierMode.Manual);
          sendDevicePatch(device, localDevice);
        }
      }
    }
  };

  private final View.OnClickListener autoButtonListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (isSelectedLight) {
        closeSelectedLight();
      } else {
        Purifier localDevice = Purifier.deepClone(device);
        if (deviceIsAvailable(localDevice)) {
          autoMode();
          localDevice.getState().setMode(PurifierMode.Auto);
          sendDevicePatch(device, localDevice);
        }
      }
    }
  };

  private final View.OnClickListener sleepButtonListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (isSelectedLight) {
        closeSelectedLight();
      } else {
        Purifier localDevice = Purifier.deepClone(device);
        if (deviceIsAvailable(localDevice)) {
          sleepMode();
          localDevice.getState().setMode(PurifierMode.Sleep);
          sendDevicePatch(device, localDevice);
        }
      }
    }
  };

  private final View.OnClickListener adapterListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Adapter items carry their NightLight in the view tag; a tap only scrolls the list, and the
      // scroll listener sends the patch once the scroll comes to rest.
      smoothScrollToPosition((NightLight) v.getTag());
    }
  };

  private final RecyclerView.OnScrollListener nightLightListener = new RecyclerView.OnScrollListener() {
    @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      super.onScrollStateChanged(recyclerView, newState);
      // Once scrolling stops, send the night light of the snapped item
      if (newState == RecyclerView.SCROLL_STATE_IDLE) {
        // requireNonNull makes a missing snap view fail at once with a NullPointerException rather
        // than passing null to getPosition.
        int position = layoutManager.getPosition(Objects.requireNonNull(snapHelper.findSnapView(layoutManager)));
        // Idle is also reached after scrolls started by updateView, so a repaint can send a patch
        // too, carrying whatever value the snapped item maps to.
        Purifier localDevice = Purifier.deepClone(device);
        if (deviceIsAvailable(localDevice)) {
          localDevice.getState().setNightLight(nightLightMap().get(position));
          sendDevicePatch(device, localDevice);
        }
      }
    }

    @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);
    }
  };

  private final SeekBar.OnSeekBarChangeListener speedSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (fromUser) {
        // Drags below 1 are pushed back to 1; that setProgress call re-enters this method with
        // fromUser false. For example, dragging to 0 sets 1 and the label reads "1".
        if (progress < 1) {
          speedSeekBar.setProgress(1);
        }
      }
      // The label reads the seek bar's current progress rather than the progress argument, so it
      // shows the value after any correction.
      speedValue.setText(String.valueOf(seekBar.getProgress()));
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
      // no operation
    }

    // The speed is sent only when the finger lifts, not on every change during a drag. A
    // non-Manual mode is switched to Manual in the same patch; for example, Auto at speed 2
    // released at 4 sends fan speed 4 and mode Manual.
    @Override public void onStopTrackingTouch(SeekBar seekBar) {
      Purifier localDevice = Purifier.deepClone(device);
      if (deviceIsAvailable(localDevice)) {
        localDevice.getState().setFanSpeed(speedSeekBar.getProgress());
        if (!PurifierMode.Manual.equals(localDevice.getState().getMode())) {
          localDevice.getState().setMode(PurifierMode.Manual);
        }
        sendDevicePatch(device, localDevice);
      }
    }
  };

  /**
   * Returns an empty string when there is no device or identifier, and the broadcast handlers use
   * it for data source lookups.
   */
  private String getIdentifier() {
    return device != null && device.identifier != null ? device.identifier : "";
  }

  //// GETTERS AND SETTERS

  public Purifier getDevice() {
    return device;
  }

  /**
   * Only stores the device; the view changes only when updateView is called.
   */
  public void setDevice(Purifier device) {
    this.device = device;
  }
}
