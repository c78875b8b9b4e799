package app.fingerprint;

/**
 * Told by {@link FingerprintAuthenticator} how a scan ended.
 */
public interface FingerprintCallback {
    void onAuthenticated();

    void onError();
}
