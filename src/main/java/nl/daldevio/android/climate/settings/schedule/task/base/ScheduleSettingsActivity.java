/*
 * Hosts the schedule-task settings flow in a single fragment container. It holds the device, the
 * task being built and an edit flag, which its fragments read and write through the public getters
 * and setters. After recreation these values come from the saved bundle, otherwise from the
 * launching intent, and they are saved under the same three keys. The first page is loaded only on
 * a fresh start. The hardware back key goes to the visible fragment's own handler before falling
 * back to popping the back stack or finishing.
 */
package nl.daldevio.android.climate.settings.schedule.task.base;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.activity.BaseActivity;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.settings.schedule.task.fragment.ScheduleTaskSettingsFragment;
import nl.daldevio.android.climate.settings.schedule.task.fragment.SelectDeviceScheduleFragment;
import nl.daldevio.android.climate.settings.schedule.time.TimeScheduleFragment;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskModel;

public class ScheduleSettingsActivity extends BaseActivity {

    private static final String TAG = ScheduleSettingsActivity.class.getSimpleName();

    private ScheduleTaskModel scheduleTask;
    private ClimateDevice device;
    private boolean isEdited;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // The saved bundle takes priority over the intent, so values changed by fragments during
        // the session survive recreation instead of being reset to the launch extras.
        if (savedInstanceState != null) {
            device = (ClimateDevice) savedInstanceState.getSerializable("device_key");
            scheduleTask = (ScheduleTaskModel) savedInstanceState.getSerializable("schedule_task_key");
            isEdited = savedInstanceState.getBoolean("is_edited_task_key", false);
        } else if (getIntent() != null) {
            device = (ClimateDevice) getIntent().getSerializableExtra("device_key");
            scheduleTask = (ScheduleTaskModel) getIntent().getSerializableExtra("schedule_task_key");
            isEdited = getIntent().getBooleanExtra("is_edited_task_key", false);
        }

        // After recreation the fragment manager restores the container fragment itself; loading
        // here as well would replace the restored page with a fresh first page.
        if (savedInstanceState == null) {
            loadFirstPage(isEdited);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("device_key", device);
        outState.putSerializable("schedule_task_key", scheduleTask);
        outState.putBoolean("is_edited_task_key", isEdited);
    }

    @Override
    public void onBackPressed() {

        int fragments = getSupportFragmentManager().getBackStackEntryCount();

        Log.d(TAG, "back pressed, fragments " + fragments);

        // With an empty back stack the first page is showing, so back closes the activity;
        // otherwise only the top transaction is undone.
        if (fragments <= 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so the exit uses the slide-to-right animation instead of
        // the default one.
        overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (getCurrentVisibleFragment() instanceof ScheduleTaskSettingsFragment) {
                final ScheduleTaskSettingsFragment scheduleTaskSettingsFragment = (ScheduleTaskSettingsFragment) getCurrentVisibleFragment();
                scheduleTaskSettingsFragment.onNavigationBack();
            } else if (getCurrentVisibleFragment() instanceof TimeScheduleFragment) {
                final TimeScheduleFragment timeScheduleFragment = (TimeScheduleFragment) getCurrentVisibleFragment();
                timeScheduleFragment.setTimeSchedule();
            } else {
                onBackPressed();
            }

            // The back key is not passed to super.onKeyDown, so the default back handling there
            // does not run for it.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadFirstPage(boolean initialized) {

        // initialized is the edit flag: an existing task opens straight on its settings page, and
        // a new one starts by choosing a device.
        OverlayFragment fragment = initialized ? new ScheduleTaskSettingsFragment() : new SelectDeviceScheduleFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The no-op animations make the first page appear without a transition.
        transaction.setCustomAnimations(R.anim.nothing, R.anim.nothing);
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    public void setScheduleTask(ScheduleTaskModel scheduleTask) {
        this.scheduleTask = scheduleTask;
    }

    public void removeCurrentFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The removal is not added to the back stack, so back cannot restore the fragment; with an
        // empty container the empty transaction is still committed.
        Fragment currentVisibleFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentVisibleFragment != null) {
            transaction.remove(currentVisibleFragment);
        }
        transaction.commit();
    }

    private Fragment getCurrentVisibleFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public ClimateDevice getDevice() {
        return device;
    }

    public void setDevice(ClimateDevice device) {
        this.device = device;
    }

    public ScheduleTaskModel getScheduleTask() {
        return scheduleTask;
    }

    public boolean isEdited() {
        return isEdited;
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
    }
}
