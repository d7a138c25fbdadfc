package nl.daldevio.android.link.library.easyonline.v1.shop.response;

/**
 * A web page URL, logged in for the account.
 */
public class UrlResponse {

    /**
     * No setter, so only field access (a JSON mapper, say) fills it; otherwise getUrl answers
     * null.
     */
    private String url;

    public String getUrl() {
        return url;
    }
}
