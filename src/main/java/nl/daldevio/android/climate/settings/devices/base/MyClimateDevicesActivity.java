/*
 * Hosts the device settings screens in one fragment container, starting with the overview
 * fragment, and forwards device patches from those screens to a web socket service. On each
 * resume, the service intent and connection are handed to a helper after a short delay. On pause
 * the connection is unbound if a bind was requested. When connected, the shared device data source
 * subscribes all its devices to the service, or the screen closes if the source has none. Patch
 * results arrive in a callback, and failures are shown as toasts. The back key either saves the
 * visible settings fragment or walks the fragment back stack before finishing.
 */
package nl.daldevio.android.climate.settings.devices.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.fge.jsonpatch.JsonPatch;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.activity.BaseActivity;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.control.base.ClimateStateUpdate;
import nl.daldevio.android.climate.data.ClimateDeviceDataSource;
import nl.daldevio.android.climate.settings.devices.details.MyClimateDevicesSettingsFragment;
import nl.daldevio.android.climate.settings.devices.overview.fragment.MyClimateDevicesOverviewFragment;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.climate.websocket.WebSocketService;
import nl.daldevio.android.climate.websocket.message.device.DevicePatchMessage;
import nl.daldevio.android.climate.settings.main.MainSettingsFragment;
import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;

public class MyClimateDevicesActivity extends BaseActivity implements ClimateStateUpdate {

    private static final String TAG = MyClimateDevicesActivity.class.getSimpleName();

    public static final String ADD_MY_CLIMATE_DEVICE = "add_my_climate_device";

    private WebSocketService webSocketService;
    /**
     * Set as soon as bindService is requested, whatever that call returns, so onPause only unbinds
     * a connection this activity tried to bind.
     */
    private boolean boundToService = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds for the binding made with the WebSocketService intent from onResume.
            WebSocketService.ServiceBinder binder = (WebSocketService.ServiceBinder) service;
            webSocketService = binder.getService();
            ClimateDeviceDataSource dataSource = App.getInstance().getDeviceDataSource();
            // Without devices there is nothing to subscribe, so the screen is closed rather than
            // left showing stale data.
            if (dataSource.hasDevices()) {
                dataSource.subscribeToAll(webSocketService);
            } else {
                Log.e(TAG, "Data source has lost its devices; aborting...");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes sendDevicePatch drop patches until the service connects
            // again.
            webSocketService = null;
        }
    };

    @Override
    public void sendDevicePatch(ClimateDevice device, JsonPatch patch) {
        // Patches sent while no service is connected are logged and dropped, not queued.
        if (webSocketService == null) {
            Log.w(TAG, "Trying to send a patch while web socket does not exist.");
            return;
        }

        String deviceIdentifier = device.getIdentifier();
        DevicePatchMessage patchMessage = new DevicePatchMessage(deviceIdentifier, patch);
        // A non-null response wins over the exception, and if both are null nothing is shown.
        // Toasts go through runOnUiThread so they appear on the main thread, whichever thread runs
        // the callback.
        webSocketService.send(patchMessage, (response, e) -> {
            if (response != null) {
                try {
                    Log.w(TAG, "check patch message: " + LibObjectMapper.getInstance().writeValueAsString(patchMessage));
                } catch (JsonProcessingException ex) {
                    ex.printStackTrace();
                }
                Log.w(TAG, "Send json patch callback. " + response.toString());
                if (!response.isSuccess()){
                    // HTTP 503 and 504 are reported as an unreachable device. Any other
                    // unsuccessful status shows the raw response text.
                    if (response.getStatus() == 503 || response.getStatus() == 504) {
                        runOnUiThread(() -> Toast.makeText(MyClimateDevicesActivity.this,
                                "Device is unreachable. Please try again later.", Toast.LENGTH_SHORT).show());
                    } else {
                        runOnUiThread(() -> Toast.makeText(MyClimateDevicesActivity.this,
                                "Request failed (status): " + response.toString(), Toast.LENGTH_SHORT).show());
                    }
                }
            } else if (e != null){
                try {
                    Log.w(TAG, "check patch message: " + LibObjectMapper.getInstance().writeValueAsString(patchMessage));
                } catch (JsonProcessingException ex) {
                    ex.printStackTrace();
                }

                runOnUiThread(() -> Toast.makeText(MyClimateDevicesActivity.this,
                        "Request failed (error): " + e.toString(), Toast.LENGTH_SHORT).show());
            }
        });
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn,
                               int flags) {
        // The flag is set before the framework call, so it is true even if that call fails.
        boundToService = true;
        return super.bindService(service, conn, flags);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
        // The flag is cleared only after super.unbindService returns, so an exception there leaves
        // it set.
        boundToService = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_container);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ToolbarHelper.setTitle(toolbar, R.string.my_climate_devices_title);
        loadFirstPage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The no-argument Handler uses the looper of the calling thread, which here is the main
        // thread. The helper call then runs 200 ms after onResume.
        Handler handler = new Handler();
        handler.postDelayed(() -> Utils.startServiceActivityLifeCycle(this,
                new Intent(this, WebSocketService.class), serviceConnection), 200);
        Log.w(TAG, "Starting and binding service...");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // unbindService throws for a connection that was never bound, so the flag guards it.
        if (boundToService) {
            unbindService(serviceConnection);
            Log.w(TAG, "Unbinding from service...");
        }
    }

    @Override
    public void onBackPressed() {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(TAG, "back pressed, fragments " + backStackCount);
        // Example: with the overview plus one pushed settings fragment the count is 1, so back
        // pops to the overview. At 0 the activity finishes.
        if (backStackCount > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // On the details fragment, the back key only asks it to save. Navigation away is left
            // to that fragment.
            if (getCurrentVisibleFragment() instanceof MyClimateDevicesSettingsFragment) {
                ((MyClimateDevicesSettingsFragment) getCurrentVisibleFragment()).saveDeviceSettings();
            } else {
                onBackPressed();
            }
            // Returning here means super.onKeyDown never sees the back key.
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Every exit returns RESULT_LOAD_DEVICES to the caller, whatever happened on this screen.
        setResult(MainSettingsFragment.RESULT_LOAD_DEVICES);
        super.finish();
        // The slide animation is applied after super.finish, replacing the default exit
        // transition.
        overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
    }

    private void loadFirstPage() {
        Fragment fragment = new MyClimateDevicesOverviewFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.nothing, R.anim.nothing);
        // The first page replaces the container without a back stack entry, so back from the
        // overview finishes the activity.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    private Fragment getCurrentVisibleFragment() {
        // Returns null while the container is empty.
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public void removeCurrentFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        // The transaction is committed even when there is nothing to remove, and the removal is
        // not added to the back stack.
        fragmentTransaction.commit();
    }
}
