package nl.daldevio.android.climate.setup.user.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.activity.BaseActivity;
import nl.daldevio.android.climate.setup.user.base.IUserSetupFlowHandler;
import nl.daldevio.android.climate.setup.user.fragment.UserSetupFlowPasswordFragment;
import nl.daldevio.android.climate.setup.user.fragment.UserSetupFlowPersonNameFragment;
import nl.daldevio.android.climate.util.Utils;
import nl.daldevio.android.climate.main.MainActivity;

/**
 * Account setup: its own first page takes the e-mail, then leads to the password page to log in or to the
 * name page to create an account. The pages finish it; MainActivity reads the result code (4: set up a
 * device, 6: leave the app).
 */
public class UserSetupFlowActivity extends BaseActivity implements IUserSetupFlowHandler {

    private EditText emailText;
    private TextView errorText;

    private String email;
    private String hashedPassword;
    private String personName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_user);

        emailText = findViewById(R.id.emailTextSetup);
        errorText = findViewById(R.id.errorTextSetup);
        // Both buttons check the e-mail first. buttonSetup opens the password page and
        // buttonSetupOption opens the name page.
        findViewById(R.id.buttonSetup).setOnClickListener(v -> next(new UserSetupFlowPasswordFragment()));
        findViewById(R.id.buttonSetupOption).setOnClickListener(v -> next(new UserSetupFlowPersonNameFragment()));
    }

    /**
     * Opens the page with the typed e-mail, or shows why the e-mail is refused.
     */
    private void next(Fragment page) {
        // Stored before the check, so getEmail returns the latest trimmed text even when it was
        // refused.
        email = emailText.getText().toString().trim();
        if (Utils.isValidEmail(email)) {
            errorText.setVisibility(View.GONE);
            // The keyboard is closed before the page slides in over the e-mail field.
            Utils.closeKeyboard(this, emailText);
            loadUserSetupPage(page);
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(R.string.login_email_invalid_dialog_msg);
        }
    }

    @Override
    public void loadUserSetupPage(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Every page goes on the back stack, so back walks through the pages until it reaches this
        // e-mail layout.
        ft.addToBackStack(fragment.getClass().getName());
        ft.setCustomAnimations(R.anim.dec_slide_in_from_right, R.anim.dec_slide_out_to_left, R.anim.dec_slide_in_from_left, R.anim.dec_slide_out_to_right);
        ft.replace(R.id.fragment_container, fragment);
        // Commits even after the state is saved. If the activity is then recreated, this page
        // change can be lost.
        ft.commitAllowingStateLoss();
    }

    /**
     * Back on the e-mail page leaves the app (result 6), or MainActivity would boot into this setup again.
     */
    @Override
    public void onBackPressed() {
        // A non-zero count means a setup page is showing over the e-mail page.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            setResult(MainActivity.RESULT_EXIT_APP);
            finish();
        }
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public void setLoginEmailAndHashedPassword(String email, String hashedPassword) {
        this.email = email;
        this.hashedPassword = hashedPassword;
    }

    @Override
    public String getPersonName() {
        return personName;
    }

    @Override
    public void setPersonName(String personName) {
        this.personName = personName;
    }
}
