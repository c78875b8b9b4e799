/*
 * Asks what to do with a person that has not been saved and reports one of three answers to the
 * hosting activity. The answers are save and close (1), cancel (-1) and close without saving (0).
 * The origin read from the arguments is returned with each answer, so the host knows which screen
 * raised the prompt. The host must implement the listener, which is checked in onAttach.
 */
package app.model;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;

public class UnsavedPersonDialog extends DialogFragment {
    NotSavedDecisionListener listener;
    private PersonOrigin origin;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (NotSavedDecisionListener) context;
        } catch (ClassCastException ce) {
            throw new ClassCastException(context.toString()
                    + " must implement NotSavedDecisionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the origin defaults to CREATE. With arguments but no origin key,
        // Bundle.getInt returns 0, and that value is passed to fromInteger.
        if (getArguments() != null) {
            origin = PersonOrigin.fromInteger(getArguments().getInt("person_dialog_origin"));
        } else {
            origin = PersonOrigin.CREATE;
        }
        listener = (NotSavedDecisionListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.msg_not_saved))
                .setPositiveButton(getString(R.string.save_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The code 1 means save and then close.
                        listener.onDecision(1, origin);
                    }
                })
                .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        listener.onDecision(-1, origin);
                    }
                })
                .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The code 0 means close and discard the unsaved changes.
                        listener.onDecision(0, origin);
                    }
                })
                .create();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    public interface NotSavedDecisionListener {
        void onDecision(int decision, PersonOrigin origin);
    }
}
