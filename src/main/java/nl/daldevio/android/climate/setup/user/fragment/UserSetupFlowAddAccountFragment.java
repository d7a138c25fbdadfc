package nl.daldevio.android.climate.setup.user.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.setup.user.base.BaseUserSetupFlowFragment;
import nl.daldevio.android.climate.main.MainActivity;

/**
 * The account-added page after the name page. A new account (its name was handed to the setup handler)
 * goes on to set up its first device (result 4); an e-mail that already had an account goes to the
 * password page to log in.
 */
public class UserSetupFlowAddAccountFragment extends BaseUserSetupFlowFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_setup_user_add_account, container, false);
        title = (TextView) view.findViewById(R.id.titleSetup);
        description = (TextView) view.findViewById(R.id.descriptionSetup);
        button = (Button) view.findViewById(R.id.buttonSetup);

        // Read once, when the view is built. If the host is not an IUserSetupFlowHandler,
        // setupHandler is null here and this call throws.
        final String name = setupHandler.getPersonName();
        if (name != null) {
            title.setText(getString(R.string.setup_user_add_account_title, name));
            description.setText(getString(R.string.setup_user_add_account_description, email));
        } else {
            title.setText(R.string.setup_user_add_account_exists_title);
            description.setText(getString(R.string.setup_user_add_account_exists_description, email));
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An existing account sets no result here; the password page takes over the flow.
                if (name == null) {
                    setupHandler.loadUserSetupPage(new UserSetupFlowPasswordFragment());
                } else if (getActivity() != null) {
                    // MainActivity reads this result once the activity has finished.
                    getActivity().setResult(MainActivity.RESULT_SETUP_NEW_DEVICE);
                    getActivity().finish();
                }
            }
        });
        return view;
    }
}
