/*
 * Handles the cancel button of the delete warning and does nothing, so the warning closes and the
 * entry stays.
 */
package info.cyvatix.cyvatix.survey;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {

  final DeleteClickListener clickListener;

  DeleteCancelListener(DeleteClickListener listener) {
    this.clickListener = listener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // nothing to do
  }
}
