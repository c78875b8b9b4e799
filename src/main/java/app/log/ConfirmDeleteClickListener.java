/*
 * Runs when the user accepts the delete confirmation. It deletes the database row for the shown
 * entry's timestamp, then passes that timestamp to the entry dialog's DeleteListener. It reaches
 * the entry dialog through the DeleteClickListener and DialogShowListener that created it.
 */
package app.log;

import android.content.DialogInterface;

import app.database.MoodDatabaseHelper;

class ConfirmDeleteClickListener implements DialogInterface.OnClickListener {
    final DeleteClickListener deleteClickListener;

    ConfirmDeleteClickListener(DeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Delete the database entry
        MoodDatabaseHelper database = new MoodDatabaseHelper(deleteClickListener.showListener.entryDialog.getContext());
        database.deleteSurvey(deleteClickListener.showListener.entryDialog.timestamp, 0);

        // Notify the listener of the deleted entry
        deleteClickListener.showListener.entryDialog.listener.onEntryDeleted(Long.valueOf(deleteClickListener.showListener.entryDialog.timestamp));
    }
}
