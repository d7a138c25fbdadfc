/*
 * Hosts the Alexa connection screens in a fragment container, under a toolbar with a title and a
 * navigation arrow. AmazonAlexaConnectFragment is placed as the first page without animation and
 * is not added to the back stack. Back presses pop fragments until the stack is empty and then
 * finish the activity. Every finish sets result code 4 and plays a slide-out animation.
 */
package nl.daldevio.android.climate.settings.alexa;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.activity.BaseActivity;
import nl.daldevio.android.climate.ui.ToolbarHelper;

public class AmazonAlexaConnectActivity extends BaseActivity {
	private static final String TAG = AmazonAlexaConnectActivity.class.getSimpleName();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_container);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		ToolbarHelper.setTitle(toolbar, R.string.amazon_alexa_header);
		// The toolbar arrow behaves exactly like the back key.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		loadFirstPage();
	}

	@Override
	public void onBackPressed() {
		int count = getSupportFragmentManager().getBackStackEntryCount();
		Log.d(TAG, "back pressed, fragments " + count);

		// The first page is not on the back stack, so with only that page showing the count is 0
		// and the activity finishes.
		if (count <= 0) {
			finish();
		} else {
			getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void finish() {
		// The result has to be set before super.finish() for the caller to receive it.
		setResult(4);
		super.finish();
		overridePendingTransition(R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
	}

	private void loadFirstPage() {
		Fragment fragment = new AmazonAlexaConnectFragment();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.nothing, R.anim.nothing);
		// replace without addToBackStack, so back from this page closes the activity instead of
		// leaving the container empty.
		transaction.replace(R.id.fragment_container, fragment);
		transaction.commit();
	}

	private Fragment getCurrentVisibleFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}


	/**
	 * Lets hosted fragments clear the container. If it is already empty, an empty transaction is
	 * committed.
	 */
	public void removeCurrentFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment current = getCurrentVisibleFragment();

		if (current != null) {
			transaction.remove(current);
		}
		transaction.commit();
	}
}
