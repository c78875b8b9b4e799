/*
 * Tests the chain of survey reminders against Robolectric's AlarmManager and NotificationManager
 * and a WorkManager set up for each test. AlarmReceiver re-arms itself, may post the random prompt
 * under id 28101980, and arms AlarmReceiverFixed for saved fixed times. Notification content and
 * action intents are opened by building the activity their PendingIntent names. BootReceiver and
 * WorkerDaily are called directly to check that they restore the unique works and alarms. prefs is
 * the app's preference file, and db is the mood database of profile 0.
 */
package info.cyvatix.cyvatix.survey;

import static info.cyvatix.cyvatix.survey.SurveyJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import app.database.MoodDatabaseHelper;
import app.settings.sampling.FixedRandomOption;
import app.settings.sampling.TimeBlock;
import app.util.AppUtils;
import info.cyvatix.cyvatix.BootReceiver;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.host.AppState;
import info.cyvatix.cyvatix.start.MainActivity;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersJobTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final MoodDatabaseHelper db = new MoodDatabaseHelper(context);
  private final AlarmManager alarms = context.getSystemService(AlarmManager.class);
  private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
  private SharedPreferences prefs;

  @Before
  public void workManagerOfThisRun() {
    // the phone's WorkManager starts with the app; here each run gets its own, running work at once
    Configuration cfg = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
    // setDelegate makes WorkManager.getInstance return this instance; the Runnable::run executors
    // run work on the calling thread, so enqueued work has run by the time enqueue returns.
    WorkManagerImpl.setDelegate(new WorkManagerImpl(context, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
    prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
  }

  @After
  public void noWorkManagerLeftForOtherRuns() {
    // Cleared so that a later test does not get an instance bound to this test's setup.
    WorkManagerImpl.setDelegate(null);
  }

  /**
   * Returns the first scheduled alarm whose PendingIntent targets receiver by class name, skipping
   * intents without a component, or null if none does.
   */
  private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
      Intent i = shadowOf(a.operation).getSavedIntent();
      if (i.getComponent() != null && i.getComponent().getClassName().equals(receiver.getName())) return a;
    }
    return null;
  }

  /**
   * Blocks on the future for the unique work of that name; an empty list means it was never
   * enqueued.
   */
  private List<WorkInfo> work(String name) throws Exception {
    return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
  }

  /**
   * Builds and fully sets up the activity the PendingIntent names, with its saved intent as the
   * start intent.
   */
  private Activity open(PendingIntent p) {
    return Robolectric.buildActivity(classOf(p), shadowOf(p).getSavedIntent()).setup().get();
  }

  /**
   * A missing class becomes an AssertionError; asSubclass throws ClassCastException when the named
   * class is not an Activity.
   */
  private static Class<? extends Activity> classOf(PendingIntent p) {
    try {
      return Class.forName(shadowOf(p).getSavedIntent().getComponent().getClassName()).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void samplingFromHomeArmsAReminderThatOpensTheSurvey() throws Exception {
    AppState.pinSetAndUnlocked("1234");
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // Saves a fixed time ten minutes from now on today's weekday and reloads the time tables, so
    // starting sampling has a time to arm.
    Calendar at = Calendar.getInstance();
    at.add(Calendar.MINUTE, 10);
    ArrayList<Integer> day = new ArrayList<>(Collections.singletonList(AppUtils.dayOfWeekToIndex(at.get(Calendar.DAY_OF_WEEK))));
    db.saveTimeFixed(null, day, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 0, 0);
    db.restoreTimeTables(0);

    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // The start/pause button turns sampling on, which must enqueue each of the three unique works
    // once and enable BootReceiver.
    main.findViewById(R.id.btn_start_start_startpause).findViewById(R.id.btnit_ll).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(prefs.getBoolean(context.getString(R.string.preference_sampling_on), false));
    for (String name : new String[]{"CONST_TAG_WORKER", "CONST_TAG_WORKER_ALERTS", "CONST_TAG_WORKER_DAILY"}) {
      assertEquals(name, 1, work(name).size());
    }
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
        .getComponentEnabledSetting(new ComponentName(context, BootReceiver.class)));

    // Firing the sampling alarm must arm AlarmReceiverFixed for the saved time; firing that alarm
    // posts the one survey notification.
    shadowOf(alarms).fireAlarm(alarmFor(AlarmReceiver.class));
    shadowOf(Looper.getMainLooper()).idle();
    ShadowAlarmManager.ScheduledAlarm fixed = alarmFor(AlarmReceiverFixed.class);
    assertNotNull(fixed);
    shadowOf(alarms).fireAlarm(fixed);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, shadowOf(notifications).size());
    Notification n = shadowOf(notifications).getAllNotifications().get(0);
    // Opening the content intent starts SurveyActivity, which clears the notification; waitFor
    // then polls until its survey row exists.
    SurveyActivity survey = (SurveyActivity) open(n.contentIntent);
    assertEquals(0, shadowOf(notifications).size());
    waitFor(() -> db.loadEntry(survey.timestamp, 0) != null);

    // The second click pauses sampling, so the sampling alarm is gone and the main worker is
    // cancelled.
    main.findViewById(R.id.btn_start_start_startpause).findViewById(R.id.btnit_ll).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(alarmFor(AlarmReceiver.class));
    assertEquals(WorkInfo.State.CANCELLED, work("CONST_TAG_WORKER").get(0).getState());
  }

  @Test
  public void aSnoozedPromptComesBackOnTheNextAlarmAndCanBeDismissed() {
    new AlarmReceiver().onReceive(context, new Intent());
    assertEquals(0, shadowOf(notifications).size()); // no sampling intensity now: no prompt
    assertNotNull(alarmFor(AlarmReceiver.class)); // but the 15-minute chain goes on
    // Marks a delayed survey and sets every key from "t0" to "t2015" (7 × 288 = 2016 keys) to 60,
    // so the next alarm posts a prompt.
    SharedPreferences.Editor slots = prefs.edit().putBoolean("CONST_TAG_SURVEY_DELAYED", true);
    for (int slot = 0; slot < 7 * 288; slot++) slots.putInt("t" + slot, 60);
    slots.commit();
    new AlarmReceiver().onReceive(context, new Intent());
    // The alarm clears the delayed flag when it posts the prompt.
    assertFalse(prefs.getBoolean("CONST_TAG_SURVEY_DELAYED", true));
    Notification n = shadowOf(notifications).getNotification(28101980);
    // Action 1 snoozes, which removes the prompt and sets the delayed flag so the next alarm posts
    // it again; action 2 then cancels it.
    open(n.actions[1].actionIntent); // snooze
    assertNull(shadowOf(notifications).getNotification(28101980));
    assertTrue(prefs.getBoolean("CONST_TAG_SURVEY_DELAYED", false));
    new AlarmReceiver().onReceive(context, new Intent());
    n = shadowOf(notifications).getNotification(28101980);
    open(n.actions[2].actionIntent); // cancel
    assertNull(shadowOf(notifications).getNotification(28101980));
  }

  /**
   * Counts alarms rather than finding the first, so two pending fixed times can be told from one.
   */
  private int fixedAlarms() {
    int n = 0;
    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
      Intent i = shadowOf(a.operation).getSavedIntent();
      if (i.getComponent() != null && i.getComponent().getClassName().equals(AlarmReceiverFixed.class.getName())) n++;
    }
    return n;
  }

  /**
   * Also writes the schedule to preferences, which AlarmReceiver reads when arming fixed times.
   */
  private void addFixedTime(Calendar at) {
    ArrayList<Integer> day = new ArrayList<>(Collections.singletonList(AppUtils.dayOfWeekToIndex(at.get(Calendar.DAY_OF_WEEK))));
    db.saveTimeFixed(null, day, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 0, 0);
    db.restoreTimeTables(0);
    db.saveScheduleToPreferences(0);
  }

  @Test
  public void aLaterFixedTimeIsArmedWhileAnEarlierOneIsPending() {
    Calendar first = Calendar.getInstance();
    first.add(Calendar.MINUTE, 10);
    addFixedTime(first);
    // The first alarm run arms one fixed alarm; after a second time is added, the next run must
    // arm it too while the first is still pending, giving two.
    new AlarmReceiver().onReceive(context, new Intent());
    assertEquals(1, fixedAlarms());
    Calendar second = (Calendar) first.clone();
    second.add(Calendar.MINUTE, 10);
    addFixedTime(second); // a second fixed time, ten minutes after the first
    new AlarmReceiver().onReceive(context, new Intent());
    assertEquals(2, fixedAlarms());
  }

  @Test
  public void aSnoozedFixedTimePromptIsRearmedForItsBlock() {
    // The block is passed as Gson JSON; its notification id is 7 + 20150509, built from the
    // block's last argument.
    String block = new com.google.gson.Gson().toJson(new TimeBlock(0, 9, 30, FixedRandomOption.FIXED_0, 7));
    new AlarmReceiverFixed().onReceive(context, new Intent().putExtra("CONST_ARG_TIME_FIXED", block));
    Notification n = shadowOf(notifications).getNotification(7 + 20150509);
    open(n.actions[1].actionIntent); // snooze
    assertNull(shadowOf(notifications).getNotification(7 + 20150509));
    ShadowAlarmManager.ScheduledAlarm again = alarmFor(AlarmReceiverFixed.class);
    // Snoozing re-arms AlarmReceiverFixed with the same JSON and leaves the random prompt's
    // delayed flag unset.
    assertEquals(block, shadowOf(again.operation).getSavedIntent().getStringExtra("CONST_ARG_TIME_FIXED"));
    assertFalse(prefs.getBoolean("CONST_TAG_SURVEY_DELAYED", false));
  }

  @Test
  public void bootReArmsTheRemindersOnlyWhileSamplingIsOn() throws Exception {
    Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
    // With sampling off, boot must enqueue no work and arm no sampling alarm.
    new BootReceiver().onReceive(context, boot);
    assertTrue(work("CONST_TAG_WORKER").isEmpty());
    assertNull(alarmFor(AlarmReceiver.class));
    prefs.edit().putBoolean(context.getString(R.string.preference_sampling_on), true).commit();
    // After sampling is turned on, the same boot intent enqueues all three works, and idling lets
    // main-thread work run.
    new BootReceiver().onReceive(context, boot);
    shadowOf(Looper.getMainLooper()).idle();
    for (String name : new String[]{"CONST_TAG_WORKER", "CONST_TAG_WORKER_ALERTS", "CONST_TAG_WORKER_DAILY"}) {
      assertEquals(name, 1, work(name).size());
    }
    assertNotNull(alarmFor(AlarmReceiver.class)); // WorkerRoutines ran and armed the sampling alarm
  }

  @Test
  public void theDailyWorkerArmsTheWeeklyReportAndEndsAffirmationsWithoutPro() throws Exception {
    // Sampling is on, the user is not PRO, and affirmations are on in the default preferences
    // before the daily worker runs.
    prefs.edit().putBoolean(context.getString(R.string.preference_sampling_on), true).commit();
    AppState.securePrefs().edit().putBoolean("isPro", false).commit();
    SharedPreferences settings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
    settings.edit().putBoolean("CONST_AFFIRMATION_STATUS", true).commit();
    androidx.work.OneTimeWorkRequest daily = androidx.work.OneTimeWorkRequest.from(WorkerDaily.class);
    // getResult().get() waits for the enqueue; the worker itself starts on the main thread, so the
    // looper is idled.
    WorkManager.getInstance(context).enqueue(daily).getResult().get();
    shadowOf(Looper.getMainLooper()).idle(); // the worker starts on the main thread
    assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(daily.getId()).get().getState());
    // The weekly report alarm must fall on a Monday at hour 10 local time, and the affirmation
    // status must be switched off.
    ShadowAlarmManager.ScheduledAlarm report = alarmFor(AlarmReceiverWeeklyReport.class);
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(report.getTriggerAtMs());
    assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
    assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
    assertFalse(settings.getBoolean("CONST_AFFIRMATION_STATUS", true));
  }
}
