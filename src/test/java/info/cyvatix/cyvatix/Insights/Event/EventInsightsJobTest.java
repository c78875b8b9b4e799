/*
 * Drives the event insights as a user would: each test unlocks a PIN, seeds events, event times
 * and surveys through MoodDatabaseHelper, opens MainActivity, follows its drawer's events item,
 * and builds InsightsEventActivity from the intent that item started. Data reaches the views in
 * the background, so checks on loaded data wait with waitFor. After each click or page change the
 * main looper is idled so that posted fragment transactions run. The tests cover the event list's
 * period counts, the occasions page, the survey entry dialog across recreation, and a search
 * filter across a reload.
 */
package info.cyvatix.cyvatix.Insights.Event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.database.MoodDatabaseHelper;
import com.google.android.material.navigation.NavigationView;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.start.MainActivity;
import insights.InsightsEventFragment;
import insights.SurveyEntryDialog;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventInsightsJobTest {

  /**
   * All waiting in this class goes through AppState.waitUntil, so any change to how it polls
   * affects every condition below.
   */
  static void waitFor(BooleanSupplier done) {
    AppState.waitUntil(done);
  }

  @Test
  public void eventListOpensTheOccasionsOfAnEvent() {
    AppState.pinSetAndUnlocked("1234");
    MoodDatabaseHelper db = new MoodDatabaseHelper(RuntimeEnvironment.getApplication());
    db.insertEvent("Exam", "school", "#112233", 0);
    // Datetimes here are longs laid out as yyyyMMddHHmmss, so dividing by 1000000 and multiplying
    // back clears the time of day: five days ago at 14:35:10 becomes that day at 00:00:00.
    long day = app.util.AppUtils.dateToLong(new java.util.Date(System.currentTimeMillis() - 5 * 86400000L)) / 1000000 * 1000000;
    // Two occasions: day + 100000 is 10:00:00 five days ago, and day + 2000000 adds two to the day
    // digits.
    db.insertEventTime(day + 100000, 1, 0);
    db.insertEventTime(day + 2000000, 1, 0);
    for (long daysAgo : new long[]{40, 100}) { // counted in the 3 m column, in neither
      db.insertEventTime(app.util.AppUtils.dateToLong(new java.util.Date(System.currentTimeMillis() - daysAgo * 86400000L)), 1, 0);
    }
    // One survey a day, 5 - d days back for d = -3..3 (eight down to two days ago), each at
    // 12:00:00 via + 120000; d = 0 is the day of the first occasion.
    for (int d = -3; d <= 3; d++) {
      long ts = app.util.AppUtils.dateToLong(new java.util.Date(System.currentTimeMillis() - (5 - d) * 86400000L)) / 1000000 * 1000000 + 120000;
      db.insertSurvey(ts, "d", "t", "userprompt", 0);
      // sad_happy is 70 on the three days before that day and 30 on it and after.
      db.insertScaleOrder(ts, java.util.Arrays.asList(new java.util.AbstractMap.SimpleEntry<>("sad_happy", d < 0 ? 70 : 30)), 0);
    }

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_events, 0);
    // Robolectric only records the started intent, so InsightsEventActivity is built by hand from
    // it.
    Intent next = shadowOf(main).getNextStartedActivity();
    InsightsEventActivity activity = Robolectric.buildActivity(InsightsEventActivity.class, next).setup().get();
    RecyclerView list = activity.findViewById(R.id.rv_events);
    waitFor(() -> list.getAdapter().getItemCount() == 1);
    // A RecyclerView creates no child rows until it is measured and laid out, so without this
    // getChildAt(0) would return null.
    list.measure(0, 0); list.layout(0, 0, 1000, 2000);
    assertEquals("Exam", ((TextView) list.getChildAt(0).findViewById(R.id.tv_event_label)).getText().toString());
    // The details text separates its columns with runs of em spaces (U+2003); columns 1 and 2 are
    // the counts compared below.
    String[] columns = ((TextView) list.getChildAt(0).findViewById(R.id.tv_event_details)).getText().toString().split("\u2003+");
    // Of the times 5, 3, 40 and 100 days ago, three fall in the last three months and two in the
    // last month; the actual text is rebuilt in the expected string's shape.
    assertEquals("3 m: 3, 1 m: 2", "3 m: " + columns[1] + ", 1 m: " + columns[2]);
    list.getChildAt(0).performClick();
    // Runs the fragment transaction the click posted, so the nexus fragment can be found by its
    // tag.
    shadowOf(Looper.getMainLooper()).idle();
    InsightsEventFragment nexus = (InsightsEventFragment) activity.getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_EVENT_NEXUS_FRAGMENT");
    ViewPager pager = nexus.getView().findViewById(R.id.vp_insights_event);
    TextView legend = nexus.getView().findViewById(R.id.tv_insights_event_ba_legend);
    // Waits for the first page's legend to fill before paging on.
    waitFor(() -> legend.getText().length() > 0);
    // Pages one step at a time, idling after each, to reach the occasions page at index 2.
    pager.setCurrentItem(1);
    shadowOf(Looper.getMainLooper()).idle();
    pager.setCurrentItem(2);
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView occasions = nexus.getView().findViewById(R.id.rv_occasions);
    // The adapter is set asynchronously, so it is null-checked first; one row per event time, all
    // four inserted above.
    waitFor(() -> occasions.getAdapter() != null && occasions.getAdapter().getItemCount() == 4);
  }

  @Test
  public void tappedOccasionShowsItsSurveyEntryWhichClosesWhenTheScreenIsRecreated() {
    AppState.pinSetAndUnlocked("1234");
    MoodDatabaseHelper db = new MoodDatabaseHelper(RuntimeEnvironment.getApplication());
    db.insertEvent("Exam", "school", "#112233", 0);
    // The survey with notes and the single event time share one timestamp, so that occasion's
    // entry is this survey.
    long ts = app.util.AppUtils.nowAsDateTime();
    db.insertSurvey(ts, "d", "t", "userprompt", 0);
    db.setSurveyNotes(ts, "before the exam", 0);
    db.insertEventTime(ts, 1, 0);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_events, 0);
    ActivityController<InsightsEventActivity> screen =
        Robolectric.buildActivity(InsightsEventActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    RecyclerView list = screen.get().findViewById(R.id.rv_events);
    waitFor(() -> list.getAdapter().getItemCount() == 1);
    list.measure(0, 0); list.layout(0, 0, 1000, 2000);
    list.getChildAt(0).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((ViewPager) screen.get().findViewById(R.id.vp_insights_event)).setCurrentItem(2);
    shadowOf(Looper.getMainLooper()).idle();
    RecyclerView occasions = screen.get().findViewById(R.id.rv_occasions);
    waitFor(() -> occasions.getAdapter() != null && occasions.getAdapter().getItemCount() == 1);
    occasions.measure(0, 0); occasions.layout(0, 0, 1000, 2000);
    occasions.getChildAt(0).performClick();
    // The dialog lives in the child fragment manager of the nexus fragment's page 2, not in the
    // activity's manager.
    waitFor(() -> pages(screen.get()).get(2).getChildFragmentManager().findFragmentByTag("CONST_TAG_OCCASION_DIALOG_FRAGMENT") != null);
    SurveyEntryDialog entry = (SurveyEntryDialog) pages(screen.get()).get(2).getChildFragmentManager().findFragmentByTag("CONST_TAG_OCCASION_DIALOG_FRAGMENT");
    assertEquals("before the exam", ((TextView) entry.getDialog().findViewById(R.id.tv_surveyentry_notes)).getText().toString());

    // as on rotation: the entry comes back without its data, and closes
    InsightsEventActivity again = screen.recreate().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(pages(again).get(2).getChildFragmentManager().findFragmentByTag("CONST_TAG_OCCASION_DIALOG_FRAGMENT"));
  }

  /**
   * The nexus fragment is looked up again on each call because recreation replaces it; callers
   * index the returned list by page position.
   */
  private static List<Fragment> pages(InsightsEventActivity a) {
    return a.getSupportFragmentManager().findFragmentByTag("CONST_TAG_INSIGHTS_EVENT_NEXUS_FRAGMENT").getChildFragmentManager().getFragments();
  }

  /**
   * After a search filters the list to nothing and the data reloads, clearing the query must show
   * the single event once, not twice.
   */
  @Test
  public void searchThenReloadShowsNoDuplicates() {
    AppState.pinSetAndUnlocked("1234");
    new MoodDatabaseHelper(RuntimeEnvironment.getApplication()).insertEvent("Exam", "school", "#112233", 0);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_events, 0);
    org.robolectric.android.controller.ActivityController<InsightsEventActivity> screen =
        Robolectric.buildActivity(InsightsEventActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    RecyclerView list = screen.get().findViewById(R.id.rv_events);
    waitFor(() -> list.getAdapter().getItemCount() == 1);
    androidx.appcompat.widget.Toolbar toolbar = screen.get().findViewById(R.id.toolbar);
    androidx.appcompat.widget.SearchView search =
        (androidx.appcompat.widget.SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
    // With submit false and no wait before the check, the filter applies as the query text
    // changes.
    search.setQuery("zzz", false);
    assertEquals(0, list.getAdapter().getItemCount());
    main.recordChange(); // another screen changed data, so the list reloads on resume
    // Resuming after recordChange triggers the reload that the wait below expects.
    screen.pause().resume();
    waitFor(() -> list.getAdapter().getItemCount() == 1);
    search.setQuery("", false);
    assertEquals(1, list.getAdapter().getItemCount());
  }
}
