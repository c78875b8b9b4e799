/*
 * Closes the entry dialog on Close, needed because DialogShowListener replaced that button's
 * default handling.
 */
package info.cyvatix.cyvatix.survey;

import android.view.View;

class DismissClickListener implements View.OnClickListener {

    final DialogShowListener listener;

    DismissClickListener(DialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        listener.dialog.dismiss();
    }
}
