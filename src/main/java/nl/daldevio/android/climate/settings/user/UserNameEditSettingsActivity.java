/*
 * Hosts the screen for editing the account name and holds one value, the name being edited. On a
 * fresh start that name comes from the launching intent. After recreation it comes from saved
 * state. loadFirstPage passes it to an edit fragment placed in fragment_container. Back handling
 * pops the fragment back stack when it has entries, and otherwise finishes with a slide-out
 * animation.
 */
package nl.daldevio.android.climate.settings.user;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.activity.BaseActivity;

public class UserNameEditSettingsActivity extends BaseActivity {

    private static final String TAG = UserNameEditSettingsActivity.class.getSimpleName();

    private String userName;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // On recreation the name is read from the bundle under the same key that
        // onSaveInstanceState writes, and the intent extra is ignored.
        if (savedInstanceState != null) {
            userName = savedInstanceState.getString(UserSettingsFragment.USER_NAME_VALUE_KEY);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Only build the first page on a fresh start; a restored state keeps its fragment
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                // The extra may be absent, which leaves userName null; loadFirstPage then gives
                // the fragment no arguments.
                userName = getIntent().getStringExtra(UserSettingsFragment.USER_NAME_VALUE_KEY);
            }

            loadFirstPage();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(UserSettingsFragment.USER_NAME_VALUE_KEY, userName);
    }

    @Override
    public void onBackPressed() {
        // loadFirstPage's replace is not added to the back stack, so with only the edit page shown
        // the count is 0 and back finishes the activity.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(TAG, "back pressed, fragments " + count);

        if (count <= 0) {
            UserNameEditSettingsActivity.this.finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The toolbar cross in the fragment also ends up here through onBackPressed, so both ways
        // out get this slide to the right.
        overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
    }

    private void loadFirstPage() {
        UserNameEditSettingsFragment settingsFragment = new UserNameEditSettingsFragment();

        final Bundle args = new Bundle();
        // Arguments are set only for a non-empty name; otherwise the fragment starts with an empty
        // field and no current name to compare against.
        if (userName != null && userName.length() > 0) {
            args.putString(UserSettingsFragment.USER_NAME_VALUE_KEY, userName);
            settingsFragment.setArguments(args);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.nothing, R.anim.nothing);
        transaction.replace(R.id.fragment_container, settingsFragment);
        transaction.commit();
    }

    private Fragment getCurrentVisibleFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Removes whatever fragment sits in fragment_container; if there is none, an empty transaction
     * is still committed.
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
