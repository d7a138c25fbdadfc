/*
 * Dialog that lists dehumidifier modes and applies the one the user taps to the device given to
 * newInstance. onCreateView reads the current mode from the device state, builds the adapter with
 * it, and fills the header with that mode's title and icon. A row tap sends two package-scoped
 * broadcasts that come back here. The local one only moves the checked row. The app-wide one,
 * arriving later, writes the mode into the state, notifies the DeviceChangedCallBack if the mode
 * changed, and dismisses the dialog. Receivers exist only between onResume and onPause, so
 * broadcasts sent at other times are not seen.
 */
package nl.daldevio.android.climate.control.dehumidifier.mode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.control.base.DeviceChangedCallBack;
import nl.daldevio.android.climate.control.dehumidifier.adapter.DehumidifierModeSelectAdapter;
import nl.daldevio.android.climate.control.fan.mode.ModeHelper;
import nl.daldevio.android.climate.fragment.BaseDialogFragment;
import nl.daldevio.android.link.library.climate.device.enums.DehumidifierMode;
import nl.daldevio.android.link.library.climate.device.state.DehumidifierState;
import nl.daldevio.android.link.library.climate.device.types.Dehumidifier;

public class DehumidifierModeSelectFragment extends BaseDialogFragment {

    public static final String TAG = "DehumidifierModeSelectFragment";
    /**
     * Action names for the two broadcasts a row tap sends, plus the extra key holding the
     * Serializable DehumidifierMode. The view holder imports all three.
     */
    public static final String DEHUMIDIFIER_MODE_SELECT_LOCAL_KEY = "mode_dehumidifier_local_key";
    public static final String DEHUMIDIFIER_MODE_SELECT_APP_WIDE_KEY = "mode_dehumidifier_app_wide_key";
    public static final String DEHUMIDIFIER_MODE_KEY = "mode_dehumidifier_selected";

    private RecyclerView modeSelectList;
    private ImageView modeIcon;
    private ImageView backButton;
    private TextView modeHeader;
    private TextView modeTitle;

    private Dehumidifier device;
    private DeviceChangedCallBack deviceChangedCallback;
    /**
     * Starts as a placeholder so dismiss never meets a null adapter. onCreateView replaces it with
     * one that holds the real mode and click listener.
     */
    private DehumidifierModeSelectAdapter adapter = new DehumidifierModeSelectAdapter();

    /**
     * Handles the app-wide broadcast that a row tap posts 200 ms after the local one.
     */
    private BroadcastReceiver modeSelectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A fragment recreated without newInstance has no device and only closes.
            DehumidifierState state = getDevice() != null ? getDevice().getState() : null;
            if (state != null) {
                // The extra is cast straight to DehumidifierMode. The reference comparison below
                // works because enum constants are singletons.
                DehumidifierMode mode = (DehumidifierMode) intent.getSerializableExtra(DEHUMIDIFIER_MODE_KEY);
                // If the tapped mode equals the current one, nothing is written and no callback
                // fires, but the dialog still closes.
                if (mode != state.getMode()) {
                    state.setMode(mode);
                    if (getDeviceChangedCallback() != null) {
                        getDeviceChangedCallback().deviceChanged(getDevice());
                    }
                }
            }
            // Dismisses on every app-wide broadcast, whether or not the mode changed.
            dismiss();
        }
    };

    private BroadcastReceiver modeSelectLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getActivity() returns null once the fragment is detached, and the broadcast is then
            // ignored.
            if (getActivity()!=null) {
                DehumidifierMode mode = (DehumidifierMode) intent.getSerializableExtra(DEHUMIDIFIER_MODE_KEY);
                // The row's click listener has already set clickedMode, so this rebind also strips
                // the rows' click listeners.
                adapter.setSelectedMode(mode);
            }
        }
    };

    /**
     * Device and callback are kept only in fields, not in the fragment arguments, so they do not
     * survive the fragment being recreated.
     */
    public static DehumidifierModeSelectFragment newInstance(Dehumidifier device, DeviceChangedCallBack deviceChangedCallback) {
        DehumidifierModeSelectFragment fragment = new DehumidifierModeSelectFragment();
        fragment.setDevice(device);
        fragment.setDeviceChangedCallback(deviceChangedCallback);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mode_select, container, false);
        modeSelectList = view.findViewById(R.id.modeSelectList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        modeSelectList.setLayoutManager(layoutManager);
        modeIcon = view.findViewById(R.id.modeIcon);
        // The header icon is always drawn activated.
        modeIcon.setActivated(true);
        modeHeader = view.findViewById(R.id.modeHeader);
        modeHeader.setText(R.string.mode_control);
        modeTitle = view.findViewById(R.id.modeTitle);
        backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // A missing device or a device without state shows Unknown, which matches no row, so no
        // radio button is checked.
        DehumidifierState state = getDevice() != null ? getDevice().getState() : null;
        DehumidifierMode mode;
        if (state != null){
            mode = state.getMode();
        } else {
            mode = DehumidifierMode.Unknown;
        }
        // The row listener only sets clickedMode. The mode itself travels by broadcast.
        adapter = new DehumidifierModeSelectAdapter(mode, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               adapter.setClickedMode(true);
            }
        });
        adapter.setSelectedMode(mode);
        modeSelectList.setAdapter(adapter);
        updateModeView(mode);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED stops both receivers from getting broadcasts sent by other apps.
        getActivity().registerReceiver(modeSelectLocalReceiver, new IntentFilter(DEHUMIDIFIER_MODE_SELECT_LOCAL_KEY), Context.RECEIVER_NOT_EXPORTED);
        getActivity().registerReceiver(modeSelectReceiver, new IntentFilter(DEHUMIDIFIER_MODE_SELECT_APP_WIDE_KEY), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws for a receiver that is not registered, and a null activity
        // would throw too. Any exception here is swallowed so onPause still completes.
        try {
            getActivity().unregisterReceiver(modeSelectLocalReceiver);
            getActivity().unregisterReceiver(modeSelectReceiver);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Resets the adapter's clickedMode after every dismissal, whether it came from the back
        // button or from a broadcast.
        adapter.setClickedMode(false);
    }

    /**
     * The header uses the same helper table as the rows, so an unmapped mode such as Unknown shows
     * the DefaultModeHelper resources.
     */
    private void updateModeView(DehumidifierMode mode) {
        ModeHelper helper = DehumidifierModeHelpers.get(mode);
        modeTitle.setText(helper.getModeTitleResource());
        modeIcon.setImageResource(helper.getModeIconResource());
    }

    public Dehumidifier getDevice() {
        return device;
    }

    public void setDevice(Dehumidifier device) {
        this.device = device;
    }

    public DeviceChangedCallBack getDeviceChangedCallback() {
        return deviceChangedCallback;
    }

    public void setDeviceChangedCallback(DeviceChangedCallBack deviceChangedCallback) {
        this.deviceChangedCallback = deviceChangedCallback;
    }

}
