/*
 * Holds the helpers that the start-screen journey tests share, plus its own tests of the Trends,
 * Moment and Day tabs. OPEN keeps each ActivityController passed to track until closeAll closes
 * them. afterFirstRun sets up the state of a finished first run. await and openTab run the main
 * looper while the tabs load on background threads, and shows and find search view trees
 * depth-first. The tests write twelve backdated surveys and check the charts, help pages, share
 * intent and the what's new dialog after an upgrade.
 */
package info.cyvatix.cyvatix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import app.chart.RoughSmoothChartView;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.util.NegativeResultView;
import app.util.PositiveResultView;
import com.google.android.material.tabs.TabLayout;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J21: the Trends, Moment and Day tabs over surveys written through the app; help, share, what's new. */
@RunWith(RobolectricTestRunner.class)
public class StartTabsJobTest {
  private final Context app = RuntimeEnvironment.getApplication();

  /**
   * Static so the other journey test classes share it; closeAll empties it after closing, so each
   * controller is closed once.
   */
  private static final List<ActivityController<?>> OPEN = new ArrayList<>();

  @Before
  public void setUp() {
    afterFirstRun();
  }

  @After
  public void tearDown() {
    closeAll();
  }

  /** Keeps the screen to be closed after the test, so its loads stop and its window goes. */
  public static <T extends Activity> ActivityController<T> track(ActivityController<T> c) {
    // Returns c unchanged so that a call can wrap buildActivity(...).setup() in place.
    OPEN.add(c);
    return c;
  }

  public static void closeAll() {
    // close takes each activity through the rest of its lifecycle to destroy.
    for (ActivityController<?> c : OPEN) c.close();
    OPEN.clear();
  }

  /** As after the first run: PIN set, unlocked just now, the start tour seen to its end. */
  public static void afterFirstRun() {
    AppState.pinSetAndUnlocked("123456");
    // Writes the showcase library's preference file with commit, so the value is in place before
    // MainActivity reads it.
    RuntimeEnvironment.getApplication().getSharedPreferences("material_showcaseview_prefs", 0).edit()
        .putInt("status_startstart", -1).commit();
  }

