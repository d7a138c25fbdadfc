/*
 * Shows the account settings page. onCreate sets the toolbar title, routes the toolbar's
 * navigation tap to back handling, and puts a UserSettingsFragment into the container. Back pops
 * the fragment back stack when it has entries and otherwise finishes. Finishing always sets a
 * result code for the caller and applies a slide-out animation.
 */
package nl.daldevio.android.climate.settings.user;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.activity.BaseActivity;
import nl.daldevio.android.climate.ui.ToolbarHelper;
import nl.daldevio.android.climate.settings.main.MainSettingsFragment;

public class UserSettingsActivity extends BaseActivity {

    private static final String TAG = UserSettingsActivity.class.getSimpleName();


    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_container);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        ToolbarHelper.setTitle(tb, R.string.daldevio_account);

        // The navigation tap goes through onBackPressed, so it follows the same pop-or-finish rule
        // as the back key.
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loadFirstPage();
    }

    @Override
    public void onBackPressed() {
        // loadFirstPage does not add to the back stack, so with only the account page shown the
        // count is 0 and back finishes the activity.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(TAG, "back pressed, fragments " + count);

        if (count <= 0) {
            UserSettingsActivity.this.finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void finish() {
        // RESULT_LOAD_USER_NAME is set on every way out, because back and the toolbar both go through
        // finish.
        setResult(MainSettingsFragment.RESULT_LOAD_USER_NAME);
        super.finish();
        // The transition is set right after super.finish, so it applies to this exit.
        overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
    }

    private void loadFirstPage() {
        UserSettingsFragment settingsFragment = new UserSettingsFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.nothing, R.anim.nothing);
        // replace removes any fragment already in the container before adding the account page.
        transaction.replace(R.id.fragment_container, settingsFragment);
        transaction.commit();
    }

    private Fragment getCurrentVisibleFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * If the container is empty, the committed transaction does nothing.
     */
    public void removeCurrentFragment() {

        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        final Fragment f = this.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f != null) {
            transaction.remove(f);
        }
        transaction.commit();


    }
}
