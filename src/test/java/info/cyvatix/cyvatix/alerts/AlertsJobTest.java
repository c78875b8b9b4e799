package info.cyvatix.cyvatix.alerts;

import static org.junit.Assert.assertEquals;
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
import androidx.work.Data;
import androidx.work.WorkerParameters;
import app.database.MoodDatabaseHelper;
import com.google.android.material.navigation.NavigationView;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.start.MainActivity;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertsJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);

  static void waitFor(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.yield();
    }
  }

  @Test
  public void alertAddedOnTheAlertScreenIsStored() {
    AppState.pinSetAndUnlocked("1234");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_alerts, 0);
    Intent next = shadowOf(main).getNextStartedActivity();
    AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, next).setup().get();
    View fab = activity.findViewById(R.id.fab_alerts_current);
    waitFor(() -> fab.getVisibility() == View.VISIBLE);
    fab.performClick();
    RecyclerView list = activity.findViewById(R.id.rv_alerts_current);
    waitFor(() -> list.getChildCount() == 1);
    list.getChildAt(0).findViewById(R.id.btn_alert_save).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, db.getAlerts(0).size());
    Alert stored = (Alert) db.getAlerts(0).get(0);
    System.out.println("STORED " + stored.getName() + " " + stored.getSubtitle() + " " + stored.getNotes() + " " + stored.isActive());
  }

  @Test
  public void dueAlertNotifiesAndItsNotificationShowsHowItHappened() {
    String scale = (String) db.getScaleAverages(0).keySet().iterator().next();
    long now = System.currentTimeMillis() / 1000;
    int[] values = {80, 82, 78, 80, 40, 42, 38, 40};
    for (int i = 0; i < values.length; i++) {
      long ts = app.util.AppUtils.epochSecondsToDateTime(now - (13 - i * 1.5 > 0 ? (long) ((13 - i * 1.6) * 86400) : 3600));
      db.insertSurvey(ts, "d", "t", "userprompt", 0);
      db.insertScaleOrder(ts, Arrays.asList(new AbstractMap.SimpleEntry<>(scale, values[i])), 0);
    }
    Alert alert = new Alert();
    alert.setName(scale);
    alert.setSubtitle("a scale");
    alert.setNotes("#263238");
    alert.setStartTime(now - 8 * 86400);
    alert.setEndTime(now - 8 * 86400);
    db.insertAlert(alert);

    WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
        new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null);
    new AlertsWorker(context, params).doWork();

    NotificationManager nm = context.getSystemService(NotificationManager.class);
    assertEquals(1, shadowOf(nm).getAllNotifications().size());
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    AlertsHowItHappenedActivity how = Robolectric.buildActivity(AlertsHowItHappenedActivity.class, open).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("a scale", ((TextView) how.findViewById(R.id.tv_alert_hih_scale)).getText().toString());
  }
}
