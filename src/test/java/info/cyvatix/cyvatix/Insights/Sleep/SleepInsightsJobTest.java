/*
 * Robolectric tests that open the sleep insights from MainActivity's drawer and check the
 * MPAndroidChart charts once background loading has filled them. Each test stores nights with
 * insertSleep for days just before today. The dates are formatted yyyy-MM-dd with Locale.US, so
 * the date text does not depend on the device locale. The tests poll with waitFor until chart data
 * exists and only then read entries or axis labels.
 */
package info.cyvatix.cyvatix.Insights.Sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import androidx.viewpager.widget.ViewPager;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.material.navigation.NavigationView;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.start.MainActivity;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Arrays;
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

  /** Opens the sleep insights from the drawer item. */
  private static InsightsSleepActivity openSleepInsights() {
    // Called before MainActivity is built, like in the other job tests, so the app state is set
    // before any screen starts. Idling after the build lets MainActivity finish setting up before
    // the drawer item is fired.
    AppState.pinSetAndUnlocked("1234");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_sleep, 0);
    return Robolectric.buildActivity(InsightsSleepActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
  }

  @Test
  public void sleepHistoryChartsTheNightsFromTheDrawerItem() {
    Calendar day = Calendar.getInstance();
    // The day is moved back before each insert, so the two nights are yesterday and the day
    // before, and today is never stored.
    for (int i = 0; i < 2; i++) {
      day.add(Calendar.DATE, -1);
      db.insertSleep(0, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()), 1,
          "23:00", "23:30", "07:00", 0, 0, 60, 0);
    }
    InsightsSleepActivity a = openSleepInsights();
    BarChart bed = a.findViewById(R.id.bc_sleep_bed);
    waitFor(() -> bed.getData() != null && bed.getData().getEntryCount() > 0);
    BarChart details = a.findViewById(R.id.bc_sleep_details);
    // Two stored nights should give the details chart at least two entries. The bed chart only
    // needs to be non-empty.
    waitFor(() -> details.getData() != null && details.getData().getEntryCount() >= 2);
  }

  @Test
  public void sleepDetailsLabelsEachBarWithItsNight() {
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DATE, -1);
    db.insertSleep(0, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()), 1,
        "23:00", "23:30", "07:00", 0, 0, 60, 0);
    InsightsSleepActivity a = openSleepInsights();
    BarChart details = a.findViewById(R.id.bc_sleep_details);
    waitFor(() -> details.getData() != null && details.getData().getEntryCount() > 0);
    // The x axis formatter, applied to the lowest x value, must give the stored night's day in
    // dd/MM form, built here with the default locale.
    assertEquals(new SimpleDateFormat("dd/MM").format(day.getTime()),
        details.getXAxis().getValueFormatter().getFormattedValue(details.getData().getXMin()));
  }

  @Test
  public void sleepAfterPlotsHoursAgainstTheMedianScore() {
    // Takes whichever scale the parameter map for 0 yields first; the test only needs one existing
    // scale key.
    String scale = db.getScaleParameters(0).keySet().iterator().next();
    Calendar day = Calendar.getInstance();
    for (int score : new int[]{20, 50, 80}) {
      day.add(Calendar.DATE, -1);
      db.insertSleep(0, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()), 1,
          "23:00", "23:30", "07:00", 0, 0, 60, 0);
      // Integer division and multiplication by 1000000 clear the lowest six digits, and adding
      // 120000 sets them. For example, a value ending in 083015 ends in 120000 instead, so each
      // survey lands on the same day as its night.
      long ts = AppUtils.dateToLong(day.getTime()) / 1000000 * 1000000 + 120000;
      db.insertSurvey(ts, "d", "t", "userprompt", 0);
      db.insertScaleOrder(ts, Arrays.asList(new AbstractMap.SimpleEntry<>(scale, score)), 0);
    }
    InsightsSleepActivity a = openSleepInsights();
    ((ViewPager) a.findViewById(R.id.container_sleep_activity)).setCurrentItem(3);
    // Page index 3 of the ViewPager holds the sleep-after charts; idling lets that page be created
    // before its chart is looked up.
    shadowOf(Looper.getMainLooper()).idle();
    LineChart duration = a.findViewById(R.id.lc_sleep_after_duration);
    waitFor(() -> duration.getData() != null && duration.getData().getEntryCount() > 0);
    // three nights of 7.5 hours make one point: 7.5 hours against the median score 50
    Entry point = duration.getData().getDataSetByIndex(0).getEntryForIndex(0);
    // 7.5 matches the span from 23:30 to 07:00 in the stored times, and 50 is the middle of the
    // scores 20, 50 and 80.
    assertEquals(7.5f, point.getX(), 0.01f);
    assertEquals(50f, point.getY(), 0.01f);
  }
}
