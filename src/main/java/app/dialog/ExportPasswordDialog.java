/*
 * Asks the user to type a password twice and reports the result to a PasswordListener. Two text
 * watchers copy each field into the password and confirmation strings on every edit and recolor
 * both fields, so they turn accent-colored while the entries match. The Save button then compares
 * the two strings and either hands the password to the listener or shows a mismatch toast. The
 * listener comes from the constructor or, after recreation, from a parent fragment in onAttach,
 * and is cleared in onDetach, so every callback checks it for null.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;

import info.cyvatix.cyvatix.R;

public class ExportPasswordDialog extends DialogFragment {

    /**
     * May stay null when the dialog is shown from an activity, since onAttach only looks at the
     * parent fragment.
     */
    private PasswordListener listener;
    private TextInputEditText passwordInput;
    private TextInputEditText confirmInput;
    /**
     * Color of the confirm field right after inflation; restored whenever the entries stop
     * matching.
     */
    private int defaultTextColor;
    /**
     * Mirrors the field text and is kept in step by the watchers; both start empty, so two
     * untouched fields compare as equal in submitPassword.
     */
    private String password = "";
    private String confirmation = "";

    /**
     * The framework uses this constructor when it recreates the fragment; onAttach then takes the
     * listener from the parent fragment.
     */
    public ExportPasswordDialog() {}

    /**
     * Callbacks for the two outcomes: a confirmed password, or the dialog left through Cancel or
     * the back key.
     */
    public interface PasswordListener {
        void onPasswordConfirmed(String password);
        void onCancelled();
    }

    /**
     * This listener is not saved with the fragment, so after the framework recreates the dialog,
     * onAttach has to supply one again.
     */
    public ExportPasswordDialog(PasswordListener listener) {
        this.listener = listener;
    }

    // Highlights both fields once the two non-empty entries match.
    private void updateTextColors() {
        if (password.equals(confirmation) & !password.equals("")) {
            passwordInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
            confirmInput.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        } else {
            passwordInput.setTextColor(defaultTextColor);
            confirmInput.setTextColor(defaultTextColor);
        }
    }

    /**
     * Compares the mirrored strings, not the views. Matching empty fields also pass, so an empty
     * password can reach onPasswordConfirmed. On a mismatch only the toast appears and the
     * listener gets no callback at all.
     */
    private void submitPassword() {
        if (password.equals(confirmation)) {
            if (listener != null) {
                listener.onPasswordConfirmed(password);
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.password_mismatch), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_export, null);

        passwordInput = view.findViewById(R.id.et_dialog_export_pass);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                password = s.toString();
                updateTextColors();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        confirmInput = view.findViewById(R.id.et_dialog_export_re);
        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmation = s.toString();
                updateTextColors();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        builder.setView(view);

        // Read before the dialog is shown and before any typing, so it holds the layout's own
        // color rather than the accent.
        defaultTextColor = confirmInput.getCurrentTextColor();

        builder.setTitle(R.string.set_passwort)
                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitPassword();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancelled();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onCancelled();
                        }
                    }
                });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fills the listener only when the constructor gave none, as after recreation through the
        // empty constructor; a parent that does not implement PasswordListener leaves it null.
        if (listener == null && getParentFragment() instanceof PasswordListener) {
            listener = (PasswordListener) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so a detached dialog does not call into a fragment that may be gone.
        this.listener = null;
    }

}
