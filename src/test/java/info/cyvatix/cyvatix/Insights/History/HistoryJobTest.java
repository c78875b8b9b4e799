/*
 * Tests the history screen, its weekly reports and the weekly report alarm against a
 * MoodDatabaseHelper on the Robolectric application, closed after each test. The survey helper
 * writes a finished survey with one sad_happy answer at a yyyyMMddHHmmss time and derives the date
 * column from those digits. openFromDrawer unlocks, opens MainActivity, follows a drawer item,
 * checks the started intent's target and builds that screen. Charts and lists fill in the
 * background, so checks wait with waitFor. The weekly report tests use fixed weeks of 2024, and
 * the alarm and notification tests read NotificationManager and started intents through
 * Robolectric shadows.
 */
package info.cyvatix.cyvatix.Insights.History;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.database.MoodDatabaseHelper;
import app.period.PeriodEpisode;
import app.util.AppUtils;
import app.util.DateUtils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.google.android.material.navigation.NavigationView;
import info.cyvatix.cyvatix.Insights.History.WeeklyReport.InsightsHistoryWeeklyReportActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.start.MainActivity;
import info.cyvatix.cyvatix.survey.AlarmReceiverWeeklyReport;
import info.cyvatix.cyvatix.survey.SurveyEntryDialog;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * One helper per test instance, opened on the application context and released by close after
   * each test.
   */
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);

  @After
  public void close() {
    db.close();
  }

  static void waitFor(BooleanSupplier done) {
    AppState.waitUntil(done);
  }

  private void survey(long ts, int value) {
    String d = String.valueOf(ts);
    // For 20240304120000 the date column becomes 2024-03-04; the time column is 12-00-00 whatever
    // ts holds.
    db.insertSurvey(ts, d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8), "12-00-00", "userprompt", 0);
    db.insertScaleOrder(ts, Arrays.asList(new AbstractMap.SimpleEntry<>("sad_happy", value)), 0);
    db.updateSurveyEnd(ts, "2024-01-01", "12-01-00", true, 0);
  }

  /** Opens MainActivity and follows the drawer item into its screen. */
  static <T extends Activity> T openFromDrawer(int item, Class<T> screen) {
    AppState.pinSetAndUnlocked("1234");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Idles after setup so MainActivity's posted work runs before the drawer item is used.
    shadowOf(Looper.getMainLooper()).idle();
    ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
    Intent next = shadowOf(main).getNextStartedActivity();
    // Fails early if the drawer item started a screen other than the one the caller expects.
    assertEquals(screen.getName(), next.getComponent().getClassName());
    T a = Robolectric.buildActivity(screen, next).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return a;
  }

  @Test
  public void historyChartDrawsTheLastMonthsAnswers() {
    // Yesterday in epoch seconds; the two surveys an hour apart are the two chart entries counted
    // below.
    long yesterday = System.currentTimeMillis() / 1000 - 86400;
    survey(AppUtils.epochSecondsToDateTime(yesterday), 70);
    survey(AppUtils.epochSecondsToDateTime(yesterday + 3600), 40);
    InsightsHistoryActivity h = openFromDrawer(R.id.nav_history, InsightsHistoryActivity.class);
    CombinedChart chart = h.findViewById(R.id.chart_insights_history);
    waitFor(() -> chart.getData() != null);
    assertEquals(2, chart.getData().getEntryCount());
  }

  @Test
  public void historyChartDrawsWithEveryScaleSwitchedOff() {
    // Three groups of 60 zeros switch off every standard, extra and custom scale; the test passes
    // once the chart has any data at all.
    HashMap<String, int[]> none = new HashMap<>();
    for (int group : new int[]{R.string.scales_standard, R.string.scales_extra, R.string.scales_custom}) {
      none.put(context.getString(group), new int[60]);
    }
    db.updateSelectedScales(none, 0);
    InsightsHistoryActivity h = openFromDrawer(R.id.nav_history, InsightsHistoryActivity.class);
    CombinedChart chart = h.findViewById(R.id.chart_insights_history);
    waitFor(() -> chart.getData() != null);
  }

  @Test
  public void chartEntryDialogShowsTheSurveyAndShowsItAgainWhenRecreated() {
    long seconds = System.currentTimeMillis() / 1000 - 86400;
    survey(AppUtils.epochSecondsToDateTime(seconds), 70);
    db.setSurveyNotes(AppUtils.epochSecondsToDateTime(seconds), "a long walk", 0);
    // A second controller is built from the intent the drawer produced, so that recreate can be
    // called on it.
    ActivityController<InsightsHistoryActivity> screen = Robolectric.buildActivity(InsightsHistoryActivity.class,
        openFromDrawer(R.id.nav_history, InsightsHistoryActivity.class).getIntent()).setup();
    // the chart's Show action opens the entry by the survey's time in seconds
    new SurveyEntryDialog((int) seconds).show(screen.get().getSupportFragmentManager().findFragmentByTag("f0")
        .getChildFragmentManager(), "ShowSurveyEntry");
    // Round 0 checks the dialog as shown; round 1 first recreates the activity and expects the
    // dialog back with its notes.
    for (int round = 0; round < 2; round++) {
      if (round == 1) screen.recreate();
      shadowOf(Looper.getMainLooper()).idle();
      // Looked up again each round, since recreation replaces both the page fragment and the
      // dialog.
      SurveyEntryDialog entry = (SurveyEntryDialog) screen.get().getSupportFragmentManager().findFragmentByTag("f0")
          .getChildFragmentManager().findFragmentByTag("ShowSurveyEntry");
      assertEquals("a long walk", ((TextView) entry.getDialog().findViewById(R.id.tv_surveyentry_notes)).getText().toString());
    }
  }

  @Test
  public void weeklyReportOpensFromTheHistoryList() {
    survey(20240304120000L, 70); // week 10 of 2024
    survey(20240318120000L, 40); // week 12
    db.insertEvent("Party", "cake", "#607D8B", 0);
    // The event time is on 19 March, in week 12, the report opened below.
    db.insertLatestEventTime(20240319180000L, 0);
    InsightsHistoryActivity h = openFromDrawer(R.id.nav_history, InsightsHistoryActivity.class);
    ((ViewPager2) h.findViewById(R.id.vp_insights_history)).setCurrentItem(2, false);
    waitFor(() -> {
      RecyclerView l = h.findViewById(R.id.rv_insights_history_weekly_reports_list);
      return l != null && l.getAdapter() != null;
    });
    RecyclerView list = h.findViewById(R.id.rv_insights_history_weekly_reports_list);
    // Three rows, weeks 12, 11 and 10 from index 0 down, including the empty week between the two
    // surveys.
    assertEquals(3, list.getAdapter().getItemCount());
    // Measured and laid out so that getChildAt returns rows to click.
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);

    list.getChildAt(1).performClick(); // week 11: nothing recorded
    assertEquals(String.format(context.getString(R.string.no_data_in_week), 11, 2024), ShadowToast.getTextOfLatestToast());
    // An empty week only shows a toast; no report is started.
    assertNull(shadowOf(h).getNextStartedActivity());

    list.getChildAt(0).performClick();
    Intent next = shadowOf(h).getNextStartedActivity();
    assertEquals(12, next.getIntExtra("CONST_ARG_WEEK", 0));
    InsightsHistoryWeeklyReportActivity r = Robolectric.buildActivity(InsightsHistoryWeeklyReportActivity.class, next).setup().get();
    // The progress indicator leaving VISIBLE marks the report as loaded.
    waitFor(() -> r.findViewById(R.id.pi_insights_history_weekly_report).getVisibility() != View.VISIBLE);
    RecyclerView scales = r.findViewById(R.id.rv_insights_history_weekly_report_scales);
    assertTrue(scales.getAdapter().getItemCount() > 0);
    ExpandableListView events = r.findViewById(R.id.xlv_insights_history_weekly_report_event);
    // The single Party time in week 12 is the only child of event group 0.
    assertEquals(1, events.getExpandableListAdapter().getChildrenCount(0));
  }

  @Test
  public void weeklyReportHeadersShowTheirOwnGroupOnARecycledView() {
    for (int i = 0; i < 2; i++) { // groups 0 Party, 1 Trip in week 12 of 2024
      String name = i == 0 ? "Party" : "Trip";
      db.insertEvent(name, "cake", "#607D8B", 0);
      // Event times are one second apart, both on 19 March 2024; each event also gets a period
      // from 08:00 on the 19th to 08:00 on the 20th.
      db.insertLatestEventTime(20240319180000L + i, 0);
      PeriodEpisode e = new PeriodEpisode();
      e.setStartTime(AppUtils.dateTimeToEpochSeconds(20240319080000L));
      e.setEndTime(AppUtils.dateTimeToEpochSeconds(20240320080000L));
      db.insertPeriod(name, "work", "#607D8B", new ArrayList<>(Arrays.asList(e)), 0);
    }
    AppState.pinSetAndUnlocked("1234");
    // The report is opened directly with year and week extras, not through the history list.
    Intent week = new Intent(context, InsightsHistoryWeeklyReportActivity.class)
        .putExtra("CONST_ARG_YEAR", 2024).putExtra("CONST_ARG_WEEK", 12);
    InsightsHistoryWeeklyReportActivity r = Robolectric.buildActivity(InsightsHistoryWeeklyReportActivity.class, week).setup().get();
    int[][] lists = {{R.id.xlv_insights_history_weekly_report_event, R.id.tv_weekly_report_event_label},
        {R.id.xlv_insights_history_weekly_report_period, R.id.tv_weekly_report_period_label}};
    for (int[] l : lists) {
      ExpandableListView list = r.findViewById(l[0]);
      waitFor(() -> list.getExpandableListAdapter() != null);
      ExpandableListAdapter a = list.getExpandableListAdapter();
      // group 1's header, asked for with group 0's header view to reuse
      View header = a.getGroupView(1, false, a.getGroupView(0, false, null, list), list);
      // Passing group 0's view for reuse checks that the adapter rebinds the label instead of
      // keeping Party.
      assertEquals("Trip", ((TextView) header.findViewById(l[1])).getText().toString());
    }
  }

  @Test
  public void weeklyReportAlarmNotifiesOnlyAfterARecentSurveyAndWhenSwitchedOn() {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // With no surveys yet, the alarm posts nothing.
    new AlarmReceiverWeeklyReport().onReceive(context, new Intent());
    assertEquals(0, shadowOf(manager).size());

    long weekAgo = System.currentTimeMillis() / 1000 - 7 * 86400;
    // A survey seven days minus one hour ago; with the preference switched off the alarm still
    // posts nothing.
    survey(AppUtils.epochSecondsToDateTime(weekAgo + 3600), 60);
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean(context.getString(R.string.pref_key_weekly_report), false).commit();
    new AlarmReceiverWeeklyReport().onReceive(context, new Intent());
    assertEquals(0, shadowOf(manager).size());

    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putBoolean(context.getString(R.string.pref_key_weekly_report), true).commit();
    new AlarmReceiverWeeklyReport().onReceive(context, new Intent());
    // The notification is looked up by this fixed id, and its content intent must open the weekly
    // report.
    Notification n = shadowOf(manager).getNotification(10281980);
    Intent report = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(InsightsHistoryWeeklyReportActivity.class.getName(), report.getComponent().getClassName());
    // Week and year are those of the time seven days ago, as DateUtils computes them.
    assertEquals(DateUtils.weekOfYear(weekAgo), report.getIntExtra("CONST_ARG_WEEK", 0));
    assertEquals(DateUtils.weekYear(weekAgo), report.getIntExtra("CONST_ARG_YEAR", 0));
  }

  @Test
  public void backFromAReportOpenedByItsNotificationOpensTheHistoryAndCloses() {
    AppState.pinSetAndUnlocked("1234");
    Intent tapped = new Intent(context, InsightsHistoryWeeklyReportActivity.class).putExtra("CONST_ARG_YEAR", 2024)
        .putExtra("CONST_ARG_WEEK", 12).putExtra("CONST_STARTED_FROM_NOTIFICATION", true);
    InsightsHistoryWeeklyReportActivity r = Robolectric.buildActivity(InsightsHistoryWeeklyReportActivity.class, tapped).setup().get();
    // Back from a report started with CONST_STARTED_FROM_NOTIFICATION must start the history
    // screen and finish the report.
    r.onBackPressed();
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(InsightsHistoryActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(r.isFinishing());
  }
}
