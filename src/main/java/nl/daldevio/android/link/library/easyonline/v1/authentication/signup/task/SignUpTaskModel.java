/*
 * Immutable holder of the sign-up form; SignUpTask turns it into the request body with the library
 * mapper, through its getters.
 */
package nl.daldevio.android.link.library.easyonline.v1.authentication.signup.task;

import nl.daldevio.android.link.library.mailing.response.MailingOptions;

/**
 * What a new account is made of: name, e-mail, country, language, the app it signs up from, whether it wants
 * the newsletter, and its mailing options.
 */
public class SignUpTaskModel {

    private final String name;
    private final String email;
    private final String country;
    private final String language;
    private final String source;
    private final boolean newsletter;
    /**
     * Passed on unchanged to SignUpTask.onSuccess once the account exists.
     */
    private final MailingOptions mailingOptions;

    public SignUpTaskModel(String name, String email, String country, String language, String source, boolean newsletter, MailingOptions mailingOptions) {
        this.name = name;
        this.email = email;
        this.country = country;
        this.language = language;
        this.source = source;
        this.newsletter = newsletter;
        this.mailingOptions = mailingOptions;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    public String getSource() {
        return source;
    }

    /**
     * Jackson names this boolean getter's property after the part behind "is", so it goes into the
     * body beside the String getters; adding, renaming or removing any getter here changes what
     * the server receives.
     */
    public boolean isNewsletter() {
        return newsletter;
    }

    public MailingOptions getMailingOptions() {
        return mailingOptions;
    }
}
