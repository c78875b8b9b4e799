/*
 * Yes/no dialog that asks whether to fill in a survey and reports the answer to the host activity
 * as an int: 1 for yes, 0 for no. Cancelling the dialog also reports 0, so the host receives a
 * decision whichever way the dialog closes.
 */
package info.cyvatix.cyvatix.Items.Event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;

public class AddSurveyDialogFragment extends DialogFragment {

    AddSurveyDecisionListener listener;

    public interface AddSurveyDecisionListener {
        public void onSurveyDecision(int decision);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the callback, instead of failing on
        // the first button press.
        try {
            listener = (AddSurveyDecisionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AddSurveyDecisionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        super.onCreate(savedInstanceState);

        // Re-read from the activity just before the buttons are wired; this cast throws too if the
        // host lacks the interface.
        listener = (AddSurveyDecisionListener) getActivity();

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.add_survey))
                .setMessage(getString(R.string.msg_add_survey))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onSurveyDecision(1);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onSurveyDecision(0);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        listener.onSurveyDecision(0);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onSurveyDecision(0);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
}
