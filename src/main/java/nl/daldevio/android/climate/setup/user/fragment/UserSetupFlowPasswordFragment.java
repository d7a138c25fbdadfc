/*
 * Collects the password for the email that an earlier step of the setup flow supplied, hashes it
 * and logs in with a LoginTask. On success it stores the username, hash and a gateway connection,
 * then either closes the activity or hands back a result that asks for device setup. A
 * forgot-password button sends a recovery request for the same email. Buttons are disabled while a
 * request runs and re-enabled when it ends, on a validation failure, or in onPause. The
 * hashedPassword field carries the hash from login() to the task's onSuccess.
 */
package nl.daldevio.android.climate.setup.user.fragment;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.setup.user.base.BaseUserSetupFlowFragment;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.climate.main.MainActivity;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.task.LoginTask;
import nl.daldevio.android.link.library.easyonline.v1.authentication.login.task.LoginTaskModel;
import nl.daldevio.android.link.library.easyonline.v1.authentication.signup.task.LoginStatus;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.link.library.easyonline.v1.gateway.response.EasyOnlineDevicesResponse;
import nl.daldevio.android.link.library.mailing.response.MailingOptions;

public class UserSetupFlowPasswordFragment extends BaseUserSetupFlowFragment {

    private static final String TAG = "UserSetupFlowPasswordFragment";

    protected Button forgotPasswordButton;
    protected Button nextButton;
    protected CheckBox showPasswordButton;
    /**
     * Set in login() before the task starts and read in onSuccess, so the settings and gateway
     * connection get the same hash that was sent in the request; it stays empty until the first
     * attempt.
     */
    private String hashedPassword = "";


