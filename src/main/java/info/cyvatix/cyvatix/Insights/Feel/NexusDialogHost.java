package info.cyvatix.cyvatix.Insights.Feel;

import app.insights.FeelDomain;

/**
 * Callbacks the feelings insights host activity takes from the dialogs shown over its pages.
 */
public class NexusDialogHost {

    public interface NexusDialogListener {
        /**
         * Opens the editor of the given domain for the open compare dialog.
         */
        void onCompareRequested(FeelDomain domain);
    }
}
