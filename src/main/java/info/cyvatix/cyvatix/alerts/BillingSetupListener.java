/*
 * Connection callback for one billing attempt. After an OK setup it starts the activity's product
 * queries; on a disconnect it posts a BillingRetryRunnable through the activity's handler.
 */
package info.cyvatix.cyvatix.alerts;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Handles the billing setup for AlertsHowItHappenedActivity.
 */
class BillingSetupListener implements BillingClientStateListener {

    final AlertsHowItHappenedActivity activity;

    final int attempt;

    BillingSetupListener(AlertsHowItHappenedActivity a, int i) {
        activity = a;
        attempt = i;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d("Alert_hih","Setup Billing Done");
            activity.querySkuDetails();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

        Log.e("Alert_hih","No connection to Billing");
        // Attempts 0, 1 and 2 retry after 5, 10 and 15 seconds; attempt 3 stops retrying.
        if(attempt<3){
            activity.handler.postDelayed(new BillingRetryRunnable(this), 5000 * (attempt +1));
        }

    }
}
