/*
 * Warns that the name being entered already exists and asks whether to go on. The name comes from
 * the "Person.Name" argument and is placed into the message. The positive button reads "create
 * anyway" or "rename anyway" depending on the origin argument. Either button reports a yes/no
 * decision, together with that origin, to the hosting activity.
 */
package app.model;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;

public class SameNameDialog extends DialogFragment {
    SameNameDecisionListener listener;
    private String positiveLabel;
    private PersonOrigin origin;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (SameNameDecisionListener) context;
        } catch (ClassCastException ce) {
            throw new ClassCastException(context.toString() + " must implement SameNameDecisionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = getArguments();
        String newName = params.getString("Person.Name");
        // When no origin is given, the dialog treats the case as a new person, so the button label
        // and the reported origin are both CREATE.
        if (params.containsKey("person_dialog_origin")) {
            origin = PersonOrigin.fromInteger(getArguments().getInt("person_dialog_origin"));
        } else {
            origin = PersonOrigin.CREATE;
        }
        listener = (SameNameDecisionListener) getActivity();
        if (origin == PersonOrigin.CREATE) {
            positiveLabel = getString(R.string.create_anyway);
        } else {
            positiveLabel = getString(R.string.rename_anyway);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.warning))
                .setMessage(String.format(getString(R.string.msg_name_exists), newName))
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Returns the origin along with the answer, so one host can handle the
                        // create case and the rename case separately.
                        listener.onDecision(true, origin);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        listener.onDecision(false, origin);
                    }
                })
                .create();
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    public interface SameNameDecisionListener {
        void onDecision(boolean decision, PersonOrigin origin);
    }
}
