package nl.daldevio.android.link.library.easyonline.v1.authentication.linksetup.response;

/**
 * The device that was taken off the account.
 */
public class DevicePackage {

    /**
     * The reply to unlinking a device from the account.
     */
    private String identifier;

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return "DevicePackage{identifier=" + identifier + "}";
    }
}
