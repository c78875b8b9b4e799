/*
 * Handles the entry dialog's neutral Delete button by opening a second alert that asks for
 * confirmation. Confirming goes to ConfirmDeleteClickListener and cancelling goes to
 * CancelClickListener. Both receive this listener so they can reach the entry dialog through
 * showListener.
 */
package app.log;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import info.cyvatix.cyvatix.R;

class DeleteClickListener implements View.OnClickListener {
    final DialogShowListener showListener;

    DeleteClickListener(DialogShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(showListener.entryDialog.getActivity())
                .setTitle(showListener.entryDialog.getString(R.string.warning))
                .setMessage(showListener.entryDialog.getString(R.string.permanently_delete))
                .setPositiveButton(showListener.entryDialog.getString(R.string.delete),
                        new ConfirmDeleteClickListener(this))
                .setNegativeButton(showListener.entryDialog.getString(R.string.cancel),
                        new CancelClickListener(this))
                .setIconAttribute(android.R.attr.alertDialogIcon);
        // Nothing is deleted here. The database row is removed only if the user picks the positive
        // button of this alert.
        builder.show();
    }
}
