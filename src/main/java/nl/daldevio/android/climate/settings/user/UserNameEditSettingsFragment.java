/*
 * Lets the user change the account name and sends the change to the server. onCreateView fills the
 * field from the fragment arguments, and onResume attaches the listeners and taps the field after
 * a short delay. The button or a Done, Go or Next keyboard action runs setUserNameAccount. A name
 * under three characters shows an error, an unchanged name goes straight back, and any other name
 * is sent with the gateway connection's credentials. On success the name is stored in app settings
 * and the screen closes after a pause; on failure a dialog offers Retry.
 */
package nl.daldevio.android.climate.settings.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.activity.BaseActivity;
import nl.daldevio.android.climate.application.App;
import nl.daldevio.android.climate.fragment.OverlayFragment;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.link.library.base.connection.GatewayConnection;
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler;

public class UserNameEditSettingsFragment extends OverlayFragment {

    private static final String TAG = UserNameEditSettingsFragment.class.getSimpleName();

    private Toolbar toolbar;
    private ImageView userIcon;
    private AppCompatTextView userTitle;
    private AppCompatTextView userDescription;
    private AppCompatTextView errorText;
    private AppCompatEditText userEditName;
    private AppCompatButton button;
    /**
     * Name from the arguments; it stays null when none was passed, so any valid entry is then sent
     * to the server.
     */
    private String currentUserName;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_edit_user_name, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        userIcon = (ImageView) view.findViewById(R.id.icon);
        userTitle = (AppCompatTextView) view.findViewById(R.id.title);
        userDescription = (AppCompatTextView) view.findViewById(R.id.description);
        errorText = (AppCompatTextView) view.findViewById(R.id.errorText);
        userEditName = (AppCompatEditText) view.findViewById(R.id.editText);
        button = (AppCompatButton) view.findViewById(R.id.nextButton);

        // Arguments exist only when the activity had a non-empty name, so the field is prefilled
        // only in that case.
        if (getArguments() != null && getArguments().containsKey(UserSettingsFragment.USER_NAME_VALUE_KEY)) {
            currentUserName = getArguments().getString(UserSettingsFragment.USER_NAME_VALUE_KEY);
            userEditName.setText(currentUserName);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listeners are set again on each resume; each setter replaces the earlier listener,
        // so they do not pile up.
        updateView();
        showKeyboard(userEditName);
    }

    private void updateView() {
        toolbar.setNavigationIcon(R.drawable.ic_cross_small);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (getActivity() != null) {
                    // The cross uses the activity's back handling, which finishes the activity
                    // when its back stack is empty.
                    getActivity().onBackPressed();
                }
            }
        });

        userIcon.setImageResource(R.drawable.ic_user);
        userTitle.setText(R.string.name);
        userDescription.setText(R.string.account);

        userEditName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Go and Next from the keyboard, and a back key event, all submit like a tap
                // on the button; IME actions can arrive with a null event, hence the null check
                // before reading the key code.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {

                    // performClick runs the button's listener, so validation and the request live
                    // only in setUserNameAccount.
                    button.performClick();

                    if (getActivity() != null) {
                        Utils.closeKeyboard(getActivity(), userEditName);
                    }

                    // Returning true consumes the action, so the editor does not also run its
                    // default handling, such as moving focus on Next.
                    return true;
                }
                return false;
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View pV) {
                setUserNameAccount();
            }
        });
    }

    private void showErrorInvalidUserName() {
        if (getActivity() != null) {
            // The 3 is passed as a format argument of the message and matches the minimum length
            // checked in setUserNameAccount.
            errorText.setText(getActivity().getString(R.string.setup_flow_user_create_name_invalid_error, 3));
            errorText.setVisibility(View.VISIBLE);
        }
    }

    protected void showKeyboard(final View view) {
        // The Handler is bound to the looper of the thread calling this, here the main thread from
        // onResume. After 200 ms the runnable does nothing unless the host is a BaseActivity that
        // is still running.
        Handler postDelay = new Handler();
        postDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).isRunning()) {
                    if (view != null) {

                        // A down event followed by an up event at x = view width and y = 0 acts as
                        // a tap on the field's top right edge, and this tap is what focuses it.
                        MotionEvent motionEvent = MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, view.getWidth(), 0.0f, 0);
                        // Dispatch touch event to view
                        view.dispatchTouchEvent(motionEvent);

                        motionEvent = MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth(), 0.0f, 0);
                        view.dispatchTouchEvent(motionEvent);
                    }
                }
            }
        }, 200);
    }

    /**
     * Used as the Retry action of the error dialog, so Retry reruns the whole submit with the
     * field's current text.
     */
    private View.OnClickListener setUserNameRetry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setUserNameAccount();
        }
    };

    private void setUserNameAccount() {
        // Nothing happens unless the fragment is attached and a gateway connection exists; the
        // request needs that connection's username and hashed password.
        if (getActivity() != null && App.getInstance() != null && App.getInstance().getGatewayConnection() != null) {
            GatewayConnection connection = App.getInstance().getGatewayConnection();

            String username = connection.getUsername();
            String password = connection.getHashedPassword();
            String name = "";
            final String newUserName;

            if (userEditName.getText() != null) {
                name = userEditName.getText().toString();
            }

            String msg = getActivity().getResources().getString(R.string.loading);
            // Example: "Al" (2 characters) shows the error, and "Ann" (3) passes. The text is not
            // trimmed, so spaces count toward the length.
            if (name.isEmpty() || name.length() < 3) {
                // Error
                showErrorInvalidUserName();

            } else if (currentUserName != null && currentUserName.equals(name)) {
                // An unchanged name sends no request and leaves the screen at once.
                getActivity().onBackPressed();
            } else {
                // newUserName is a final copy, so the anonymous response listener can read it.
                newUserName = name;
                showLoadingProgress(null, msg);
                EasyOnlineRequestHandler.editAccountInformation(username, password, name,
                        new Response.Listener() {
                            @Override
                            public void onResponse(final Object response) {
                                Log.d(TAG, "response");
                                // Update user name in settings.
                                App.getInstance().getSettings().setName(newUserName);
                                // storeSettings persists the new name. UserSettingsFragment reads
                                // getName in its onResume, so the account page shows it when this
                                // screen closes.
                                App.getInstance().getSettings().storeSettings();

                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoadingDialog();

                                        if (getActivity() != null) {
                                            getActivity().onBackPressed();
                                        }

                                    }
                                };

                                Handler postDelay = new Handler();
                                // The loading dialog stays up for one more second. Then it is
                                // dismissed and the screen closes through back handling, if the
                                // fragment is still attached.
                                postDelay.postDelayed(runnable, 1000);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // On failure the loading dialog closes and, while attached, a dialog
                        // appears. Retry calls setUserNameAccount again; Cancel has no listener.
                        dismissLoadingDialog();

                        if (getActivity() != null) {
                            showMessageDialog(getActivity().getString(R.string.dialog_title_server_error),
                                    getActivity().getString(R.string.dialog_message_setup_generic_request_error),
                                    getActivity().getString(R.string.dialog_retry),
                                    getActivity().getString(R.string.dialog_cancel), setUserNameRetry, null);
                        }

                        // When the server answered, only its status code is logged; otherwise the
                        // error itself, which may be null, is logged.
                        if (error != null && error.networkResponse != null) {
                            Log.d(TAG, "CHECK STATUS CODE ERROR: " + error.networkResponse.statusCode);
                        } else {
                            Log.w(TAG, "ERROR RESPONSE: " + error);
                        }

                    }
                }
                );
            }
        }
    }
}
