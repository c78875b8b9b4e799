package info.cyvatix.cyvatix.Insights.Sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import app.database.MoodDatabaseHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.navigation.NavigationView;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.start.MainActivity;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SleepInsightsJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);

  @After
  public void close() {
    db.close();
  }

  static void waitFor(BooleanSupplier done) {
    AppState.waitUntil(done);
  }

  @Test
  public void sleepHistoryChartsTheNightsFromTheDrawerItem() {
    Calendar day = Calendar.getInstance();
    for (int i = 0; i < 2; i++) {
      day.add(Calendar.DATE, -1);
      db.insertSleep(0, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()), 1,
          "23:00", "23:30", "07:00", 0, 0, 60, 0);
    }
    AppState.pinSetAndUnlocked("1234");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_sleep, 0);
    InsightsSleepActivity a = Robolectric.buildActivity(InsightsSleepActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    BarChart bed = a.findViewById(R.id.bc_sleep_bed);
    waitFor(() -> bed.getData() != null && bed.getData().getEntryCount() > 0);
    BarChart details = a.findViewById(R.id.bc_sleep_details);
    waitFor(() -> details.getData() != null && details.getData().getEntryCount() >= 2);
  }

  @Test
  public void sleepDetailsLabelsEachBarWithItsNight() {
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DATE, -1);
    db.insertSleep(0, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()), 1,
        "23:00", "23:30", "07:00", 0, 0, 60, 0);
    AppState.pinSetAndUnlocked("1234");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_sleep, 0);
    InsightsSleepActivity a = Robolectric.buildActivity(InsightsSleepActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    BarChart details = a.findViewById(R.id.bc_sleep_details);
    waitFor(() -> details.getData() != null && details.getData().getEntryCount() > 0);
    assertEquals(new SimpleDateFormat("dd/MM").format(day.getTime()),
        details.getXAxis().getValueFormatter().getFormattedValue(details.getData().getXMin()));
  }
}
