package nl.daldevio.android.climate.setup.user.base;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the user setup activity: holds what the pages share (the e-mail given on its first page,
 * the credentials after a login, the name after a sign-up) and switches between the pages.
 */
public interface IUserSetupFlowHandler {
    /**
     * Replaces the current setup page with the given fragment.
     */
    void loadUserSetupPage(Fragment fragment);

    /**
     * The trimmed e-mail from the first page. Pages copy it when they attach.
     */
    String getEmail();
    void setLoginEmailAndHashedPassword(String email, String hashedPassword);
    /**
     * Null until setPersonName is called. The account-added page reads null as an account that
     * already exists.
     */
    String getPersonName();
    void setPersonName(String personName);
}
