/*
 * Shows an AlertDialog warning that scale changes are not saved and passes the chosen button as an
 * int to the host activity through ScalesDecisionListener. The listener is taken from the context
 * in onAttach, set again from getActivity in onCreateDialog, and cleared in onDetach.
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
 * Dialog for not saved scales.
 *
 */
public class ScalesNotSavedDialog extends DialogFragment {
	/**
	 * Host activity that receives the decision; null before onAttach and after onDetach.
	 */
	ScalesDecisionListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Casting at attach time makes a host without the interface fail immediately with a
		// ClassCastException naming the host.
		try {
			this.listener = (ScalesDecisionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement ScalesDecisionListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		listener = (ScalesDecisionListener) getActivity();
		return new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.warning))
			.setMessage(getString(R.string.msg_not_saved))
			.setPositiveButton(getString(R.string.save_close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onScalesDecision(1);
				}
			})
			.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onScalesDecision(-1);
				}
			})
			.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onScalesDecision(0);
				}
			})
			.create();
	}

	/**
	 * Interface implemented by the activity that shows the dialog.
	 *
	 */
	public interface ScalesDecisionListener {
		/**
		 * decision is 1 for the save_close button, -1 for cancel and 0 for close.
		 */
		void onScalesDecision(final int decision);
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
