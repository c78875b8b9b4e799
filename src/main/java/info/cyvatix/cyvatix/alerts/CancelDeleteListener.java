/*
 * Negative button of the delete confirmation; it does nothing, so the alert and its card stay
 * unchanged.
 */
package info.cyvatix.cyvatix.alerts;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener owner;

    CancelDeleteListener(DeleteClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
