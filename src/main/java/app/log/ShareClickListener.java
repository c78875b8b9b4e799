/*
 * Share button handler: passes the entry's content layout and the host activity to
 * ShareHelper.shareView, and leaves the dialog open.
 */
package app.log;

import android.view.View;

import app.util.ShareHelper;

class ShareClickListener implements View.OnClickListener {
    final DialogShowListener showListener;

    ShareClickListener(DialogShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        ShareHelper.shareView(showListener.layout, showListener.entryDialog.getActivity());
    }
}
