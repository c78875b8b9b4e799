/*
 * Runs the same PIN or fingerprint check as a sub-activity and reports the outcome to its caller
 * instead of navigating. Every exit sets RESULT_OK and carries a boolean extra: true after a
 * correct entry, false when the user backs out or leaves the lockout dialog. onCreate picks the
 * encrypted or fallback preferences and starts checkLockout. Pad callbacks lead to
 * finishWithSuccess or to handleFailedAttempt, which counts failures, stores a lockout timestamp
 * after the fifth and re-enters checkLockout. Unlike the navigating variant, no ongoing-check flag
 * is written here.
 */
package info.cyvatix.cyvatix.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import info.cyvatix.cyvatix.R;

import config.AppConfig;

import pinlock.FontLoader;

import app.util.AppUtils;

public class CheckPinActivityForResult extends AppCompatActivity {

    /**
     * Starts at 1, so failures raise it to 2, 3, 4, 5 and 6, and the fifth failure is the first to
     * exceed 5.
     */
    int failedAttempts = 1;
    private SharedPreferences prefs;
    /**
     * True when prefs already is the fallback file, which stops showPinPrompt copying that file
     * into itself.
     */
    private boolean usingFallbackPrefs = false;
    private boolean fingerprintEnabled = true;

    private void checkLockout() {
        // Epoch seconds; the default 0 for a never-stored failure time puts now far past the
        // 300-second window.
        long lastFailTime = prefs.getLong("CONST_PREF_PIN_FAIL_TIME", 0);
        long now = System.currentTimeMillis() / 1000;
        // locked for five minutes after too many wrong attempts
        if (now - lastFailTime < 300L) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.too_many_attemps)
                    .setTitle(R.string.wait_five_min)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Each way out of the lockout dialog ends the activity with a false result
                        // rather than reopening the pad.
                        public void onCancel(DialogInterface dialog) {
                            finishWithCancel();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            finishWithCancel();
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finishWithCancel();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            showPinPrompt();
        }
    }

    private void showPinPrompt() {
        String message = getString(R.string.enter_pin);
        // The empty default means the current preferences hold no PIN, which triggers recovery
        // from the fallback file below.
        String pin = prefs.getString("CONST_PREF_PIN", "");
        if (pin.equals("") && !usingFallbackPrefs) {
            // secure prefs hold no PIN: copy it back from the fallback prefs
            SharedPreferences fallbackPrefs = getSharedPreferences("SEC_PREFS_FALLBACK", Context.MODE_PRIVATE);
            pin = fallbackPrefs.getString("CONST_PREF_PIN", "");
            SharedPreferences.Editor editor = prefs.edit();
            // Stores the recovered value in the secure prefs for later reads; an empty value is
            // stored if the fallback has none.
            editor.putString("CONST_PREF_PIN", pin);
            editor.apply();
        }
        FontLoader pinPad = new FontLoader();
        pinPad.setConfig(new AppConfig.AppConfigBuilder(this)
                .setHint(message)
                .setFingerprintKey(fingerprintEnabled)
                .setShowFingerprintAtOnce(fingerprintEnabled)
                .setColumns(1)
                .setPinLength(6)
                .setItalic(true)
                .setShadowed(true)
                .setAnimated(true).build());
        // The stored PIN goes to the pad, which decides match or mismatch and answers through the
        // listener.
        pinPad.setPin(pin);
        // Success and done both report a passed check; failure and retry both count as a wrong
        // attempt.
        pinPad.setPinListener(new FontLoader.PinResultListener() {
            @Override
            public void onSuccess() {
                finishWithSuccess();
            }

            @Override
            public void onFailure() {
                handleFailedAttempt();
            }

            @Override
            public void onDone() {
                finishWithSuccess();
            }

            @Override
            public void onRetry() {
                handleFailedAttempt();
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Allowing state loss keeps this from throwing when called from a callback after state was
        // saved; each call replaces the pad already in the container.
        ft.replace(R.id.container_checkpin, pinPad, "repeat").commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        finishWithCancel();
    }

    /**
     * The result code is RESULT_OK here too, so callers must read the boolean extra, not the
     * result code, to learn whether the check passed.
     */
    private void finishWithCancel() {
        Intent intent = new Intent();
        intent.putExtra("CONST_ARG_PIN_RESULT", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void handleFailedAttempt() {

        failedAttempts++;
        // The fifth failure resets the counter and saves the current second, so checkLockout right
        // after sees a gap of 0 and shows the dialog.
        if (failedAttempts > 5) {
            failedAttempts = 1;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("CONST_PREF_PIN_FAIL_TIME", System.currentTimeMillis() / 1000);
            editor.apply();
        }
        checkLockout();
    }

    private void finishWithSuccess() {
        SharedPreferences.Editor editor = prefs.edit();
        // Unlock moment in epoch seconds under the last-active key.
        editor.putLong("CONST_LAST_TIME_ACTIVE", System.currentTimeMillis() / 1000);
        editor.apply();
        Intent intent = new Intent();
        intent.putExtra("CONST_ARG_PIN_RESULT", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read from the ordinary default preferences, with fingerprint on when the setting is
        // absent.
        fingerprintEnabled = p.getBoolean(getString(R.string.pref_security_fingerprint_key), true);
        try {
            // A throw here switches to the plain fallback file and sets the flag, so the PIN is
            // then read from that file directly.
            prefs = AppUtils.getEncryptedPrefs(getApplication());
        } catch (Exception e) {
            e.printStackTrace();
            prefs = getSharedPreferences("SEC_PREFS_FALLBACK", Context.MODE_PRIVATE);
            usingFallbackPrefs = true;
        }
        // The layout and the check run only when preferences were obtained.
        if (prefs != null) {
            setContentView(R.layout.activity_checkpin);
            checkLockout();
        } else {
            Intent intent = new Intent();
            intent.putExtra("CONST_ARG_PIN_RESULT", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
