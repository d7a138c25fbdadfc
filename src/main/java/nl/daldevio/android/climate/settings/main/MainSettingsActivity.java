/*
 * Hosts the main settings screen. onCreate uses the same settings container layout, sets the
 * settings title on the toolbar, makes its navigation button act like back and installs
 * MainSettingsFragment as the only page. Back first pops any fragment back-stack entries and
 * finishes only when none remain. finish adds a left-to-right slide, and unlike the Google
 * Assistant activity it sets no result code before closing.
 */
package nl.daldevio.android.climate.settings.main;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.activity.BaseActivity;
import nl.daldevio.android.climate.ui.ToolbarHelper;

/**
 * MainSettingsActivity will show the settings mainfragment.
 */

public class MainSettingsActivity extends BaseActivity {

    private static final String TAG = MainSettingsActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_settings_container);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper.setTitle(toolbar, R.string.settings);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        //one fragment in container

        loadFirstPage();
    }

    @Override
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(TAG, "back pressed, fragments " + count);
        // MainSettingsFragment is installed without a back-stack entry, so on the first page count
        // is 0 and back closes the activity.
        if (count <= 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // This runs right after super.finish so the slide animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
    }

    private void loadFirstPage() {
        Fragment f = new MainSettingsFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Both enter and exit use the nothing animation, so the first page appears without a
        // fragment transition.
        transaction.setCustomAnimations(R.anim.nothing, R.anim.nothing);
        transaction.replace(R.id.fragment_container, f);
        transaction.commit();
    }

    private Fragment getCurrentVisibleFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public void removeCurrentFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment currentFragment =
                getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment != null) {
            transaction.remove(currentFragment);
        }
        // An empty transaction is still committed when the container holds nothing; it has no
        // effect.
        transaction.commit();
    }
}
