/*
 * Robolectric tests for logging sleep. They cover the dialog behind Home's sleep button, the
 * notification posted by AlarmSleepReceiver that opens SleepActivity, and SleepActivity loading a
 * night already stored. Notifications are checked through the shadow of NotificationManager,
 * looked up by the id the receiver posts under. The @Before method runs before every test, so each
 * screen starts in the same app state.
 */
package info.cyvatix.cyvatix.Items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import app.database.MoodDatabaseHelper;
import app.model.SleepEntry;
import app.util.AppUtils;
import info.cyvatix.cyvatix.Items.Sleep.SleepActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.start.MainActivity;
import info.cyvatix.cyvatix.survey.AlarmSleepReceiver;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SleepJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);
  private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

  @Before
  public void unlocked() {
    AppState.pinSetAndUnlocked("1234");
  }

  /**
   * All polling goes through AppState.waitUntil, as in the other job tests.
   */
  private static void waitUntil(BooleanSupplier done) {
    AppState.waitUntil(done);
  }

  @Test
  public void lastNightLoggedFromHomesSleepButtonIsStoredForToday() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.btn_start_start_sleep).findViewById(R.id.btnit_ll).performClick();
    // The dialog is added to the child fragment manager of the first fragment in MainActivity, so
    // the test waits there for the tag and then idles so the dialog is shown.
    Fragment home = main.getSupportFragmentManager().getFragments().get(0);
    waitUntil(() -> home.getChildFragmentManager().findFragmentByTag("DialogLogSleep") != null);
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getChildFragmentManager().findFragmentByTag("DialogLogSleep")).getDialog();
    assertTrue(dialog.isShowing());

    // Confirming without edits must store a night under today's date-time, with 23:15 as its sleep
    // time.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(db.hasSleepOnDate(AppUtils.nowAsDateTime(), 0));
    SleepEntry stored = db.getLatestSleep(0);
    assertEquals("23:15", new java.text.SimpleDateFormat("HH:mm").format(stored.getSleepTime()));
  }

  @Test
  public void alarmAsksUntilTheNightIsAnsweredInTheSleepSurvey() {
    // The receiver is called directly with an empty intent; while no night is answered, it must
    // post the notification.
    new AlarmSleepReceiver().onReceive(context, new Intent());
    Notification asked = shadowOf(notifications).getNotification(14081978);
    assertNotNull(asked);
    // The notification's content intent must target SleepActivity, and the activity is built from
    // that saved intent.
    Intent open = shadowOf(asked.contentIntent).getSavedIntent();
    assertEquals(SleepActivity.class.getName(), open.getComponent().getClassName());

    SleepActivity survey = Robolectric.buildActivity(SleepActivity.class, open).setup().get();
    // Opening the survey must remove the notification.
    assertNull(shadowOf(notifications).getNotification(14081978));
    waitUntil(() -> survey.findViewById(R.id.btn_sleep_save) != null);
    survey.findViewById(R.id.btn_sleep_save).performClick();
    assertTrue(survey.isFinishing());
    // Saving runs in the background; once the night is stored, a second alarm must post nothing.
    waitUntil(() -> db.hasSleepOnDate(survey.timestamp, 0));

    new AlarmSleepReceiver().onReceive(context, new Intent());
    assertNull(shadowOf(notifications).getNotification(14081978));
  }

  @Test
  public void alarmStaysSilentWhileTheSleepSurveyIsOpen() {
    // The survey is left open, and the alarm must stay silent while it is.
    Robolectric.buildActivity(SleepActivity.class).setup();
    new AlarmSleepReceiver().onReceive(context, new Intent());
    assertNull(shadowOf(notifications).getNotification(14081978));
  }

  @Test
  public void storedInterruptionTimeIsKeptWhenTheNightIsOpened() {
    long now = AppUtils.nowAsDateTime();
    // A stored night with 2 interruptions lasting 45 minutes, for the survey to load.
    db.insertSleep(now, AppUtils.splitDateTimeString(now)[0], 0, "23:00", "23:15", "07:00", 2, 45, 50, 0);
    SleepActivity survey = Robolectric.buildActivity(SleepActivity.class).setup().get();
    waitUntil(() -> survey.findViewById(R.id.spinner_sleep_interrupt_duration) != null);
    android.widget.Spinner duration = survey.findViewById(R.id.spinner_sleep_interrupt_duration);
    // Waits until the spinner has been laid out so its first callbacks can run.
    AppState.waitUntilAdvancing(() -> duration.getWidth() > 0);
    // 45 is boxed, so the spinner's selected item must be the Integer 45 itself.
    shadowOf(Looper.getMainLooper()).idle();
    // after the spinners' first callbacks, 2 interruptions still come with the stored 45 minutes
    assertEquals(45, duration.getSelectedItem());
  }
}
