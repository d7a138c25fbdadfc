/*
 * The account reply; getters only, so nothing here changes the e-mail or name.
 */
package nl.daldevio.android.link.library.easyonline.v1.authentication.account.response;

/**
 * The account's e-mail and display name.
 */
public class EasyOnlineAccountInformationResponse {

    private String email;
    private String name;

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }
}
