package pinlock;

import android.graphics.Typeface;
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
import androidx.core.os.CancellationSignal;
import androidx.fragment.app.Fragment;

import config.AppConfig;

/**
 * PIN pad. With a create listener it reports the PIN once config.getMaxLines() digits are typed;
 * with a PIN set it compares the typed digits and reports onDone (match) or onRetry (mismatch).
 * When config.isVisible() it also listens for a fingerprint and reports onSuccess / onFailure.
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
    private final StringBuilder entered = new StringBuilder();
    private TextView dotsView;
    private CancellationSignal cancellationSignal;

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

    private int pinLength() {
        return config != null && config.getMaxLines() > 0 ? config.getMaxLines() : 4;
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
            int style = (config.isBold() ? Typeface.BOLD : 0) | (config.isItalic() ? Typeface.ITALIC : 0);
            hintView.setTypeface(null, style);
        }
        root.addView(hintView);

        dotsView = new TextView(getContext());
        dotsView.setGravity(Gravity.CENTER);
        dotsView.setTextSize(28);
        root.addView(dotsView);
        updateDots();

        GridLayout pad = new GridLayout(getContext());
        pad.setColumnCount(3);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "\u232b"};
        for (final String key : keys) {
            Button button = new Button(getContext());
            button.setText(key);
            button.setEnabled(!key.isEmpty());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKey(key);
                }
            });
            pad.addView(button);
        }
        root.addView(pad);
        return root;
    }

    private void onKey(String key) {
        if (key.equals("\u232b")) {
            if (entered.length() > 0) entered.deleteCharAt(entered.length() - 1);
            updateDots();
            return;
        }
        entered.append(key);
        updateDots();
        if (entered.length() < pinLength()) return;

        String typed = entered.toString();
        entered.setLength(0);
        updateDots();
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
        if (dotsView == null) return;
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < pinLength(); i++) {
            dots.append(i < entered.length() ? '\u25cf' : '\u25cb');
        }
        dotsView.setText(dots);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (config == null || !config.isVisible() || pinListener == null) return;
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(requireContext());
        if (!manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) return;
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                if (pinListener != null) pinListener.onSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                if (pinListener != null) pinListener.onFailure();
            }
        }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
