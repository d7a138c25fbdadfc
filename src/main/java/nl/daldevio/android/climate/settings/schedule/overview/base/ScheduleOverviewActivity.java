/*
 * Hosts the schedule overview screen: on first creation it places a ScheduleOverviewFragment into
 * the fragment container with no animation. Back presses pop the fragment back stack and finish
 * the activity only when that stack is empty. A child fragment can record through setLoadTasks
 * that tasks were loaded, and finish then returns RESULT_LOAD_TASKS to the caller before playing
 * the slide-to-right exit transition.
 */
package nl.daldevio.android.climate.settings.schedule.overview.base;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.activity.BaseActivity;
import nl.daldevio.android.climate.settings.schedule.overview.fragment.ScheduleOverviewFragment;
import nl.daldevio.android.climate.settings.main.MainSettingsFragment;

public class ScheduleOverviewActivity extends BaseActivity {

    private static final String TAG = "ScheduleOverviewActivity";
    /**
     * Defaults to false; set by the overview fragment from a child screen's result and read only
     * in finish to choose the activity result.
     */
    private boolean loadTasks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // A recreated activity gets its fragment back from the fragment manager, so adding one
        // here again would put a second fragment in the container.
        if (savedInstanceState == null) {
            loadFirstPage();
        }
    }

    @Override
    public void onBackPressed() {
        int fragments = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(TAG, "back pressed, fragments " + fragments);
        if (fragments <= 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void finish() {
        if (isLoadedTasks()) {
            // RESULT_LOAD_TASKS is sent only when a child screen reported loaded tasks through
            // setLoadTasks; otherwise the default result is left unchanged.
            setResult(MainSettingsFragment.RESULT_LOAD_TASKS);
        }
        super.finish();
        // Called after super.finish so the slide-to-right pair replaces the default closing
        // transition.
        overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
    }

    /***********************************************************************************************
     * Load Fragment
     **********************************************************************************************/

    private void loadFirstPage() {
        Fragment currentFragment = new ScheduleOverviewFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.nothing, R.anim.nothing);
        ft.replace(R.id.fragment_container, currentFragment);
        ft.commit();
    }

    private Fragment getCurrentVisibleFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Removes whatever fragment occupies the container; when the container is empty the
     * transaction is still committed, with nothing in it.
     */
    public void removeCurrentFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            ft.remove(fragment);
        }

        ft.commit();
    }


    public boolean isLoadedTasks() {
        return loadTasks;
    }

    public void setLoadTasks(boolean loadTasks) {
        this.loadTasks = loadTasks;
    }
}
