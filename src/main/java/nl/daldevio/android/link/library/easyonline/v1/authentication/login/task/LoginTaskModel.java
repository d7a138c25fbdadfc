package nl.daldevio.android.link.library.easyonline.v1.authentication.login.task;

import nl.daldevio.android.link.library.mailing.response.MailingOptions;

/**
 * What a login needs: the e-mail, the hashed password, and the mailing options handed back on success.
 */
public class LoginTaskModel {

    private final String email;
    private final String hashedPassword;
    private final MailingOptions mailingOptions;

    /**
     * The same e-mail and hashed password are used for both the token and the device list request.
     */
    public LoginTaskModel(String email, String hashedPassword, MailingOptions mailingOptions) {
        this.email = email;
        this.hashedPassword = hashedPassword;
        this.mailingOptions = mailingOptions;
    }

    public String getEmail() {
        return email;
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    public MailingOptions getMailingOptions() {
        return mailingOptions;
    }
}
