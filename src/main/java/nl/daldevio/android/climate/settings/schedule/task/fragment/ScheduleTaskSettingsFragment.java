/*
 * Edits one schedule task for a climate device. The task arrives from the hosting
 * ScheduleSettingsActivity or from saved state, and is deep-cloned into a working copy. Every
 * listener writes the user's changes straight into that copy, and onResume redraws the screen from
 * it. Row clicks open picker fragments through loadFragment with the copy's state, event or device
 * in a Bundle; the time pickers also report back through callbacks. Saving first checks the name,
 * the two time labels and the day selection, then sends a create or edit request; delete works the
 * same way. Each successful request finishes the activity with a result.
 */
package nl.daldevio.android.climate.settings.schedule.task.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.application.ApplicationSettings;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.settings.schedule.task.adapter.DaySelectorAdapter;
import nl.daldevio.android.climate.settings.schedule.task.base.ScheduleSettingsActivity;
import nl.daldevio.android.climate.settings.schedule.time.TimeScheduleFragment;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.climate.settings.schedule.overview.fragment.ScheduleOverviewFragment;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.climate.base.ClimateRequestHandler;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.ClimateState;
import nl.daldevio.android.link.library.climate.device.enums.AirCoolerFanSpeed;
import nl.daldevio.android.link.library.climate.device.enums.AirCoolerMode;
import nl.daldevio.android.link.library.climate.device.enums.AircoFanSpeed;
import nl.daldevio.android.link.library.climate.device.enums.AircoMode;
import nl.daldevio.android.link.library.climate.device.enums.ClimateModelEnum;
import nl.daldevio.android.link.library.climate.device.enums.DehumidifierFanSpeed;
import nl.daldevio.android.link.library.climate.device.enums.DehumidifierMode;
import nl.daldevio.android.link.library.climate.device.enums.FanMode;
import nl.daldevio.android.link.library.climate.device.enums.FanSpeed;
import nl.daldevio.android.link.library.climate.device.enums.HeaterMode;
import nl.daldevio.android.link.library.climate.device.enums.PurifierMode;
import nl.daldevio.android.link.library.climate.device.state.AirCoolerState;
import nl.daldevio.android.link.library.climate.device.state.AirconditionerState;
import nl.daldevio.android.link.library.climate.device.state.DehumidifierState;
import nl.daldevio.android.link.library.climate.device.state.FanState;
import nl.daldevio.android.link.library.climate.device.state.HeaterFanState;
import nl.daldevio.android.link.library.climate.device.state.HeaterState;
import nl.daldevio.android.link.library.climate.device.state.InfraredHeaterState;
import nl.daldevio.android.link.library.climate.device.state.PurifierState;
import nl.daldevio.android.link.library.climate.schedule.model.ClimateDayEnum;
import nl.daldevio.android.link.library.climate.schedule.model.EventEnum;
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskEvent;
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.chrono.ISOChronology;

/**
 * Uses helpers it does not declare, namely loadFragment, showMessageDialog, showLoadingProgress,
 * dismissLoadingDialog and onBackClickedDialog, so they come from its superclass chain. One layout
 * holds a section for every device type; updateSettingsView only ever makes the section for the
 * current deviceType visible.
 */
public class ScheduleTaskSettingsFragment extends OverlayFragment {
	public static final String TAG = "ScheduleTaskSettingsFragment";

	/**
	 * Bundle keys, all public. SAVE_STATE_DEVICE, SAVE_STATE_CURRENT_SCHEDULE_TASK,
	 * SAVE_STATE_UPDATE_SCHEDULE_TASK and SAVE_STATE_EDIT_SCHEDULE_TASK hold instance state.
	 * SAVE_STATE_DEVICE also carries the device to the purifier speed picker. TIME_STATUS and
	 * TIME_SCHEDULE_TASK are the time picker's arguments. The *_STATE_SCHEDULE_TASK and
	 * DEVICE_TYPE_SCHEDULE_TASK keys carry a state and the device type to the other pickers.
	 */
	public static final String TIME_STATUS = "time_status";
	public static final String SAVE_STATE_DEVICE = "save_state_device";
	public static final String SAVE_STATE_CURRENT_SCHEDULE_TASK = "save_state_current_schedule_task";
	public static final String SAVE_STATE_UPDATE_SCHEDULE_TASK = "save_state_update_schedule_task";
	public static final String SAVE_STATE_EDIT_SCHEDULE_TASK = "save_state_edit_schedule_task";
	public static final String TIME_SCHEDULE_TASK = "time_schedule_task";
	public static final String CLIMATE_STATE_SCHEDULE_TASK = "climate_state_schedule_task";
	public static final String FAN_STATE_SCHEDULE_TASK = "fan_state_schedule_task";
	public static final String HEATER_STATE_SCHEDULE_TASK = "heater_state_schedule_task";
	public static final String DEHUMIDIFIER_STATE_SCHEDULE_TASK = "dehumidifier_state_schedule_task";
	public static final String HEATER_FAN_STATE_SCHEDULE_TASK = "heater_fan_state_schedule_task";
	public static final String DEVICE_TYPE_SCHEDULE_TASK = "device_type_schedule_task";
	public static final String PURIFIER_STATE_SCHEDULE_TASK = "purifier_state_schedule_task";
	public static final String PAIR_COOLER_STATE_SCHEDULE_TASK = "aircooler_state_schedule_task";

	/**
	 * Made visible only when deviceType is Unknown, in place of any settings section.
	 */
	private View loadingView;
	private Toolbar toolbar;

	private EditText taskName;
	private View timeOnRow, timeOffRow;
	private TextView timeOnValue, timeOffValue;
	private RecyclerView daySelectorView;
	private DaySelectorAdapter daySelectorAdapter;
	private AppCompatButton deleteTaskButton;

	/* HeaterFan rows*/
	private View taskSettingsHeaterFanRow, heaterFanSpeedRow, heaterFanModeRow, targetTemperatureHeaterFanRow, targetTemperatureHeaterFanDivider;
	private TextView heaterFanSpeedValue, heaterFanModeValue, targetTemperatureHeaterFanValue;
	private SwitchButton heatingFanSwitch, oscillationHeaterFanSwitch;

	/* Fan rows */
	private View taskSettingsFanRow, fanModeRow;
	private TextView fanModeValue;
	private AppCompatRadioButton lowSpeed, mediumSpeed, highSpeed;
	private SwitchButton oscillationSwitch;

	/* Heater rows */
	private View taskSettingsHeaterRow, targetTemperatureRow;
	private TextView targetTemperatureValue;
	private AppCompatRadioButton lowMode, highMode;

	/* Dehumidifier rows */
	private View taskSettingsDehumidifierRow, dehumidifierModeRow, targetHumidityRow;
	private View targetHumidityDivider, dehumidifierSpeedDivider, dehumidifierSpeedRow;
	private TextView dehumidifierModeValue, targetHumidityValue;
	private SwitchButton swingSwitch;
	private AppCompatRadioButton dehumidifierLowSpeed, dehumidifierHighSpeed;

	/* Infrared heater rows */
	private View taskSettingsInfraredHeaterRow, targetTemperatureInfraredHeaterRow;
	private TextView targetTemperatureInfraredHeaterValue;

	/* Airco rows */
	private View taskSettingsTristarAircoRow, taskSettingsPrincessAircoRow;
	/* Tristar rows */
	private View tristarAircoModeRow, tristarAircoTargetTemperatureRow;
	private View tristarAircoFanSpeedDivider, tristarAircoTargetTemperatureDivider, tristarAircoFanSpeedRow;
	private TextView tristarAircoModeValue, tristarAircoTargetTemperatureValue;
	private AppCompatRadioButton tristarAircoLowSpeed, tristarAircoHighSpeed;
	/* Princess rows */
	private View princessAircoModeRow, princessAircoFanSpeedRow, princessAircoTargetTemperatureRow;
	private View princessAircoFanSpeedDivider, princessAircoTargetTemperatureDivider;
	private View princessAircoSleepRow, princessAircoSleepDivider;
	private TextView princessAircoModeValue, princessAircoTargetTemperatureValue;
	private AppCompatRadioButton princessAircoLowSpeed, princessAircoMediumSpeed, princessAircoHighSpeed;
	private SwitchButton princessAircoSwingSwitch;
	private SwitchButton princessAircoSleepSwitch;

	/* Purifier rows */
	private View taskSettingsPurifierRow;
	private View purifierModeRow, purifierSpeedRow, purifierSpeedDivider;
	private TextView purifierModeValue, purifierSpeedValue;

	/* Air cooler rows */
	private View taskSettingsAirCoolerSection;
	private View airCoolerRowMode, airCoolerRowSpeed, airCoolerRowCooling, airCoolerRowOscillate;
	private TextView airCoolerRowModeValue;
	private AppCompatRadioButton airCoolerRowSpeedLow, airCoolerRowSpeedMedium, airCoolerRowSpeedHigh;
	private SwitchButton airCoolerRowCoolingToggle;
	private SwitchButton airCoolerRowOscillateToggle;

