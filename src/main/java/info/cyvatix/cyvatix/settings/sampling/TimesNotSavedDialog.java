/*
 * Shows an AlertDialog warning that sampling time changes are not saved and passes the chosen
 * button as an int to the host activity through TimesDecisionListener. The listener comes from the
 * context in onAttach, is set again from getActivity in onCreateDialog, and is cleared in
 * onDetach.
 */
package info.cyvatix.cyvatix.settings.sampling;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import info.cyvatix.cyvatix.R;

/**
 * Dialog for not saved sampling times.
 *
 */
public class TimesNotSavedDialog extends DialogFragment {
	/**
	 * Host activity that receives the decision; null before onAttach and after onDetach.
	 */
	TimesDecisionListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host lacking the interface fails here with a ClassCastException naming the host,
		// before any button can be pressed.
		try {
			this.listener = (TimesDecisionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement TimesDecisionListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		listener = (TimesDecisionListener) getActivity();
		return new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.warning))
			.setMessage(getString(R.string.msg_not_saved))
			.setPositiveButton(getString(R.string.save_close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onTimesDecision(1);
				}
			})
			.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onTimesDecision(-1);
				}
			})
			.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onTimesDecision(0);
				}
			})
			.create();
	}

	/**
	 * Interface implemented by the activity that shows the dialog.
	 *
	 */
	public interface TimesDecisionListener {
		/**
		 * decision is 1 for the save_close button, -1 for cancel and 0 for close.
		 */
		void onTimesDecision(final int decision);
	}

	/**
	 * Clears the listener to prevent memory leaks.
	 */
	@Override
	public void onDetach() {
		this.listener = null;
		super.onDetach();
	}
}
