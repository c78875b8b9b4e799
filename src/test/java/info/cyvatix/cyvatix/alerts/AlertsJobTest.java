/*
 * Tests alerts: adding and archiving on the alert screen, the background worker's decision to
 * notify, the how-it-happened chart, and the database's checkAlert for changes that must not fire.
 * Tests seed eight surveys in which one scale falls from one level to another over about two
 * weeks, store an alert with a chosen last-check time, and call AlertsWorker.doWork directly on
 * the test thread. Waits go through AppState.waitUntilAdvancing.
 */
package info.cyvatix.cyvatix.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.Data;
import androidx.work.WorkerParameters;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CombinedData;
import com.google.android.material.navigation.NavigationView;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.start.MainActivity;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlertsJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);
  private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
  /**
   * Tests use whichever scale the averages map lists first; the quiet test also takes the second
   * key, so the map must hold at least two.
   */
  private final String scale = (String) db.getScaleAverages(0).keySet().iterator().next();
  /**
   * Fixed when the instance is built and shared by the survey and alert times of one test.
   */
  private final long now = System.currentTimeMillis() / 1000;

  private static void waitFor(BooleanSupplier done) {
    AppState.waitUntilAdvancing(done);
  }

  private Alert stored() {
    // The first current alert; each test that reads it keeps a single alert stored.
    return (Alert) db.getAlerts(0).get(0);
  }

  private static AlertActivity openAlerts() {
    // The unlock happens here, so every test that opens the screen gets it.
    AppState.pinSetAndUnlocked("1234");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_alerts, 0);
    Intent next = shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(AlertActivity.class, next).setup().get();
  }

  @Test
  public void alertAddedOnTheAlertScreenIsStoredSwitchedOnAndCanBeArchived() {
    AlertActivity activity = openAlerts();
    View fab = activity.findViewById(R.id.fab_alerts_current);
    waitFor(() -> fab.getVisibility() == View.VISIBLE);
    fab.performClick();
    RecyclerView list = activity.findViewById(R.id.rv_alerts_current);
    waitFor(() -> list.getChildCount() == 1);
    list.getChildAt(0).findViewById(R.id.btn_alert_save).performClick();
    // The save is done once the row exists and carries a start time.
    waitFor(() -> db.getAlerts(0).size() == 1 && stored().getStartTime() != null);

    // The first scale's label and color are what the new alert keeps as subtitle and notes.
    HashMap first = (HashMap) db.getScaleAverages(0).get(scale);
    assertEquals(scale, stored().getName());
    assertEquals(first.get("label"), stored().getSubtitle());
    assertEquals(first.get("color"), stored().getNotes());
    assertTrue(stored().isActive());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(first.get("label"), ((TextView) list.getChildAt(0).findViewById(R.id.tv_alert_scale)).getText().toString());
    // Current alerts hide their restore button.
    assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btn_alert_restore).getVisibility());

    list.getChildAt(0).findViewById(R.id.btn_alert_archive).performClick();
    waitFor(() -> db.getAlerts(0).isEmpty());
    assertEquals(1, db.getArchivedAlerts(0).size());
    ((ViewPager2) activity.findViewById(R.id.vp_alert)).setCurrentItem(1, false);
    // The archived list exists only once page 1 has been built, hence the null check.
    waitFor(() -> activity.findViewById(R.id.rv_alerts_archived) != null
        && ((RecyclerView) activity.findViewById(R.id.rv_alerts_archived)).getChildCount() == 1);
  }

  private void surveysWithAFall(String scale, int from, int to) {
    for (int i = 0; i < 8; i++) {
      // The integer product i*3/2 gives days back of 13, 12, 10, 9, 7, 6, 4, 3 for i from 0 to 7;
      // adding i*60 seconds keeps each timestamp distinct, e.g. i=4 lands 7 days back plus 240
      // seconds plus to.
      long ts = AppUtils.epochSecondsToDateTime(now - (13 - i * 3 / 2) * 86400L + i * 60 + to);
      db.insertSurvey(ts, "d", "t", "userprompt", 0);
      // The first four surveys, 13 to 9 days back, hold from; the last four, 7 to 3 days back,
      // hold to.
      db.insertScaleOrder(ts, Arrays.asList(new AbstractMap.SimpleEntry<>(scale, i < 4 ? from : to)), 0);
    }
  }

  /**
   * Start and end both hold lastChecked; the worker later replaces the start with the time it
   * runs.
   */
  private void storeAlert(long lastChecked) {
    Alert alert = new Alert();
    alert.setName(scale);
    alert.setSubtitle("a scale");
    alert.setNotes("#263238");
    alert.setStartTime(lastChecked);
    alert.setEndTime(lastChecked);
    db.insertAlert(alert);
  }

  private void runWorker() {
    // Hand-built parameters with empty input and no executors, so doWork runs synchronously
    // outside WorkManager.
    WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
        new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null);
    new AlertsWorker(context, params).doWork();
  }

  @Test
  public void workerNotifiesADueAlertWhoseScaleFellAndTheNotificationShowsHowItHappened() {
    surveysWithAFall(scale, 80, 40);
    // Last checked eight days ago, with the fall from 80 to 40 inside the surveyed range.
    storeAlert(now - 8 * 86400);
    RecyclerView list = openAlerts().findViewById(R.id.rv_alerts_current);
    waitFor(() -> list.getChildCount() == 1);
    View on = list.getChildAt(0).findViewById(R.id.switch_alert_on_off);
    on.performClick(); // switched off on its card
    waitFor(() -> !stored().isActive());
    runWorker();
    // While the alert is switched off, the worker posts nothing.
    assertEquals(0, shadowOf(notifications).size());
    on.performClick();
    waitFor(() -> stored().isActive());
    long due = System.currentTimeMillis() / 1000; // the worker stamps the alert with the time it runs
    runWorker();

    assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    // The 5-second delta covers the gap between this clock read and the worker's own.
    assertEquals(due, (long) stored().getStartTime(), 5.0);
    // The stored level is the fallen value 40.
    assertEquals(40, stored().getCurrentLevel());
    Notification n = shadowOf(notifications).getAllNotifications().get(0);
    // The notification's content intent is the one that opens the how-it-happened screen.
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    AlertsHowItHappenedActivity how = Robolectric.buildActivity(AlertsHowItHappenedActivity.class, open).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("a scale", ((TextView) how.findViewById(R.id.tv_alert_hih_scale)).getText().toString());
    CombinedChart chart = how.findViewById(R.id.chart_alert_hih);
    waitFor(() -> chart.getData() != null);
    // All eight seeded surveys appear as chart entries.
    assertEquals(8, chart.getData().getEntryCount());
  }

  private ActivityController<AlertsHowItHappenedActivity> openHowItHappened(Alert alert) {
    Intent open = new Intent(context, AlertsHowItHappenedActivity.class).putExtra("CONST_EXTRA_ALERT", alert);
    return Robolectric.buildActivity(AlertsHowItHappenedActivity.class, open).setup();
  }

  @Test
  public void aSecondHowItHappenedScreenLeavesTheFirstScreensChartOnItsOwnAlert() {
    surveysWithAFall(scale, 80, 40);
    storeAlert(now);
    ActivityController<AlertsHowItHappenedActivity> first = openHowItHappened(stored());
    CombinedChart chart = first.get().findViewById(R.id.chart_alert_hih);
    // Waits for the first screen to chart its eight surveys.
    waitFor(() -> chart.getData() != null && chart.getData().getEntryCount() == 8);
    Alert older = stored(); // a second alert, due 60 days ago, when there were no surveys
    older.setStartTime(now - 60 * 86400L);
    older.setSubtitle("an older alert");
    // The second screen's alert points at a time with no surveys.
    openHowItHappened(older);
    shadowOf(Looper.getMainLooper()).idle();

    CombinedData before = chart.getData();
    first.get().findViewById(R.id.cb_alert_hih_sleep).performClick(); // the first screen queries again
    waitFor(() -> chart.getData() != null && chart.getData() != before);
    // The first screen still charts its own eight surveys after its new query.
    assertEquals(8, chart.getData().getEntryCount());
  }

  @Test
  public void workerStaysQuietForAnAlertNotYetDueOrAChangeTooSmallOrTheOtherWay() {
    surveysWithAFall(scale, 80, 40);
    // Last checked two days ago, the alert gets no notification.
    storeAlert(now - 2 * 86400);
    runWorker();
    assertEquals(0, shadowOf(notifications).size());

    Alert small = new Alert();
    small.setDuration(Alert.AlertDuration.ONE_WEEK);
    small.setSize(Alert.AlertSize.LARGE);
    String other = (String) db.getScaleAverages(0).keySet().toArray()[1];
    // The other scale falls only from 80 to 65.
    surveysWithAFall(other, 80, 65);
    small.setName(other);
    // A one-week alert expecting a large change does not fire for that smaller fall.
    assertFalse(db.checkAlert(small, now, 0));
    small.setName(scale);
    small.setDirection(Alert.AlertDirection.INCREASE);
    small.setSize(Alert.AlertSize.SMALL);
    // On the scale that fell from 80 to 40, an alert set for a small increase does not fire
    // either.
    assertFalse(db.checkAlert(small, now, 0));
  }
}
