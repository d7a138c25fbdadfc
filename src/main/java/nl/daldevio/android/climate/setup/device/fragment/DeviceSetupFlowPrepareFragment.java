/*
 * Shows the preparation step of the device setup flow: a fixed image, title and description, plus
 * a next button. The button disables itself and loads DeviceSetupFlowStartFragment through the
 * shared setup handler. The content is filled in onResume rather than at creation. The handler's
 * go-back flag is true while the page is visible and false after it pauses.
 */
package nl.daldevio.android.climate.setup.device.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.setup.device.base.BaseDeviceSetupFlowFragment;

public class DeviceSetupFlowPrepareFragment extends BaseDeviceSetupFlowFragment {
  private static final String TAG = DeviceSetupFlowPrepareFragment.class.getSimpleName();

  private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Disables the button before handing off to the next page, so a second tap does not load
      // that page again.
      disableClickButton(button);

      setupHandler.loadDeviceSetupPage(new DeviceSetupFlowStartFragment());
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_setup_base, container, false);

    image = view.findViewById(R.id.imageSetup);
    title = view.findViewById(R.id.titleSetup);
    description = view.findViewById(R.id.descriptionSetup);
    button = view.findViewById(R.id.buttonSetup);

    button.setOnClickListener(buttonOnClickListener);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    updateView();

    if (setupHandler != null) {
      setupHandler.setGoBack(true);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    if (setupHandler != null) {
      setupHandler.setGoBack(false);
    }
  }

  /**
   * Runs on every resume, so the static image and texts are reapplied each time the page comes
   * back into view.
   */
  private void updateView() {
    toolbar.setNavigationIcon(R.drawable.ic_chevron_left);

    button.setText(R.string.next);
    image.setImageResource(R.drawable.image_setup_purifier_prepare);
    title.setText(R.string.setup_device_purifier_prepare_title);
    description.setText(R.string.setup_device_purifier_prepare_description);
  }
}
