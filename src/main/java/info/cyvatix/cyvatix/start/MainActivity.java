/*
 * Hosts four tab fragments in a ViewPager2 and places a PIN lock in front of them, using a
 * last-active timestamp and a grace period kept in the secure preferences. A PIN check starts
 * CheckPinActivityForResult with request code 28; the result, together with the unlockedRecently,
 * pinCheckPending and justCreated flags, decides on the next onResume whether the activity
 * restarts, keeps its pager or rebuilds the pager adapter. onCreate must set sharedPref before
 * onPostCreate runs checkBuildUpgrade, because a build upgrade writes the what's-new flag there.
 * onPostResume may then show a rate prompt, driven by a survey count that a background task
 * stores, and it schedules the what's-new dialog two seconds later.
 */
package info.cyvatix.cyvatix.start;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.Log.DialogLogSleep;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.CheckPinActivityForResult;

import app.database.MoodDatabaseHelper;
import app.dialog.StartDayFragment;
import app.dialog.StartMomentFragment;
import app.dialog.StartTrendsFragment;

import app.util.AppUtils;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;

/**
 * A container Activity showing the {@link HomeFragment}, the {@link StartTrendsFragment},
 * the {@link StartMomentFragment} and the {@link StartDayFragment} as tabs.
 */
public class MainActivity extends BaseActivity
        implements HomeFragment.OnOccasionShowListener, DialogLogSleep.SleepChangeListener {

    private final String logTag = "MainActivity";
    /**
     * Set from isProUser() in onCreate, and set to true on every call to recreatePagerAdapter.
     */
    boolean isPro; // whether the user is a PRO user
    private SectionPagerAdapter pagerAdapter; // the fragment pager adapter for the tabs
    private ViewPager2 viewPager; // the view pager managing the tab fragments
    /**
     * Holds a pager position from 0 to 3, and "f" + currentTab is the tag that
     * FragmentStateAdapter gives the fragment at that position; the share, help and fragment-check
     * methods all find the fragment through that tag.
     */
    private int currentTab = 0; // the currently displayed tab

    private MenuItem shareItem; // the share menu item
    private MenuItem helpItem; // the help menu item
    private boolean firstLaunch = false;
    /**
     * False while a PIN activity is running, so a second one is not started. onActivityResult sets
     * it back to true.
     */
    private boolean pinCheckAllowed = true;
    /**
     * Set when a PIN check starts and again when its result arrives, so that the next onResume
     * clears it once instead of locking again.
     */
    private boolean pinCheckPending;
    /**
     * True from onCreate until the first onStop. While it is true, onResume neither restarts for
     * the lock nor checks the fragments.
     */
    private boolean justCreated;
    private SharedPreferences sharedPref;
    private boolean pendingWhatsNew = false;
    /**
     * Becomes true in onPostResume and false again while the rate dialog is showing, so the
     * what's-new dialog waits for a later resume.
     */
    private boolean canShowDialogs = false;
    private long appStartTime;
    /**
     * Measured in seconds. onRestart restarts the activity once more than 300 have passed, and
     * onResume does so after more than 600.
     */
    private long lastPauseTime; // the time this activity was last paused, in seconds
    private AlertDialog whatsNewDialog;
    /**
     * A boxed Boolean, so the check in requireUnlock also tests for null. onPause resets it to
     * false each time.
     */
    private Boolean unlockedRecently = false;
    private Handler handler;
    /**
     * Kept so that recreatePagerAdapter can unregister it before it registers a new one.
     */
    private ViewPager2.OnPageChangeCallback pageChangeCallback; // the registered page change callback

    /**
     * Asks for the PIN when the secure prefs are unavailable, or when the time since
     * CONST_LAST_TIME_ACTIVE exceeds the grace period plus 30 seconds. A recent unlock instead
     * moves the timestamp forward to now.
     */
    private void requireUnlock()
    {
        SharedPreferences prefs = getSecurePrefs();
        if (prefs == null)
        {
            // Stops a second PIN activity from being stacked on top of one that is still running.
            if (pinCheckAllowed)
            {
                pinCheckAllowed = false;
                pinCheckPending = true;
                Intent intent = new Intent(this, CheckPinActivityForResult.class);
                // Request code 28 is the one that onActivityResult checks before it reads the PIN
                // result extra.
                startActivityForResult(intent, 28);
            }
        }
        else
        {
            if (unlockedRecently != null && unlockedRecently)
            {
                SharedPreferences.Editor editor = prefs.edit();
                // Moving the timestamp forward slides the grace window, so moving between tabs
                // while unlocked never triggers a lock.
                editor.putLong("CONST_LAST_TIME_ACTIVE", System.currentTimeMillis() / 1000);
                editor.apply();
            }
            else
            {
                Long lastLockTime = prefs.getLong("CONST_LAST_TIME_ACTIVE", 0);
                Long graceSeconds = prefs.getLong("CONST_LOCKGRACE_USER", 600);
                // Example: with the default grace of 600 and a last-active time of 1000, a current
                // time of 1631 gives 631 > 630 and locks, while 1630 gives 630 and does not.
                if ((System.currentTimeMillis() / 1000) - lastLockTime > (graceSeconds + 30))
                {
                    // lock this instance
                    if (pinCheckAllowed)
                    {
                        pinCheckAllowed = false;
                        pinCheckPending = true;
                        Intent intent = new Intent(this, CheckPinActivityForResult.class);
                        startActivityForResult(intent, 28);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the secure prefs are null, so the comparison simply happens on a later
     * creation.
     */
    private void checkBuildUpgrade()
    {
        if (getSecurePrefs() != null)
        {
            // A stored 0 means no build has been recorded yet and is only saved. Any other stored
            // value different from 365, whether lower or higher, counts as an upgrade.
            long currentBuild = 365;
            long oldBuild = getSecurePrefs().getLong("CONST_PREF_LAST_BUILD", 0);
            if (oldBuild == 0)
                saveBuildNumber(currentBuild);
            else if (oldBuild != currentBuild)
            {
                migrateBuildNumber(oldBuild, currentBuild);
            }
        }
    }

    /**
     * Secure prefs may not be ready yet, so this retries every 200 ms, five retries after the
     * first call at most (attempt = 0..4 schedule attempt+1), then gives up silently.
     */
    private void ensurePinSetup(int attempt)
    {
        if (getSecurePrefs() != null)
        {
            String pin = getSecurePrefs().getString("CONST_PREF_PIN", "");
            // The empty default also covers a missing key, so a PIN that was never saved opens the
            // welcome screen.
            if (pin.equals("")) // no pin set yet, open intro activity
                openWelcome();
        }
        else
        {
            if (attempt < 5)
            {
                // Uses the handler that onCreate creates, so this can only run after onCreate;
                // onPostCreate is where it is first called.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ensurePinSetup(attempt + 1);
                    }

                }, 200);
            }
        }
    }

    private void showWhatsNewIfNeeded()
    {
        // The dialog needs the stored flag, permission to show dialogs, in-app details that are
        // not null, and a RESUMED lifecycle.
        if (sharedPref != null && sharedPref.getBoolean("CONST_PREF_SHOW_NEW", false) && canShowDialogs == true && getInAppDetails() != null
                && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
        {
            // The flag is cleared before the dialog is shown, so the what's-new text appears at
            // most once per upgrade, even if the dialog is dismissed at once.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("CONST_PREF_SHOW_NEW", false);
            editor.apply();
            showWhatsNewDialog();
        }
    }

    private void setTabTitle(TabLayout.Tab tab, int position)
    {
        // The page_titles array is indexed by position, so it needs at least getItemCount()
        // entries, which is four, in the same order as createFragment.
        String[] titles = getResources().getStringArray(R.array.page_titles);
        tab.setText(titles[position]);
    }

    private void selectTab(int position)
    {
        currentTab = position;
        // tabs other than the home tab require an unlocked PIN
        if (shareItem != null)
        {
            // Runs only after the menu has been inflated. A tab change before onCreateOptionsMenu
            // changes the tab but neither asks for the PIN nor toggles the share item.
            if (position != 0)
            {
                requireUnlock();
                shareItem.setVisible(true);
            }
            else
                shareItem.setVisible(false);
        }
    }

    private void saveBuildNumber(long newBuildNumber)
    {
        // Has no effect while the secure prefs are unavailable.
        if (getSecurePrefs() != null)
        {
            SharedPreferences.Editor editor = getSecurePrefs().edit();
            editor.putLong("CONST_PREF_LAST_BUILD", newBuildNumber);
            editor.apply();
        }
    }

    private void migrateBuildNumber(long oldBuildNumber, long newBuildNumber)
    {
        // Example: an old build of 360 sets the what's-new flag and then stores 365, while 363
        // only stores 365. The flag goes into sharedPref, which must already have been set by
        // onCreate.
        if (oldBuildNumber <= 361)
        {
            // make this an upgrade with whats new info
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("CONST_PREF_SHOW_NEW", true);
            editor.apply();
        }

        if (getSecurePrefs() != null)
        {
            // Stores the new build only after the what's-new flag has been written, so a later
            // launch sees no upgrade.
            SharedPreferences.Editor editor = getSecurePrefs().edit();
            editor.putLong("CONST_PREF_LAST_BUILD", newBuildNumber);
            editor.apply();
        }
    }

    private void shareCurrentPage()
    {
        if (viewPager == null || pagerAdapter == null)
        {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // Uses the tag that FragmentStateAdapter assigns ("f" plus the item id, which is the
        // position here). The fragment is null if that page has not been created yet.
        Fragment currentFragment = fm.findFragmentByTag("f" + currentTab);

        if (currentFragment == null)
            return;

        // Tab 0 has no case here, so sharing from the home tab does nothing; the share item is
        // hidden on that tab anyway.
        switch (currentTab)
        {
            case 1:
                // The type checks guard against a stale fragment of another type sitting at this
                // tag after the adapter has been rebuilt.
                if (currentFragment instanceof StartTrendsFragment)
                    ((StartTrendsFragment) currentFragment).share();
                break;
            case 2:
                if (currentFragment instanceof StartMomentFragment)
                {
                    ((StartMomentFragment) currentFragment).share();
                }
                break;
            case 3:
                if (currentFragment instanceof StartDayFragment)
                {
                    ((StartDayFragment) currentFragment).share();
                }
                break;
        }
    }

    private void helpCurrentPage()
    {
        if (viewPager == null || pagerAdapter == null)
        {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentByTag("f" + currentTab);

        if (currentFragment == null)
            return;

        // Unlike sharing, help also covers tab 0, where it runs the home tutorial.
        switch (currentTab)
        {
            case 0:
                if (currentFragment instanceof HomeFragment)
                {
                    ((HomeFragment) currentFragment).showStartTutorial();
                }
                break;
            case 1:
                if (currentFragment instanceof StartTrendsFragment)
                    ((StartTrendsFragment) currentFragment).showHelp();
                break;
            case 2:
                if (currentFragment instanceof StartMomentFragment)
                {
                    ((StartMomentFragment) currentFragment).showHelpDialog();
                }
                break;
            case 3:
                if (currentFragment instanceof StartDayFragment)
                {
                    ((StartDayFragment) currentFragment).showHelpDialog();
                }
                break;
        }
    }

    private void showWhatsNewDialog()
    {
        // Returns without showing anything unless the activity is resumed. The delayed caller can
        // fire after a pause, so this check matters.
        if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
        {
            TypedValue tv = new TypedValue();
            this.getTheme().resolveAttribute(R.attr.colorSurface, tv, true);
            // Uses resourceId, so colorSurface must resolve to a color resource rather than an
            // inline color value.
            final int color = getColor(tv.resourceId);

            TypedValue tv2 = new TypedValue();
            this.getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv2, true);
            // The mask drops the alpha byte. For example, 0xFF212121 becomes "#212121", a form
            // that the CSS color property accepts.
            final String colorHex = String.format("#%06X", (0xFFFFFF & getColor(tv2.resourceId)));

            WebView webView = new WebView(this);
            WebSettings vset = webView.getSettings();
            vset.setTextZoom(80);
            vset.setBuiltInZoomControls(true);
            vset.setDisplayZoomControls(false);
            // JavaScript is enabled so that evaluateJavascript can set the text color after the
            // page has loaded.
            vset.setJavaScriptEnabled(true);
            if (this.isProUser())
                webView.loadUrl("file:///android_res/raw/update_whats_new_pro.html");
            else
                webView.loadUrl("file:///android_res/raw/update_whats_new.html");

            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                    // Runs after each page finishes loading and sets the body text color to the
                    // theme's primary text color, so the text stays readable on the
                    // surface-colored background set below.
                    webView.evaluateJavascript(String.format("document.body.style.setProperty(\"color\", \"%s\");", colorHex), null);
                }
            });
            webView.setBackgroundColor(color);

            // Kept in a field so that onPause can dismiss the dialog when the activity leaves the
            // foreground.
            whatsNewDialog = new AlertDialog.Builder(this)
                    .setView(webView)
                    .setPositiveButton(R.string.close, null)
                    .create();
            whatsNewDialog.show();

        }
    }

    /**
     * Open the settings activity.
     */
    private void openSettings()
    {
        Intent intent = new Intent(getApplication(), PreferenceActivity.class);
        // Required because the activity is started from the application context, which is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
        // The slide animation applies to this activity's transition out.
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    private void openWelcome()
    {
        // Started the same way as the settings screen, from the application context with
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(getApplication(), WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
    }

    /**
     * onResume calls this only when neither the first resume nor a finished PIN check applies, so
     * it re-checks the pager after an ordinary return to the app.
     */
    private void ensureFragmentLoaded()
    {
        // recreate the pager adapter or restart when the current tab's fragment is missing or of the wrong type
        if (viewPager != null)
        {
            SectionPagerAdapter adapter = (SectionPagerAdapter) viewPager.getAdapter();
            if (adapter == null)
                recreatePagerAdapter();
            else
            {
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.findFragmentByTag("f" + currentTab);
                switch (currentTab)
                {
                    case 0:
                        // A missing fragment also fails the type test, because instanceof is false
                        // for null, so a missing home fragment restarts the activity.
                        if (fragment instanceof HomeFragment == false || fragment instanceof StartTrendsFragment /* this is never the right view for this screen */)
                            restartActivity();
                        // This runs on every such check while tab 0 is showing, whether or not the
                        // restart above was requested.
                        recreatePagerAdapter();
                        break;
                    case 1:
                        // On tabs 1 to 3, only a missing fragment or one of none of the four tab
                        // types triggers a rebuild; any of the four tab types is accepted.
                        if (fragment instanceof StartTrendsFragment == false && fragment instanceof HomeFragment == false
                                && fragment instanceof StartMomentFragment == false && fragment instanceof StartDayFragment == false)
                            recreatePagerAdapter();
                        break;
                    case 2:
                        if (fragment instanceof StartMomentFragment == false && fragment instanceof StartTrendsFragment == false
                                && fragment instanceof StartDayFragment == false && fragment instanceof HomeFragment == false)
                            recreatePagerAdapter();
                        break;
                    case 3:
                        if (fragment instanceof StartDayFragment == false && fragment instanceof StartMomentFragment == false
                                && fragment instanceof StartTrendsFragment == false && fragment instanceof HomeFragment == false)
                            recreatePagerAdapter();
                        break;
                    default:
                        recreatePagerAdapter();
                        break;
                }

            }

        }
        else
            restartActivity();

        // let the home fragment check its layout
        if (currentTab == 0)
        {
            Fragment f = getSupportFragmentManager().findFragmentByTag("f0");
            // isLayoutLargeEnough() is called only when the home fragment exists at tag "f0".
            if (f instanceof HomeFragment)
                ((HomeFragment) f).isLayoutLargeEnough();
        }
    }

    @Override
    public void onShowOccasion()
    {
        // The home fragment's callback restarts the whole activity instead of just refreshing the
        // pager.
        restartActivity();
    }

    @Override
    public void onDataChanged()
    {
        super.onDataChanged();
        MaterialShowcaseSequence tourStatus = new MaterialShowcaseSequence(this, "startstart");
        // The pager is rebuilt only after the "startstart" showcase sequence has fired; before
        // that, data changes leave the current fragments in place.
        if (tourStatus.hasFired())
            recreatePagerAdapter();
    }

    @Override
    public void onProStatusChanged()
    {
        Log.d(logTag, "onSwitchtoPro");
        // Rebuilding the adapter creates fresh fragments after the pro status changes.
        recreatePagerAdapter();
    }

    @Override
    public void onSleepChanged()
    {

    }

    /**
     * Returns true when the secure prefs are unavailable, so an unknown state counts as having a
     * PIN.
     */
    public boolean hasPin()
    {
        if (getSecurePrefs() != null)
        {
            String pin = getSecurePrefs().getString("CONST_PREF_PIN", "");
            return !pin.equals("");
        }
        else
            return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both flags are set for every request code: PIN checks are allowed again, and the next
        // onResume will only clear the pending flag.
        pinCheckAllowed = true;
        pinCheckPending = true;

        if (requestCode == 28 && resultCode == Activity.RESULT_OK && data != null)
        {
            // With RESULT_OK and the extra missing, the default of true counts as an unlock.
            unlockedRecently = data.getBooleanExtra("CONST_ARG_PIN_RESULT", true);
        }

        // onPause set the flag to false when the PIN screen opened, and onActivityResult runs
        // before onResume. Any outcome other than an OK result with a true extra therefore
        // restarts the activity.
        if (unlockedRecently == false)
            restartActivity();
        else
        {
            if (getSecurePrefs() != null)
            {
                SharedPreferences.Editor editor = getSecurePrefs().edit();
                // Starts the grace window from the moment of a successful unlock.
                editor.putLong("CONST_LAST_TIME_ACTIVE", System.currentTimeMillis() / 1000);
                editor.apply();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        justCreated = true;
        handler = new Handler();

        // open database
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(this);
        // The database version check runs before anything else in the activity uses the database.
        dbHelper.checkDatabaseVersion(0);

        // sharedPref holds the what's-new flag and must be set before onPostCreate, where
        // migrateBuildNumber reads it.
        sharedPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        appStartTime = AppUtils.nowAsDateTime();

        if (getPrefs() != null && getPrefs().getBoolean("CONST_RATED", false) == false)
        {
            // The task stores CONST_SURVEY_COUNT in the background. The rate check in onPostResume
            // reads whatever value is present through getPrefs() at that moment.
            new SurveyCountTask(this).execute();
        }

        isPro = this.isProUser();
        // Starting at creation time keeps the ten-minute check in onResume from restarting the
        // activity on its first resume.
        lastPauseTime = System.currentTimeMillis() / 1000;
    }

    /**
     * Create the action menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        shareItem = menu.findItem(R.id.share);
        // Hidden at first because the pager starts on tab 0. selectTab and onResume use these
        // references, and they skip the visibility changes while the references are null.
        shareItem.setVisible(false);
        helpItem = menu.findItem(R.id.help);
        helpItem.setVisible(true);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        // Opening the options menu goes straight to settings, and the menu is closed again at
        // once.
        openSettings();
        closeOptionsMenu();
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_settings:
                openSettings();
                // Each handled item returns false after running its action.
                return false;
            case R.id.share:
                shareCurrentPage();
                return false;
            case R.id.help:
                helpCurrentPage();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Records when an unlocked session leaves the foreground, so the grace period counts from
        // the pause.
        if (unlockedRecently == true && getSecurePrefs() != null)
        {
            SharedPreferences.Editor editor = getSecurePrefs().edit();
            editor.putLong("CONST_LAST_TIME_ACTIVE", System.currentTimeMillis() / 1000);
            editor.apply();
        }
        // Clearing the flag makes the next onResume work out the lock state again from the stored
        // timestamp.
        unlockedRecently = false;
        lastPauseTime = System.currentTimeMillis() / 1000;
        if (whatsNewDialog != null && whatsNewDialog.isShowing())
            whatsNewDialog.dismiss();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Runs before the pager is built, so an upgrade has already set the what's-new flag by the
        // time onPostResume checks it.
        checkBuildUpgrade();

        // Add layout elements to BaseActivity's content frame
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // The pager, tab layout and other views come from activity_main, inflated into
        // BaseActivity's content frame, so they exist only after this line.
        getLayoutInflater().inflate(R.layout.activity_main, contentFrameLayout);

        NavigationView nav = (NavigationView) findViewById(R.id.navigation_view);
        Menu m = nav.getMenu();
        int selectedItem = -1;
        for (int i = 0; i < m.size(); i++)
        {
            if (m.getItem(i).getTitle().toString().equals(getString(R.string.home_start)))
                selectedItem = i;
        }

        // Requires the navigation menu to contain an item whose title equals R.string.home_start;
        // otherwise the index stays -1.
        nav.getMenu().getItem(selectedItem).setChecked(true);

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        pagerAdapter = new SectionPagerAdapter(this);
        viewPager = (ViewPager2) findViewById(R.id.container_sleep_activity);
        // With four pages and a limit of 4, every tab fragment stays alive once it has been
        // created.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        pageChangeCallback = new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position)
            {
                super.onPageSelected(position);
                // Each page change goes through selectTab, which updates currentTab and may ask
                // for the PIN.
                selectTab(position);
            }
        };
        viewPager.registerOnPageChangeCallback(pageChangeCallback);

        TabLayout tabLayout = findViewById(R.id.tl_sleep);
        // The mediator takes each tab's text from setTabTitle by position.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> setTabTitle(tab, position));
        tabLayoutMediator.attach();

        // Called last because it may post retries on the handler created in onCreate.
        ensurePinSetup(0);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // Allows the delayed what's-new check unless the rate dialog below takes this resume.
        canShowDialogs = true;

        // check rate this app
        if (getPrefs().getBoolean("CONST_RATED", false) == false)
        {
            Long surveyCount = getPrefs().getLong("CONST_SURVEY_COUNT", 0);
            Long nextRateRequest = getPrefs().getLong("CONST_NEXT_RATE_REQUEST", 25);
            // Example: a count of 26 with the default threshold of 25 shows the prompt. "Later"
            // then moves the threshold to 26 + 25 = 51, and "No thanks" moves it to 26 + 50 = 76.
            if (surveyCount > nextRateRequest)
            {
                canShowDialogs = false; // other dialogs will show at next occasion
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.dialog_rate_message)
                        .setTitle(R.string.dialog_rate_title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                SharedPreferences.Editor editor = getPrefs().edit();
                                // Setting CONST_RATED stops all future prompts and also stops the
                                // survey count task from being started in onCreate.
                                editor.putBoolean("CONST_RATED", true);
                                editor.apply();
                                // Try Google play
                                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=info.cyvatix.cyvatix");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                // Starts the store page only if some app can handle the link, so a
                                // device without such an app just closes the dialog.
                                if (intent.resolveActivity(getPackageManager()) != null)
                                {
                                    startActivity(intent);
                                }

                            }
                        })
                        .setNeutralButton(R.string.later, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                SharedPreferences.Editor editor = getPrefs().edit();
                                // The default of 100 applies only if no survey count has been
                                // stored yet.
                                editor.putLong("CONST_NEXT_RATE_REQUEST", getPrefs().getLong("CONST_SURVEY_COUNT", 100) + 25);
                                editor.apply();
                            }
                        })
                        .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                SharedPreferences.Editor editor = getPrefs().edit();
                                editor.putBoolean("CONST_RATE_NEVER", true);
                                editor.putLong("CONST_NEXT_RATE_REQUEST", getPrefs().getLong("CONST_SURVEY_COUNT", 100) + 50);
                                editor.apply();
                            }
                        });

                AlertDialog dialog = builder.create();
                // A touch outside the dialog does not dismiss it, so the choice normally comes
                // from one of its buttons.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }

        // Show what's new dialog dialog if allowed
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // show what's new dialog
                showWhatsNewIfNeeded();
            }
        }, 2000);

    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Example: paused at 1000 and restarted at 1301 gives 301 > 300, so the activity restarts.
        if ((System.currentTimeMillis() / 1000) - lastPauseTime > 5 * 60)
            restartActivity();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The CONST_RECREATE flag is cleared before recreate() is called, so it triggers only one
        // recreation.
        if (getPrefs() != null && getPrefs().getBoolean("CONST_RECREATE", false) == true)
        {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putBoolean("CONST_RECREATE", false);
            editor.apply();
            recreate();
        }

        MaterialShowcaseSequence tourStatus = new MaterialShowcaseSequence(this, "startstart");
        // All lock handling waits until the "startstart" showcase sequence has fired.
        if (tourStatus.hasFired())
        {
            Long currentTime = System.currentTimeMillis() / 1000;
            Long lastPinCheckTime = (long) 0;
            Long graceSeconds = (long) 0;
            SharedPreferences prefs = getSecurePrefs();
            if (prefs != null)
            {
                lastPinCheckTime = prefs.getLong("CONST_LAST_TIME_ACTIVE", 0);
                graceSeconds = prefs.getLong("CONST_LOCKGRACE_USER", 600);
            }

            // Without secure prefs, both values stay 0 and the session counts as locked. Example:
            // grace 600, last active 1000, now 1500 gives 500 <= 630, which counts as unlocked.
            if ((currentTime - lastPinCheckTime) <= (graceSeconds + 30))
                unlockedRecently = true;
            else
                unlockedRecently = false;

            // The order of these checks matters. A lock restart is skipped on the first resume and
            // right after a PIN check, and only then is the ten-minute limit tested, followed by
            // clearing the pending flag and the fragment check.
            if (unlockedRecently == false && justCreated == false && pinCheckPending == false)
                restartActivity();
            else if (currentTime - lastPauseTime > 60 * 10)
            {
                // very long break without focus, close activity to reset all views
                restartActivity();
            }
            else if (pinCheckPending)
            {
                pinCheckPending = false;
            }
            else if (!justCreated)
            {
                ensureFragmentLoaded();
            }

            // apply day or night theme as needed
            applyDayNightMode();
        }

        if (shareItem != null)
        {
            // Share visibility is set again from currentTab, because the menu items may have been
            // replaced since the last tab change.
            if (currentTab == 0)
                shareItem.setVisible(false);
            else
                shareItem.setVisible(true);
        }
        if (helpItem != null)
        {
            helpItem.setVisible(true);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // After the first stop, later resumes are no longer treated as the first one.
        justCreated = false;
    }

    /**
     * Keeps the selected tab across the rebuild; the new adapter drops the old fragments, and the
     * page callback is replaced rather than added again.
     */
    public void recreatePagerAdapter()
    {
        // re-create the adapter
        int selectedTab = viewPager.getCurrentItem();
        // A new adapter instance replaces the fragments of the old one, which is how the tab
        // fragments are rebuilt.
        pagerAdapter = new SectionPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        if (pageChangeCallback != null)
            viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        pageChangeCallback = new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position)
            {
                super.onPageSelected(position);
                selectTab(position);
            }
        };
        viewPager.registerOnPageChangeCallback(pageChangeCallback);
        // Returns to the tab that was selected before the rebuild, read before the adapter was
        // replaced.
        viewPager.setCurrentItem(selectedTab);
        // Set directly so that currentTab matches the restored page whether or not the callback
        // fires.
        currentTab = selectedTab;
        isPro = true;
    }

    /**
     * A {@link FragmentStateAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionPagerAdapter extends FragmentStateAdapter
    {

        public SectionPagerAdapter(FragmentActivity fa)
        {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position)
        {
            // Positions 0 to 3 must keep this order, which matches page_titles and the tab cases
            // in the share, help and fragment-check methods.
            Fragment f;
            switch (position)
            {
                case 0:
                    f = new HomeFragment();
                    break;
                case 1:
                    f = new StartTrendsFragment();
                    break;
                case 2:
                    f = new StartMomentFragment();
                    break;
                case 3:
                    f = new StartDayFragment();
                    break;
                default:
                    // ViewPager2 only asks for positions below getItemCount(), so only positions 0
                    // to 3 are requested.
                    f = null;
                    break;
            }
            return f;
        }

        @Override
        public int getItemCount()
        {
            // The four tabs also bound currentTab and the index into the title array.
            return 4;
        }

    }

    /**
     * Counts the valid surveys on a background thread and writes the count to the default shared
     * preferences, where onPostResume reads it for the rate prompt.
     */
    private class SurveyCountTask extends AsyncTask<Void, Void, Void>
    {
        private Context context;

        public SurveyCountTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            MoodDatabaseHelper dbHelperSurvey = new MoodDatabaseHelper(context);
            long surveyCount = dbHelperSurvey.countValidSurveys(0);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("CONST_SURVEY_COUNT", surveyCount);
            editor.apply();
            // The context is released once the count has been stored.
            context = null;
            return null;
        }
    }


}
