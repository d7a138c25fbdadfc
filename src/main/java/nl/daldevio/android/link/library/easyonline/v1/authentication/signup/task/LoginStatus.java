package nl.daldevio.android.link.library.easyonline.v1.authentication.signup.task;

/**
 * The step of a login that failed: the token (credentials) or the device list.
 */
public enum LoginStatus {
    /**
     * Set by LoginTask before each step, so it names the failing call.
     */
    TokenFailed, DevicesFailed
}
