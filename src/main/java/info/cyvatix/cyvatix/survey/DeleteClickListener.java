/*
 * Runs when the entry dialog's Delete button is tapped and opens a warning asking for confirmation
 * before anything is removed. Confirm goes to ConfirmDeleteListener and cancel to
 * DeleteCancelListener; both receive this object so they can reach the entry dialog through its
 * DialogShowListener.
 */
package info.cyvatix.cyvatix.survey;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import info.cyvatix.cyvatix.R;

class DeleteClickListener implements View.OnClickListener {

    final DialogShowListener listener;

    DeleteClickListener(DialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        new AlertDialog.Builder(listener.fragment.getActivity())
            .setTitle(listener.fragment.getString(R.string.warning))
            .setMessage( listener.fragment.getString(R.string.permanently_delete))
            .setPositiveButton(
                listener.fragment.getString(R.string.delete),
                new ConfirmDeleteListener(this))
            .setNegativeButton(
                listener.fragment.getString(R.string.cancel), new DeleteCancelListener(this))
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .show();
    }
}