    /**
     * Done, Next and Go all go through nextButton.performClick, so a keyboard submit takes the
     * same disable-and-validate path as a tap; returning true consumes the action, and any other
     * action returns false to keep default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO) {
                nextButton.performClick();
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Disabling first stops a second tap from starting another login while one is running;
            // triggerValidation or the task callbacks re-enable it.
            disableClickButton(nextButton);
            triggerValidation();

        }
    };

    private View.OnClickListener forgotPasswordClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            disableClickButton(forgotPasswordButton);
            // Uses the email carried over from the flow, not anything typed on this page; only a
            // valid address sends the request, otherwise the button is re-enabled at once and an
            // invalid-email dialog is shown.
            if (Utils.isValidEmail(email)) {
                // show loading
                if (getActivity() != null) {
                    showLoadingProgress(null, getActivity().getString(R.string.loading));
                }

                // send recover password mail
                EasyOnlineRequestHandler.recoverUserPassword(email, new Response.Listener() {
                    @Override
                    public void onResponse(Object result) {
                        // Both callbacks dismiss the loader and re-enable the button before any
                        // dialog, so the page is usable again whether the mail was sent or not.
                        dismissLoadingDialog();
                        enableClickButton(forgotPasswordButton);

                        // show success message
                        if (getActivity() != null) {
                            showMessageDialog(getActivity().getString(R.string.login_forgot_password_dialog_title),
                                    getActivity().getString(R.string.login_forgot_password_dialog_msg),
                                    getActivity().getString(R.string.dialog_ok), null, null, null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoadingDialog();
                        enableClickButton(forgotPasswordButton);

                        // show error message
                        if (getActivity() != null) {
                            showMessageDialog(getActivity().getString(R.string.dialog_title_server_error),
                                    getActivity().getString(R.string.dialog_message_setup_generic_request_error), getActivity().getString(R.string.dialog_ok),
                                    null, null, null);
                        }

                        // When no HTTP response came back there is no status code, so only the
                        // error object itself is logged.
                        if (error != null && error.networkResponse != null) {
                            Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                        } else {
                            Log.w(TAG, "ERROR RESPONSE: " + error);
                        }
                    }
                });
            } else {
                // invalid email
                enableClickButton(forgotPasswordButton);

                if (getActivity() != null) {
                    showMessageDialog(getActivity().getString(R.string.login_email_invalid_dialog_title),
                            getActivity().getString(R.string.login_email_invalid_dialog_msg), getActivity().getString(R.string.dialog_ok),
                            null, null, null);
                }
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener showPasswordCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            setPasswordVisibility(isChecked);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_setup_user_password, container, false);

        // Widgets
        title = (TextView) view.findViewById(R.id.titleSetup);
        description = (TextView) view.findViewById(R.id.descriptionSetup);
        editText = (EditText) view.findViewById(R.id.passwordTextSetup);
        errorText = (TextView) view.findViewById(R.id.errorTextSetup);
        exclamation = (ImageView) view.findViewById(R.id.exclamation);
        showPasswordButton = (CheckBox) view.findViewById(R.id.passwordShowButtonSetup);
        forgotPasswordButton = (Button) view.findViewById(R.id.buttonForgotSetup);
        nextButton = (Button) view.findViewById(R.id.buttonSetup);

        editText.setOnEditorActionListener(editorActionListener);
        nextButton.setOnClickListener(buttonClickListener);
        forgotPasswordButton.setOnClickListener(forgotPasswordClickListener);
        showPasswordButton.setOnCheckedChangeListener(showPasswordCheckedChangeListener);

        return view;
    }

    @Override
    public void onResume() {
        // If the email is missing the page leaves via back; otherwise the description is filled
        // with the email. The keyboard is requested either way while attached.
        super.onResume();
        if (getActivity() != null) {

            // check empty email
            if (email == null || email.isEmpty()) {
                getActivity().onBackPressed();
            } else {
                title.setText(R.string.setup_user_password_title);
                description.setText(getString(R.string.setup_user_password_description, email));
            }

            showKeyboard(editText);
        }
    }

    @Override
    public void onPause() {
        // Re-enabling here keeps a request cut short by leaving the page from leaving the buttons
        // disabled on return; the null checks cover a pause before onCreateView assigned them.
        super.onPause();

        // re-enable buttons
        if (nextButton != null) {
            enableClickButton(nextButton);
        }
        if (forgotPasswordButton != null) {
            enableClickButton(forgotPasswordButton);
        }

    }

    public void setPasswordVisibility(boolean showPassword) {
        final boolean showPasswordFinal = showPassword;
        // The change runs posted on the field's queue. The selection is saved first and restored
        // afterwards so the cursor stays where the user left it when the display switches between
        // plain text and masked dots.
        editText.post(new Runnable() {
            @Override
            public void run() {

                // remember where we were
                final int start = editText.getSelectionStart();
                final int end = editText.getSelectionEnd();
                if (showPasswordFinal) {
                    Log.d(TAG, "showing password");
                    //show password
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    Log.d(TAG, "hiding password");
                    // hide password
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }


                // seems to need a sort of invalidate to redraw things properly
                editText.invalidate();
                editText.setSelection(start, end);
            }
        });
    }

    private String getPasswordRaw() {
        return editText.getText().toString();
    }

    private boolean isPasswordValid() {
        // The only rule is a non-empty field; there is no length or strength check here.
        return getPasswordRaw() != null && !getPasswordRaw().isEmpty();
    }

    private String getPasswordHashed() {
        // Hashes the current field text on each call; the raw password is never kept in a field.
        return Utils.getPasswordHash(getPasswordRaw());
    }

    private void triggerValidation() {
        // Closes the keyboard, then either starts the login with the hash or re-enables the button
        // and shows the inline error, since no request will run to re-enable it.
        Utils.closeKeyboard(getActivity(), editText);
        if (isPasswordValid()) {
            login(email, getPasswordHashed());
        } else {
            enableClickButton(nextButton);
            showErrorInvalidPassword();
        }
    }

    private void login(String email, String hashedPassword) {
        if (getActivity() != null) {
            // Saved before the task starts so onSuccess can store it; the mailing option
            // climate_app_updates is always sent as true.
            this.hashedPassword = hashedPassword;

            // set mailing options
            MailingOptions mailingOptions = new MailingOptions(new Pair<>("climate_app_updates", true));

            // data login model
            LoginTaskModel loginModel = new LoginTaskModel(email, hashedPassword, mailingOptions);

            // login task
            new UserLoginTask(loginModel).execute();
        }
    }

    private void showDeviceSetup() {
        if (getActivity() != null) {
            // Sets the RESULT_SETUP_NEW_DEVICE code before finishing, so the launching activity
            // learns that device setup should follow.
            getActivity().setResult(MainActivity.RESULT_SETUP_NEW_DEVICE);
            getActivity().finish();
        }
    }

    private void clearStoredPassword() {
        App.getInstance().getSettings().clearPasswordAndGateway();
    }

    private void showErrorInvalidPassword() {
        exclamation.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(R.string.dialog_title_invalid_password);
        // The show-password checkbox is passed in so it is included in the wiggle along with the
        // field and error views.
        wiggle(editText, errorText, exclamation, showPasswordButton);
    }


    /**
     * Inner class, so its callbacks read and update the fragment's fields and views directly.
     */
    private class UserLoginTask extends LoginTask {

