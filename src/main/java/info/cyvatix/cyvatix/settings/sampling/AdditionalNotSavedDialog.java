/*
 * Shows an AlertDialog warning that additional settings are not saved and reports the user's
 * button choice as an int to the hosting activity through AdditionalDecisionListener. The listener
 * is taken from the context in onAttach, set again from getActivity when the dialog is built, and
 * cleared in onDetach.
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
 * Dialog for not saved additional sampling settings.
 *
 */
public class AdditionalNotSavedDialog extends DialogFragment {
	/**
	 * Host activity receiving the decision; null before onAttach and after onDetach.
	 */
	AdditionalDecisionListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the interface fails at attach time with a
		// ClassCastException naming the host, rather than later on a button click.
		try {
			this.listener = (AdditionalDecisionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement AdditionalDecisionListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		listener = (AdditionalDecisionListener) getActivity();
		return new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.warning))
			.setMessage(getString(R.string.msg_not_saved))
			.setPositiveButton(getString(R.string.save_close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onAdditionalDecision(1);
				}
			})
			.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onAdditionalDecision(-1);
				}
			})
			.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onAdditionalDecision(0);
				}
			})
			.create();
	}

	/**
	 * Interface implemented by the activity that shows the dialog.
	 *
	 */
	public interface AdditionalDecisionListener {
		/**
		 * decision is 1 from the save_close button, -1 from cancel and 0 from close.
		 */
		void onAdditionalDecision(final int decision);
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
