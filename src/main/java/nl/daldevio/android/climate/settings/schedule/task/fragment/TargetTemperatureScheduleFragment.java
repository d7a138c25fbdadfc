/*
 * Shows a circular seek bar that lets the user pick the target temperature a schedule task will
 * apply. onCreate reads a ClimateState and a device type from the arguments, and it must run
 * before the view exists because the seek bar's formatter reads deviceType each time it draws.
 * onCreateView hooks up the listener and formatter and colours the bar. onResume loads the state's
 * current target into the bar. The formatter maps between bar progress and degrees using a range
 * chosen by device type. When the user lets go of the bar, the listener writes the chosen degrees
 * back into the state.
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
import nl.daldevio.android.link.library.climate.device.ClimateState;
import nl.daldevio.android.link.library.climate.device.state.AirconditionerState;
import nl.daldevio.android.link.library.climate.device.state.HeaterFanState;
import nl.daldevio.android.link.library.climate.device.state.HeaterState;
import nl.daldevio.android.link.library.climate.device.state.InfraredHeaterState;
import nl.daldevio.android.link.library.climate.device.types.InfraredHeater;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

/**
 * Lets the user pick the target temperature of a schedule task.
 */
public class TargetTemperatureScheduleFragment extends OverlayFragment {

    public static final String TAG = TargetTemperatureScheduleFragment.class.getSimpleName();

    /**
     * Cast to the device-specific state class chosen by deviceType. It stays null when there are
     * no arguments; updateView then leaves the bar untouched and onStopTrackingTouch writes
     * nothing.
     */
    private ClimateState state;
    /**
     * A null value is treated as AuthGatewayTypeEnum.Unknown by every switch below.
     */
    private AuthGatewayTypeEnum deviceType;
    private SwitchableCircularSeekbar circularSeekBar;
    private Toolbar toolbar;

    /**
     * Only releasing the bar changes the state. Progress updates while dragging are just logged,
     * so a drag that is cancelled before release leaves the state as it was.
     */
    private CircularGradientSeekBar.OnCircularSeekBarChangeListener seekBarChangeListener = new CircularGradientSeekBar.OnCircularSeekBarChangeListener() {
        @Override
        public void onProgressChanged(CircularGradientSeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && circularSeekBar.getValue() != null) {
                Log.v(TAG, "---Check progress: " + progress);
            }
        }

        @Override
        public void onStartTrackingTouch(CircularGradientSeekBar seekBar) {
            // Do Nothing
        }

