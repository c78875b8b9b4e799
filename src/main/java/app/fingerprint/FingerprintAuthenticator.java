/*
 * Runs one fingerprint authentication session and shows its progress in an icon and a status text
 * view. startListening begins a session only when sensor hardware and enrolled fingerprints are
 * present. The system's callbacks then either show a warning that reverts to the hint after 1.6
 * seconds, or show a success state. The outcome reaches the caller through FingerprintCallback
 * after a short delay. stopListening ends the session without the resulting error being reported.
 */
package app.fingerprint;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import config.BlockDuration;
import config.ColorIds;
import config.DrawableIds;

public class FingerprintAuthenticator extends FingerprintManagerCompat.AuthenticationCallback {

    private final FingerprintManagerCompat fingerprintManager;
    private final ImageView iconView;
    private final TextView statusText;
    private final FingerprintCallback callback;
    private CancellationSignal cancellationSignal;
    // Set when listening was stopped on purpose, so the resulting error is not reported
    private boolean cancelled;

    /**
     * Restores the idle look: hint colour, hint text and fingerprint icon. Posting and removing
     * this single instance lets removeCallbacks cancel a pending reset.
     */
    private Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            statusText.setTextColor(statusText.getResources().getColor(ColorIds.hintColor, null));
            statusText.setText(statusText.getResources().getString(BlockDuration.touchSensorHint));
            iconView.setImageResource(DrawableIds.fingerprintIcon);
        }
    };

    public FingerprintAuthenticator(FingerprintManagerCompat fingerprintManagerCompat, ImageView iconView, TextView statusTextView, FingerprintCallback callback) {
        this.fingerprintManager = fingerprintManagerCompat;
        this.iconView = iconView;
        this.statusText = statusTextView;
        this.callback = callback;
    }

    private void showMessage(CharSequence message) {
        iconView.setImageResource(DrawableIds.errorIcon);
        this.statusText.setText(message);
        this.statusText.setTextColor(this.statusText.getResources().getColor(ColorIds.warningColor, null));
        // Removing the pending reset first keeps only one queued. A second message shown within
        // 1.6 s then gets its full display time instead of being cleared early by the older post.
        this.statusText.removeCallbacks(resetTask);
        this.statusText.postDelayed(resetTask, 1600L);
    }

    public boolean isFingerprintAvailable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManagerCompat.CryptoObject cryptoObject) {
        // With no sensor or no enrolled fingerprint, no session starts and no callback method is
        // ever called.
        if (!isFingerprintAvailable()) {
            return;
        }

        // Each session gets a new signal, and the flag is cleared so that errors from this session
        // are reported again.
        cancellationSignal = new CancellationSignal();
        cancelled = false;
        // Passes flags 0 and no handler; this object receives the results.
        fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, this, null);
        iconView.setImageResource(DrawableIds.fingerprintIcon);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            // The flag is set before cancel() so that onAuthenticationError ignores the error the
            // system delivers for the cancellation.
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // An error ends the session. The message stays up for 1.6 s, the same time as the reset
        // delay, before onError is called.
        if (!cancelled) {
            showMessage(errString);
            iconView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onError();
                }
            }, 1600L);
        }
    }

    /**
     * An unrecognised finger leaves the session running; only a warning is shown.
     */
    @Override public void onAuthenticationFailed() {
        showMessage(iconView.getResources().getString(BlockDuration.notRecognized));
    }

    @Override public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showMessage(helpString);
    }

    @Override public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        // Drops any pending reset so it cannot overwrite the success state.
        statusText.removeCallbacks(resetTask);
        iconView.setImageResource(DrawableIds.successIcon);
        statusText.setTextColor(statusText.getResources().getColor(ColorIds.successColor, null));
        statusText.setText(statusText.getResources().getString(BlockDuration.fingerprintSuccess));
        // The 200 ms delay lets the success state be seen before the caller reacts.
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onAuthenticated();
            }
        }, 200L);
    }

}
