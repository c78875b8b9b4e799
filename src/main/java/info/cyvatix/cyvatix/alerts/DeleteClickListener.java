/*
 * Asks for confirmation before an alert card is deleted. It keeps the adapter and the card's
 * holder and passes itself to both dialog button listeners, so the confirm path can reach them.
 * The adapter's context is read at click time, so the adapter must still be attached.
 */
package info.cyvatix.cyvatix.alerts;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import info.cyvatix.cyvatix.R;

class DeleteClickListener implements View.OnClickListener {
    final AlertListAdapter adapter;
    final AlertListAdapter.AlertViewHolder holder;

    DeleteClickListener(AlertListAdapter adapter, AlertListAdapter.AlertViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
        builder.setTitle(adapter.context.getString(R.string.alert_delete))
                .setMessage(adapter.context.getString(R.string.ask_delete_alert))
                .setPositiveButton(
                        adapter.context.getString(R.string.delete),
                        new ConfirmDeleteListener(this))
                .setNegativeButton(
                        adapter.context.getString(R.string.cancel),
                        new CancelDeleteListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }
}
