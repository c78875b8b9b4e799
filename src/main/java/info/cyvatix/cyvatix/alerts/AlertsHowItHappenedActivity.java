/*
 * Shows one alert handed over by a notification and manages Google Play Billing for the pro
 * upgrade. onCreate hosts the alert in a fragment, then startBillingConnection builds a client. A
 * successful setup leads to querySkuDetails, whose two asynchronous product queries each store
 * details, set a loaded flag and start a purchase restore that rewrites the pro flags in encrypted
 * shared preferences. showPurchaseDialog lists the subscription offers plus a one-time option, and
 * the chosen index drives launchBillingFlow; completed purchases come back through
 * onPurchasesUpdated. Connection, dialog and launch steps retry on a Handler with bounded attempt
 * counts.
 */
package info.cyvatix.cyvatix.alerts;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import info.cyvatix.cyvatix.R;
import app.util.AppUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Registered as the purchase listener and the acknowledgement listener of every BillingClient it
 * builds, so purchase results and acknowledgements return to this activity.
 */
public class AlertsHowItHappenedActivity extends AppCompatActivity
		implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
	private BillingClient billingClient;
	private SharedPreferences prefs;
	/**
	 * Product lists for the subscription and one-time queries; both connection methods set them
	 * before any query reads them.
	 */
	List subscriptionIds;
	List inAppIds;
	/**
	 * Handler for all delayed retries here and in BillingSetupListener; it is created in onCreate
	 * before the first connection attempt can post to it.
	 */
	Handler handler;
	/**
	 * Counts the 50 ms waits in isPro across all calls; only isPro increments it, so once it
	 * reaches ten, later calls return true without waiting.
	 */
	private int billingWaitCount;
	/**
	 * Each flag is set once its product-details query has answered, whether or not that query
	 * succeeded; the matching restore method proceeds only when its flag is set.
	 */
	private boolean subsLoaded=false;
	private boolean inAppLoaded=false;
	/**
	 * Selected subscription product and one-time product; both must be non-null before
	 * showPurchaseDialog builds its dialog.
	 */
	private ProductDetails subscriptionDetails;
	private ProductDetails inAppDetails;
	/**
	 * Dialog choice: an index below the offer count picks that subscription offer, and the index
	 * equal to the count picks the one-time product.
	 */
	private int selectedProductIndex = 0;
	/**
	 * Subscription offers of subscriptionDetails, filled by showPurchaseDialog and read by
	 * launchBillingFlow.
	 */
	List productDetailsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alerts_how_it_happened);

		// If the encrypted prefs cannot be opened, prefs stays null; every reader and writer below
		// checks for that, and isPro then waits and answers true.
		try{
			prefs = AppUtils.getEncryptedPrefs(getApplication());
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(
				ContextCompat.getDrawable(this, R.color.colorPrimary));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.pattern_change));

		// AlertsWorker puts the Alert under this key in its notification intent.
		Alert alert =
				(Alert) getIntent().getSerializableExtra("CONST_EXTRA_ALERT");

		//Show the alert handed over by the notification of the scheduled alert
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container_alert_hih,
				new AlertsHowItHappenedFragment(alert),
				"CONST_TAG_ALERT_HIH_FRAGMENT").commit();

		// Must exist before startBillingConnection, whose failure path and listener post retries
		// to it.
		handler = new Handler();
		startBillingConnection(0);

	}

	/**
	 * Builds a fresh client with the same product lists as startBillingConnection, but its inline
	 * listener neither counts attempts nor retries; showPurchaseDialog calls it when no client
	 * exists yet.
	 */
	public void connectBilling(){
		subscriptionIds = List.of(
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId("pro_status_month")
						.setProductType("subs")
						.build(),
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId("pro_status_month_2022")
						.setProductType("subs")
						.build());

		inAppIds = List.of(
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId("mood_patterns_pro_lifetime")
						.setProductType("inapp")
						.build());

		try {
			billingClient = BillingClient.newBuilder(this)
					.enablePendingPurchases()
					.setListener(this)
					.build();

			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {

					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						Log.d("Alert_hih","Setup Billing Done");

						// Product queries start only when setup reports OK; otherwise the details
						// stay null and showPurchaseDialog keeps retrying.
						querySkuDetails();
					}
				}

				@Override
				public void onBillingServiceDisconnected() {

					Log.e("Alert_hih","No connection to Billing");

				}
			});
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the client and connects through a BillingSetupListener carrying attempt, so a later
	 * disconnect can schedule the next try.
	 */
	public void startBillingConnection(int attempt){
		subscriptionIds = List.of(
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId("pro_status_month")
						.setProductType("subs")
						.build(),
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId("pro_status_month_2022")
						.setProductType("subs")
						.build());

		inAppIds = List.of(
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId("mood_patterns_pro_lifetime")
						.setProductType("inapp")
						.build());

		try {
			billingClient = BillingClient.newBuilder(this)
					.enablePendingPurchases()
					.setListener(this)
					.build();

			BillingSetupListener billingSetupListener = new BillingSetupListener(this, attempt);

			billingClient.startConnection(billingSetupListener);
		}
		catch (Exception e){
			e.printStackTrace();
			// A failure while building or connecting retries after 5, 10 and 15 seconds for
			// attempts 0, 1 and 2; attempt 3 gives up.
			if(attempt<3){
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startBillingConnection(attempt+1);
					}
				}, 5000 * (attempt+1));
			}

		}
	}

	/**
	 * Sends the subscription and in-app detail queries back to back; their callbacks can arrive in
	 * either order, and each starts its own restore.
	 */
	public void querySkuDetails() {
			QueryProductDetailsParams
					subscriptionDetailsParams =
					QueryProductDetailsParams.newBuilder()
					.setProductList(subscriptionIds)
					.build();

		billingClient.queryProductDetailsAsync(
				subscriptionDetailsParams,


					new ProductDetailsResponseListener() {
							@Override
							public void onProductDetailsResponse(BillingResult billingResult, List list) {
								// Response code 0 is BillingResponseCode.OK.
								if (billingResult.getResponseCode() == 0) {
									// With zero or one result, the only entry, if any, becomes
									// subscriptionDetails.
									if (list.size() <= 1){
									for (Object sku : list) {
												subscriptionDetails = (ProductDetails) sku;
										Log.d("Alert_hih", "sub sku:" + subscriptionDetails.getProductId()
														+ "\ntitle: " + subscriptionDetails.getTitle()
														+ "\ndescription: " + subscriptionDetails.getDescription()
										);
										}
									}
									else{
										String finalSubscriptionId = null;
										for (Object subscriptionDetailsObject : list) {
											ProductDetails tempSubscriptionDetails = (ProductDetails) subscriptionDetailsObject;
											String currentSubscriptionId = tempSubscriptionDetails.getProductId();
											// Prefers pro_status_month_2022: once it is chosen
											// nothing replaces it, otherwise each later entry
											// overwrites. For [pro_status_month,
											// pro_status_month_2022] the second wins; for the
											// reverse order the first is kept.
											if (finalSubscriptionId == null || !(finalSubscriptionId.equals("pro_status_month_2022"))){
												finalSubscriptionId = currentSubscriptionId;
												subscriptionDetails = tempSubscriptionDetails;
											}
											Log.d("Alert_hih", "sub sku:" + finalSubscriptionId
													+ "\ntitle: " + subscriptionDetails.getTitle()
													+ "\ndescription: " + subscriptionDetails.getDescription()
											);
										}
									}
								}
								// Set even when the query failed, so the purchase restore still
								// runs.
								subsLoaded=true;
								restoreSubscriptions();
							}
					}
		);
		QueryProductDetailsParams
				subParamsOne =
				QueryProductDetailsParams.newBuilder()
						.setProductList(inAppIds)
						.build();
		billingClient.queryProductDetailsAsync(
				subParamsOne,

				new ProductDetailsResponseListener() {
					@Override
					public void onProductDetailsResponse(BillingResult billingResult, List list) {
						if (billingResult.getResponseCode() == 0) {
							for (Object sku : list) {
								inAppDetails = (ProductDetails) sku;
								Log.d("Alert_hih", "inapp sku:" + inAppDetails.getProductId()
												+ "\ntitle: " + inAppDetails.getTitle()
												+ "\ndescription: " + inAppDetails.getDescription()
								);
							}

						}
						// As with subscriptions, set regardless of the result so the in-app
						// restore still runs.
						inAppLoaded=true;
						restoreInAppPurchases();
					}
				}
		);
	}



	public void refreshFragment(){
		AlertsHowItHappenedFragment alertsHowItHappenedFragment =
				(AlertsHowItHappenedFragment) getSupportFragmentManager()
						.findFragmentByTag("CONST_TAG_ALERT_HIH_FRAGMENT");

		if (alertsHowItHappenedFragment != null) {
			alertsHowItHappenedFragment.refreshScalesDialog();
		}
	}

	/**
	 * Mirrors owned subscriptions into prefs. No purchase clears the monthly flags and the token,
	 * and also clears isPro unless a one-time purchase is recorded; each owned purchase sets them
	 * and is acknowledged if needed.
	 */
	public void restoreSubscriptions(){
		boolean subscriptionsAvailable = true;

		subscriptionsAvailable = subscriptionsAvailable & subsLoaded;
		subscriptionsAvailable = subscriptionsAvailable & (billingClient != null);
		if (subscriptionsAvailable)
			billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder()
						.setProductType("subs")
						.build(),
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
						// An empty list is treated as having no active subscription.
						if (list.isEmpty()){
							Log.d("Alert_hih", "sub no purchases");


							if (prefs != null){
								boolean isProOneTime = prefs.getBoolean("isProOneTime", false);
								SharedPreferences.Editor prefsEditor = prefs.edit();
								prefsEditor.putBoolean("isProMonth", false);
								prefsEditor.putBoolean("ProIsAutorenewing", false);
								prefsEditor.putString("isProToken", "");
								if(!isProOneTime) { //If one purchase occurred, ignore subscription status
									prefsEditor.putBoolean("isPro", false);
								}
								prefsEditor.apply();
							}

						}
						else{
							// With several purchases, each apply overwrites the previous one, so
							// the last purchase's values remain.
							for (Purchase purchase : (List<Purchase>) list) {

								if (prefs != null){
									SharedPreferences.Editor prefsEditor = prefs.edit();
									prefsEditor.putBoolean("isProMonth", true);
									prefsEditor.putBoolean("isPro", true);
									prefsEditor.putBoolean("ProIsAutorenewing", purchase.isAutoRenewing());
									prefsEditor.putString("isProToken", purchase.getPurchaseToken());
									List<String> products = purchase.getProducts();
									for( int i = 0; i < products.size(); i++ )
									{
										Log.d("Alert_hih", "purchase.getProducts() product " + Integer.toString(i) + ": " + products.get(i));
									}
									// Only the first product id of the purchase is stored as the
									// subscription version.
									prefsEditor.putString("CONST_PRO_SUB_VERSION", products.get(0));


									prefsEditor.apply();

									Log.d("Alert_hih", "purchase.toString: " +  purchase.toString());
									Log.d("Alert_hih", "purchase.getPurchaseTime: " + purchase.getPurchaseTime());
									Log.d("Alert_hih", "purchase.isAutoRenewing: " + purchase.isAutoRenewing());
									Log.d("Alert_hih", "purchase.getPurchaseState" + purchase.getPurchaseState());
								}

								if (!purchase.isAcknowledged()) { //Checks if purchase is acknowledged if not acknowledges it
									AcknowledgePurchaseParams
											acknowledgePurchaseParams =
											AcknowledgePurchaseParams.newBuilder()
													.setPurchaseToken(purchase.getPurchaseToken()).build();
									// The result arrives through onAcknowledgePurchaseResponse on
									// this activity.
									billingClient.acknowledgePurchase(acknowledgePurchaseParams, AlertsHowItHappenedActivity.this);
								}
							}
						}


					}
		});
	}

	/**
	 * Mirrors one-time purchases into prefs the same way as restoreSubscriptions, using
	 * isProOneTime in place of the monthly flags.
	 */
	public void restoreInAppPurchases(){
		boolean inAppPurchasesAvailable = true;
		inAppPurchasesAvailable = inAppPurchasesAvailable & inAppLoaded;
		inAppPurchasesAvailable = inAppPurchasesAvailable & (billingClient != null);


		if(inAppPurchasesAvailable) {
			billingClient.queryPurchasesAsync(
					QueryPurchasesParams.newBuilder()
							.setProductType("inapp")
							.build(),
					new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
							// The two restore callbacks run independently, and each reads the
							// other's flag as last stored in prefs, so a subscription recorded by
							// one keeps isPro true when this one finds nothing.
							if (list.isEmpty()) {
								Log.d("Alert_hih", "inapp no purchases");

								if (prefs != null) {
									//Default values for purchases of app
									boolean isProMonth = prefs.getBoolean("isProMonth", false);
									SharedPreferences.Editor prefsEditor = prefs.edit();
									prefsEditor.putBoolean("isProOneTime", false);
									prefsEditor.putString("isProToken", "");
									if (!isProMonth) { //If subscription purchase occurred, ignore one time purchase status
										prefsEditor.putBoolean("isPro", false);
									}
									prefsEditor.apply();
								}
							} else {
								// As with subscriptions, the last purchase's token remains when
								// there are several.
								for (Purchase purchase : (List<Purchase>) list) {

									if (prefs != null) {
										SharedPreferences.Editor prefsEditor = prefs.edit();
										prefsEditor.putBoolean("isProOneTime", true);
										prefsEditor.putBoolean("isPro", true);
										prefsEditor.putString("isProToken", purchase.getPurchaseToken());

										prefsEditor.apply();

										Log.d("Alert_hih", "purchase.toString: " + purchase.toString());
										Log.d("Alert_hih", "purchase.getPurchaseTime: " + purchase.getPurchaseTime());
										Log.d("Alert_hih", "purchase.getPurchaseState" + purchase.getPurchaseState());
									}

									if (!purchase.isAcknowledged()) { //Checks if purchase is acknowledged if not acknowledges it
										AcknowledgePurchaseParams
												acknowledgePurchaseParams =
												AcknowledgePurchaseParams.newBuilder()
														.setPurchaseToken(purchase.getPurchaseToken()).build();
										billingClient.acknowledgePurchase(acknowledgePurchaseParams, AlertsHowItHappenedActivity.this);
									}
								}
							}
						}
					});
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
		// Only OK results with a non-null list are processed.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
				&& purchases != null) {
			for (Purchase purchase : (List<Purchase>) purchases) {
				handlePurchase(purchase);
			}
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// The user cancelled the purchase flow; nothing to do.
		} else {
			// Other error codes are ignored.
		}
	}

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
	}


	/**
	 * Grants pro only in the PURCHASED state and then refreshes the alert fragment so it sees the
	 * new flag; the acknowledgement below is requested for any unacknowledged purchase, whatever
	 * its state.
	 */
	void handlePurchase(Purchase purchase) {
		// Grant entitlement to the user.

		if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("isPro", true);
				prefsEditor.apply();
				refreshFragment();
			}
		}

		if (!purchase.isAcknowledged()) {
			AcknowledgePurchaseParams acknowledgePurchaseParams =
					AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();
			billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
		}
	}

	/**
	 * Example: with two subscription offers, dialog items 0 and 1 buy that offer's token on
	 * subscriptionDetails, and item 2 falls to the else branch and buys inAppDetails.
	 */
	private void launchBillingFlow(int attempt){
		if(selectedProductIndex < productDetailsList.size()) {
			try {
				// Set the parameters for the offer that will be presented
				// in the billing flow creating separate productDetailsParamsList variable is optional
				List productDetailsParamsList =
						List.of(
								BillingFlowParams.ProductDetailsParams.newBuilder()
										.setProductDetails(subscriptionDetails)
										.setOfferToken(((ProductDetails.SubscriptionOfferDetails) productDetailsList.get(selectedProductIndex)).getOfferToken())
										.build()
						);

				// Build the billing flow parameters
				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productDetailsParamsList)
						.build();
				// Launch the billing flow
				billingClient.launchBillingFlow(this, billingFlowParams);
			} catch (Exception e) {
				e.printStackTrace();
				// Attempts 0 to 4 retry after 250 ms, giving up to six tries before the error
				// dialog.
				if (attempt < 5) {
					final int currentAttempt = attempt;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							launchBillingFlow(currentAttempt + 1);
						}
					}, 250);
				} else {
					showBillingError();
				}
			}
		}
		else{
			try {
				// Set the parameters for the offer that will be presented
				// in the billing flow
				List productDetailsParamsList =
						List.of(
								BillingFlowParams.ProductDetailsParams.newBuilder()
										.setProductDetails(inAppDetails)
										.build()
						);

				// Build the billing flow parameters
				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productDetailsParamsList)
						.build();
				// Launch the billing flow
				billingClient.launchBillingFlow(this, billingFlowParams);
			} catch (Exception e) {
				e.printStackTrace();
				// Same retry rule as the subscription branch: six tries at most, then the error
				// dialog.
				if (attempt < 5) {
					final int currentAttempt = attempt;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							launchBillingFlow(currentAttempt + 1);
						}
					}, 250);
				} else {
					showBillingError();
				}
			}
		}
	}

	/**
	 * Plain dialog with only an OK button, used when every retry path is used up.
	 */
	private void showBillingError() {
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
		errorDialogBuilder.setTitle(R.string.we_are_sorry)
				.setMessage(R.string.cannot_connect_billing_message)
				.setPositiveButton(R.string.ok, null);

		AlertDialog errorDialog = errorDialogBuilder.create();
		errorDialog.show();
	}

	/**
	 * Launches the ProDialog dialog with a price attached.
	 * Shows error dialog if connection to billing was not successful
	 * @param attempt Number of previous tries. (Max. 5)
	 */
	public void showPurchaseDialog(int attempt){

		// Without a client, connectBilling starts one and this method runs again 250 ms later.
		// Without both product details, the queries are sent again and it reruns. From attempt 5
		// on, the error dialog is shown.
		if(billingClient != null){
			if(inAppDetails != null && subscriptionDetails != null) {
				String price = (inAppDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice();
				productDetailsList = subscriptionDetails.getSubscriptionOfferDetails();

				AlertDialog.Builder proDialogBuilder = new AlertDialog.Builder(this);
				// One slot per subscription offer plus a final slot for the one-time price; for
				// example, two offers give three items with the one-time price at index 2.
				String[] pricingPlansList = new String[productDetailsList.size()+1];
				for (int i = 0; i < productDetailsList.size(); i++) {
					pricingPlansList[i] = AppUtils.describePricing(((ProductDetails.SubscriptionOfferDetails) productDetailsList.get(i)).getPricingPhases(), getApplicationContext());
				}
				pricingPlansList[productDetailsList.size()] =
						String.format(getString(R.string.pro_onetime_),price);
				proDialogBuilder
						.setTitle(getString(R.string.go_pro))
						.setSingleChoiceItems(pricingPlansList, 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								selectedProductIndex = which;
							}
						})
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Buys whatever selectedProductIndex last held.
								launchBillingFlow(0);
							}
						})
						.setNegativeButton(getString(R.string.cancel), null);

				AlertDialog proDialog = proDialogBuilder.create();
				proDialog.show();

			}
			else if(attempt<5){
				querySkuDetails();
				final int currentAttempt = attempt;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showPurchaseDialog(currentAttempt+1);
					}
				}, 250);
			}
			else{
				showBillingError();
			}
		}
		else if(attempt<5){
			connectBilling();
			final int currentAttempt = attempt;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showPurchaseDialog(currentAttempt+1);
				}
			}, 250);
		}
		else{
			showBillingError();
		}
	}


	/**
	 * Returns true if the app was purchased
	 * @return the "isPro" flag of the Shared Preferences, or true if they could not be loaded
	 */
	public boolean isPro(){
		// Sleeps on the calling thread, up to ten times 50 ms (about half a second in total), for
		// prefs to appear.
		if(prefs == null) {
			if(billingWaitCount<10) {
				SystemClock.sleep(50);
				billingWaitCount+=1;
				return isPro();
			}
			else{
				return true;
			}
		}
		return prefs.getBoolean("isPro", false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The slide-out animation applies only when the activity is finishing, not when it is
		// merely paused.
		if (isFinishing())
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the connection of the client currently held in billingClient.
		if(billingClient!=null) {
			billingClient.endConnection();
		}
	}


}
