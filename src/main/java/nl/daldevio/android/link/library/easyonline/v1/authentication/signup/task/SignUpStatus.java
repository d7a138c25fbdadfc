package nl.daldevio.android.link.library.easyonline.v1.authentication.signup.task;

/**
 * Why a sign-up failed.
 */
public enum SignUpStatus {
    /**
     * The only value; a sign-up has a single request.
     */
    SignUpFailed
}
