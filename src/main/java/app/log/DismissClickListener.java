/*
 * Close button handler: dismisses the entry dialog explicitly, because the button's listener
 * replaces the AlertDialog default.
 */
package app.log;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final DialogShowListener showListener;

    DismissClickListener(DialogShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        showListener.alertDialog.dismiss();
    }
}
