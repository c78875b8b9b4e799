/*
 * Asks for a password twice before an export and hands it to the host activity. Two text watchers
 * copy each field into a string as it changes and recolor both inputs. The positive button
 * compares the two strings and either passes the password to the listener or shows a mismatch
 * toast. The host must be an IoActivity, since onCreateDialog casts to it and replaces the
 * listener set in onAttach.
 */
package info.cyvatix.cyvatix.io;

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
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;

import info.cyvatix.cyvatix.R;

public class ExportPasswordDialog extends DialogFragment {

    private TextInputEditText passwordInput, confirmInput;
    private String password = "", confirmPassword = "";
    private int defaultTextColor;

    public interface ExportListener {
        public void onPasswordConfirmed(String password);
    }

    ExportListener listener;

    private void updateTextColors(){
        // Both fields turn the accent color only when they match and are non-empty: "ab" and "ab"
        // highlight, while "ab" with "a", or two empty fields, fall back to the default color.
        if((password.equals(confirmPassword) & !password.equals(""))) {
            passwordInput.setTextColor(getResources().getColor(R.color.colorAccent));
            confirmInput.setTextColor(getResources().getColor(R.color.colorAccent));
        } else {
            passwordInput.setTextColor(defaultTextColor);
            confirmInput.setTextColor(defaultTextColor);
        }
    }

    private void submitPassword(){
        // Only equality is checked here, so two empty fields pass an empty password on; the
        // AlertDialog positive button closes the dialog in either case, so after a mismatch the
        // dialog has to be opened again.
        if(password.equals(confirmPassword)) {
            listener.onPasswordConfirmed(password);
        } else {
            Toast.makeText(getContext(), getString(R.string.password_mismatch), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            // Fails early with a clearer message if the host does not implement ExportListener.
            listener = (ExportListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ExportListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        IoActivity activity = (IoActivity) getActivity();
        listener = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_export, null);

        passwordInput = v.findViewById(R.id.et_dialog_export_pass);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged already sees the new text, so the stored string and the colors
                // follow every keystroke.
                password = s.toString();
                updateTextColors();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirmInput = v.findViewById(R.id.et_dialog_export_re);
        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmPassword = s.toString();
                updateTextColors();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setView(v);
        // Read before any typing has let the watchers recolor anything, so it holds the normal
        // text color that updateTextColors falls back to.
        defaultTextColor = confirmInput.getCurrentTextColor();
        builder.setTitle(R.string.set_passwort)
                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        submitPassword();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    @Override
    public void onDetach(){
        // Cleared on detach so the fragment keeps no reference to the activity; a submitPassword
        // call after this would throw NullPointerException.
        listener = null;
        super.onDetach();
    }
}
