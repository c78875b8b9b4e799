/*
 * Robolectric tests that drive the period insights screens the way a user reaches them, checking
 * what the screens show against rows seeded through MoodDatabaseHelper. Each test seeds periods
 * with the period helper. It then reaches InsightsPeriodActivity through MainActivity's navigation
 * drawer, and uses listed to wait for a RecyclerView to load and lay out before reading or
 * clicking its rows. The episode report is either reached by clicking through the period list, or
 * started directly with the start, end and label extras. One database helper serves every helper
 * within a test and is closed after each test.
 */
package info.cyvatix.cyvatix.Insights.Period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.database.MoodDatabaseHelper;
import app.period.PeriodEpisode;
import app.util.AppUtils;
import com.google.android.material.navigation.NavigationView;
import info.cyvatix.cyvatix.Insights.Period.EpisodeReport.InsightsPeriodEpisodeReportActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.start.MainActivity;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PeriodInsightsJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);
  /**
   * The bounds of the seeded episode, converted from the digit form used throughout these tests to
   * the epoch seconds that the report intent later carries.
   */
  private final long start = AppUtils.dateTimeToEpochSeconds(20240304080000L);
  private final long end = AppUtils.dateTimeToEpochSeconds(20240308180000L);

  @After
  public void close() {
    db.close();
  }

  /**
   * All waiting goes through AppState.waitUntil, so every test polls background loading the same
   * way.
   */
  static void waitFor(BooleanSupplier done) {
    AppState.waitUntil(done);
  }

  /**
   * Polls until the list exists, has an adapter and holds exactly rows items, so a list still
   * loading or holding stale rows is not read. Only then does it look the view up again, because
   * the view may appear only once loading is done.
   */
  private static RecyclerView listed(View root, int id, int rows) {
    waitFor(() -> {
      RecyclerView l = root.findViewById(id);
      return l != null && l.getAdapter() != null && l.getAdapter().getItemCount() == rows;
    });
    RecyclerView list = root.findViewById(id);
    // Without a measure and layout pass the RecyclerView creates no child views, and getChildAt
    // would return null.
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
    return list;
  }

  /**
   * A null from gives a period with no episodes at all; a non-null from with a null to gives one
   * episode with no end, used for the ongoing case.
   */
  private void period(String name, Long from, Long to) {
    ArrayList<PeriodEpisode> episodes = new ArrayList<>();
    if (from != null) {
      PeriodEpisode e = new PeriodEpisode();
      e.setStartTime(from);
      e.setEndTime(to);
      episodes.add(e);
    }
    db.insertPeriod(name, "work", "#607D8B", episodes, 0);
  }

  /**
   * Idling the main looper lets MainActivity finish its pending setup before the drawer item is
   * fired. The insights activity is then built from the intent MainActivity actually started, so
   * that intent is part of what is tested.
   */
  private InsightsPeriodActivity openFromDrawer() {
    AppState.pinSetAndUnlocked("1234");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_periods, 0);
    return Robolectric.buildActivity(InsightsPeriodActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
  }

  @Test
  public void episodeReportOpensFromThePeriodList() {
    period("Work", start, end);
    // In the same digit form as the episode bounds, and falling between start and end, so the
    // survey lands inside the seeded episode.
    long ts = 20240305120000L;
    db.insertSurvey(ts, "2024-03-05", "12-00-00", "userprompt", 0);
    db.insertScaleOrder(ts, Arrays.asList(new AbstractMap.SimpleEntry<>("sad_happy", 70)), 0);
    db.updateSurveyEnd(ts, "2024-03-05", "12-01-00", true, 0);

    InsightsPeriodActivity a = openFromDrawer();
    RecyclerView periods = listed(a.getWindow().getDecorView(), R.id.rv_periods, 1);
    assertEquals("Work", ((TextView) periods.getChildAt(0).findViewById(R.id.tv_period_label)).getText().toString());
    // Idling lets the click's pending work run before the pager and its episode list are looked
    // up.
    periods.getChildAt(0).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((ViewPager2) a.findViewById(R.id.vp_insights_period)).setCurrentItem(1, false);
    RecyclerView episodes = listed(a.getWindow().getDecorView(), R.id.rv_episodes, 1);
    episodes.getChildAt(0).performClick();

    // The shadow records the intent the episode row started. A default of 0 makes a missing extra
    // fail the comparison with start or end.
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(start, next.getLongExtra("CONST_ARG_START", 0));
    assertEquals(end, next.getLongExtra("CONST_ARG_END", 0));
    InsightsPeriodEpisodeReportActivity r = Robolectric.buildActivity(InsightsPeriodEpisodeReportActivity.class, next).setup().get();
    // The report's progress indicator leaving the visible state is taken as the end of loading,
    // before the scale list is read.
    waitFor(() -> r.findViewById(R.id.pi_insights_period_episode_report).getVisibility() != View.VISIBLE);
    RecyclerView scales = r.findViewById(R.id.rv_insights_period_episode_report_scales);
    assertTrue(scales.getAdapter().getItemCount() > 0);
  }

  @Test
  public void episodeReportEventHeadersShowTheirOwnGroupOnARecycledView() {
    period("Work", start, end);
    for (int i = 0; i < 2; i++) { // groups 0 Party, 1 Trip within the episode
      db.insertEvent(i == 0 ? "Party" : "Trip", "cake", "#607D8B", 0);
      // Each event gets its latest time one second apart, inside the episode window, so both
      // groups belong to the report.
      db.insertLatestEventTime(20240305180000L + i, 0);
    }
    AppState.pinSetAndUnlocked("1234");
    Intent episode = new Intent(context, InsightsPeriodEpisodeReportActivity.class)
        .putExtra("CONST_ARG_START", start).putExtra("CONST_ARG_END", end).putExtra("CONST_ARG_LABEL", "Work");
    InsightsPeriodEpisodeReportActivity r = Robolectric.buildActivity(InsightsPeriodEpisodeReportActivity.class, episode).setup().get();
    ExpandableListView list = r.findViewById(R.id.xlv_insights_period_episode_report_event);
    waitFor(() -> list.getExpandableListAdapter() != null);
    // Passing group 0's header as the view to reuse makes the adapter rebind it, so a header that
    // kept group 0's label would show Party instead of Trip.
    ExpandableListAdapter a = list.getExpandableListAdapter();
    // group 1's header, asked for with group 0's header view to reuse
    View header = a.getGroupView(1, false, a.getGroupView(0, false, null, list), list);
    assertEquals("Trip", ((TextView) header.findViewById(R.id.tv_weekly_report_event_label)).getText().toString());
  }

  @Test
  public void periodListTellsNeverOngoingAndEnded() {
    // Three periods, one per case: an ended episode, an episode with no end, and no episode. The
    // rows are read back at positions 0, 1 and 2.
    period("A ended", start, end);
    period("B going on", start, null);
    period("C never", null, null);
    InsightsPeriodActivity a = openFromDrawer();
    RecyclerView periods = listed(a.getWindow().getDecorView(), R.id.rv_periods, 3);
    String ended = ((TextView) periods.getChildAt(0).findViewById(R.id.tv_period_details)).getText().toString();
    String ongoing = ((TextView) periods.getChildAt(1).findViewById(R.id.tv_period_details)).getText().toString();
    String never = ((TextView) periods.getChildAt(2).findViewById(R.id.tv_period_details)).getText().toString();
    // The en dash separates an episode's start from its end, so the ended row contains one and
    // must differ from the ongoing row.
    assertTrue(ended, ended.contains("\u2013") && !ended.equals(ongoing));
    // Both episodes begin at start, so the ongoing text must begin with the ended text's part
    // before the dash.
    assertTrue(ongoing, ongoing.startsWith(ended.substring(0, ended.indexOf('\u2013'))));
    assertTrue(never, !never.contains("\u2013"));
  }

  @Test
  public void orderByLastEpisodeStaysWhenTheListComesBack() {
    period("A old", start, end);
    // 86400 seconds is one day, so B's episode lies 30 days after A's and is the later one.
    period("B new", start + 86400 * 30, end + 86400 * 30);
    InsightsPeriodActivity a = openFromDrawer();
    listed(a.getWindow().getDecorView(), R.id.rv_periods, 2);
    // Pressing the order-by-last button must put B first once the list reloads with the same two
    // rows.
    a.findViewById(R.id.btn_insights_period_list_last).performClick();
    RecyclerView periods = listed(a.getWindow().getDecorView(), R.id.rv_periods, 2);
    assertEquals("B new", ((TextView) periods.getChildAt(0).findViewById(R.id.tv_period_label)).getText().toString());
    periods.getChildAt(0).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    // a period begun meanwhile; back on the list, all three keep the order by last episode
    period("C newest", start + 86400 * 60, null);
    // Popping the back stack returns from the period's detail to the list, which reloads with C
    // included. C's unended episode begins 60 days after start, the latest of the three, so it
    // must lead, with B second.
    a.getSupportFragmentManager().popBackStack();
    shadowOf(Looper.getMainLooper()).idle();
    periods = listed(a.getWindow().getDecorView(), R.id.rv_periods, 3);
    assertEquals("C newest", ((TextView) periods.getChildAt(0).findViewById(R.id.tv_period_label)).getText().toString());
    assertEquals("B new", ((TextView) periods.getChildAt(1).findViewById(R.id.tv_period_label)).getText().toString());
  }
}
