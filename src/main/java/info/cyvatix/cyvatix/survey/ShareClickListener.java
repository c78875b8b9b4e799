/*
 * Shares the entry dialog's main layout through ShareHelper when Share is tapped; the dialog stays
 * open afterwards.
 */
package info.cyvatix.cyvatix.survey;

import android.view.View;

import app.util.ShareHelper;

class ShareClickListener implements View.OnClickListener {

    final DialogShowListener listener;

    ShareClickListener(DialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        ShareHelper.shareView(this.listener.layout, this.listener.fragment.getActivity());
    }
}
