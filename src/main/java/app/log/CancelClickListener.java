/*
 * Cancel button of the delete confirmation: the click does nothing, so the alert closes and the
 * entry is kept.
 */
package app.log;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final DeleteClickListener deleteClickListener;

    CancelClickListener(DeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
