/*
 * A Runnable posted by BillingSetupListener that restarts the activity's billing connection with
 * the listener's attempt plus one.
 */
package info.cyvatix.cyvatix.alerts;

/**
 * Retries the billing connection of AlertsHowItHappenedActivity.
 */
class BillingRetryRunnable implements Runnable {

    final BillingSetupListener listener;

    BillingRetryRunnable(BillingSetupListener l) {
        listener = l;
    }

    @Override
    public void run() {
        listener.activity.startBillingConnection(listener.attempt + 1);
    }
}