	/**
	 * One-letter day labels, Monday first. getDayStringList appends to this list, and onCreateView
	 * hands it to the DaySelectorAdapter.
	 */
	private List<String> dayStringList = new ArrayList<>();
	/**
	 * Maps each ClimateDayEnum to whether it is checked. updateDaysView replaces the whole
	 * instance, so the adapter has to be given the new map each time. getUpdatedDayArray unboxes
	 * every value, so the map must hold a key for every day.
	 */
	private TreeMap<ClimateDayEnum, Boolean> selectedDayMap = new TreeMap<>();
	/**
	 * Consumes every editor action by returning true. On done, go, next or the back key it drops
	 * focus from the name field and closes the keyboard.
	 */
	private final  TextView.OnEditorActionListener taskNameListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT || keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				taskName.clearFocus();
				// Turning focusability off forces the field to give up focus. Turning it back on
				// in the next two lines keeps the field tappable for later edits.
				taskName.setFocusable(false);
				taskName.setFocusableInTouchMode(false);
				taskName.setFocusable(true);
				taskName.setFocusableInTouchMode(true);
				Utils.closeKeyboard(getActivity(), taskName);
			}
			return true;
		}
	};

	/**
	 * Only afterTextChanged does work. It copies each edit of the name field into the working
	 * copy, so saving needs no extra read of the model name. It also fires when updateView sets
	 * the text, which writes back the same name.
	 */
	private final TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			if(updatedScheduleTask != null) {
				updatedScheduleTask.setName(editable.toString());
			}
		}
	};

	/**
	 * Receives the event chosen in the time picker opened by timeOnListener. It stores the event
	 * as the on event and redraws the label, so 7:30 shows as "07:30" inside
	 * R.string.time_selection_title.
	 */
	private final TimeScheduleFragment.OnTimeScheduleChangedCallback timeOnCallback = new TimeScheduleFragment.OnTimeScheduleChangedCallback() {
		@Override
		public void onTimeScheduleChanged(ScheduleTaskEvent updatedTaskEvent) {
			updatedScheduleTask.setOn(updatedTaskEvent);
			timeOnValue.setText(timeOnValue.getContext().getString(R.string.time_selection_title, updatedScheduleTask.getOn().getTime().toString("HH:mm")));
		}
	};
	/**
	 * Counterpart of timeOnCallback for the off event and its label.
	 */
	private final TimeScheduleFragment.OnTimeScheduleChangedCallback timeOffCallback = new TimeScheduleFragment.OnTimeScheduleChangedCallback() {
		@Override
		public void onTimeScheduleChanged(ScheduleTaskEvent updatedTaskEvent) {
			updatedScheduleTask.setOff(updatedTaskEvent);
			timeOffValue.setText(timeOffValue.getContext().getString(R.string.time_selection_title, updatedScheduleTask.getOff().getTime().toString("HH:mm")));
		}
	};

	/**
	 * Each day checkbox carries its ClimateDayEnum as its tag, and the cast depends on that. The
	 * map entry is always updated. The task's day list is rebuilt only when a working copy exists.
	 */
	private final CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			selectedDayMap.put((ClimateDayEnum) compoundButton.getTag(), b);
			if(updatedScheduleTask != null) {
				// Turns the map into a list of checked days in ClimateDayEnum order.
				// updateDaysView then rebuilds the map from that list, keeping map, adapter and
				// task in step.
				updatedScheduleTask.setDays(getUpdatedDayArray());
				updateDaysView();
			}
		}
	};
	/**
	 * Listens to on time button clicks
	 */
	private final View.OnClickListener timeOnListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Without an activity no picker can be shown, so the click is ignored.
			if(getActivity() == null) {
				return;
			}

			// An on event without an event type or a time is replaced by defaultTaskEvent, a time
			// event at 00:00, so the picker always starts from a usable value.
			if(updatedScheduleTask.getOn().getEvent() == null || updatedScheduleTask.getOn().getTime() == null) {
				updatedScheduleTask.setOn(defaultTaskEvent());
			}

			// The picker gets a deep clone, so the task's on event changes only when
			// timeOnCallback runs. Leaving the picker without a callback leaves the task
			// unchanged.
			ScheduleTaskEvent newOn = ScheduleTaskEvent.deepClone(updatedScheduleTask.getOn());
			showTimeScheduleFragment(newOn, R.string.oscillation_on, timeOnCallback);
		}
	};

	/**
	 * Listens to off time button clicks
	 */
	private final View.OnClickListener timeOffListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(getActivity() == null) {
				return;
			}
			// Same default as the on event: a missing type or time becomes a 00:00 time event.
			if(updatedScheduleTask.getOff().getEvent() == null || updatedScheduleTask.getOff().getTime() == null) {
				updatedScheduleTask.setOff(defaultTaskEvent());
			}

			// A clone again; timeOffCallback alone writes the result back.
			ScheduleTaskEvent newOff = ScheduleTaskEvent.deepClone(updatedScheduleTask.getOff());
			showTimeScheduleFragment(newOff, R.string.oscillation_off, timeOffCallback);
		}
	};

	/**
	 * Listens to fan mode row clicks
	 */
	private final View.OnClickListener fanModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Both the fan section and the heater fan section use this picker. The state is handed
			// over as it is, and showSelectFanModeScheduleFragment adds deviceType.
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			showSelectFanModeScheduleFragment(updatedScheduleTask.getState());
		}
	};

	/**
	 * Listens to the fan speed button clicks
	 */
	private final View.OnClickListener fanSpeedListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}
			// Shared by the fan buttons and the air cooler buttons. It branches on the state's
			// class, because only the matching section is on screen.
			if(updatedScheduleTask.getState() instanceof FanState) {
				FanSpeed speedUpdated = FanSpeed.Unknown;
				// The clicked button decides the speed by identity. A view that matches none of
				// the three keeps Unknown.
				if(view.equals(lowSpeed)) {
					speedUpdated = FanSpeed.Low;
				} else if(view.equals(mediumSpeed)) {
					speedUpdated = FanSpeed.Medium;
				} else if(view.equals(highSpeed)) {
					speedUpdated = FanSpeed.High;
				}
				// The buttons are redrawn first, then the state is written. With Unknown,
				// updateFanSpeed leaves the buttons as they were, but the state still receives
				// Unknown.
				updateFanSpeed(speedUpdated);
				((FanState) updatedScheduleTask.getState()).setSpeed(speedUpdated);
			} else if(updatedScheduleTask.getState() instanceof AirCoolerState) {
				// Same scheme for air cooler buttons, with the AirCoolerFanSpeed values.
				AirCoolerFanSpeed speedUpdated = AirCoolerFanSpeed.Unknown;
				if(view.equals(airCoolerRowSpeedLow)) {
					speedUpdated = AirCoolerFanSpeed.Low;
				} else if(view.equals(airCoolerRowSpeedMedium)) {
					speedUpdated = AirCoolerFanSpeed.Medium;
				} else if(view.equals(airCoolerRowSpeedHigh)) {
					speedUpdated = AirCoolerFanSpeed.High;
				}
				updateAirCoolerFanSpeed(speedUpdated);
				((AirCoolerState)updatedScheduleTask.getState()).setFanSpeed(speedUpdated);
			}
		}
	};

	/**
	 * Writes the cooling flag only when the state really is an AirCoolerState. It also fires when
	 * updateSettingsView sets the toggle in code; that writes back the value just read from the
	 * state.
	 */
	private final CompoundButton.OnCheckedChangeListener coolingSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
			if(updatedScheduleTask != null && updatedScheduleTask.getState() != null && updatedScheduleTask.getState() instanceof AirCoolerState) {
				((AirCoolerState)updatedScheduleTask.getState()).setCooling(buttonView.isChecked());
			}
		}
	};

	/**
	 * Bound to the fan oscillation switch and to the air cooler oscillation toggle. It picks the
	 * setter from the state's class.
	 */
	private final CompoundButton.OnCheckedChangeListener oscillationSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
			if(updatedScheduleTask != null && updatedScheduleTask.getState() != null) {
				if (updatedScheduleTask.getState() instanceof FanState) {
					((FanState) updatedScheduleTask.getState()).setOscillation(buttonView.isChecked());
				} else if(updatedScheduleTask.getState() instanceof AirCoolerState) {
					((AirCoolerState)updatedScheduleTask.getState()).setOscillating(buttonView.isChecked());
				}
			}
		}
	};

	/**
	 * Listens to the Heater mode button clicks
	 */
	private final View.OnClickListener heaterModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			// The clicked radio button chooses Low or High; any other view leaves Unknown. The
			// state is cast to HeaterState, because only heater buttons use this listener.
			HeaterMode modeUpdated = HeaterMode.Unknown;
			if(view.equals(lowMode)) {
				modeUpdated = HeaterMode.Low;
			} else if(view.equals(highMode)) {
				modeUpdated = HeaterMode.High;
			}
			updateHeaterMode(modeUpdated);
			((HeaterState) updatedScheduleTask.getState()).setMode(modeUpdated);
		}
	};

	/**
	 * Listens to target temperature rows
	 */
	private final View.OnClickListener targetTemperatureListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Bound to the target temperature rows of the heater, heater fan, infrared heater and
			// both airco layouts. The picker receives the raw state plus deviceType.
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			showTargetTemperatureScheduleFragment(updatedScheduleTask.getState());
		}
	};

	/**
	 * Listens to target humidity rows
	 */
	private final View.OnClickListener targetHumidityListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only the dehumidifier's humidity row uses this listener, so the state is cast to
			// DehumidifierState.
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			showTargetHumidityScheduleFragment((DehumidifierState) updatedScheduleTask.getState());
		}
	};

	/**
	 * Listens to the Dehumidifier mode row clicks
	 */
	private final View.OnClickListener dehumidifierModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The picked mode decides which dehumidifier rows show. updateSettingsView also
			// adjusts humidity and fan speed to suit the mode when the view is next drawn.
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			showSelectDehumidifierModeScheduleFragment((DehumidifierState) updatedScheduleTask.getState());
		}
	};

	/**
	 * Listens to the Dehumidifier swing switch
	 */
	private final CompoundButton.OnCheckedChangeListener swingSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
			// The swing switch sits only in the dehumidifier section, so the state is cast to
			// DehumidifierState.
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}
			((DehumidifierState) updatedScheduleTask.getState()).setSwing(buttonView.isChecked());
		}
	};

	/**
	 * Listens to the Dehumidifier fan speed button clicks
	 */
	private final View.OnClickListener dehumidifierFanSpeedListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			// Two buttons map to Low and High; any other view keeps Unknown. The buttons are
			// redrawn before the state is written.
			DehumidifierFanSpeed speedUpdated = DehumidifierFanSpeed.Unknown;
			if(view.equals(dehumidifierLowSpeed)) {
				speedUpdated = DehumidifierFanSpeed.Low;
			} else if(view.equals(dehumidifierHighSpeed)) {
				speedUpdated = DehumidifierFanSpeed.High;
			}
			updateDehumidifierFanSpeed(speedUpdated);
			((DehumidifierState) updatedScheduleTask.getState()).setFanSpeed(speedUpdated);
		}
	};

	/**
	 * Listens to the Heater fan speed row clicks
	 */
	private final View.OnClickListener heaterFanSpeedListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Opens the numeric fan speed picker with the state as a HeaterFanState.
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			showTargetFanSpeedScheduleFragment((HeaterFanState) updatedScheduleTask.getState());
		}
	};

	/**
	 * Listens to the Heater fan mode row clicks
	 */
	private final View.OnClickListener heaterFanModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			showSelectFanModeScheduleFragment(updatedScheduleTask.getState());
		}
	};

	/**
	 * Listens to the Heater fan heating switch
	 */
	private final CompoundButton.OnCheckedChangeListener heatingFanSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
			// Stores the heating flag first. The cap and the redraw that follow read the updated
			// state.
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}
			((HeaterFanState) updatedScheduleTask.getState()).setHeating(buttonView.isChecked());

			// Turning heating on caps the fan speed at 4. For example, speed 6 becomes 4, while
			// speed 3 is kept. Turning heating off leaves the speed alone.
			if((isChecked && ((HeaterFanState) updatedScheduleTask.getState()).getFanSpeed() > 4)) {
				((HeaterFanState) updatedScheduleTask.getState()).setFanSpeed(4);
			}
			// Redraws the heater fan section so the target temperature rows follow the heating
			// flag and the speed label shows any capped value.
			updateSettingsView(updatedScheduleTask);
		}
	};

	/**
	 * Listens to the Heater fan oscillation switch
	 */
	private final CompoundButton.OnCheckedChangeListener oscillationHeaterFanSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
			// Writes the oscillation flag of the HeaterFanState from the switch.
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}
			((HeaterFanState) updatedScheduleTask.getState()).setOscillation(buttonView.isChecked());
		}
	};

	/**
	 * Listens to the Airco mode button clicks
	 */
	private final View.OnClickListener aircoModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Bound to the mode rows of both airco layouts. The picker gets the state plus
			// deviceType.
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			showSelectAircoModeScheduleFragment(updatedScheduleTask.getState());
		}
	};

	/**
	 * Listens to the Airco fan speed button clicks
	 */
	private final View.OnClickListener tristarAircoFanSpeedListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			// This airco layout has only Low and High buttons. updateTristarAircoFanSpeed marks
			// just one of them.
			AircoFanSpeed speedUpdated = AircoFanSpeed.Unknown;
			if(view.equals(tristarAircoLowSpeed)) {
				speedUpdated = AircoFanSpeed.Low;
			} else if(view.equals(tristarAircoHighSpeed)) {
				speedUpdated = AircoFanSpeed.High;
			}
			updateTristarAircoFanSpeed(speedUpdated);
			((AirconditionerState) updatedScheduleTask.getState()).setFanSpeed(speedUpdated);
		}
	};

	/**
	 * Listens to the Princess Airco swing switch
	 */
	private final CompoundButton.OnCheckedChangeListener princessAircoSwingSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
			// The swing switch sits only in the layout whose model matches
			// ClimateModelEnum.PrincessAirco.
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			((AirconditionerState) updatedScheduleTask.getState()).setSwing(buttonView.isChecked());
		}
	};

	/**
	 * Listens to the Airco fan speed button clicks
	 */
	private final View.OnClickListener princessAircoFanSpeedListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			// Low, Medium or High from the clicked button. updatePrincessFanSpeed then checks
			// every button up to the chosen level.
			AircoFanSpeed speedUpdated = AircoFanSpeed.Unknown;
			if(view.equals(princessAircoLowSpeed)) {
				speedUpdated = AircoFanSpeed.Low;
			} else if(view.equals(princessAircoMediumSpeed)) {
				speedUpdated = AircoFanSpeed.Medium;
			} else if(view.equals(princessAircoHighSpeed)) {
				speedUpdated = AircoFanSpeed.High;
			}
			updatePrincessFanSpeed(speedUpdated);
			((AirconditionerState) updatedScheduleTask.getState()).setFanSpeed(speedUpdated);
		}
	};

	/**
	 * Listens to the Princess Airco sleep switch
	 */
	private final CompoundButton.OnCheckedChangeListener princessAircoSleepSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
			// The sleep row shows only in Cool mode. The flag is stored whenever the switch
			// changes.
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			((AirconditionerState) updatedScheduleTask.getState()).setSleep(buttonView.isChecked());
		}
	};

	/**
	 * Listens to the Purifier mode row clicks
	 */
	private final View.OnClickListener purifierModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Opens the purifier mode picker. The mode chosen there decides whether the speed row
			// shows.
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			showSelectPurifierModeScheduleFragment((PurifierState) updatedScheduleTask.getState());
		}
	};

	/**
	 * Listens to the Purifier speed row clicks
	 */
	private final View.OnClickListener purifierSpeedListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			// Unlike the other pickers, the speed picker also receives the device, under
			// SAVE_STATE_DEVICE.
			showTargetPurifierSpeedScheduleFragment((PurifierState) updatedScheduleTask.getState(), device);
		}
	};

	/**
	 * Listen to the aircooler mode row clicks
 	 */
	private final View.OnClickListener airCoolerModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the air cooler mode picker with the state cast to AirCoolerState.
			if(updatedScheduleTask == null || updatedScheduleTask.getState() == null) {
				return;
			}

			showSelectAirCoolerModeScheduleFragment((AirCoolerState) updatedScheduleTask.getState());
		}
	};

	/**
	 * The device the task belongs to. It comes from the activity or from saved state, and
	 * getConnection and the airco model check both rely on it.
	 */
	private ClimateDevice device;

	/* Device type */
	private AuthGatewayTypeEnum deviceType;

	/* Schedule task data */
	private ScheduleTaskModel currentScheduleTask;
	/**
	 * The working copy that every listener mutates and every request sends.
	 */
	private ScheduleTaskModel updatedScheduleTask;
	/**
	 * True when an existing task is being edited. It selects the toolbar layout, whether the
	 * delete button shows, whether saving edits or creates, and whether back navigation saves.
	 */
	private boolean isEdited;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated fragment restores both tasks from the Bundle, so unsaved edits survive
		// configuration changes.
		if(savedInstanceState != null) {
			device = (ClimateDevice) savedInstanceState.getSerializable(SAVE_STATE_DEVICE);
			currentScheduleTask = (ScheduleTaskModel) savedInstanceState.getSerializable(SAVE_STATE_CURRENT_SCHEDULE_TASK);
			updatedScheduleTask = (ScheduleTaskModel) savedInstanceState.getSerializable(SAVE_STATE_UPDATE_SCHEDULE_TASK);
			isEdited = savedInstanceState.getBoolean(SAVE_STATE_EDIT_SCHEDULE_TASK);
		} else {
			// With any other host activity all four fields stay null or false. updateView then
			// draws nothing and deviceType becomes Unknown.
			if(getActivity() instanceof ScheduleSettingsActivity) {
				device = ((ScheduleSettingsActivity) getActivity()).getDevice();

				currentScheduleTask = ((ScheduleSettingsActivity) getActivity()).getScheduleTask();
				isEdited = ((ScheduleSettingsActivity) getActivity()).isEdited();
				// Deep clone, so edits do not touch the activity's task and equals can tell an
				// edited copy from the original.
				updatedScheduleTask = ScheduleTaskModel.deepClone(currentScheduleTask);
			}
		}
		// A missing device or device type counts as Unknown, which makes updateSettingsView show
		// only the loading view.
		deviceType = (device == null || device.getType() == null) ? AuthGatewayTypeEnum.Unknown : device.getType();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// Saves the same four values that onCreate restores, under the same keys. deviceType is
		// derived again from the device.
		super.onSaveInstanceState(outState);
		outState.putSerializable(SAVE_STATE_DEVICE, device);
		outState.putSerializable(SAVE_STATE_CURRENT_SCHEDULE_TASK, currentScheduleTask);
		outState.putSerializable(SAVE_STATE_UPDATE_SCHEDULE_TASK, updatedScheduleTask);
		outState.putBoolean(SAVE_STATE_EDIT_SCHEDULE_TASK, isEdited);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only looks up views and wires listeners here. The data is drawn in onResume through
		// updateView, so every section keeps the visibility the layout gives it until then.
		View view = inflater.inflate(R.layout.fragment_schedule_settings_task, container, false);
		toolbar = view.findViewById(R.id.toolbar);
		loadingView = view.findViewById(R.id.loadingLayout);

		taskName = view.findViewById(R.id.taskName);
		timeOnRow = view.findViewById(R.id.timeOnRow);
		timeOffRow = view.findViewById(R.id.timeOffRow);
		timeOnValue = view.findViewById(R.id.timeOnValue);
		timeOffValue = view.findViewById(R.id.timeOffValue);
		daySelectorView = view.findViewById(R.id.daySelectorList);
		deleteTaskButton = view.findViewById(R.id.deleteTaskButton);

		// The editor action listener handles focus and the keyboard. The watcher keeps the model
		// name in step with the field.
		taskName.setOnEditorActionListener(taskNameListener);
		taskName.addTextChangedListener(watcher);

		timeOnRow.setOnClickListener(timeOnListener);
		timeOffRow.setOnClickListener(timeOffListener);
		// Attached in both modes; updateToolbarView hides the button when creating a task.
		deleteTaskButton.setOnClickListener(deleteButtonListener);

		/* Fan */
		taskSettingsFanRow = view.findViewById(R.id.taskSettingsFanRow);
		fanModeRow = view.findViewById(R.id.fanModeRow);
		fanModeValue = view.findViewById(R.id.fanModeValue);
		lowSpeed = view.findViewById(R.id.lowSpeed);
		mediumSpeed = view.findViewById(R.id.mediumSpeed);
		highSpeed = view.findViewById(R.id.highSpeed);
		oscillationSwitch = view.findViewById(R.id.oscillationSwitch);

		// The fan speed buttons share one listener, which maps the clicked view to a FanSpeed.
		fanModeRow.setOnClickListener(fanModeListener);
		lowSpeed.setOnClickListener(fanSpeedListener);
		mediumSpeed.setOnClickListener(fanSpeedListener);
		highSpeed.setOnClickListener(fanSpeedListener);
		oscillationSwitch.setOnCheckedChangeListener(oscillationSwitchListener);

		/* Heater */
		taskSettingsHeaterRow = view.findViewById(R.id.taskSettingsHeaterRow);
		lowMode = view.findViewById(R.id.lowMode);
		highMode = view.findViewById(R.id.highMode);
		targetTemperatureValue = view.findViewById(R.id.targetTemperatureValue);
		targetTemperatureRow = view.findViewById(R.id.targetTemperatureRow);

		// The low and high mode buttons share heaterModeListener, which maps the clicked view to a
		// HeaterMode.
		lowMode.setOnClickListener(heaterModeListener);
		highMode.setOnClickListener(heaterModeListener);
		targetTemperatureRow.setOnClickListener(targetTemperatureListener);

		/* Dehumidifier */
		taskSettingsDehumidifierRow = view.findViewById(R.id.taskSettingsDehumidifierRow);
		dehumidifierModeRow = view.findViewById(R.id.dehumidifierModeRow);
		dehumidifierModeValue = view.findViewById(R.id.dehumidifierModeValue);
		swingSwitch = view.findViewById(R.id.swingSwitch);
		targetHumidityDivider = view.findViewById(R.id.targetHumidityDivider);
		targetHumidityRow = view.findViewById(R.id.targetHumidityRow);
		targetHumidityValue = view.findViewById(R.id.targetHumidityValue);
		dehumidifierSpeedDivider = view.findViewById(R.id.dehumidifierSpeedDivider);
		dehumidifierSpeedRow = view.findViewById(R.id.dehumidifierSpeedRow);
		dehumidifierLowSpeed = view.findViewById(R.id.dehumidifierLowSpeed);
		dehumidifierHighSpeed = view.findViewById(R.id.dehumidifierHighSpeed);

		dehumidifierModeRow.setOnClickListener(dehumidifierModeListener);
		swingSwitch.setOnCheckedChangeListener(swingSwitchListener);
		targetHumidityRow.setOnClickListener(targetHumidityListener);
		dehumidifierLowSpeed.setOnClickListener(dehumidifierFanSpeedListener);
		dehumidifierHighSpeed.setOnClickListener(dehumidifierFanSpeedListener);

		/* HeaterFan */
		taskSettingsHeaterFanRow = view.findViewById(R.id.taskSettingsHeaterFanRow);
		heaterFanSpeedRow = view.findViewById(R.id.heaterFanSpeedRow);
		heaterFanModeRow = view.findViewById(R.id.heaterFanModeRow);
		targetTemperatureHeaterFanRow = view.findViewById(R.id.targetTemperatureHeaterFanRow);
		targetTemperatureHeaterFanDivider = view.findViewById(R.id.targetTemperatureHeaterFanDivider);
		heaterFanSpeedValue = view.findViewById(R.id.heaterFanSpeedValue);
		heaterFanModeValue = view.findViewById(R.id.heaterFanModeValue);
		targetTemperatureHeaterFanValue = view.findViewById(R.id.targetTemperatureHeaterFanValue);
		heatingFanSwitch = view.findViewById(R.id.heatingFanSwitch);
		oscillationHeaterFanSwitch = view.findViewById(R.id.oscillationHeaterFanSwitch);

		heaterFanSpeedRow.setOnClickListener(heaterFanSpeedListener);
		heaterFanModeRow.setOnClickListener(heaterFanModeListener);
		// The heater fan temperature row reuses the shared targetTemperatureListener.
		targetTemperatureHeaterFanRow.setOnClickListener(targetTemperatureListener);
		heatingFanSwitch.setOnCheckedChangeListener(heatingFanSwitchListener);
		oscillationHeaterFanSwitch.setOnCheckedChangeListener(oscillationHeaterFanSwitchListener);

		/* Airco */
		/* TristarAirco */
		taskSettingsTristarAircoRow = view.findViewById(R.id.taskSettingsTristarAircoRow);
		tristarAircoModeRow = view.findViewById(R.id.tristarAircoModeRow);
		tristarAircoModeValue = view.findViewById(R.id.tristarAircoModeValue);
		tristarAircoFanSpeedDivider = view.findViewById(R.id.tristarAircoFanSpeedDivider);
		tristarAircoFanSpeedRow = view.findViewById(R.id.tristarAircoFanSpeedRow);
		tristarAircoLowSpeed = view.findViewById(R.id.tristarAircoLowSpeed);
		tristarAircoHighSpeed = view.findViewById(R.id.tristarAircoHighSpeed);
		tristarAircoTargetTemperatureDivider = view.findViewById(R.id.tristarAircoTargetTemperatureDivider);
		tristarAircoTargetTemperatureRow = view.findViewById(R.id.tristarAircoTargetTemperatureRow);
		tristarAircoTargetTemperatureValue = view.findViewById(R.id.tristarAircoTargetTemperatureValue);

		// Both airco layouts share aircoModeListener and targetTemperatureListener, but each
		// layout's fan speed buttons have their own listener.
		tristarAircoModeRow.setOnClickListener(aircoModeListener);
		tristarAircoLowSpeed.setOnClickListener(tristarAircoFanSpeedListener);
		tristarAircoHighSpeed.setOnClickListener(tristarAircoFanSpeedListener);
		tristarAircoTargetTemperatureRow.setOnClickListener(targetTemperatureListener);
		/* PrincessAirco */
		taskSettingsPrincessAircoRow = view.findViewById(R.id.taskSettingsPrincessAircoRow);
		princessAircoModeRow = view.findViewById(R.id.princessAircoModeRow);
		princessAircoModeValue = view.findViewById(R.id.princessAircoModeValue);
		princessAircoSwingSwitch = view.findViewById(R.id.princessAircoSwingSwitch);
		princessAircoFanSpeedDivider = view.findViewById(R.id.princessAircoFanSpeedDivider);
		princessAircoFanSpeedRow = view.findViewById(R.id.princessAircoFanSpeedRow);
		princessAircoLowSpeed = view.findViewById(R.id.princessAircoLowSpeed);
		princessAircoMediumSpeed = view.findViewById(R.id.princessAircoMediumSpeed);
		princessAircoHighSpeed = view.findViewById(R.id.princessAircoHighSpeed);
		princessAircoTargetTemperatureDivider = view.findViewById(R.id.princessAircoTargetTemperatureDivider);
		princessAircoTargetTemperatureRow = view.findViewById(R.id.princessAircoTargetTemperatureRow);
		princessAircoTargetTemperatureValue = view.findViewById(R.id.princessAircoTargetTemperatureValue);
		princessAircoSleepRow = view.findViewById(R.id.princessAircoSleepRow);
		princessAircoSleepDivider = view.findViewById(R.id.princessAircoSleepDivider);
		princessAircoSleepSwitch = view.findViewById(R.id.princessAircoSleepSwitch);

		princessAircoModeRow.setOnClickListener(aircoModeListener);
		princessAircoSwingSwitch.setOnCheckedChangeListener(princessAircoSwingSwitchListener);
		princessAircoLowSpeed.setOnClickListener(princessAircoFanSpeedListener);
		princessAircoMediumSpeed.setOnClickListener(princessAircoFanSpeedListener);
		princessAircoHighSpeed.setOnClickListener(princessAircoFanSpeedListener);
		princessAircoTargetTemperatureRow.setOnClickListener(targetTemperatureListener);
		princessAircoSleepSwitch.setOnCheckedChangeListener(princessAircoSleepSwitchListener);

		/* Purifier */
		taskSettingsPurifierRow = view.findViewById(R.id.taskSettingsPurifierRow);
		purifierModeRow = view.findViewById(R.id.purifierModeRow);
		purifierModeValue = view.findViewById(R.id.purifierModeValue);
		purifierSpeedDivider = view.findViewById(R.id.purifierSpeedDivider);
		purifierSpeedRow = view.findViewById(R.id.purifierSpeedRow);
		purifierSpeedValue = view.findViewById(R.id.purifierSpeedValue);

		purifierModeRow.setOnClickListener(purifierModeListener);
		purifierSpeedRow.setOnClickListener(purifierSpeedListener);

		/* Infrared heater */
		taskSettingsInfraredHeaterRow = view.findViewById(R.id.taskSettingsInfraredHeaterRow);
		targetTemperatureInfraredHeaterRow = view.findViewById(R.id.targetTemperatureInfraredHeaterRow);
		targetTemperatureInfraredHeaterValue = view.findViewById(R.id.targetTemperatureInfraredHeaterValue);

		targetTemperatureInfraredHeaterRow.setOnClickListener(targetTemperatureListener);

		// The air cooler reuses fanSpeedListener and oscillationSwitchListener, which choose their
		// setters from the state's class.
		taskSettingsAirCoolerSection = view.findViewById(R.id.taskSettingsAirCoolerSection);
		airCoolerRowMode = view.findViewById(R.id.airCoolerRowMode);
		airCoolerRowMode.setOnClickListener(airCoolerModeListener);
		airCoolerRowModeValue = view.findViewById(R.id.airCoolerRowModeValue);
		airCoolerRowSpeed = view.findViewById(R.id.airCoolerRowSpeed);
		airCoolerRowSpeedLow = view.findViewById(R.id.airCoolerSpeedLow);
		airCoolerRowSpeedMedium = view.findViewById(R.id.airCoolerSpeedMedium);
		airCoolerRowSpeedHigh = view.findViewById(R.id.airCoolerSpeedHigh);
		airCoolerRowSpeedLow.setOnClickListener(fanSpeedListener);
		airCoolerRowSpeedMedium.setOnClickListener(fanSpeedListener);
		airCoolerRowSpeedHigh.setOnClickListener(fanSpeedListener);
		airCoolerRowCooling = view.findViewById(R.id.airCoolerRowCooling);
		airCoolerRowCoolingToggle = view.findViewById(R.id.airCoolerRowCoolingToggle);
		airCoolerRowCoolingToggle.setOnCheckedChangeListener(coolingSwitchListener);
		airCoolerRowOscillate = view.findViewById(R.id.airCoolerRowOscillation);
		airCoolerRowOscillateToggle = view.findViewById(R.id.airCoolerRowOscillationToggle);
		airCoolerRowOscillateToggle.setOnCheckedChangeListener(oscillationSwitchListener);

		// The day labels must be generated before the adapter is built, because the adapter
		// receives dayStringList.
		updateToolbarView();
		getDayStringList();
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		// On first creation the adapter gets an empty map. onResume replaces it with a full map
		// through updateDaysView.
		daySelectorAdapter = new DaySelectorAdapter(selectedDayMap, dayStringList, checkBoxListener);
		daySelectorView.setAdapter(daySelectorAdapter);
		daySelectorView.setLayoutManager(mLayoutManager);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws everything from the working copy each time the fragment resumes.
		updateView();
	}

	/**
	 * Edit mode shows an edit title and an empty menu; there changes are saved through back
	 * navigation. New-task mode shows a cross icon and a save menu whose items all start
	 * saveSettingsTask. Both modes route the navigation icon to onNavigationBack.
	 */
	private void updateToolbarView() {
		if(getActivity() == null) {
			return;
		}

		if (isEdited) {
			ToolbarHelper.setTitle(toolbar, R.string.edit_task);
			toolbar.getMenu().clear();
			deleteTaskButton.setVisibility(View.VISIBLE);
		} else {
			ToolbarHelper.setTitle(toolbar, R.string.new_task);
			toolbar.setNavigationIcon(R.drawable.ic_cross_small);
			toolbar.inflateMenu(R.menu.menu_save);

			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					saveSettingsTask();
					// Returning false marks the item click as not consumed; the save has already
					// been started.
					return false;
				}
			});
			// A task that does not exist yet cannot be deleted, so the button is hidden.
			deleteTaskButton.setVisibility(View.GONE);
		}

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigationBack();
			}
		});
	}

	/**
	 * Values that are null are skipped, and their views keep their current text. saveSettingsTask
	 * checks the time labels, so a time that was never set blocks saving if the layout leaves the
	 * label empty.
	 */
	private void updateView() {
		if(updatedScheduleTask != null) {
			if (updatedScheduleTask.getName() != null) {
				taskName.setText(updatedScheduleTask.getName());
			}
			if (updatedScheduleTask.getOn() != null && updatedScheduleTask.getOn().getTime() != null) {
				timeOnValue.setText(timeOnValue.getContext().getString(R.string.time_selection_title, updatedScheduleTask.getOn().getTime().toString("HH:mm")));
			}
			if (updatedScheduleTask.getOff() != null && updatedScheduleTask.getOff().getTime() != null) {
				timeOffValue.setText(timeOffValue.getContext().getString(R.string.time_selection_title, updatedScheduleTask.getOff().getTime().toString("HH:mm")));
			}


			updateDaysView();
			updateSettingsView(updatedScheduleTask);
		}
	}

	/**
	 * Rebuilds the map from the task's day list and hands the new instance to the adapter.
	 */
	private void updateDaysView() {
		selectedDayMap = getUpdatedDayMap();
		daySelectorAdapter.setSelectedDayMap(selectedDayMap);
	}

	/**
	 * Shows only the section for deviceType and fills it from the state. The state must be of the
	 * class that matches deviceType, or the cast throws. Sections for other types are never hidden
	 * here, only left as they are.
	 */
	private void updateSettingsView(ScheduleTaskModel scheduleTask) {
		if(scheduleTask == null || scheduleTask.getState() == null) {
			return;
		}

		Log.v(TAG, "State: " + scheduleTask.getState());

		switch (deviceType) {
			case Unknown:
				loadingView.setVisibility(View.VISIBLE);
				break;
			case Fan: {
				taskSettingsFanRow.setVisibility(View.VISIBLE);
				FanState fanState = (FanState) scheduleTask.getState();
				// A null fan mode is shown as Unknown. The display map turns the mode into a
				// string resource id.
				FanMode mode = (fanState.getMode() != null ? fanState.getMode() : FanMode.Unknown);
				fanModeValue.setText(FanModeDisplayMap().get(mode));
				updateFanSpeed((fanState.getSpeed() != null) ? fanState.getSpeed() : FanSpeed.Unknown);
				oscillationSwitch.setChecked(fanState.deviceIsOscillation());
				break;
			}
			case Heater: {
				taskSettingsHeaterRow.setVisibility(View.VISIBLE);
				HeaterState heaterState = (HeaterState) scheduleTask.getState();
				updateHeaterMode(heaterState.getMode());
				// With no target temperature the placeholder gets an empty string.
				String targetTemperature = String.valueOf(heaterState != null && heaterState.getTargetTemperature() != null ? heaterState.getTargetTemperature() : "");
				targetTemperatureValue.setText(targetTemperatureValue.getContext().getString(R.string.current_temperature, targetTemperature));
				break;
			}
			case Dehumidifier: {
				taskSettingsDehumidifierRow.setVisibility(View.VISIBLE);
				DehumidifierState dehumidifierState = (DehumidifierState) scheduleTask.getState();
				DehumidifierMode mode = (dehumidifierState.getMode() != null ? dehumidifierState.getMode() : DehumidifierMode.Unknown);
				dehumidifierModeValue.setText(DehumidifierModeDisplayMap().get(mode));
				// Besides setting visibility, each mode also fixes the state to suit it.
				// Dehumidify gets a default humidity of 50 and speed Low. Automatic, Continuous
				// and Fan clear the humidity and default the speed to Low. Laundry clears both.
				// For example, a state switched from Laundry to Dehumidify gets humidity 50 and
				// speed Low the next time the view is drawn. Unknown matches no case and changes
				// nothing.
				switch (mode) {
					case Dehumidify:
						targetHumidityRow.setVisibility(View.VISIBLE);
						targetHumidityDivider.setVisibility(View.VISIBLE);
						dehumidifierSpeedRow.setVisibility(View.VISIBLE);
						dehumidifierSpeedDivider.setVisibility(View.VISIBLE);
						// Check if targetHumidity is still null (i.e. switched from another mode) and set a value
						if (dehumidifierState.getTargetHumidity() == null) {
							dehumidifierState.setTargetHumidity(50);
						}
						if(dehumidifierState.getFanSpeed() == null) {
							dehumidifierState.setFanSpeed(DehumidifierFanSpeed.Low);
						}
						break;
					case Automatic:
					case Continuous:
					case Fan:
						targetHumidityRow.setVisibility(View.GONE);
						targetHumidityDivider.setVisibility(View.GONE);
						dehumidifierSpeedRow.setVisibility(View.VISIBLE);
						dehumidifierSpeedDivider.setVisibility(View.VISIBLE);
						if (dehumidifierState.getTargetHumidity() != null) {
							dehumidifierState.setTargetHumidity(null);
						}
						if(dehumidifierState.getFanSpeed() == null) {
							dehumidifierState.setFanSpeed(DehumidifierFanSpeed.Low);
						}
						break;
					case Laundry:
						targetHumidityRow.setVisibility(View.GONE);
						targetHumidityDivider.setVisibility(View.GONE);
						dehumidifierSpeedRow.setVisibility(View.GONE);
						dehumidifierSpeedDivider.setVisibility(View.GONE);
						if (dehumidifierState.getTargetHumidity() != null) {
							dehumidifierState.setTargetHumidity(null);
						}
						if (dehumidifierState.getFanSpeed() != null) {
							dehumidifierState.setFanSpeed(null);
						}
						break;
				}
				swingSwitch.setChecked(dehumidifierState.deviceIsSwing());
				// The label shows 50 whenever the state has no humidity, for example in Laundry
				// mode where the row is hidden.
				String targetHumidity = String.valueOf(dehumidifierState != null && dehumidifierState.getTargetHumidity() != null ? dehumidifierState.getTargetHumidity() : 50);
				targetHumidityValue.setText(targetTemperatureValue.getContext().getString(R.string.current_humidify, targetHumidity));
				// A null speed, as Laundry sets, becomes Unknown and leaves the buttons untouched.
				updateDehumidifierFanSpeed(dehumidifierState.getFanSpeed());
				break;
			}
			case HeaterFan: {
				taskSettingsHeaterFanRow.setVisibility(View.VISIBLE);
				HeaterFanState heaterFanState = (HeaterFanState) scheduleTask.getState();
				// The target temperature row and its divider show only while heating is on.
				if (heaterFanState.deviceIsHeating()) {
					targetTemperatureHeaterFanDivider.setVisibility(View.VISIBLE);
					targetTemperatureHeaterFanRow.setVisibility(View.VISIBLE);
				} else {
					targetTemperatureHeaterFanDivider.setVisibility(View.GONE);
					targetTemperatureHeaterFanRow.setVisibility(View.GONE);
				}

				heatingFanSwitch.setChecked(heaterFanState.deviceIsHeating());
				oscillationHeaterFanSwitch.setChecked(heaterFanState.deviceIsOscillation());

				// The fan speed is shown as a plain number, such as "4".
				heaterFanSpeedValue.setText(String.valueOf(heaterFanState.getFanSpeed()));

				FanMode fanMode = (heaterFanState.getMode() != null ? heaterFanState.getMode() : FanMode.Unknown);
				heaterFanModeValue.setText(FanModeDisplayMap().get(fanMode));

				String targetTemperature = String.valueOf((heaterFanState.getTargetTemperature() != null) ? heaterFanState.getTargetTemperature() : "");
				targetTemperatureHeaterFanValue.setText(targetTemperatureHeaterFanValue.getContext().getString(R.string.current_temperature, targetTemperature));
				break;
			}
			case Airconditioner: {
				AirconditionerState state = (AirconditionerState) scheduleTask.getState();
				AircoMode mode = (state.getMode() != null ? state.getMode() : AircoMode.Unknown);
				// The layout is chosen by whether the model string contains a ClimateModelEnum
				// value. A model matching neither value leaves both airco sections hidden.
				String model = (device.getModel() != null ? device.getModel() : "");
				if (model.contains(ClimateModelEnum.TristarAirco.getValue())) {
					taskSettingsTristarAircoRow.setVisibility(View.VISIBLE);
					tristarAircoModeValue.setText(AircoModeDisplayMap().get(mode));
					// Cool shows all rows. Fan hides only the temperature rows and redraws the
					// speed buttons. Dehumidify hides the speed and temperature rows. Any other
					// mode leaves visibility as it is.
					switch (mode) {
						case Cool: {
							tristarAircoFanSpeedDivider.setVisibility(View.VISIBLE);
							tristarAircoFanSpeedRow.setVisibility(View.VISIBLE);
							tristarAircoTargetTemperatureDivider.setVisibility(View.VISIBLE);
							tristarAircoTargetTemperatureRow.setVisibility(View.VISIBLE);
							updateTristarAircoFanSpeed(state.getFanSpeed());
							String targetTemperature = String.valueOf((state != null && state.getTargetTemperature() != null ? state.getTargetTemperature() : ""));
							tristarAircoTargetTemperatureValue.setText(tristarAircoTargetTemperatureValue.getContext().getString(R.string.current_temperature, targetTemperature));
							break;
						}
						case Fan: {
							tristarAircoTargetTemperatureDivider.setVisibility(View.GONE);
							tristarAircoTargetTemperatureRow.setVisibility(View.GONE);
							updateTristarAircoFanSpeed(state.getFanSpeed());
							break;
						}
						case Dehumidify: {
							tristarAircoFanSpeedDivider.setVisibility(View.GONE);
							tristarAircoFanSpeedRow.setVisibility(View.GONE);
							tristarAircoTargetTemperatureDivider.setVisibility(View.GONE);
							tristarAircoTargetTemperatureRow.setVisibility(View.GONE);
							break;
						}
					}
				} else if (model.contains(ClimateModelEnum.PrincessAirco.getValue())) {
					taskSettingsPrincessAircoRow.setVisibility(View.VISIBLE);
					princessAircoModeValue.setText(AircoModeDisplayMap().get(mode));
					princessAircoSwingSwitch.setChecked(state.deviceIsSwing());
					// Same scheme as above, plus the swing switch in all modes and the sleep row,
					// which shows only in Cool.
					switch (mode) {
						case Cool: {
							princessAircoFanSpeedDivider.setVisibility(View.VISIBLE);
							princessAircoFanSpeedRow.setVisibility(View.VISIBLE);
							princessAircoTargetTemperatureDivider.setVisibility(View.VISIBLE);
							princessAircoTargetTemperatureRow.setVisibility(View.VISIBLE);
							princessAircoSleepDivider.setVisibility(View.VISIBLE);
							princessAircoSleepRow.setVisibility(View.VISIBLE);
							princessAircoSleepSwitch.setChecked(state.deviceIsSleep());
							updatePrincessFanSpeed(state.getFanSpeed());
							String targetTemperature = String.valueOf((state != null && state.getTargetTemperature() != null ? state.getTargetTemperature() : ""));
							princessAircoTargetTemperatureValue.setText(princessAircoTargetTemperatureValue.getContext().getString(R.string.current_temperature, targetTemperature));
							break;
						}
						case Fan: {
							princessAircoTargetTemperatureDivider.setVisibility(View.GONE);
							princessAircoTargetTemperatureRow.setVisibility(View.GONE);
							princessAircoSleepDivider.setVisibility(View.GONE);
							princessAircoSleepRow.setVisibility(View.GONE);
							updatePrincessFanSpeed(state.getFanSpeed());
							break;
						}
						case Dehumidify: {
							princessAircoFanSpeedDivider.setVisibility(View.GONE);
							princessAircoFanSpeedRow.setVisibility(View.GONE);
							princessAircoTargetTemperatureDivider.setVisibility(View.GONE);
							princessAircoTargetTemperatureRow.setVisibility(View.GONE);
							princessAircoSleepDivider.setVisibility(View.GONE);
							princessAircoSleepRow.setVisibility(View.GONE);
							break;
						}
					}
				}
				break;
			}
			case Purifier: {
				taskSettingsPurifierRow.setVisibility(View.VISIBLE);
				PurifierState purifierState = (PurifierState) scheduleTask.getState();
				PurifierMode mode = (purifierState.getMode() != null ? purifierState.getMode() : PurifierMode.Unknown);
				purifierModeValue.setText(PurifierModeDisplayMap().get(mode));

				// Only Manual shows the speed row. A missing speed is shown as 1.
				switch (mode) {
					case Auto:
					case Sleep:
					case Unknown:
						purifierSpeedDivider.setVisibility(View.GONE);
						purifierSpeedRow.setVisibility(View.GONE);
						break;
					case Manual:
						purifierSpeedDivider.setVisibility(View.VISIBLE);
						purifierSpeedRow.setVisibility(View.VISIBLE);
						purifierSpeedValue.setText(Integer.toString((purifierState.getFanSpeed() != null) ? purifierState.getFanSpeed() : 1));
						break;
					default:
						break;
				}
				break;
			}
			case InfraredHeater: {
				taskSettingsInfraredHeaterRow.setVisibility(View.VISIBLE);
				InfraredHeaterState infraredHeaterState = (InfraredHeaterState) scheduleTask.getState();

				// An empty string stands in for a missing target temperature.
				String targetTemperature = String.valueOf(((infraredHeaterState != null) && (infraredHeaterState.getTargetTemperature() != null)) ? infraredHeaterState.getTargetTemperature() : "");
				targetTemperatureInfraredHeaterValue.setText(R.string.empty);
				targetTemperatureInfraredHeaterValue.setText(getString(R.string.current_temperature, targetTemperature));
				break;
			}
			case AirCooler: {
				taskSettingsAirCoolerSection.setVisibility(View.VISIBLE);
				AirCoolerState state = (AirCoolerState) scheduleTask.getState();
				// A null mode is shown through the Unknown display entry. Speed and both toggles
				// are drawn straight from the state.
				final AirCoolerMode mode = state.getMode() != null ? state.getMode() : AirCoolerMode.Unknown;
				airCoolerRowModeValue.setText(airCoolerModeDisplayMap().get(mode));
				updateAirCoolerFanSpeed(state.getFanSpeed());
				airCoolerRowCoolingToggle.setChecked(state.getCooling());
				airCoolerRowOscillateToggle.setChecked(state.getOscillating());
				break;
			}
		}
	}

	/**
	 * Saves an edited task that was changed before going back, otherwise just goes back.
	 */
	public void onNavigationBack() {
		// When editing, a copy that no longer equals the original is saved. If saving succeeds the
		// activity finishes; if a check fails a dialog shows. An unchanged copy, or any new task,
		// simply goes back without saving.
		if (isEdited) {
			if (!updatedScheduleTask.equals(currentScheduleTask)) {
				saveSettingsTask();
			} else if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		} else if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	/**
	 * Runs the checks in order and shows a dialog for the first one that fails: a non-empty name,
	 * a non-empty on-time label, a non-empty off-time label, then at least one checked day. Each
	 * dialog's second button runs onBackClickedDialog. Only when all checks pass is the working
	 * copy sent, as an edit or a create depending on isEdited.
	 */
	private void saveSettingsTask() {
		if(getActivity() == null) {
			return;
		}

		// Reads the visible texts rather than the model, so an unset time is caught by its label
		// being empty.
		String taskNameText = taskName.getText().toString();
		String onTimeText = timeOnValue.getText().toString();
		String offTimeText = timeOffValue.getText().toString();
		if(taskNameText.isEmpty()) {
			showMessageDialog(
					getActivity().getString(R.string.dialog_title_unable_save),
					getActivity().getString(R.string.dialog_content_name_empty),
					getActivity().getString(R.string.dialog_ok),
					getActivity().getString(R.string.dialog_discard),
					null, onBackClickedDialog
			);
		} else if(onTimeText.isEmpty()) {
			showMessageDialog(
					getActivity().getString(R.string.dialog_title_unable_save),
					getActivity().getString(R.string.dialog_content_time_empty,getActivity().getString(R.string.oscillation_on)),
					getActivity().getString(R.string.dialog_ok),
					getActivity().getString(R.string.dialog_discard),
					null, onBackClickedDialog
			);
		} else if(offTimeText.isEmpty()) {
			showMessageDialog(
					getActivity().getString(R.string.dialog_title_unable_save),
					getActivity().getString(R.string.dialog_content_time_empty,getActivity().getString(R.string.oscillation_off)),
					getActivity().getString(R.string.dialog_ok),
					getActivity().getString(R.string.dialog_discard),
					null, onBackClickedDialog
			);
		} else if(getUpdatedDayArray().size() == 0) {
			showMessageDialog(
					getActivity().getString(R.string.dialog_title_unable_save),
					getActivity().getString(R.string.dialog_content_no_days_selected),
					getActivity().getString(R.string.dialog_ok),
					getActivity().getString(R.string.dialog_discard),
					null, onBackClickedDialog
			);
		} else {
			if(isEdited) {
				editScheduleTask(updatedScheduleTask);
			} else {
				createScheduleTask(updatedScheduleTask);
			}
		}
	}

	/**
	 * Retry actions for the error dialogs. Each one sends the current working copy again.
	 * deleteScheduleTaskRetry is also the confirm action of the delete dialog.
	 */
	private final View.OnClickListener createScheduleTaskRetry = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			createScheduleTask(updatedScheduleTask);
		}
	};

	private final View.OnClickListener editScheduleTaskRetry = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			editScheduleTask(updatedScheduleTask);
		}
	};

	private final View.OnClickListener deleteScheduleTaskRetry = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			deleteScheduleTask(updatedScheduleTask);
		}
	};


	/**
	 * Shows a saving dialog and sends the copy with deviceType and a new connection. On success it
	 * closes the loading dialog and finishes with true. On failure it shows the error message, or
	 * a blank if there is none, with retry and cancel buttons, then logs the HTTP status or the
	 * error.
	 */
	private void createScheduleTask(ScheduleTaskModel scheduleTask) {
		if(getActivity() != null) {
			showLoadingProgress(null,getActivity().getString(R.string.saving));
		}
		// getConnection reads the stored credentials from App, so no request is sent without an
		// App instance.
		if(App.getInstance() != null) {
			ClimateRequestHandler.createScheduleTask(deviceType, getConnection(), scheduleTask, new Response.Listener<ScheduleTaskModel>() {
				@Override
				public void onResponse(ScheduleTaskModel createdTask) {
					Log.d(TAG, "Create task: " + createdTask);
					dismissLoadingDialog();
					finishActivity(true);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dismissLoadingDialog();

					if(getActivity() != null) {
						String messageText = (error != null && error.getMessage() != null) ? error.getMessage() : "";
						showMessageDialog(
								getActivity().getString(R.string.dialog_title_error_occurred),
								getActivity().getString(R.string.request_error_task_create_message, messageText),
								getActivity().getString(R.string.dialog_retry),
								getActivity().getString(R.string.dialog_cancel),
								createScheduleTaskRetry, null
						);
					}
					// The status code is logged only when the error carries a network response;
					// otherwise the whole error is logged.
					if(error != null && error.networkResponse != null) {
						Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
					} else {
						Log.w(TAG, "ERROR RESPONSE: " + error);
					}
				}
			});
		}
	}

	/**
	 * Same flow as createScheduleTask, but it finishes with false. Its cancel button runs
	 * onBackClickedDialog, where create and delete pass null.
	 */
	private void editScheduleTask(ScheduleTaskModel scheduleTask) {
		if(getActivity() != null) {
			showLoadingProgress(null,getActivity().getString(R.string.saving));
		}
		if(App.getInstance() != null) {
			ClimateRequestHandler.editScheduleTask(deviceType, getConnection(), scheduleTask, new Response.Listener<ScheduleTaskModel>() {
				@Override
				public void onResponse(ScheduleTaskModel scheduleTaskModel) {
					Log.d(TAG, "Edit task: " + scheduleTaskModel);
					dismissLoadingDialog();
					finishActivity(false);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dismissLoadingDialog();

					if(getActivity() != null) {
						String messageText = (error != null && error.getMessage() != null) ? error.getMessage() : "";
						showMessageDialog(
								getActivity().getString(R.string.dialog_title_error_occurred),
								getActivity().getString(R.string.request_error_task_edit_message, messageText),
								getActivity().getString(R.string.dialog_retry),
								getActivity().getString(R.string.dialog_cancel),
								editScheduleTaskRetry, onBackClickedDialog
						);
					}
					if(error != null && error.networkResponse != null) {
						Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
					} else {
						Log.w(TAG, "ERROR RESPONSE: " + error);
					}
				}
			});
		}
	}

	/**
	 * Sends only the task's id. On success it finishes with true, the same as create.
	 */
	private void deleteScheduleTask(ScheduleTaskModel scheduleTask) {
		if(getActivity() != null) {
			showLoadingProgress(null,getActivity().getString(R.string.loading));
		}
		if(App.getInstance() != null) {
			ClimateRequestHandler.deleteScheduleTask(deviceType, getConnection(), scheduleTask.getId(), new Response.Listener() {
				@Override
				public void onResponse(Object response) {
					Log.d(TAG, "Delete task");
					dismissLoadingDialog();
					finishActivity(true);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					dismissLoadingDialog();

					if(getActivity() != null) {
						String messageText = (error != null && error.getMessage() != null) ? error.getMessage() : "";
						showMessageDialog(
								getActivity().getString(R.string.dialog_title_error_occurred),
								getActivity().getString(R.string.request_error_task_delete_message, messageText),
								getActivity().getString(R.string.dialog_retry),
								getActivity().getString(R.string.dialog_cancel),
								deleteScheduleTaskRetry, null
						);
					}
					if(error != null && error.networkResponse != null) {
						Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
					} else {
						Log.w(TAG, "ERROR RESPONSE: " + error);
					}
				}
			});
		}
	}

	/**
	 * Shown only while editing. It asks for confirmation first, and the yes button runs
	 * deleteScheduleTaskRetry, which deletes the working copy's id.
	 */
	private final View.OnClickListener deleteButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (getActivity() == null) {
				return;
			}

			showMessageDialog(
					getActivity().getString(R.string.delete_task),
					getActivity().getString(R.string.dialog_content_delete_task),
					getActivity().getString(R.string.dialog_yes),
					getActivity().getString(R.string.dialog_no),
					deleteScheduleTaskRetry, null
			);
		}
	};

	/**
	 * Builds a time event at 00:00. Instant 0 read in UTC is midnight, and zeroing hour, minute
	 * and second keeps it there, whatever the device's time zone.
	 */
	private ScheduleTaskEvent defaultTaskEvent() {
		ScheduleTaskEvent taskEvent = new ScheduleTaskEvent();
		taskEvent.setEvent(EventEnum.time);
		LocalTime time = new LocalTime(0L, DateTimeZone.UTC);
		time = time.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0);
		taskEvent.setTime(time);

		return taskEvent;
	}

	/**
	 * Gives every ClimateDayEnum a key, true when the task's day list contains it. A null task or
	 * day list gives seven false entries only if ClimateDayEnum has seven values; in any case
	 * every entry is false.
	 */
	private TreeMap<ClimateDayEnum, Boolean> getUpdatedDayMap() {
		TreeMap<ClimateDayEnum, Boolean> updatedDayMap = new TreeMap<>();

		List<ClimateDayEnum> updatedDays = new ArrayList<>();
		if(updatedScheduleTask != null && updatedScheduleTask.getDays() != null) {
			updatedDays = updatedScheduleTask.getDays();
		}

		for(ClimateDayEnum day : ClimateDayEnum.values()) {
			if(!updatedDayMap.containsKey(day)) {
				updatedDayMap.put(day, updatedDays.contains(day));
			}
		}

		return updatedDayMap;
	}

	/**
	 * Walks the days in enum order and keeps those marked true. The unboxing needs a non-null
	 * value for every day, which a map built by getUpdatedDayMap provides.
	 */
	private ArrayList<ClimateDayEnum> getUpdatedDayArray() {
		ArrayList<ClimateDayEnum> daysArray = new ArrayList<>();
		for(ClimateDayEnum day : ClimateDayEnum.values()) {

			if(getSelectedDayMap().get(day)) {
				daysArray.add(day);
			}
		}

		return daysArray;
	}

	private void getDayStringList() {
		// The day letters use the current locale only when its full toString, such as "en_US",
		// equals a supportedLanguages entry, ignoring case. Otherwise they fall back to English.
		String[] supportedLanguages = App.getInstance().getResources().getStringArray(R.array.supportedLanguages);
		Locale currentLocale = getResources().getConfiguration().locale;

		Locale localeUsed = Locale.ENGLISH;
		DateTimeField dayOfWeek = ISOChronology.getInstance().dayOfWeek();

		for (String supportedLanguage : supportedLanguages) {
			/* If current locale is supported, use it to generate texts */
			if (currentLocale.toString().equalsIgnoreCase(supportedLanguage)) {
				localeUsed = currentLocale;
			}
		}

		/* Generate the days of the week and add them to our array */
		for (int day = DateTimeConstants.MONDAY; day <= DateTimeConstants.SUNDAY; day++) {
			String dayString = String.valueOf(dayOfWeek.getAsText(day, localeUsed).toUpperCase().charAt(0));

			dayStringList.add(dayString);
		}
	}

	/**
	 * @return the tree map with the selected days
	 */
	public TreeMap<ClimateDayEnum, Boolean> getSelectedDayMap() {
		return selectedDayMap;
	}

	/**
	 * Set the tree map with the selected days
	 * @param selectedDayMap map to store selected days
	 */
	public void setSelectedDayMap(TreeMap<ClimateDayEnum, Boolean> selectedDayMap) {
		this.selectedDayMap = selectedDayMap;
	}

	/**
	 * Create and replace a time schedule fragment
	 * @param taskEvent task event to display and possibly update
	 * @param titleID resource id for the time schedule title
	 * @param callback listener callback for returning updated task events
	 */
	private void showTimeScheduleFragment(ScheduleTaskEvent taskEvent, int titleID, TimeScheduleFragment.OnTimeScheduleChangedCallback callback) {
		if(getActivity() == null) {
			return;
		}

		TimeScheduleFragment fragment = new TimeScheduleFragment();
		fragment.setOnTimeScheduleChangedCallback(callback);
		if(taskEvent != null) {
			Bundle args = new Bundle();
			args.putSerializable(TIME_SCHEDULE_TASK, taskEvent);
			args.putString(TIME_STATUS, getActivity().getString(titleID));
			fragment.setArguments(args);
		}
		loadFragment(fragment);
	}

	/**
	 * Each show* method builds a new picker, puts the state into its arguments and loads it. The
	 * methods that also add deviceType serve more than one device type.
	 */
	private void showSelectFanModeScheduleFragment(ClimateState state) {
		SelectFanModeScheduleFragment fragment = new SelectFanModeScheduleFragment();
		Bundle args = new Bundle();
		args.putSerializable(CLIMATE_STATE_SCHEDULE_TASK, state);
		args.putSerializable(DEVICE_TYPE_SCHEDULE_TASK, deviceType);
		fragment.setArguments(args);
		loadFragment(fragment);
	}

	private void showTargetTemperatureScheduleFragment(ClimateState state) {
		TargetTemperatureScheduleFragment fragment = new TargetTemperatureScheduleFragment();
		Bundle args = new Bundle();
		args.putSerializable(CLIMATE_STATE_SCHEDULE_TASK, state);
		args.putSerializable(DEVICE_TYPE_SCHEDULE_TASK, deviceType);
		fragment.setArguments(args);
		loadFragment(fragment);
	}

	/**
	 * The dehumidifier pickers receive only the state, under DEHUMIDIFIER_STATE_SCHEDULE_TASK.
	 */
	private void showSelectDehumidifierModeScheduleFragment(DehumidifierState state) {
		SelectDehumidifierModeScheduleFragment fragment = new SelectDehumidifierModeScheduleFragment();
		Bundle args = new Bundle();
		args.putSerializable(DEHUMIDIFIER_STATE_SCHEDULE_TASK, state);
		fragment.setArguments(args);
		loadFragment(fragment);
	}

	private void showTargetHumidityScheduleFragment(DehumidifierState state) {
		TargetHumidityScheduleFragment fragment = new TargetHumidityScheduleFragment();
		Bundle args = new Bundle();
		args.putSerializable(DEHUMIDIFIER_STATE_SCHEDULE_TASK, state);
		fragment.setArguments(args);
		loadFragment(fragment);
	}

	private void showTargetFanSpeedScheduleFragment(HeaterFanState state) {
		FanSpeedScheduleFragment fragment = new FanSpeedScheduleFragment();
		Bundle args = new Bundle();
		args.putSerializable(HEATER_FAN_STATE_SCHEDULE_TASK, state);
		fragment.setArguments(args);
		loadFragment(fragment);
	}

	private void showSelectAircoModeScheduleFragment(ClimateState state) {
		SelectAircoModeScheduleFragment fragment = new SelectAircoModeScheduleFragment();
		Bundle args = new Bundle();
		args.putSerializable(CLIMATE_STATE_SCHEDULE_TASK, state);
		args.putSerializable(DEVICE_TYPE_SCHEDULE_TASK, deviceType);
		fragment.setArguments(args);
		loadFragment(fragment);
	}

	private void showSelectPurifierModeScheduleFragment(ClimateState state) {
		SelectPurifierModeScheduleFragment fragment = new SelectPurifierModeScheduleFragment();
		Bundle args = new Bundle();
		args.putSerializable(CLIMATE_STATE_SCHEDULE_TASK, state);
		args.putSerializable(DEVICE_TYPE_SCHEDULE_TASK, deviceType);
		fragment.setArguments(args);
		loadFragment(fragment);
	}

	private void showTargetPurifierSpeedScheduleFragment(PurifierState state, ClimateDevice device) {
		PurifierSpeedScheduleFragment fragment = new PurifierSpeedScheduleFragment();
		Bundle args = new Bundle();
		args.putSerializable(PURIFIER_STATE_SCHEDULE_TASK, state);
		args.putSerializable(SAVE_STATE_DEVICE, device);
		fragment.setArguments(args);
		loadFragment(fragment);
	}

	private void showSelectAirCoolerModeScheduleFragment(ClimateState state) {
		AirCoolerModeScheduleFragment fragment = new AirCoolerModeScheduleFragment();
		Bundle args = new Bundle();
		args.putSerializable(CLIMATE_STATE_SCHEDULE_TASK, state);
		args.putSerializable(DEVICE_TYPE_SCHEDULE_TASK, deviceType);
		fragment.setArguments(args);
		loadFragment(fragment);
	}

	/**
	 * Checks buttons cumulatively: Medium checks low and medium and unchecks high. A null speed
	 * counts as Unknown and leaves all three buttons as they are.
	 */
	private void updateFanSpeed(FanSpeed fanSpeed) {
		if(fanSpeed == null) {
			fanSpeed = FanSpeed.Unknown;
		}

		switch (fanSpeed) {
			case Unknown:
				break;
			case Low:
				lowSpeed.setChecked(true);
				mediumSpeed.setChecked(false);
				highSpeed.setChecked(false);
				break;
			case Medium:
				lowSpeed.setChecked(true);
				mediumSpeed.setChecked(true);
				highSpeed.setChecked(false);
				break;
			case High:
				lowSpeed.setChecked(true);
				mediumSpeed.setChecked(true);
				highSpeed.setChecked(true);
				break;

		}
	}

	/**
	 * Exactly one of the two buttons is checked for Low or High. Unknown or null changes nothing.
	 */
	private void updateHeaterMode(HeaterMode heaterMode) {
		if(heaterMode == null) {
			heaterMode = HeaterMode.Unknown;
		}

		switch (heaterMode) {
			case Unknown:
				break;
			case Low:
				lowMode.setChecked(true);
				highMode.setChecked(false);
				break;
			case High:
				lowMode.setChecked(false);
				highMode.setChecked(true);
				break;
		}
	}

	/**
	 * Cumulative like the fan: High checks both buttons. Unknown or null changes nothing.
	 */
	private void updateDehumidifierFanSpeed(DehumidifierFanSpeed fanSpeed) {
		if(fanSpeed == null) {
			fanSpeed = DehumidifierFanSpeed.Unknown;
		}

		switch (fanSpeed) {
			case Unknown:
				break;
			case Low:
				dehumidifierLowSpeed.setChecked(true);
				dehumidifierHighSpeed.setChecked(false);
				break;
			case High:
				dehumidifierLowSpeed.setChecked(true);
				dehumidifierHighSpeed.setChecked(true);

		}
	}

	/**
	 * Exclusive: Low and High each check only their own button. Other values, including Medium,
	 * match no case and change nothing.
	 */
	private void updateTristarAircoFanSpeed(AircoFanSpeed fanSpeed) {
		if(fanSpeed == null) {
			fanSpeed = AircoFanSpeed.Unknown;
		}

		switch (fanSpeed) {
			case Unknown:
				break;
			case Low:
				tristarAircoLowSpeed.setChecked(true);
				tristarAircoHighSpeed.setChecked(false);
				break;
			case High:
				tristarAircoLowSpeed.setChecked(false);
				tristarAircoHighSpeed.setChecked(true);
				break;
		}
	}

	/**
	 * Cumulative over three buttons, the same as updateFanSpeed.
	 */
	private void updatePrincessFanSpeed(AircoFanSpeed fanSpeed) {
		if(fanSpeed == null) {
			fanSpeed = AircoFanSpeed.Unknown;
		}

		switch (fanSpeed) {
			case Unknown:
				break;
			case Low:
				princessAircoLowSpeed.setChecked(true);
				princessAircoMediumSpeed.setChecked(false);
				princessAircoHighSpeed.setChecked(false);
				break;
			case Medium:
				princessAircoLowSpeed.setChecked(true);
				princessAircoMediumSpeed.setChecked(true);
				princessAircoHighSpeed.setChecked(false);
				break;
			case High:
				princessAircoLowSpeed.setChecked(true);
				princessAircoMediumSpeed.setChecked(true);
				princessAircoHighSpeed.setChecked(true);
				break;
		}
	}

	/**
	 * Cumulative over the air cooler's three buttons, the same as updateFanSpeed.
	 */
	private void updateAirCoolerFanSpeed(AirCoolerFanSpeed airCoolerFanSpeed) {
		if(airCoolerFanSpeed == null) {
			airCoolerFanSpeed = AirCoolerFanSpeed.Unknown;
		}

		switch (airCoolerFanSpeed) {
			case Unknown:
				break;
			case Low:
				airCoolerRowSpeedLow.setChecked(true);
				airCoolerRowSpeedMedium.setChecked(false);
				airCoolerRowSpeedHigh.setChecked(false);
				break;
			case Medium:
				airCoolerRowSpeedLow.setChecked(true);
				airCoolerRowSpeedMedium.setChecked(true);
				airCoolerRowSpeedHigh.setChecked(false);
				break;
			case High:
				airCoolerRowSpeedLow.setChecked(true);
				airCoolerRowSpeedMedium.setChecked(true);
				airCoolerRowSpeedHigh.setChecked(true);
				break;
		}
	}

	/**
	 * A new map of mode to display string resource is built on every call. The result is passed
	 * straight to setText(int).
	 */
	private HashMap<FanMode, Integer> FanModeDisplayMap () {
		final HashMap<FanMode, Integer> fanModeMap = new HashMap<>();
		fanModeMap.put(FanMode.Normal, R.string.mode_normal);
		fanModeMap.put(FanMode.Sleep, R.string.mode_sleep);
		fanModeMap.put(FanMode.Natural, R.string.mode_natural);
		fanModeMap.put(FanMode.Unknown, R.string.unknown);
		return fanModeMap;
	}

	/**
	 * DehumidifierMode.Fan reuses the device_name_fan string.
	 */
	private HashMap<DehumidifierMode, Integer> DehumidifierModeDisplayMap () {
		final HashMap<DehumidifierMode, Integer> dehumidifierModeMap = new HashMap<>();
		dehumidifierModeMap.put(DehumidifierMode.Dehumidify, R.string.mode_dehumidify);
		dehumidifierModeMap.put(DehumidifierMode.Automatic, R.string.mode_automatic);
		dehumidifierModeMap.put(DehumidifierMode.Continuous, R.string.mode_continuous);
		dehumidifierModeMap.put(DehumidifierMode.Laundry, R.string.mode_laundry);
		dehumidifierModeMap.put(DehumidifierMode.Fan, R.string.device_name_fan);
		dehumidifierModeMap.put(DehumidifierMode.Unknown, R.string.unknown);
		return dehumidifierModeMap;
	}

	/**
	 * Maps each airco mode to its display string resource id; used by both airco layouts.
	 */
	private HashMap<AircoMode, Integer> AircoModeDisplayMap () {
		final HashMap<AircoMode, Integer> dehumidifierModeMap = new HashMap<>();
		dehumidifierModeMap.put(AircoMode.Cool, R.string.cool);
		dehumidifierModeMap.put(AircoMode.Dehumidify, R.string.mode_dehumidify);
		dehumidifierModeMap.put(AircoMode.Fan, R.string.device_name_fan);
		dehumidifierModeMap.put(AircoMode.Unknown, R.string.unknown);
		return dehumidifierModeMap;
	}

	/**
	 * Maps each purifier mode to its display string resource id for the mode label.
	 */
	private HashMap<PurifierMode, Integer> PurifierModeDisplayMap () {
		final HashMap<PurifierMode, Integer> purifierModeMap = new HashMap<>();
		purifierModeMap.put(PurifierMode.Manual, R.string.manual);
		purifierModeMap.put(PurifierMode.Auto, R.string.auto);
		purifierModeMap.put(PurifierMode.Sleep, R.string.mode_sleep);
		purifierModeMap.put(PurifierMode.Unknown, R.string.unknown);
		return purifierModeMap;
	}

	/**
	 * Maps each air cooler mode to its display string resource id for the mode label.
	 */
	private HashMap<AirCoolerMode, Integer> airCoolerModeDisplayMap() {
		final HashMap<AirCoolerMode, Integer> airCoolerModeDisplayMap = new HashMap<>();
		airCoolerModeDisplayMap.put(AirCoolerMode.Manual, R.string.air_cooler_mode_manual);
		airCoolerModeDisplayMap.put(AirCoolerMode.Sleep, R.string.air_cooler_mode_sleep);
		airCoolerModeDisplayMap.put(AirCoolerMode.Natural, R.string.air_cooler_mode_natural);
		airCoolerModeDisplayMap.put(AirCoolerMode.Unknown, R.string.unknown);
		return airCoolerModeDisplayMap;
	}

	/**
	 * A new connection is built for each request from the stored username and hashed password and
	 * the device's identifier and endpoint. It needs device to be non-null.
	 */
	private GatewayConnection getConnection() {
		ApplicationSettings appSettings = App.getInstance().getSettings();

		return new GatewayConnection(
				appSettings.getUsername(),
				appSettings.getHashedPassword(),
				device.getIdentifier(),
				device.getEndpoint(),
				null
		);
	}

	/**
	 * Returns RESULT_UPDATE_SCHEDULE_TASK with the IS_LOADED_TASKS_KEY flag, then closes the hosting
	 * activity. The receiving screen reads the flag and this code.
	 */
	private void finishActivity(boolean isLoadedTasks) {
		if (getActivity() == null) {
			return;
		}
		// The result is set before finish so that it goes back with the closing activity.
		Intent resultIntent = new Intent();
		resultIntent.putExtra(ScheduleOverviewFragment.IS_LOADED_TASKS_KEY, isLoadedTasks);
		getActivity().setResult(ScheduleOverviewFragment.RESULT_UPDATE_SCHEDULE_TASK, resultIntent);
		getActivity().finish();
	}
}
