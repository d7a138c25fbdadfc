package nl.daldevio.android.climate.home;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.fge.jsonpatch.JsonPatch;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.activity.BaseActivity;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.control.base.ClimateStateUpdate;
import nl.daldevio.android.climate.select.fragment.ClimateSelectDialogFragment;
import nl.daldevio.android.climate.settings.main.MainSettingsActivity;
import nl.daldevio.android.climate.ui.pager.VerticalViewPager;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.climate.websocket.WebSocketService;
import nl.daldevio.android.climate.websocket.message.device.DevicePatchMessage;
import nl.daldevio.android.climate.websocket.receiver.WebSocketBroadcastReceiver;
import nl.daldevio.android.climate.main.MainActivity;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;

/**
 * The home screen: one control page per device of the data source, paged up and down, the selected device
 * shown. Paging selects a device. It leads to the settings and to the device list, whose "add a device" ends
 * this screen with result 4 (MainActivity then opens device setup); back ends it with result 6 (leave the app).
 * The pages' changes go out as patches over the bound websocket service.
 */
public class HomeActivity extends BaseActivity implements ClimateStateUpdate<ClimateDevice> {

    private static final String TAG = HomeActivity.class.getSimpleName();

    private VerticalViewPager viewPager;
    private DevicePageAdapter adapter;
    private WebSocketService webSocketService;

    /**
     * webSocketService stays null until the binding connects and after it drops; sendDevicePatch
     * drops patches meanwhile.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            webSocketService = ((WebSocketService.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            webSocketService = null;
        }
    };

    /** With the last device gone there is nothing to show: on to device setup. */
    private final BroadcastReceiver lastDeviceRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With this result, MainActivity opens device setup.
            HomeActivity.this.setResult(MainActivity.RESULT_SETUP_NEW_DEVICE);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        viewPager = findViewById(R.id.viewPager);
        adapter = new DevicePageAdapter(getSupportFragmentManager()) {
            @Override
            public void setPrimaryItem(ViewGroup container, int position, Object object) {
                // A page reloads its device as it comes into view only when that is App's selected device, so
                // it is selected first (ViewPager may report the page selected only after this)
                ClimateDevice device = getDevices().get(position);
                // Assumes position lies within getDevices(); App is only written when the
                // selection actually changes.
                if (!device.getIdentifier().equals(App.getInstance().getSelectedDeviceIdentifier())) {
                    App.getInstance().setLastSelectedDevice(device);
                }
                super.setPrimaryItem(container, position, object);
            }
        };
        viewPager.setAdapter(adapter);

        findViewById(R.id.settingsButton).setOnClickListener(v -> startActivity(new Intent(this, MainSettingsActivity.class)));
        findViewById(R.id.selectButton).setOnClickListener(v -> ClimateSelectDialogFragment
                .newInstance(App.getInstance().getSelectedDeviceIdentifier(), this::showDevice).show(getFragmentManager(), TAG));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is bound on every resume; onPause undoes the binding.
        Utils.startServiceActivityLifeCycle(this, new Intent(this, WebSocketService.class), serviceConnection);
        LocalBroadcastManager.getInstance(this).registerReceiver(lastDeviceRemovedReceiver,
                new IntentFilter(WebSocketBroadcastReceiver.ACTION_LAST_DEVICE_REMOVED));

        // Devices may have been added, renamed or removed meanwhile (settings, device setup); the selected one
        // is read before the pager reloads its pages, which selects the device at its current position
        ClimateDevice selected = App.getInstance().getLastSelectedDevice();
        adapter.setDevices(App.getInstance().getDeviceDataSource().getDevices());
        adapter.notifyDataSetChanged();
        // A null last-selected device leaves the pager on the page the reload gave it.
        showDevice(selected);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lastDeviceRemovedReceiver);
        unbindService(serviceConnection);
    }

    @Override
    public void sendDevicePatch(ClimateDevice device, JsonPatch patch) {
        if (webSocketService == null) {
            // The patch is dropped, not queued; the page keeps showing the data source's state.
            Log.w(TAG, "No web socket to send the patch of " + device.getIdentifier());
            return;
        }
        // A failure is only logged; the patch is not resent.
        webSocketService.send(new DevicePatchMessage(device.getIdentifier(), patch), (response, e) -> {
            if (response == null || !response.isSuccess()) {
                Log.w(TAG, "Patch of " + device.getIdentifier() + " failed: " + (response != null ? response : e));
            }
        });
    }

    private void showDevice(ClimateDevice device) {
        if (device != null) {
            // The position comes from the data source; the adapter was filled from the same list,
            // so the two must keep the same order.
            viewPager.setCurrentItem(App.getInstance().getDeviceDataSource().getPositionForDevice(device.getIdentifier()), false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends the whole flow with the exit result rather than returning to MainActivity.
        setResult(MainActivity.RESULT_EXIT_APP);
        finish();
    }
}
