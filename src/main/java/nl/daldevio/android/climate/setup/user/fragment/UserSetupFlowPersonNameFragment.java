/*
 * Collects the user's name for a new account and starts a SignUpTask with the flow's email, the
 * device locale, a fixed source and the newsletter choice. On success it stores the username,
 * returned hash and name, marks the user logged in, sets the gateway connection and passes the
 * name to the setup handler. Both success and an HTTP 409 reply move to
 * UserSetupFlowAddAccountFragment. The name field is validated only after the signup model is
 * built, and nothing is sent when it is shorter than three characters.
 */
package nl.daldevio.android.climate.setup.user.fragment;

import android.os.Bundle;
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

import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;

import java.util.Locale;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.setup.user.base.BaseUserSetupFlowFragment;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.authentication.signup.task.SignUpStatus;
import nl.daldevio.android.link.library.easyonline.v1.authentication.signup.task.SignUpTask;
import nl.daldevio.android.link.library.easyonline.v1.authentication.signup.task.SignUpTaskModel;
import nl.daldevio.android.link.library.mailing.response.MailingOptions;

public class UserSetupFlowPersonNameFragment extends BaseUserSetupFlowFragment {

    private static final String TAG = "UserSetupFlowPersonNameFragment";

    /**
     * Sent unchanged as the signup source on every request.
     */
    private String source = "climate";
    /**
     * Mirrors the checkbox; false until the user checks it.
     */
    private boolean newsletter;
    /**
     * Set in signUp() and read later in onSuccess to store and pass on the name.
     */
    private String name;


    private EditText.OnEditorActionListener editorActionListener = new EditText.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // Only the Done action submits, routed through the button so the same
            // disable-and-sign-up path runs.
            if (i == EditorInfo.IME_ACTION_DONE) {
                button.performClick();
                return true;
            }
            return false;
        }
    };

    protected View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            disableClickButton(button);
            signUp();
        }
    };

    private CompoundButton.OnCheckedChangeListener checkBoxCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            newsletter = b;
        }
    };

    private View.OnClickListener informTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggling the checkbox fires its change listener, which updates newsletter, so
            // tapping the text and tapping the box have the same effect.
            checkBox.toggle();
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_setup_user_person_name, container, false);

        // Widgets
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        title = (TextView) view.findViewById(R.id.titleSetup);
        editText = (EditText) view.findViewById(R.id.emailTextSetup);
        errorText = (TextView) view.findViewById(R.id.errorTextSetup);
        checkBox = (CheckBox) view.findViewById(R.id.checkBoxSetup);
        informText = (TextView) view.findViewById(R.id.informTextSetup);
        exclamation = (ImageView) view.findViewById(R.id.exclamation);
        button = (Button) view.findViewById(R.id.buttonSetup);

        editText.setOnEditorActionListener(editorActionListener);
        checkBox.setOnCheckedChangeListener(checkBoxCheckedChangeListener);
        informText.setOnClickListener(informTextClickListener);
        button.setOnClickListener(buttonClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {

            // check empty email
            if (email == null || email.isEmpty()) {
                // There is no else here, so updateView and the keyboard still run even after going
                // back.
                getActivity().onBackPressed();
            }

            updateView();
            showKeyboard(editText);
        }
    }

    private void updateView() {
        title.setText(R.string.setup_user_person_name_title);
        informText.setText(R.string.setup_user_person_name_newsletter);

        button.setText(R.string.next);
    }

    private void signUp() {
        if (getActivity() != null) {
            // get locale
            Locale locale = getResources().getConfiguration().locale;
            String language = "en";
            String countryCode = "NL";
            if (locale.getLanguage() != null) {
                language = locale.getLanguage();
            }
            if (locale.getCountry() != null) {
                countryCode = locale.getCountry();
            }

            // get name
            name = editText.getText().toString();

            // set mailing options
            MailingOptions mailingOptions = new MailingOptions(new Pair<>("climate_app_updates", true), language);

            // set up signUp data
            SignUpTaskModel signUpModel = new SignUpTaskModel(name, email, countryCode, language, source, newsletter, mailingOptions);

            // validate name
            if (!name.isEmpty() && name.length() >= 3) {
                new UserSignUpTask(signUpModel).execute();
            } else {
                enableClickButton(button);
                showErrorInvalidUserName();
            }

        }
    }

    private void showUserAddedFragment() {
        setupHandler.loadUserSetupPage(new UserSetupFlowAddAccountFragment());
    }

    private void showErrorInvalidUserName() {
        exclamation.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        // The 3 filled into the message matches the minimum length checked in signUp().
        errorText.setText(getString(R.string.setup_user_person_name_invalid_error, 3));
        wiggle(editText, errorText, exclamation, null);
    }

    private class UserSignUpTask extends SignUpTask {

        /**
         * Instantiates a new signup task.
         *
         * @param data the signup data
         */
        public UserSignUpTask(SignUpTaskModel data) {
            super(data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading
            if (getActivity() != null) {
                showLoadingProgress(null, getActivity().getString(R.string.loading));
            }
        }

        /**
         * onSuccess itself does not dismiss the loader; dismissing here closes it once the task
         * returns.
         */
        @Override
        protected void onPostExecute(String hashedPassword) {
            super.onPostExecute(hashedPassword);

            // close loading
            dismissLoadingDialog();
        }

        @Override
        protected void onError(SignUpStatus status, Exception exception) {
            // close loading
            dismissLoadingDialog();
            enableClickButton(button);

            // show error
            if (exception != null && exception.getCause() instanceof VolleyError) {
                VolleyError volleyError = (VolleyError) exception.getCause();
                // A 409 conflict leads to the same add-account page as success, but nothing is
                // stored first; any other failure, with or without a status, shows the generic
                // error dialog.
                if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 409) {
                    showUserAddedFragment();
                } else {
                    if (getActivity() != null) {
                        showMessageDialog(getActivity().getString(R.string.error),
                                getActivity().getString(R.string.dialog_message_setup_generic_request_error), getActivity().getString(R.string.dialog_ok), null, null, null);
                    }
                }
            } else {
                if (getActivity() != null) {
                    showMessageDialog(getActivity().getString(R.string.error),
                            getActivity().getString(R.string.dialog_message_setup_generic_request_error), getActivity().getString(R.string.dialog_ok), null, null, null);
                }
            }

            // Every failure is logged with its status and exception, whichever branch ran above.
            Log.w(TAG, "ERROR : " + status + exception);
        }

        @Override
        protected void onSuccess(String hashedPassword, MailingOptions mailingOptions) {
            // store email (and password and name)
            App.getInstance().getSettings().setUsername(email);
            App.getInstance().getSettings().setHashedPassword(hashedPassword);
            // Marks the user as logged in before the settings are persisted on the next line.
            App.getInstance().getSettings().setUserLoggedOut(false);
            App.getInstance().getSettings().setName(name);
            App.getInstance().getSettings().storeSettings();

            // store connection
            App.getInstance().setGatewayConnection(new GatewayConnection(email, hashedPassword, null, null, null));

            // pass the person name to the setup handler
            try {
                // Any exception from passing the name is ignored, so the move to the next page
                // still happens.
                setupHandler.setPersonName(name);
            } catch (Exception e) {

            }

            // move to next fragment
            showUserAddedFragment();
        }
    }
}
