/*
 * Collects the Wi-Fi password for the network chosen earlier in the setup flow and sends it to the
 * device being configured. The submit button, or a keyboard action routed to it, disables itself,
 * closes the keyboard and validates the input. The request is sent only while the phone is still
 * joined to the configuration network that Utils.getConfigWifi gives for the device type. A
 * successful response moves the flow to DeviceSetupFlowConnectWifiFragment. onResume and onPause
 * set the handler's go-back flag to true while the page is visible and back to false when it
 * pauses.
 */
package nl.daldevio.android.climate.setup.device.fragment;

import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.setup.device.base.BaseDeviceSetupFlowFragment;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.link.library.deviceconfig.ConfigurationRequestHandler;
import nl.daldevio.android.wifidevices.setup.models.WiFiConnectRequest;

public class DeviceSetupFlowPasswordWifiFragment extends BaseDeviceSetupFlowFragment {
  private static final String TAG = DeviceSetupFlowPasswordWifiFragment.class.getSimpleName();

  private CheckBox showPasswordButton;

  /**
   * Inclusive upper bound on password length: 63 characters pass validation, while 64 fail and
   * show the too-long message.
   */
  private final int maximumPasswordESP = 63;

  /**
   * Sends the keyboard's done, go and next actions through the submit button, so they take the
   * same validation path as a tap. Returning true consumes the action; any other action falls
   * through to default handling.
   */
  private TextView.OnEditorActionListener editorActionListener = (v, actionId, event) -> {
    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
      button.performClick();
      return true;
    }
    return false;
  };

  private CompoundButton.OnCheckedChangeListener showPasswordCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      setPasswordVisibility(isChecked);
    }
  };

  private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The button is disabled before validating so repeated taps cannot start a second request.
      // The validation failures, the lost-connection branch and both network callbacks re-enable
      // it.
      disableClickButton(button);
      triggerValidation();
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    view = inflater.inflate(R.layout.fragment_setup_device_wifi_network, container, false);

    toolbar = view.findViewById(R.id.toolbar);
    title = view.findViewById(R.id.titleSetup);
    description = view.findViewById(R.id.descriptionSetup);
    editText = view.findViewById(R.id.passwordWifiSetup);
    errorText = view.findViewById(R.id.errorTextSetup);
    exclamation = view.findViewById(R.id.exclamation);
    button = view.findViewById(R.id.buttonSetup);

    editText.setOnEditorActionListener(editorActionListener);
    showPasswordButton = view.findViewById(R.id.passwordShowButtonSetup);
    showPasswordButton.setOnCheckedChangeListener(showPasswordCheckedChangeListener);
    button.setOnClickListener(buttonOnClickListener);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    updateView();
    showKeyboard(editText);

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

  private void updateView() {
    if (getActivity() != null) {
      toolbar.setNavigationIcon(R.drawable.ic_chevron_left);

      // The title embeds the network name that the setup handler stored in an earlier step.
      title.setText(getActivity().getString(R.string.setup_device_password_wifi_title, setupHandler.getWifiNetworkName()));
      description.setText(R.string.setup_device_password_wifi_description);
      button.setText(R.string.next);
    }
  }

  private void triggerValidation() {
    if (getActivity() != null) {
      Utils.closeKeyboard(getActivity(), editText);

      if (isPasswordValid()) {
        //check current ssid
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // getSSID wraps the network name in double quotes, so "\"MyNet\"" becomes MyNet before it
        // is compared with the plain configuration network name.
        String ssid = connectionInfo.getSSID().replace("\"", "");
        // If the phone has left the configuration network, the request is not sent and the
        // lost-connection dialog is shown instead.
        if (ssid.equals(Utils.getConfigWifi(deviceType))) {
          showLoadingProgress(null, getActivity().getString(R.string.loading));
          connectToNetwork();
        } else {
          enableClickButton(button);
          showLostConnectionDialog();
        }
      } else {
        enableClickButton(button);
        showErrorInvalidPassword();
      }
    }
  }

  private String getPasswordRaw() {
    return editText.getText().toString();
  }

  private boolean isPasswordValid() {
    // Accepts 1 to 63 characters: an empty field fails, 63 characters pass and 64 fail.
    return (getPasswordRaw() != null
            && !getPasswordRaw().isEmpty()
            && getPasswordRaw().length() <= maximumPasswordESP);
  }

  private void setPasswordVisibility(boolean show) {
    // Posted to the view's queue. The selection is saved before the transformation method is
    // swapped and restored afterwards, because replacing the method can move the cursor.
    editText.post(() -> {
      final int selectionStart = editText.getSelectionStart();
      final int selectionEnd = editText.getSelectionEnd();

      if (show) {
        Log.d(TAG, "showing password");
        editText.setTransformationMethod(
            HideReturnsTransformationMethod.getInstance());
      } else {
        Log.d(TAG, "hiding password");
        editText.setTransformationMethod(
            PasswordTransformationMethod.getInstance());
      }

      editText.invalidate();
      editText.setSelection(selectionStart, selectionEnd);
    });
  }

  private void connectToNetwork() {
    // The typed text is sent as is, without trimming, so leading or trailing spaces become part of
    // the password.
    WiFiConnectRequest wifiConnection = new WiFiConnectRequest(setupHandler.getWifiNetworkName(), getPasswordRaw());
    ConfigurationRequestHandler.connectToWifiNetwork(wifiConnection, new Response.Listener() {
      @Override
      public void onResponse(Object response) {
        dismissLoadingDialog();
        enableClickButton(button);
        setupHandler.loadDeviceSetupPage(new DeviceSetupFlowConnectWifiFragment());

        Log.d(TAG, "Response: " + response);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        dismissLoadingDialog();
        enableClickButton(button);

        // Volley leaves networkResponse null when no HTTP response arrived, for example on a
        // timeout, so the status code is logged only when it exists.
        if (error != null && error.networkResponse != null) {
          Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
        } else {
          Log.w(TAG, "ERROR connectToWifiNetwork: " + error);
        }

        // The retry calls connectToNetwork again, which reads the password field at that moment
        // rather than the value used in the failed attempt.
        showErrorDialog(v -> connectToNetwork());
      }
    });
  }

  private void showErrorInvalidPassword() {
    exclamation.setVisibility(View.VISIBLE);
    errorText.setVisibility(View.VISIBLE);

    // Chooses the message matching the way isPasswordValid failed: an empty field gets the invalid
    // message, and more than 63 characters gets the too-long message.
    if (getPasswordRaw() != null && getPasswordRaw().isEmpty()) {
      errorText.setText(R.string.dialog_title_invalid_password);
    } else if (getPasswordRaw() != null && getPasswordRaw().length() > maximumPasswordESP) {
      errorText.setText(R.string.dialog_title_too_long_password);
    }

    // Passes the field, message, icon and checkbox together to wiggle as feedback for the rejected
    // input.
    wiggle(editText, errorText, exclamation, showPasswordButton);
  }
}
