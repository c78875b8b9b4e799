/*
 * Robolectric tests for periods. Periods are started and ended from Home's period button in
 * PeriodStartEndActivity, created there, and renamed from the period list under additional
 * settings; the database calls behind survey-driven starts and ends are checked too. The tests
 * read a period's getStartTime as a state marker: -1 when it has no episode, 0 while an episode is
 * going on, with getEndTime then holding when it began, and a positive value once the episode has
 * ended. Screen actions save in the background, so results are polled with waitFor before being
 * read.
 */
package info.cyvatix.cyvatix.Items.Period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.database.MoodDatabaseHelper;
import app.period.Episode;
import app.period.PeriodEpisode;
import app.util.AppUtils;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.settings.additional.SettingsAdditionalActivity;
import info.cyvatix.cyvatix.start.MainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PeriodJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);

  @After
  public void close() {
    db.close();
  }

  static void waitFor(BooleanSupplier done) {
    AppState.waitUntil(done);
  }

  /**
   * Looks the period up by name; endOfEpisode polls it for non-null before reading it.
   */
  private Episode period(String name) {
    return db.getPeriod(name, 0);
  }

  /** Home's period button, as the user taps it. */
  private PeriodStartEndActivity openFromHome() {
    AppState.pinSetAndUnlocked("1234");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    main.findViewById(R.id.btn_start_start_period).findViewById(R.id.btnit_ll).performClick();
    Intent next = shadowOf(main).getNextStartedActivity();
    // The button must start PeriodStartEndActivity; the activity is then built from that same
    // intent.
    assertEquals(PeriodStartEndActivity.class.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(PeriodStartEndActivity.class, next).setup().get();
  }

  /**
   * Waits for exactly rows items, then lays the list out so row can read its first child.
   */
  private static PeriodStartEndActivity listed(PeriodStartEndActivity a, int rows) {
    waitFor(() -> {
      RecyclerView l = a.findViewById(R.id.rv_period_start_end);
      return l != null && l.getAdapter().getItemCount() == rows;
    });
    RecyclerView list = a.findViewById(R.id.rv_period_start_end);
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
    return a;
  }

  /**
   * Only the first row is read, and the tests using it list a single period.
   */
  private static TextView row(PeriodStartEndActivity a, int id) {
    RecyclerView list = a.findViewById(R.id.rv_period_start_end);
    return list.getChildAt(0).findViewById(id);
  }

  @Test
  public void periodStartedAndEndedFromHome() {
    db.insertPeriod("Work", "work", "#607D8B", new ArrayList<>(), 0);
    PeriodStartEndActivity a = listed(openFromHome(), 1);
    assertEquals("Work", row(a, R.id.btn_p_t_text).getText().toString());
    // Tapping the row switches the period on, and save commits it and finishes the screen.
    a.findViewById(R.id.btn_p_t_cl).performClick();
    a.findViewById(R.id.btn_period_start_end_save).performClick();
    assertTrue(a.isFinishing());
    // A start time of 0 marks the period as going on; getEndTime is then read as the moment it
    // began.
    waitFor(() -> period("Work").getStartTime() == 0);
    long started = period("Work").getEndTime();
    // Both sides are in epoch seconds, so the start must lie within 120 seconds of now.
    assertTrue(Math.abs(System.currentTimeMillis() / 1000 - started) < 120);

    // next time it is shown as going on since then; switched off it ends
    a = listed(openFromHome(), 1);
    // The subtext row, shown as visible, is where the screen tells that the period is going on.
    assertEquals(View.VISIBLE, row(a, R.id.btn_p_t_subtext).getVisibility());
    a.findViewById(R.id.btn_p_t_cl).performClick();
    a.findViewById(R.id.btn_period_start_end_save).performClick();
    // A positive start time marks the episode as ended; the episode's own start must still be the
    // time it was switched on.
    waitFor(() -> period("Work").getStartTime() > 0);
    PeriodEpisode e = (PeriodEpisode) db.getPeriodEpisodes(period("Work").getEpisodeNumber(), 0).get(0);
    assertEquals(started, (long) e.getStartTime());
  }

  @Test
  public void createdPeriodIsListedAndStartedWithSave() {
    db.insertPeriod("Work", "work", "#607D8B", new ArrayList<>(), 0);
    PeriodStartEndActivity a = listed(openFromHome(), 1);
    a.findViewById(R.id.fab_period_start_end).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // OK with no name typed is refused with the toast asking for a name first.
    a.findViewById(R.id.btn_create_period_ok).performClick();
    assertEquals(context.getString(R.string.enterPeriodNameFirst), ShadowToast.getTextOfLatestToast());
    ((EditText) a.findViewById(R.id.et_create_period_name)).setText("Holiday");
    a.findViewById(R.id.btn_create_period_ok).performClick();
    // The created period adds a second row. Save then starts Holiday without a tap, while Work,
    // never switched on, stays at -1.
    listed(a, 2);
    a.findViewById(R.id.btn_period_start_end_save).performClick();
    waitFor(() -> period("Holiday").getStartTime() == 0);
    assertEquals(-1L, (long) period("Work").getStartTime());
  }

  /** Home's past-periods button, the period list, the only period: its editor, with the name typed. */
  private static Activity rename(String name) {
    AppState.pinSetAndUnlocked("1234");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // The past-periods button opens SettingsAdditionalActivity, and the period list is waited on
    // until it holds the single period.
    main.findViewById(R.id.btn_start_start_period_past).performClick();
    Activity settings = Robolectric.buildActivity(SettingsAdditionalActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    waitFor(() -> {
      RecyclerView l = settings.findViewById(R.id.rv_settings_periods);
      return l != null && l.getAdapter() != null && l.getAdapter().getItemCount() == 1;
    });
    RecyclerView list = settings.findViewById(R.id.rv_settings_periods);
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
    // Tapping the row opens the period's editor; idling lets it appear before its name field is
    // looked up. The name is only typed, and the caller presses OK.
    list.getChildAt(0).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((EditText) settings.findViewById(R.id.et_edit_period_name)).setText(name);
    return settings;
  }

  /** The end of the named period's newest episode, once the rename is saved. */
  private long endOfEpisode(String name) {
    // The period is polled under its new name until the rename is stored, and it must still be in
    // the ended state.
    waitFor(() -> period(name) != null);
    assertTrue(period(name).getStartTime() > 0);
    return ((PeriodEpisode) db.getPeriodEpisodes(period(name).getEpisodeNumber(), 0).get(0)).getEndTime();
  }

  @Test
  public void periodRenamedFromTheSettingsKeepsItsEpisodes() {
    PeriodEpisode ended = new PeriodEpisode();
    // An ended episode 90000 seconds long, whose end must come through both renames unchanged.
    ended.setStartTime(1700000000L);
    ended.setEndTime(1700090000L);
    db.insertPeriod("Work", "work", "#607D8B", new ArrayList<>(Arrays.asList(ended)), 0);
    // OK without opening the Episodes tab
    rename("Office").findViewById(R.id.btn_period_edit_ok).performClick();
    assertEquals(1700090000L, endOfEpisode("Office"));

    // with the Episodes tab opened, its list is saved
    Activity settings = rename("Finals");
    ((ViewPager2) settings.findViewById(R.id.vp_period_edit)).setCurrentItem(1, false);
    // Waiting for the episodes tab to list its one episode makes the save include that list.
    waitFor(() -> {
      RecyclerView l = settings.findViewById(R.id.rv_episodes);
      return l != null && l.getAdapter() != null && l.getAdapter().getItemCount() == 1;
    });
    settings.findViewById(R.id.btn_period_edit_ok).performClick();
    assertEquals(1700090000L, endOfEpisode("Finals"));
  }

  @Test
  public void aTakenNameIsRefused() {
    db.insertPeriod("Work", "work", "#607D8B", new ArrayList<>(), 0);
    PeriodStartEndActivity a = listed(openFromHome(), 1);
    a.findViewById(R.id.fab_period_start_end).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((EditText) a.findViewById(R.id.et_create_period_name)).setText("Work");
    a.findViewById(R.id.btn_create_period_ok).performClick();
    // A duplicate name gets the taken-name toast, and the period count stays at 1.
    assertEquals(context.getString(R.string.namePeriodTaken, "Work"), ShadowToast.getTextOfLatestToast());
    assertEquals(1, db.getPeriods(0).size());
  }

  @Test
  public void surveyTimesAreKeptAsEpochSecondsAndResetUndoesThem() {
    db.insertPeriod("Work", "work", "#607D8B", new ArrayList<>(), 0);
    // The episode number is the id that updatePeriodEpisodes takes in its lists.
    int id = period("Work").getEpisodeNumber();
    long t1 = 20240101120000L, t2 = 20240102120000L;
    // The id in the first list starts an episode at t1, and in the second list ends it at t2. Both
    // times go in digit form and must come back converted to epoch seconds.
    db.updatePeriodEpisodes(t1, new ArrayList<>(Arrays.asList(id)), new ArrayList<>(), 0);
    db.updatePeriodEpisodes(t2, new ArrayList<>(), new ArrayList<>(Arrays.asList(id)), 0);
    List<?> episodes = db.getPeriodEpisodes(id, 0);
    PeriodEpisode e = (PeriodEpisode) episodes.get(0);
    assertEquals(AppUtils.dateTimeToEpochSeconds(t1), (long) e.getStartTime());
    assertEquals(AppUtils.dateTimeToEpochSeconds(t2), (long) e.getEndTime());

    // the survey step answered again at t2: the end is undone, at t1: the episode goes
    db.resetPeriods(t2, 0);
    // Resetting at t2 undoes the end, so the period is going on again (0). Resetting at t1 removes
    // the episode, so it is back to -1.
    assertEquals(0L, (long) period("Work").getStartTime());
    db.resetPeriods(t1, 0);
    assertEquals(-1L, (long) period("Work").getStartTime());
  }
}
