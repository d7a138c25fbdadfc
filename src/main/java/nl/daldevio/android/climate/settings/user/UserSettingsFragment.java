/*
 * Shows the stored username and name from app settings and offers three actions. Tapping the name
 * opens the name-edit activity with the name currently shown. Change password and log out each ask
 * for confirmation first. Yes then sends a request behind a loading dialog. Both fields are reread
 * on every resume, so a name saved by the edit screen appears on return. A failed request shows a
 * dialog whose Retry reruns the same action.
 */
package nl.daldevio.android.climate.settings.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.main.MainActivity;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;
import nl.daldevio.android.notification.library.main.HWNotificationManager;

public class UserSettingsFragment extends OverlayFragment implements View.OnClickListener {

    private static final String TAG = UserSettingsFragment.class.getSimpleName();

    /**
     * Shared key for the name in intent extras, fragment arguments and saved state across both
     * user settings activities and the edit fragment.
     */
    public static final String USER_NAME_VALUE_KEY = "user_name_value_key";

    private View usernameView;

    private TextView userName;

    private TextView emailAddress;

    private TextView settingsChangePasswordButton;
    private TextView settingsLogOutButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings_user_account, container, false);
        disableTouchEvents(view);

        initViews(view);

        return view;
    }

    private void initViews(View view) {

        settingsChangePasswordButton = (TextView) view.findViewById(R.id.settingsChangePasswordButton);

        settingsLogOutButton = (TextView) view.findViewById(R.id.settingsLogOutButton);

        usernameView = view.findViewById(R.id.settingsUsername);
        emailAddress = (TextView) view.findViewById(R.id.emailAddress);
        userName = (TextView) view.findViewById(R.id.userName);

        // All three views use this fragment as their click listener; onClick tells them apart by
        // view id.
        usernameView.setOnClickListener(this);
        settingsChangePasswordButton.setOnClickListener(this);
        settingsLogOutButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Clicks are ignored while detached, since each branch needs the activity for strings or
        // to start a screen.
        if (getActivity() != null) {
            switch (v.getId()) {
                case R.id.settingsUsername:
                    showSettingsUserNameEdit();

                    break;
                case R.id.settingsChangePasswordButton:
                    // This only asks for confirmation; Yes runs changePasswordRetry and No has no
                    // listener.
                    showMessageDialog(getActivity().getString(R.string.change_password),
                            getActivity().getString(R.string.dialog_message_change_password),
                            getActivity().getString(R.string.dialog_yes),
                            getActivity().getString(R.string.dialog_no),
                            changePasswordRetry, null);
                    break;
                case R.id.settingsLogOutButton:
                    // As with the password, Yes here runs logOutRetry and No does nothing.
                    showMessageDialog(getActivity().getString(R.string.settings_connect_log_out_dialog_title),
                            getActivity().getString(R.string.settings_connect_log_out_dialog_message),
                            getActivity().getString(R.string.dialog_yes),
                            getActivity().getString(R.string.dialog_no),
                            logOutRetry, null);
                    break;
                default:
                    Log.i(TAG, "not supported");
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on each resume, so values changed elsewhere, such as a name stored by the edit
        // screen, show when this page returns.
        emailAddress.setText(App.getInstance().getSettings().getUsername());
        userName.setText(App.getInstance().getSettings().getName());
    }


    private void showSettingsUserNameEdit() {

        if (getActivity() != null) {
            final Intent intent = new Intent(getActivity(), UserNameEditSettingsActivity.class);

            // The extra is added only for a non-empty name; without it the edit screen opens with
            // an empty field and sends any valid entry.
            if (userName.getText() != null && userName.getText().length() > 0) {
                intent.putExtra(USER_NAME_VALUE_KEY, userName.getText().toString());
            }

            getActivity().startActivity(intent);
            // Slides in from the right, the reverse of the edit activity's finish animation.
            getActivity().overridePendingTransition(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left);
        }
    }

    /**
     * Serves both as Yes in the confirmation and as Retry after a failed password request.
     */
    private View.OnClickListener changePasswordRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changePassword();
        }
    };

    private void changePassword() {
        if (getActivity() != null) {
            // The loading dialog is shown before the connection check. With no connection no
            // request is sent and the dialog is dismissed again below.
            showLoadingProgress(null, getActivity().getString(R.string.loading));
        }
        if (App.getInstance() != null && App.getInstance().getGatewayConnection() != null) {
            String username = App.getInstance().getGatewayConnection().getUsername();
            // The request is sent for the connection's username. Success dismisses the loading
            // dialog and, while attached, shows a dialog with only an OK button and no action.
            EasyOnlineRequestHandler.recoverUserPassword(username,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            dismissLoadingDialog();

                            if (getActivity() != null) {
                                showMessageDialog(getActivity().getString(R.string.login_forgot_password_dialog_title),
                                        getActivity().getString(R.string.login_forgot_password_dialog_msg),
                                        getActivity().getString(R.string.dialog_ok), null,
                                        null, null);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissLoadingDialog();

                            if (getActivity() != null) {
                                showMessageDialog(getActivity().getString(R.string.dialog_title_server_error),
                                        getActivity().getString(R.string.dialog_message_setup_generic_request_error),
                                        getActivity().getString(R.string.dialog_retry),
                                        getActivity().getString(R.string.dialog_cancel), changePasswordRetry, null);
                            }

                            // Only the status code is logged when the server answered; otherwise
                            // the error object itself is logged.
                            if (error != null && error.networkResponse != null) {
                                Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                            } else {
                                Log.w(TAG, "ERROR RESPONSE: " + error);
                            }
                        }
                    }
            );
        } else {
            dismissLoadingDialog();
        }
    }

    /**
     * Reached from Yes in the logout confirmation and from Retry in the logout error dialog, so
     * each attempt shows a fresh loading dialog.
     */
    private View.OnClickListener logOutRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                showLoadingProgress(null, getActivity().getString(R.string.loading));
                HWNotificationManager.Companion.logout(new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        dismissLoadingDialog();
                        // After a successful logout the loading dialog closes and MainActivity
                        // takes the user back to the intro from the current activity.
                        MainActivity.logoutToIntro(getActivity());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoadingDialog();
                        // The error dialog is only shown while the fragment is attached. The retry
                        // dialog sends the logout again.
                        if (getActivity() != null) {
                            showMessageDialog(getActivity().getString(R.string.settings_connect_log_out_dialog_title),
                                    getActivity().getString(R.string.settings_connect_log_out_error_dialog_message),
                                    getActivity().getString(R.string.dialog_retry),
                                    getActivity().getString(R.string.dialog_cancel),
                                    logOutRetry, null);
                        }
                    }
                });
            }
        }
    };
}