        @Override
        public void onStopTrackingTouch(CircularGradientSeekBar seekBar) {
            if (state != null && circularSeekBar.getValue() != null) {
                // getValue comes from the formatter's convertProgressToValue. intValue keeps whole
                // degrees only, and the switch in setTargetTemperature picks which state class
                // receives them.
                setTargetTemperature(deviceType, circularSeekBar.getValue().intValue());
                Log.v(TAG, "Check TargetTemperature: " + getTargetTemperature(deviceType) + "°C");
            }
        }
    };

    /**
     * Every conversion reads the current deviceType field, so the mapping follows whatever type
     * onCreate stored.
     */
    private SeekBarValueFormatter seekBarValueFormatter = new SeekBarValueFormatter() {
        @Override
        public int convertValueToProgress(Number value, int maxProgress) {
            return convertValueToProgressResult(deviceType, value, maxProgress);
        }

        @Override
        public Number convertProgressToValue(int progress, int maxProgress) {
            return convertProgressToValueResult(deviceType, progress, maxProgress);
        }

        @Override
        public int convertDisplayStringToProgress(SwitchableCircularSeekbar seekBar, SpannableString spannableString, int maxProgress) {
            return 0;
        }

        @Override
        public SpannableString convertProgressToDisplayString(SwitchableCircularSeekbar seekBar, int progress, int maxProgress) {
            final int value = convertProgressToValueResult(deviceType, progress, maxProgress);
            // For value 21 the text is "21°C", four characters long. The first span covers indices
            // 0 to 2, the digits, at 1.4 times size. The second span runs from the digit count (2)
            // to 4, covering "°C" at 0.7 times size. This works because the unit is always two
            // characters.
            SpannableString spannableString = new SpannableString(value + "°C");
            spannableString.setSpan(new RelativeSizeSpan(1.4f), 0, spannableString.length() - 2, 0);
            spannableString.setSpan(new RelativeSizeSpan(0.7f), String.valueOf(value).length(), spannableString.length(), 0);
            // Logging is limited to the zero position of the bar.
            if (progress == 0) {
                Log.v(TAG, "Check Progress: " + progress + ", spannableString: " + spannableString + ", TargetTemperature: " + getTargetTemperature(deviceType));
            }

            return spannableString;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The keys must match the ones the caller put in the bundle. The casts throw
            // ClassCastException if the stored objects have a different type.
            state = (ClimateState) getArguments().getSerializable("climate_state_schedule_task");
            deviceType = (AuthGatewayTypeEnum) getArguments().getSerializable("device_type_schedule_task");
        }
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_target_temperature_schedule, container, false);

        toolbar = view.findViewById(R.id.toolbar);
        circularSeekBar = view.findViewById(R.id.heaterSeekBar);

        circularSeekBar.setSeekBarListener(seekBarChangeListener);
        circularSeekBar.setSeekBarValueFormatter(seekBarValueFormatter);

        // Switching on a null enum throws NullPointerException, so null is mapped to Unknown
        // first. InfraredHeater and Unknown keep the layout's default gradient.
        AuthGatewayTypeEnum type = deviceType == null ? AuthGatewayTypeEnum.Unknown : deviceType;
        switch (type) {
            case Heater:
            case HeaterFan:
                circularSeekBar.updateGradientColorProgress(GradientColor.getOrangeRedGradientColor());
                break;
            case Airconditioner:
                circularSeekBar.updateGradientColorProgress(GradientColor.getBlueLightDarkGradientColor());
                break;
            default:
                break;
        }

        updateToolbarView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bar is refreshed on every resume, so it shows the state's target each time the
        // fragment comes back into view.
        updateView();
    }

    private void updateToolbarView() {
        // The navigation button calls the activity's back handling and checks again that the
        // fragment is still attached at click time.
        if (getActivity() != null) {
            ToolbarHelper.setTitle(toolbar, R.string.set_target_temperature);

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
        if (state == null) return;

        // The bar is forced on and its toggle hidden, so it works as a plain value picker with no
        // off position.
        circularSeekBar.setEnabled(true, true);
        circularSeekBar.setChecked(true, true);
        circularSeekBar.setShowToggle(false);

        if (getTargetTemperature(deviceType) != null) {
            circularSeekBar.setValue(getTargetTemperature(deviceType), true);
        }
    }

    /**
     * The cast relies on the state's runtime class matching deviceType; a mismatch throws
     * ClassCastException. Unknown or null types get a fixed 20 without touching state. A device
     * state whose target is null makes updateView skip setting the bar.
     */
    private Integer getTargetTemperature(AuthGatewayTypeEnum deviceType) {
        AuthGatewayTypeEnum type = deviceType == null ? AuthGatewayTypeEnum.Unknown : deviceType;
        switch (type) {
            case Heater:
                return ((HeaterState) state).getTargetTemperature();
            case HeaterFan:
                return ((HeaterFanState) state).getTargetTemperature();
            case Airconditioner:
                return ((AirconditionerState) state).getTargetTemperature();
            case InfraredHeater:
                return ((InfraredHeaterState) state).getTargetTemperature();
            default:
                return 20;
        }
    }

    /**
     * For Unknown or null types nothing is written, so releasing the bar has no effect on the
     * state.
     */
    private void setTargetTemperature(AuthGatewayTypeEnum deviceType, int temperature) {
        AuthGatewayTypeEnum type = deviceType == null ? AuthGatewayTypeEnum.Unknown : deviceType;
        switch (type) {
            case Heater:
                ((HeaterState) state).setTargetTemperature(temperature);
                break;
            case HeaterFan:
                ((HeaterFanState) state).setTargetTemperature(temperature);
                break;
            case Airconditioner:
                ((AirconditionerState) state).setTargetTemperature(temperature);
                break;
            case InfraredHeater:
                ((InfraredHeaterState) state).setTargetTemperature(temperature);
                break;
            default:
                break;
        }
    }

    /**
     * Lowest temperature on the seek bar for the device type.
     */
    private float minimumValue(AuthGatewayTypeEnum deviceType) {
        AuthGatewayTypeEnum type = deviceType == null ? AuthGatewayTypeEnum.Unknown : deviceType;
        switch (type) {
            case Heater:
                return 15f;
            case HeaterFan:
                return 16f;
            default:
                return 5f;
        }
    }

    /**
     * Width of the temperature range covered by the seek bar for the device type.
     */
    private float middleNumber(AuthGatewayTypeEnum deviceType) {
        AuthGatewayTypeEnum type = deviceType == null ? AuthGatewayTypeEnum.Unknown : deviceType;
        switch (type) {
            case Heater:
                return 20f;
            case HeaterFan:
                return 14f;
            default:
                return 10f;
        }
    }

    /**
     * Convert Actual Value to the Seek Bar Progress.
     *
     * @param deviceType  - Seek Bar is used for different device types, which need to be handled with their specific ranges in number and steps.
     * @param value       - Actual Value. e.g. Temperature.
     * @param maxProgress - Seek Bar Max Progress.
     * @return int value, progress.
     */
    private int convertValueToProgressResult(AuthGatewayTypeEnum deviceType, Number value, int maxProgress) {
        AuthGatewayTypeEnum type = deviceType == null ? AuthGatewayTypeEnum.Unknown : deviceType;
        int number = 0;
        switch (type) {
            case Heater:
            case HeaterFan:
                // this.deviceType is used here rather than the parameter; every caller passes the
                // field, so both are the same. With maxProgress 100 on a Heater, maxes is 100 / 20
                // = 5, and value 21 gives round(5 * (21 - 15)) = 30. Values are not clamped, so 14
                // would give -5. The division is done in float, because middleNumber returns
                // float.
                final float maxes = maxProgress / middleNumber(this.deviceType);
                number = Math.round(maxes * (value.intValue() - minimumValue(this.deviceType)));
                break;
            case Airconditioner:
                int middle = 15;
                // Air conditioner values are clamped to 16..31 before scaling. With maxProgress
                // 150, maxed is 150 / 15 = 10, and value 20 gives round(10 * 4) = 40. A value of
                // 40 clamps to 31 and gives 150.
                int retained = (value.intValue() < 16) ? 16 : (value.intValue() > 31) ? 31 : value.intValue();
                final float maxed = (float) maxProgress / middle;
                number = Math.round(maxed * (retained - 16));
                break;
            case InfraredHeater:
                // The range bounds come from the library's InfraredHeater constants. Values
                // outside them are clamped before the same linear scaling as the air conditioner.
                int minimum = InfraredHeater.temperatureRangeStart;
                int maximum = InfraredHeater.temperatureRangeEnd;
                int retainedHR = (value.intValue() < minimum) ? minimum : (value.intValue() > maximum) ? maximum : value.intValue();
                // The cast makes the division use float, so a maxProgress that does not divide
                // evenly by the range keeps its fraction before rounding.
                final float maxr = (float) maxProgress / (maximum - minimum);
                number = Math.round(maxr * (retainedHR - minimum));
                break;
            default:
                number = 0;
                break;
        }

        return number;
    }

    /**
     * Convert Seek Bar Progress Value to the Actual Value.
     *
     * @param deviceType  - Seek Bar is used for different device types, which need to be handled with their specific ranges in number and steps.
     * @param progress    - Seek Bar Progress.
     * @param maxProgress - Seek Bar Max Progress.
     * @return int value, Number.
     */
    private int convertProgressToValueResult(AuthGatewayTypeEnum deviceType, int progress, int maxProgress) {
        AuthGatewayTypeEnum type = deviceType == null ? AuthGatewayTypeEnum.Unknown : deviceType;
        int number = 0;
        switch (type) {
            case Heater:
            case HeaterFan:
                final float maxes = maxProgress / middleNumber(this.deviceType);
                // This is the inverse of the Heater and HeaterFan branch above. With maxProgress
                // 100 on a Heater, progress 30 gives round(15 + 30 / 5) = 21, so value 21 survives
                // the round trip. Progress is not clamped, so anything past maxProgress maps
                // beyond the range end.
                number = Math.round(minimumValue(this.deviceType) + (progress / maxes));
                break;
            case Airconditioner:
                int minimum = 16;
                int maximum = 31;
                int middle = maximum - minimum;
                int target = 1;
                final float maxed = (float) maxProgress / middle;
                // Because target is 1, the division and multiplication leave the result unchanged,
                // and the result is rounded to whole degrees. With maxProgress 150, progress 40
                // gives round(16 + 40 / 10) = 20, the inverse of the example above.
                number = Math.round(minimum + (progress / maxed) / target) * target;
                break;
            case InfraredHeater:
                int minimumHR = InfraredHeater.temperatureRangeStart;
                int maximumHR = InfraredHeater.temperatureRangeEnd;
                int middleHR = maximumHR - minimumHR;
                int targetHR = 1;
                final float maxr = (float) maxProgress / middleHR;
                // Same formula as the air conditioner branch, but based on the library's infrared
                // range, with steps of one degree.
                number = Math.round(minimumHR + (progress / maxr) / targetHR) * targetHR;
                break;
            default:
                // For Unknown or null types the bar always shows 16 °C, whatever the progress,
                // while getTargetTemperature reports 20 for those same types.
                number = 16;
                break;
        }

        return number;
    }
}
