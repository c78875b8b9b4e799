/*
 * Rewires the entry dialog's three buttons once it is shown: Close dismisses it, Share shares its
 * main layout and Delete asks for confirmation. This runs in onShow because AlertDialog buttons
 * only exist after the dialog is shown, and a listener set directly on a button replaces the
 * handling that would close the dialog on every tap.
 */
package info.cyvatix.cyvatix.survey;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

class DialogShowListener implements DialogInterface.OnShowListener {

    final SurveyEntryDialog fragment;
    final Dialog dialog;
    final LinearLayout layout;

    DialogShowListener(SurveyEntryDialog fragment, Dialog dialog, LinearLayout layout) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.layout = layout;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        Button positive = ((AlertDialog) this.dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new DismissClickListener(this));

        Button negative = ((AlertDialog) this.dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
        negative.setOnClickListener(new ShareClickListener(this));

        Button neutral = ((AlertDialog) this.dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
        neutral.setOnClickListener(new DeleteClickListener(this));
    }
}
