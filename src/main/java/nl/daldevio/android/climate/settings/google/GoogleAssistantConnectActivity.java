/*
 * Hosts the Google Assistant connect screen. onCreate inflates the shared settings container
 * layout, sets the toolbar title, sends the toolbar's navigation button to onBackPressed and puts
 * a GoogleAssistantConnectFragment in the fragment container. A back press pops fragment
 * back-stack entries first and finishes the activity only when the stack is empty. finish then
 * plays a slide-out-to-the-right transition.
 */
package nl.daldevio.android.climate.settings.google;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.activity.BaseActivity;
import nl.daldevio.android.climate.ui.ToolbarHelper;

public class GoogleAssistantConnectActivity extends BaseActivity {
  private static final String TAG = GoogleAssistantConnectActivity.class.getSimpleName();

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    setContentView(R.layout.activity_settings_container);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    ToolbarHelper.setTitle(toolbar, R.string.google_assistant_header);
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
    // The first page is added without addToBackStack, so while it shows the count is 0 and back
    // closes the activity instead of leaving an empty container.
    if (count <= 0) {
      finish();
    } else {
      getSupportFragmentManager().popBackStack();
    }
  }

  @Override
  public void finish() {
    // Result code 4 has the same value as MainSettingsFragment.RESULT_LOAD_USER_NAME.
    setResult(4);
    super.finish();
    // This runs right after super.finish so the slide animation replaces the default exit
    // transition of this closing activity.
    overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
  }

  private void loadFirstPage() {
    Fragment f = new GoogleAssistantConnectFragment();
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.setCustomAnimations(R.anim.nothing, R.anim.nothing);
    transaction.replace(R.id.fragment_container, f);
    transaction.commit();
  }

  private Fragment getCurrentVisibleFragment() {
    return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
  }

  public void removeCurrentFragment() {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    if (currentFragment != null) {
      transaction.remove(currentFragment);
    }
    // The transaction is committed even when the container holds nothing; in that case it changes
    // nothing.
    transaction.commit();
  }
}
