/*
 * Wires the entry dialog's three buttons once its AlertDialog is shown: positive closes it,
 * negative shares the entry layout and neutral starts deletion. It holds the fragment, the dialog
 * and the content layout in one place, and each button listener reads them through this shared
 * reference.
 */
package app.log;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

class DialogShowListener implements DialogInterface.OnShowListener {
    final SurveyEntryDialog  entryDialog;
    final AlertDialog alertDialog;
    final LinearLayout layout;

    DialogShowListener(SurveyEntryDialog entryDialog, AlertDialog alertDialog, LinearLayout layout) {
        this.entryDialog = entryDialog;
        this.alertDialog = alertDialog;
        this.layout = layout;
    }

    @Override
    public void onShow(DialogInterface d) {
        // The buttons are fetched in onShow because AlertDialog creates them only when it is
        // shown. Setting listeners on the Button views directly replaces the dialog's default
        // click-then-dismiss handling.
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new DismissClickListener(this));

        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new ShareClickListener(this));

        Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new DeleteClickListener(this));
    }
}