        /**
         * Instantiates a new login task.
         *
         * @param data the login credentials and mailing options
         */
        public UserLoginTask(LoginTaskModel data) {
            super(data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading
            showLoadingProgress(getString(R.string.login_title_progress), getString(R.string.login_msg_progress));
        }

        @Override
        protected void onError(LoginStatus status, Exception exception) {
            // close loading
            dismissLoadingDialog();
            enableClickButton(nextButton);

            // Only a VolleyError cause with an HTTP response gets specific handling: 401 shows the
            // inline invalid-password error, any other status shows the server-error dialog.
            // Failures without a status just close the loader and re-enable the button.
            if (exception != null && exception.getCause() != null && exception.getCause() instanceof VolleyError && ((VolleyError) exception.getCause()).networkResponse != null) {
                VolleyError error = (VolleyError) exception.getCause();
                switch (error.networkResponse.statusCode) {
                    case 401: // unauthorized is wrong password
                        showErrorInvalidPassword();
                        break;
                    default: // other errors
                        // show alert
                        if (getActivity() != null) {
                            showMessageDialog(getActivity().getString(R.string.dialog_title_server_error),
                                    getActivity().getString(R.string.dialog_message_setup_generic_request_error), getActivity().getString(R.string.dialog_ok),
                                    null, null, null);
                        }
                        Log.d(TAG, "ERROR STATUS CODE check device: " + error.networkResponse.statusCode);
                        break;
                }
            }
            // Runs for every failure, including a plain wrong password, so stored password and
            // gateway data are cleared after any failed login.
            clearStoredPassword();

        }

        @Override
        protected void onSuccess(String userName, EasyOnlineDevicesResponse devicesResponse, MailingOptions mailingOptions) {
            Log.w(TAG, "--- SUCCESS request device: " + devicesResponse);

            // close loading
            dismissLoadingDialog();
            enableClickButton(nextButton);
            // Clears the typed password once the login succeeded.
            editText.setText("");

            // store username
            App.getInstance().getSettings().setUsername(email);
            // store hashed password
            App.getInstance().getSettings().setHashedPassword(hashedPassword);
            // Persists the username and hash set just above; the connection below is built from
            // the same email and hash.
            App.getInstance().getSettings().storeSettings();
            // store connection
            GatewayConnection gatewayConnection = new GatewayConnection(email, hashedPassword, null, null, null);
            App.getInstance().setGatewayConnection(gatewayConnection);

            // store data in handler
            setupHandler.setLoginEmailAndHashedPassword(email, hashedPassword);

            // A non-empty device array closes the activity without a result code; a null or
            // zero-length array (for example getClimateDevices() returning an empty array) leads
            // to showDeviceSetup.
            if (devicesResponse.getClimateDevices() != null && devicesResponse.getClimateDevices().length > 0) {
                // user has devices, close activity
                if (getActivity() != null) {
                    getActivity().finish();
                }

            } else {
                // show device setup
                showDeviceSetup();
            }
        }


    }
}
