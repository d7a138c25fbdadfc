package nl.daldevio.android.link.library.base.connection;

import java.io.Serializable;

/**
 * The account credentials a cloud request is made with: the e-mail and the hashed password.
 */
public class Connection implements Serializable {

    protected String username;
    protected String hashedPassword;

    public Connection() {
    }

    public Connection(String username, String hashedPassword) {
        this.username = username;
        this.hashedPassword = hashedPassword;
    }

    public String getUsername() {
        return username;
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    public boolean haveAccount() {
        // False when either part is null or empty, so a blank e-mail counts as no account.
        return username != null && !username.isEmpty() && hashedPassword != null && !hashedPassword.isEmpty();
    }
}
