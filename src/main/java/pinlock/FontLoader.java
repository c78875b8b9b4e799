/*
 * A PIN pad fragment built in code that works in one of two modes chosen by its setters. With a
 * create listener and no PIN, a full-length entry goes to onPinEntered; otherwise it is compared
 * with the stored PIN and reported to the result listener. Typed digits collect in one buffer that
 * is emptied as soon as it reaches the PIN length, and the row of dots mirrors that buffer. The
 * blank key and onResume can open a fingerprint dialog, held under one tag so only one shows at a
 * time.
 */
package pinlock;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.Fragment;

import app.fingerprint.FingerprintCallback;
import app.fingerprint.FingerprintDialogFragment;
import config.AppConfig;
import config.DrawableIds;

/**
 * PIN pad. With a create listener it reports the PIN once config.getPinLength() digits are typed;
 * with a PIN set it compares the typed digits and reports onDone (match) or onRetry (mismatch).
 * With a PIN set and a fingerprint enrolled, config.hasFingerprintKey() turns the blank key into a fingerprint
 * key and config.showsFingerprintAtOnce() opens the fingerprint dialog at once; the dialog reports onSuccess
 * (a good touch) or onFailure (the scan ends in an error).
 */
public class FontLoader extends Fragment {

    public interface PinResultListener {
        void onSuccess();

        void onFailure();

        void onDone();

        void onRetry();
    }

    public interface LocationFragmentListener {
        void onPinEntered(String pin);

        void onCancelled();
    }

    private AppConfig config;
    private String pin;
    private PinResultListener pinListener;
    private LocationFragmentListener createListener;
    /**
     * Digits typed since the last complete entry; emptied on reaching pinLength, so between key
     * presses it is always shorter than that.
     */
    private final StringBuilder entered = new StringBuilder();
    private TextView dotsView;

    public FontLoader() {
    }

    public void setConfig(AppConfig config) {
        this.config = config;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPinListener(PinResultListener listener) {
        this.pinListener = listener;
    }

    public void setCreateListener(LocationFragmentListener listener) {
        this.createListener = listener;
    }

    /**
     * Falls back to 4 digits when no config is set or the config gives zero or a negative length.
     */
    private int pinLength() {
        return config != null && config.getPinLength() > 0 ? config.getPinLength() : 4;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView hintView = new TextView(getContext());
        hintView.setGravity(Gravity.CENTER);
        hintView.setTextSize(20);
        if (config != null) {
            hintView.setText(config.getHint());
        }
        root.addView(hintView);

        dotsView = new TextView(getContext());
        dotsView.setGravity(Gravity.CENTER);
        dotsView.setTextSize(28);
        root.addView(dotsView);
        updateDots();

        GridLayout pad = new GridLayout(getContext());
        pad.setColumnCount(3);
        // Twelve keys in three columns make four rows, with the blank key bottom left and the
        // erase key bottom right.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "\u232b"};
        for (final String key : keys) {
            Button button = new Button(getContext());
            button.setText(key);
            // Digit and erase keys are always enabled, the blank key only when
            // fingerprintAvailable; that check runs once here, so config and the result listener
            // must be set before the view is built.
            button.setEnabled(!key.isEmpty() || fingerprintAvailable());
            if (key.isEmpty() && button.isEnabled()) {
                button.setCompoundDrawablesWithIntrinsicBounds(0, DrawableIds.fingerprintIcon, 0, 0);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button's listener captures its own key string.
                    if (key.isEmpty()) showFingerprintDialog();
                    else onKey(key);
                }
            });
            pad.addView(button);
        }
        root.addView(pad);
        return root;
    }

    private void onKey(String key) {
        // Erase removes the last digit and does nothing when the entry is empty.
        if (key.equals("\u232b")) {
            if (entered.length() > 0) entered.deleteCharAt(entered.length() - 1);
            updateDots();
            return;
        }
        entered.append(key);
        updateDots();
        // Example with length 4 and PIN 1234: after 1, 2 and 3 the method stops here, and a fourth
        // key 5 gives 1235, which is cleared and reported as onRetry, so the next try starts
        // empty.
        if (entered.length() < pinLength()) return;

        String typed = entered.toString();
        entered.setLength(0);
        updateDots();
        // Create mode needs both a create listener and no PIN. With neither listener set, a full
        // entry is just cleared; with a null PIN and only a result listener, every entry goes to
        // onRetry.
        if (createListener != null && pin == null) {
            createListener.onPinEntered(typed);
        } else if (pinListener != null) {
            if (typed.equals(pin)) {
                pinListener.onDone();
            } else {
                pinListener.onRetry();
            }
        }
    }

    private void updateDots() {
        // Nothing to show before onCreateView has made the dots view.
        if (dotsView == null) return;
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < pinLength(); i++) {
            // One filled circle per typed digit and an empty one per digit still missing; for
            // example, two typed out of four give two filled and then two empty.
            dots.append(i < entered.length() ? '\u25cf' : '\u25cb');
        }
        dotsView.setText(dots);
    }

    private boolean fingerprintAvailable() {
        // Requires a result listener, because scan results are reported only to it; the device
        // must also have fingerprint hardware and at least one enrolled fingerprint.
        if (config == null || !config.hasFingerprintKey() || pinListener == null) return false;
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(requireContext());
        return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    private void showFingerprintDialog() {
        // A dialog already showing under this tag, such as one opened by onResume, is not opened a
        // second time.
        if (getChildFragmentManager().findFragmentByTag("fingerprint") != null) return;
        final FingerprintDialogFragment dialog = new FingerprintDialogFragment();
        dialog.setCallback(new FingerprintCallback() {
            @Override
            public void onAuthenticated() {
                if (pinListener != null) pinListener.onSuccess();
            }

            @Override
            public void onError() {
                // On an error the dialog is closed before onFailure; a successful scan reports
                // onSuccess without dismissing it here.
                dialog.dismiss();
                if (pinListener != null) pinListener.onFailure();
            }
        });
        dialog.show(getChildFragmentManager(), "fingerprint");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the dialog opens again when the screen comes back, unless one
        // is still showing under the tag.
        if (config != null && config.showsFingerprintAtOnce() && fingerprintAvailable()) showFingerprintDialog();
    }
}
