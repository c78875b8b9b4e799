/*
 * Positive button of the delete confirmation. It starts the database delete by the alert's
 * threshold on a background thread, then removes the card at the holder's current position from
 * the adapter's list and notifies the view.
 */
package info.cyvatix.cyvatix.alerts;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener owner;

    public ConfirmDeleteListener(DeleteClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.adapter.deleteAlert(owner.holder.alert.getThreshold());
        owner.adapter.alerts.remove(owner.holder.getAdapterPosition());
        owner.adapter.notifyItemRemoved(owner.holder.getAdapterPosition());

    }
}
