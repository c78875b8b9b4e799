/*
 * Asks for a database password, optionally telling the user that the previous attempt was wrong,
 * and returns it together with a Uri to the host activity. newInstance packs both values into the
 * fragment arguments, which the fragment manager keeps across recreation. onCreateDialog reads
 * them back and builds the view, and onStart attaches the real input check to the positive button.
 */
package info.cyvatix.cyvatix.io;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;

import info.cyvatix.cyvatix.R;

public class PasswordDialog extends DialogFragment {

    private TextInputEditText passwordInput;

    public interface PasswordListener {
        public void onPasswordEntered(String password, Uri uri);
    }

    PasswordListener listener;
    private Uri uri;

    public static PasswordDialog newInstance(boolean firstTry, Uri uri) {

        PasswordDialog f = new PasswordDialog();
        Bundle args = new Bundle();
        args.putBoolean("firstTry", firstTry);
        // The uri is stored as its string form and parsed back with Uri.parse in onCreateDialog; a
        // null uri throws here.
        args.putString("uri", uri.toString());
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            listener = (PasswordListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PasswordListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        super.onCreateDialog(savedInstanceState);
        // Without arguments the dialog behaves as a first try and uri stays null, so the listener
        // would then receive a null Uri.
        boolean firstTry = true;
        Bundle bundle = getArguments();
        if(bundle != null) {
            firstTry = bundle.getBoolean("firstTry");
            uri = Uri.parse(bundle.getString("uri"));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_password, null);

        TextView notFirstTryView = v.findViewById(R.id.tv_password_notfirsttry);
        if(firstTry) {
            notFirstTryView.setVisibility(View.GONE);
        } else {
            // Shown only on retries; the wrong-password text is a format string filled in with the
            // app name.
            notFirstTryView.setText(String.format(getString(R.string.password_wrong), getString(R.string.app_name)));
        }

        passwordInput = v.findViewById(R.id.et_dialog_password);

        builder.setView(v);
        builder.setTitle(getString(R.string.db_pass))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // replaced in onStart so the dialog stays open on empty input
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    @Override
    public void onDetach(){
        listener = null;
        super.onDetach();
    }

    @Override
    public void onStart(){
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if(dialog != null) {
            // getButton returns the button only once the dialog has been shown, which
            // super.onStart does, so this has to run after it rather than in onCreateDialog.
            Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // A listener set on the Button itself takes the place of the AlertDialog handler that
            // would always dismiss, so dismiss is called here only for non-empty input.
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                String password = passwordInput.getText().toString();
                if(!password.equals("")){
                    listener.onPasswordEntered(password, uri);
                    dismiss();
                } else {
                    Toast.makeText(getContext(), getString(R.string.password_empty), Toast.LENGTH_SHORT).show();
                }
                }
            });
        }
    }
}