  /** Idles the main thread until done (the tabs load on Schedulers.io()). */
  public static void await(BooleanSupplier done) {
    // Uses a 30-second wall-clock limit. Each pass runs the queued main-thread tasks and then
    // yields, so background threads can post their results, and the test fails with "timed out" if
    // done never holds.
    long end = System.currentTimeMillis() + 30000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.yield();
    }
  }

  /**
   * tab is an index from 0 to 3. The first idle lets MainActivity's posted start work run, and the
   * second lets the selected tab's fragment attach.
   */
  public static MainActivity openTab(int tab) {
    MainActivity main = track(Robolectric.buildActivity(MainActivity.class).setup()).get();
    shadowOf(Looper.getMainLooper()).idle();
    ((TabLayout) main.findViewById(R.id.tl_sleep)).getTabAt(tab).select();
    shadowOf(Looper.getMainLooper()).idle();
    return main;
  }

  /**
   * Matches exact text on v itself or any TextView below it, in depth-first order.
   */
  public static boolean shows(View v, String text) {
    if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
    return false;
  }

  /**
   * Returns the first view in depth-first order that is an instance of type, subclasses included,
   * or null.
   */
  private static <T extends View> T find(View v, Class<T> type) {
    if (type.isInstance(v)) return type.cast(v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T t = find(((ViewGroup) v).getChildAt(i), type);
        if (t != null) return t;
      }
    return null;
  }

  /** Twelve answers to sad – happy over the last days, as the survey stores them: high at one hour, low twelve hours on. */
  private void writeSurveys() {
    MoodDatabaseHelper db = new MoodDatabaseHelper(app);
    for (int i = 0; i < 12; i++) {
      // Survey i is dated i × 12 hours back, so the twelve span from now to 132 hours ago; for
      // example, i = 3 is 36 hours back.
      long ts = db.insertBackdatedSurvey(AppUtils.dateToLong(new Date(System.currentTimeMillis() - i * 12 * 3600_000L)), 0);
      // The value is i % 2 × 40 + 30 + i, so even i gives 30 + i (30, 32 … 40) and odd i gives 70
      // + i (71, 73 … 81), alternating high and low twelve hours apart.
      db.insertScaleOrder(ts, List.of(new AbstractMap.SimpleEntry<>("sad_happy", i % 2 * 40 + 30 + i)), 0);
    }
  }

  @Test
  public void trendsMomentAndDayShowTheSurveysWithHelpAndShare() {
    writeSurveys();
    MainActivity main = openTab(1);
    View trends = main.findViewById(R.id.ll_trends);
    // find is called again after the null check, because the chart view may not exist until the
    // tab has loaded.
    await(() -> find(trends, RoughSmoothChartView.class) != null && find(trends, RoughSmoothChartView.class).hasData());
    assertTrue(shows(trends, "sad \u2013 happy"));

    shadowOf(main).clickMenuItem(R.id.help);
    WebView help = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
    // The help dialog's WebView must have loaded the Trends help page from the raw resources.
    assertEquals("file:///android_res/raw/help_start_trend.html", shadowOf(help).getLastLoadedUrl());
    ShadowDialog.getLatestDialog().dismiss();

    shadowOf(main).clickMenuItem(R.id.share);
    // Skips started activities until one with ACTION_SEND; the share must be a JPEG carrying an
    // EXTRA_STREAM.
    Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    while (send != null && !Intent.ACTION_SEND.equals(send.getAction()))
      send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("image/jpeg", send.getType());
    assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);

    ((TabLayout) main.findViewById(R.id.tl_sleep)).getTabAt(2).select();
    View moment = main.findViewById(R.id.ll_moment);
    // The Moment tab counts as loaded once its progress indicator pi_moment is GONE.
    await(() -> main.findViewById(R.id.pi_moment).getVisibility() == View.GONE);
    assertTrue(shows(moment, "sad \u2013 happy"));
    TextView plus = find(moment, PositiveResultView.class).findViewById(R.id.tv_symbol);
    TextView minus = find(moment, NegativeResultView.class).findViewById(R.id.tv_symbol);
    // The positive result symbol must be non-empty and differ from the negative one.
    assertFalse(plus.getText().length() == 0 || plus.getText().toString().equals(minus.getText().toString()));

    ((TabLayout) main.findViewById(R.id.tl_sleep)).getTabAt(3).select();
    View day = main.findViewById(R.id.ll_day);
    await(() -> main.findViewById(R.id.pi_day).getVisibility() == View.GONE);
    assertTrue(shows(day, "sad \u2013 happy"));
    shadowOf(main).clickMenuItem(R.id.help);
    help = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
    assertEquals("file:///android_res/raw/help_start_day.html", shadowOf(help).getLastLoadedUrl());
  }

  @Test
  public void withoutSurveysTheTrendChartHasNoData() {
    MainActivity main = openTab(1);
    // No surveys are written here, so once pi_trends is hidden the chart must report no data.
    await(() -> main.findViewById(R.id.pi_trends).getVisibility() == View.GONE);
    RoughSmoothChartView chart = find(main.findViewById(R.id.ll_trends), RoughSmoothChartView.class);
    assertFalse(chart.hasData());
  }

  @Test
  public void anUpgradeFromAnOldBuildShowsWhatsNewOnce() {
    // Stores an older last build, 300; after the start it must read 365, and the dialog's WebView
    // must show the what's new page.
    AppState.securePrefs().edit().putLong("CONST_PREF_LAST_BUILD", 300).commit();
    MainActivity main = openTab(0);
    // Advances the looper clock three seconds so delayed posts from MainActivity run and the
    // dialog appears.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    Dialog news = ShadowDialog.getLatestDialog();
    assertTrue(news.isShowing());
    assertEquals("file:///android_res/raw/update_whats_new.html",
        shadowOf(find(news.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
    assertEquals(365, AppState.securePrefs().getLong("CONST_PREF_LAST_BUILD", 0));
    news.dismiss();

    // The second start reads the stored 365, so no new dialog is shown and the latest is still the
    // dismissed one.
    openTab(0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(news, ShadowDialog.getLatestDialog()); // not again
  }
}
