/*
 * Sets a new six-digit PIN, or changes one, through a chain of PIN pads swapped into one
 * container. onCreate reads from the launching intent whether a PIN already exists; if so,
 * showOldPinPrompt must accept the current PIN before showCreatePinPrompt runs, otherwise creation
 * starts at once. The entered value is kept in newPin and must be typed again in
 * showRepeatPinPrompt. Only then is it written to the encrypted preferences and, when available,
 * to the plain fallback file, followed by a warning dialog whose OK button closes the activity.
 * Back on the repeat step restarts entry; elsewhere it leaves.
 */
package info.cyvatix.cyvatix.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import info.cyvatix.cyvatix.R;

import config.AppConfig;

import pinlock.FontLoader;

import app.util.AppUtils;

public class CreatePinActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * Stays null when opening the encrypted preferences throws, because it is assigned after that
     * call; prefs then already points at the fallback file, so the PIN is written only once.
     */
    private SharedPreferences fallbackPrefs;
    /**
     * Holds the first entry between the create and repeat steps; the repeat pad is given it as the
     * value to match.
     */
    private String newPin;
    /**
     * Comes from the launching intent and chooses both the first prompt and how back exits.
     */
    private boolean pinExists;

    private void showCreatePinPrompt() {
        FontLoader pinPad = new FontLoader();
        pinPad.setConfig(new AppConfig.AppConfigBuilder(this)
                .setHint(getString(R.string.set_pin))
                .setPinLength(6)
                .setColumns(0)
                .build());
        // The create pad only collects a value; onPinEntered goes straight to the confirmation
        // step, and cancelling does nothing.
        pinPad.setCreateListener(new FontLoader.LocationFragmentListener() {
            @Override
            public void onPinEntered(String pin) {
                newPin = pin;
                showRepeatPinPrompt(true);
            }

            @Override
            public void onCancelled() {
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A plain commit throws if the activity state is already saved, so these swaps rely on
        // running while the activity is active.
        ft.replace(R.id.container_createpin, pinPad, "create").commit();

    }

    private void showOldPinPrompt(boolean first) {
        // first is true only on the initial call; the retry path rebuilds the prompt with the
        // wrong-PIN hint.
        String message = first ? getString(R.string.old_pin) : getString(R.string.wrong_pin);
        FontLoader pinPad = new FontLoader();
        pinPad.setConfig(new AppConfig.AppConfigBuilder(this)
                .setHint(message)
                .setFingerprintKey(false)
                .setColumns(1)
                .setPinLength(6)
                .setItalic(true)
                .setShadowed(true)
                .setAnimated(true).build());
        // The pad checks input against the PIN already stored; fingerprint is off so the old PIN
        // has to be typed.
        String pin = prefs.getString("CONST_PREF_PIN", "");
        pinPad.setPin(pin);
        pinPad.setPinListener(new FontLoader.PinResultListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }

            // Only done and retry act here: done moves on to choosing the new PIN, retry shows
            // this prompt again with the wrong-PIN hint.
            @Override
            public void onDone() {
                showCreatePinPrompt();
            }

            @Override
            public void onRetry() {
                showOldPinPrompt(false);
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container_createpin, pinPad, "old").commit();

    }

    private void showRepeatPinPrompt(boolean first) {
        String message = first ? getString(R.string.repeat_pin) : getString(R.string.wrong_pin);
        final FontLoader pinPad = new FontLoader();
        pinPad.setConfig(new AppConfig.AppConfigBuilder(this)
                .setHint(message)
                .setFingerprintKey(false)
                .setColumns(1)
                .setPinLength(6)
                .setItalic(true)
                .setShadowed(true)
                .setAnimated(true).build());
        // The expected value is the first entry, so this step confirms both entries are the same.
        pinPad.setPin(newPin);
        pinPad.setPinListener(new FontLoader.PinResultListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onDone() {
                // Both stores get the same PIN and unlock time in epoch seconds, which lets the
                // check screens copy the PIN back from the fallback file when the encrypted one
                // has none.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("CONST_PREF_PIN", newPin);
                editor.putLong("CONST_LAST_TIME_ACTIVE", System.currentTimeMillis() / 1000);
                editor.apply();
                if (fallbackPrefs != null) {
                    SharedPreferences.Editor fallbackEditor = fallbackPrefs.edit();
                    fallbackEditor.putString("CONST_PREF_PIN", newPin);
                    fallbackEditor.putLong("CONST_LAST_TIME_ACTIVE", System.currentTimeMillis() / 1000);
                    fallbackEditor.apply();
                }
                // The PIN is already saved when the warning appears; only the dialog's OK button
                // finishes the activity.
                showRecoveryWarning();
            }

            @Override
            public void onRetry() {
                Log.e("CreatePinActivity", "PinLoginFailed");
                showRepeatPinPrompt(false);
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container_createpin, pinPad, "repeat").commit();

    }

    private void showRecoveryWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.cannot_recover_pin)
                .setTitle(R.string.store_pin_securely)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onBackPressed() {
        // The confirm pad is tagged repeat, so this detects the second step and sends the user
        // back to enter a new first value.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("repeat");
        if (fragment != null && fragment.isVisible()) {
            // Let the user set the PIN again;
            showCreatePinPrompt();
        } else {
            // When a PIN already exists only this screen closes; otherwise finishAffinity also
            // closes the activities below it in the same task.
            if (pinExists) {
                finish();
            } else {
                finishAffinity();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        pinExists = intent.getBooleanExtra("CONST_PREF_PIN_EXISTS", false);
        try {
            prefs = AppUtils.getEncryptedPrefs(getApplication());
            fallbackPrefs = getSharedPreferences("SEC_PREFS_FALLBACK", Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CreatePinActivity",  "sec_pref is null");
            // From here on, every read and write in this activity goes to the fallback file alone.
            prefs = getSharedPreferences("SEC_PREFS_FALLBACK", Context.MODE_PRIVATE);
        }
        setContentView(R.layout.activity_createpin);
        if (pinExists) {
            showOldPinPrompt(true);
        } else {
            showCreatePinPrompt();
        }
    }
}
