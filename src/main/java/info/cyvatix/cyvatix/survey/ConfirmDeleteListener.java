/*
 * Handles the confirm button of the delete warning: it reaches the entry dialog through
 * DeleteClickListener and DialogShowListener, deletes the survey stored under its entryId, then
 * restarts the hosting activity, which must be a BaseActivity for the cast to succeed.
 */
package info.cyvatix.cyvatix.survey;

import android.content.DialogInterface;

import app.database.MoodDatabaseHelper;
import info.cyvatix.cyvatix.BaseActivity;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    final DeleteClickListener clickListener;

    ConfirmDeleteListener(DeleteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MoodDatabaseHelper db = new MoodDatabaseHelper(clickListener.listener.fragment.getContext());
        db.deleteSurvey(clickListener.listener.fragment.entryId, 0);

        ((BaseActivity) clickListener.listener.fragment.getActivity()).restartActivity();
    }
}
