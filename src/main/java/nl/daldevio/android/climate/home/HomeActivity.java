package nl.daldevio.android.climate.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.activity.BaseActivity;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.select.fragment.ClimateSelectDialogFragment;
import nl.daldevio.android.climate.settings.main.MainSettingsActivity;
import nl.daldevio.android.climate.ui.pager.VerticalViewPager;
import nl.daldevio.android.climate.websocket.receiver.WebSocketBroadcastReceiver;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;

/**
 * The home screen: one control page per device of the data source, paged up and down, the selected device
 * shown. Paging selects a device. It leads to the settings and to the device list, whose "add a device" ends
 * this screen with result 4 (MainActivity then opens device setup); back ends it with result 6 (leave the app).
 */
public class HomeActivity extends BaseActivity {

    private static final String TAG = HomeActivity.class.getSimpleName();

    private VerticalViewPager viewPager;
    private DevicePageAdapter adapter;

    /** With the last device gone there is nothing to show: on to device setup. */
    private final BroadcastReceiver lastDeviceRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setResult(4);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        viewPager = findViewById(R.id.viewPager);
        adapter = new DevicePageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                App.getInstance().setLastSelectedDevice(adapter.getDevices().get(position));
            }
        });

        findViewById(R.id.settingsButton).setOnClickListener(v -> startActivity(new Intent(this, MainSettingsActivity.class)));
        findViewById(R.id.selectButton).setOnClickListener(v -> ClimateSelectDialogFragment
                .newInstance(App.getInstance().getSelectedDeviceIdentifier(), this::showDevice).show(getSupportFragmentManager(), TAG));
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(lastDeviceRemovedReceiver,
                new IntentFilter(WebSocketBroadcastReceiver.ACTION_LAST_DEVICE_REMOVED));

        // Devices may have been added, renamed or removed meanwhile (settings, device setup)
        adapter.setDevices(App.getInstance().getDeviceDataSource().getDevices());
        adapter.notifyDataSetChanged();
        showDevice(App.getInstance().getLastSelectedDevice());
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lastDeviceRemovedReceiver);
    }

    private void showDevice(ClimateDevice device) {
        if (device != null) {
            viewPager.setCurrentItem(App.getInstance().getDeviceDataSource().getPositionForDevice(device.getIdentifier()), false);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(6);
        finish();
    }
}
