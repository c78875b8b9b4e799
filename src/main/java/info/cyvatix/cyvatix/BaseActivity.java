/*
 * onCreate sets up the shared frame: the toolbar with a drawer toggle and a navigation listener
 * that starts screens by class name from a table. Data freshness rests on one timestamp in the
 * default preferences: recordChange writes it, and onResume calls onDataChanged when the stored
 * time is newer than the one this screen last saw. PRO state comes from the billing client: after
 * setup, product details are fetched, each fetch then restores purchases of its type into flags in
 * the encrypted preferences, and the PRO readers only read those flags.
 */
package info.cyvatix.cyvatix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.navigation.NavigationView;

import java.util.List;

import app.util.AppUtils;

/**
 * The app shell that the main screens extend: a toolbar as action bar, a content frame
 * (R.id.content_frame) that subclasses inflate their layout into, and the navigation drawer
 * (R.id.navigation_view) that opens the app's screens. It also holds the preferences, the PRO
 * state kept by the billing client, and the time of the last data change.
 */
public class BaseActivity extends AppCompatActivity
        implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Pairs of a drawer item's resource entry name and the activity class started for it; an item
     * not listed here only closes the drawer.
     */
    private static final String[][] DRAWER_SCREENS = {
            {"nav_home", "info.cyvatix.cyvatix.start.MainActivity"},
            {"nav_log", "info.cyvatix.cyvatix.Log.LogActivity"},
            {"nav_feelings", "info.cyvatix.cyvatix.Insights.Feel.InsightFeelActivity"},
            {"nav_events", "info.cyvatix.cyvatix.Insights.Event.InsightsEventActivity"},
            {"nav_history", "info.cyvatix.cyvatix.Insights.History.InsightsHistoryActivity"},
            {"nav_periods", "info.cyvatix.cyvatix.Insights.Period.InsightsPeriodActivity"},
            {"nav_sleep", "info.cyvatix.cyvatix.Insights.Sleep.InsightsSleepActivity"},
            {"nav_alerts", "info.cyvatix.cyvatix.alerts.AlertActivity"},
            {"nav_affirmations", "info.cyvatix.cyvatix.affirmations.AffirmationSettingsActivity"},
            {"nav_sampling", "info.cyvatix.cyvatix.settings.sampling.SettingsSamplingActivity"},
            {"nav_additional", "info.cyvatix.cyvatix.settings.additional.SettingsAdditionalActivity"},
            {"nav_settings", "info.cyvatix.cyvatix.start.PreferenceActivity"},
            {"nav_impexp", "info.cyvatix.cyvatix.io.IoActivity"}};

    /**
     * Opened lazily by getSecurePrefs; stays null while opening fails.
     */
    private SharedPreferences securePrefs;
    private BillingClient billingClient;
    private ProductDetails subscriptionDetails;
    /**
     * Must be non-null, together with subscriptionDetails, before the purchase dialog can show.
     */
    private ProductDetails inAppDetails;
    /**
     * Offers of subscriptionDetails in the dialog's order: row i is offer i, and the row after the
     * last offer is the lifetime purchase.
     */
    private List productDetailsList;
    private int selectedProductIndex = 0;
    private Handler handler;
    /**
     * Last data-change time this screen has acted on, in epoch milliseconds.
     */
    private long seenChangeTime;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        handler = new Handler();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.base_drawer_open, R.string.base_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this::openDrawerItem);
        // Starting from the stored time means a new screen gets no onDataChanged on its first
        // onResume; only changes recorded after creation count.
        seenChangeTime = getLastChangeTime();
        startBillingConnection();
    }

    /** Opens the screen of a drawer item, unless it is the screen already shown. */
    private boolean openDrawerItem(MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        String name = getResources().getResourceEntryName(item.getItemId());
        for (String[] screen : DRAWER_SCREENS) {
            // An item whose class is the running activity's own class starts nothing, so the
            // current screen is not stacked twice; getClass() gives the subclass actually shown.
            if (screen[0].equals(name) && !screen[1].equals(getClass().getName())) {
                Intent intent = new Intent().setClassName(this, screen[1]);
                // For home, CLEAR_TOP with SINGLE_TOP brings an existing home instance forward and
                // finishes the screens above it instead of adding a new one.
                if (screen[0].equals("nav_home"))
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        }
        // Returning true lets the NavigationView mark the item as selected.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a change recorded elsewhere since this screen last looked is passed on to it
        long changeTime = getLastChangeTime();
        // Strictly newer only: with 1000 stored and 1000 seen nothing happens; a stored 1500
        // triggers one onDataChanged and raises seenChangeTime to 1500.
        if (changeTime > seenChangeTime) {
            seenChangeTime = changeTime;
            onDataChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null)
            billingClient.endConnection();
    }

    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /** The encrypted preferences, or null while they can't be opened. */
    public SharedPreferences getSecurePrefs() {
        // A failed open is printed and swallowed, leaving the field null so the next call tries
        // again; every PRO reader treats null as not PRO.
        if (securePrefs == null) {
            try {
                securePrefs = AppUtils.getEncryptedPrefs(getApplication());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return securePrefs;
    }

    /** Marks that the user changed data now, so that screens showing it reload. */
    public void recordChange() {
        // Updating seenChangeTime first keeps this screen from reloading itself on its next
        // onResume, while other screens see the newer stored time.
        seenChangeTime = System.currentTimeMillis();
        getPrefs().edit().putLong("CONST_LAST_DATA_CHANGE", seenChangeTime).apply();
    }

    public long getLastChangeTime() {
        return getPrefs().getLong("CONST_LAST_DATA_CHANGE", 0);
    }

    /** Called when data changed; subclasses reload what they show. */
    public void onDataChanged() {
    }

    /** Called when the PRO state read from the billing client changed. */
    public void onProStatusChanged() {
    }

    public void restartActivity() {
        Intent intent = getIntent();
        // Finishing and starting the same intent rebuilds the screen with its original extras; the
        // zero transition shows no animation.
        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /** Applies the day / night choice of the preferences (see SettingsFragment). */
    public void applyDayNightMode() {
        // The preference holds a number as a string: 1 forces light, 2 forces dark, and 0 or any
        // other number takes the default below; a value that isn't a number makes parseInt throw.
        switch (Integer.parseInt(getPrefs().getString(getString(R.string.pref_daynight_key), "0"))) {
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                // Up to API 28 night mode follows battery saver; later versions follow the system
                // dark theme setting.
                AppCompatDelegate.setDefaultNightMode(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P
                        ? AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    public void setAppBarVisible(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** While a child screen covers the content, the drawer stays closed and locked. */
    public void setChildScreenShown(boolean shown) {
        // LOCKED_CLOSED keeps the drawer shut and blocks the swipe that would open it; unlocking
        // restores both.
        drawerLayout.setDrawerLockMode(shown ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /** The toolbar's navigation (drawer) button. */
    public ImageButton getNavButton() {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // Matches by identity: the child whose drawable is the very object set as navigation
            // icon; null when none matches.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon())
                return (ImageButton) child;
        }
        return null;
    }

    public boolean isProUser() {
        // Reads only the flag that restorePurchases and onPurchasesUpdated write; without the
        // encrypted preferences the answer is false.
        return getSecurePrefs() != null && getSecurePrefs().getBoolean("isPro", false);
    }

    public boolean readProOneTimeFlag() {
        return getSecurePrefs() != null && getSecurePrefs().getBoolean("isProOneTime", false);
    }

    public boolean isProAutorenewing() {
        return getSecurePrefs() != null && getSecurePrefs().getBoolean("ProIsAutorenewing", false);
    }

    public ProductDetails getInAppDetails() {
        return inAppDetails;
    }

    public void openSubscriptionManagement() {
        // Uses the product id of the last restored subscription, or an empty id when none is
        // stored, in the store's subscription page link for this package.
        String product = getSecurePrefs() == null ? "" : getSecurePrefs().getString("CONST_PRO_SUB_VERSION", "");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku="
                + product + "&package=" + getPackageName())));
    }

    private void startBillingConnection() {
        // The listener set here sends purchase results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Products are only queried after a successful setup; otherwise both details stay
                // null and showPurchaseDialog ends with its error dialog.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    queryProducts();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryProducts() {
        List subscriptionIds = List.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId("pro_status_month").setProductType("subs").build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId("pro_status_month_2022").setProductType("subs").build());
        List inAppIds = List.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId("mood_patterns_pro_lifetime").setProductType("inapp").build());
        // The two queries run independently and their callbacks may come in either order, so each
        // restores only its own product type.
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(subscriptionIds).build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Once the held entry is the 2022 product no later entry replaces it;
                        // otherwise each entry replaces the one before. E.g. [2022, old] and [old,
                        // 2022] both end at 2022.
                        for (Object details : list) {
                            // the 2022 subscription is preferred when both are offered
                            if (subscriptionDetails == null || !subscriptionDetails.getProductId().equals("pro_status_month_2022"))
                                subscriptionDetails = (ProductDetails) details;
                        }
                    }
                    // Runs even when the details query failed, so the PRO flags refresh regardless
                    // of prices.
                    restorePurchases("subs");
                });
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(inAppIds).build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Object details : list)
                            inAppDetails = (ProductDetails) details;
                    }
                    restorePurchases("inapp");
                });
    }

    /** Reads the purchases of one product type and keeps the PRO flags in the secure preferences. */
    private void restorePurchases(String productType) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (billingResult, list) -> {
                    SharedPreferences prefs = getSecurePrefs();
                    if (prefs == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        return;
                    // Read before the edit so a change of isPro can be detected at the end.
                    boolean wasPro = prefs.getBoolean("isPro", false);
                    boolean subs = productType.equals("subs");
                    SharedPreferences.Editor editor = prefs.edit();
                    // E.g. no subscription with isProOneTime true leaves isPro true; with
                    // isProOneTime false, isPro becomes false.
                    if (list.isEmpty()) {
                        editor.putBoolean(subs ? "isProMonth" : "isProOneTime", false);
                        if (subs)
                            editor.putBoolean("ProIsAutorenewing", false);
                        // the other kind of purchase keeps PRO
                        if (!prefs.getBoolean(subs ? "isProOneTime" : "isProMonth", false))
                            editor.putBoolean("isPro", false);
                    } else {
                        // Any purchase of this type makes PRO true; with several, the token and
                        // for subscriptions the renewal flag and first product id of the last one
                        // are kept.
                        for (Purchase purchase : (List<Purchase>) list) {
                            editor.putBoolean(subs ? "isProMonth" : "isProOneTime", true);
                            editor.putBoolean("isPro", true);
                            editor.putString("isProToken", purchase.getPurchaseToken());
                            if (subs) {
                                editor.putBoolean("ProIsAutorenewing", purchase.isAutoRenewing());
                                editor.putString("CONST_PRO_SUB_VERSION", purchase.getProducts().get(0));
                            }
                            acknowledge(purchase);
                        }
                    }
                    editor.apply();
                    // Compares the flag after apply with the value read before, so
                    // onProStatusChanged runs only when PRO flipped.
                    if (wasPro != prefs.getBoolean("isPro", false))
                        onProStatusChanged();
                });
    }

    private void acknowledge(Purchase purchase) {
        // Already acknowledged purchases are skipped; the answer arrives in
        // onAcknowledgePurchaseResponse, which ignores it.
        if (!purchase.isAcknowledged()) {
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build(), this);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // Only successful updates are handled; a null list with an OK code does nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : (List<Purchase>) purchases) {
                // Only PURCHASED sets isPro, and onProStatusChanged fires for each such purchase
                // even when PRO was already set.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && getSecurePrefs() != null) {
                    getSecurePrefs().edit().putBoolean("isPro", true).apply();
                    onProStatusChanged();
                }
                acknowledge(purchase);
            }
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    }

    /**
     * Shows the PRO offers with their prices; waits up to five times 250 ms for the product
     * details, then shows a billing error.
     */
    public void showPurchaseDialog(int attempt) {
        if (inAppDetails != null && subscriptionDetails != null) {
            String price = inAppDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            productDetailsList = subscriptionDetails.getSubscriptionOfferDetails();
            // One row per subscription offer plus one: with two offers, plans holds three rows and
            // row 2 is the lifetime price.
            String[] plans = new String[productDetailsList.size() + 1];
            for (int i = 0; i < productDetailsList.size(); i++) {
                plans[i] = AppUtils.describePricing(((ProductDetails.SubscriptionOfferDetails) productDetailsList.get(i)).getPricingPhases(),
                        getApplicationContext());
            }
            plans[productDetailsList.size()] = String.format(getString(R.string.pro_onetime_), price);
            // Matches the initially checked row 0, so OK without a tap buys the first subscription
            // offer.
            selectedProductIndex = 0;
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.go_pro))
                    .setSingleChoiceItems(plans, 0, (dialog, which) -> selectedProductIndex = which)
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> launchBillingFlow())
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();
        } else if (attempt < 5) {
            // Each retry re-queries the products and checks again 250 ms later; starting from
            // attempt 0 that gives five retries, about 1.25 s, before the error dialog.
            queryProducts();
            handler.postDelayed(() -> showPurchaseDialog(attempt + 1), 250);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.we_are_sorry)
                    .setMessage(R.string.cannot_connect_billing_message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    private void launchBillingFlow() {
        BillingFlowParams.ProductDetailsParams params;
        // Rows below the offer count buy that subscription offer by its token; the last row buys
        // the lifetime product, e.g. row 2 of three with two offers.
        if (selectedProductIndex < productDetailsList.size()) {
            params = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(subscriptionDetails)
                    .setOfferToken(((ProductDetails.SubscriptionOfferDetails) productDetailsList.get(selectedProductIndex)).getOfferToken())
                    .build();
        } else {
            params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(inAppDetails).build();
        }
        // The result comes back through onPurchasesUpdated.
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(params)).build());
    }
}
