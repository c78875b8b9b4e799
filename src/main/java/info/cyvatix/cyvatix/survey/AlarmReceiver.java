/*
 * Runs on a self-rescheduling alarm. On each firing it first re-arms itself fifteen minutes ahead,
 * then reads the intensity stored for the current five-minute slot of the week. Based on that
 * intensity, it may record a survey row and post the survey notification after a weighted random
 * draw, or at once if a delayed-survey flag is set. It then parses the fixed-time blocks stored as
 * JSON and schedules an AlarmReceiverFixed broadcast for any block starting within 35 minutes,
 * unless one is already pending for that slot. The timestamp field set at the start of onReceive
 * is shared by the database insert and the notification intents.
 */
package info.cyvatix.cyvatix.survey;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.database.MoodDatabaseHelper;
import app.settings.sampling.TimeBlock;
import app.util.AppUtils;

import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";
    private NotificationManagerCompat notificationManager;
    /**
     * Set at the top of onReceive and read by showSurveyNotification for the extras of its three
     * intents, so the database row and the notification carry one timestamp;
     * showSurveyNotification must run after it is set.
     */
    private long timestamp;
    /**
     * Default vibration; showSurveyNotification swaps in a shorter pattern when the insistent
     * preference is on, and createNotificationChannel reads the field after that swap. On Android
     * 8 and later a channel that already exists keeps the pattern it was first created with.
     */
    private long[] vibrationPattern = new long[]{100, 500, 100, 100, 100, 100, 100, 100};

    public AlarmReceiver() { }

    @Override
    public void onReceive(Context context, final Intent intent) {
        Log.d(TAG, "alarm received");
        // Re-arms the next tick before any other work, so the fifteen-minute chain continues even
        // when a later step throws or nothing is shown.
        scheduleRetryAlarm(context);
        timestamp = AppUtils.nowAsDateTime();

        // Named preference file holding the slot intensities, the delayed flag and the fixed-time
        // JSON; the notification options are read from the default preferences instead.
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        int intensity;

        Calendar calendar = Calendar.getInstance();
        // The wrap check for fixed times below treats index 6 as the last day of the week and 0 as
        // the first.
        int day = AppUtils.dayOfWeekToIndex(calendar.get(Calendar.DAY_OF_WEEK));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);

        // one preference key per 5-minute slot of the week
        intensity = preferences.getInt("t"+((day * 288) + hour * 12 + min / 5), -1);
        Log.d(TAG, "intensity: "+intensity);

        // getInt returns -1 when the slot has no key, so unset slots and slots of 0 both skip the
        // survey and only the fixed-time pass runs. Example: day index 2 at 13:47 reads key t741
        // (576 + 156 + 9).
        if (intensity > 0) {
            // A set delayed flag bypasses the random draw: the else branch clears it and shows the
            // survey at once.
            if (!preferences.getBoolean("CONST_TAG_SURVEY_DELAYED", false)) {
                int activity = intensity;
                // For intensities 1 to 14, base is raised to 1, so the draw is always 0. At 45, base
                // is 3, so each draw of 0, 1 or 2 is equally likely.
                int base = Math.max(1, activity / 15);
                // nextInt gives 0 to base - 1; base is at least 1, so the bound is never zero.
                int random = new Random().nextInt(base);
                Log.d(TAG, "noti if random == 0; random = "+random);

                // Draw 0 shows the survey, draw 1 shows it only if the extra test below passes,
                // and draws of 2 or more, possible from intensity 45 up, show nothing.
                switch (random) {
                    case 0:
                        sendIntensityInBackground(context, timestamp, intensity);
                        showSurveyNotification(context);
                        break;
                    case 1:
                        double rand = new Random().nextDouble();
                        // Passes with probability 1 - 3 / (3 + activity / 120), which grows with
                        // intensity. At 45 the limit is 3 / 3.375 ≈ 0.889, so about 11% of draw-1
                        // cases pass and the survey shows on about 37% of ticks overall (1/3 + 1/3
                        // × 0.111).
                        if (rand > ((3.0) / (3.0 + (activity / 120.0)))) {
                            sendIntensityInBackground(context, timestamp, intensity);
                            showSurveyNotification(context);
                        }
                        break;
                }
            } else {
                // commit writes synchronously, so the cleared flag is stored before the survey is
                // shown and the next tick returns to the random draw.
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("CONST_TAG_SURVEY_DELAYED",false);
                edit.commit();
                sendIntensityInBackground(context, timestamp, intensity);
                showSurveyNotification(context);
            }
        }

        // schedule fixed-time surveys that start within the next 35 minutes
        Gson gson = new Gson();
        // The "[]" default makes a missing key yield an empty list, so the loop below does
        // nothing.
        String fixedTimesJson = preferences.getString("CONST_ARG_TIMES_FIXED", "[]");
        TypeToken<ArrayList<TimeBlock>> typeToken = new TypeToken<ArrayList<TimeBlock>>() {};
        ArrayList<TimeBlock> fixedTimes = gson.fromJson(fixedTimesJson, typeToken.getType());
        for (TimeBlock tb : fixedTimes) {
            // Minutes from the start of the week, taking the block's position as its day index.
            // Example: position 1 at 08:30 gives 1440 + 510 = 1950.
            int timeBlockMin = (tb.getPosition() * 24 * 60) + (tb.getStartHour() * 60) + tb.getStartMinute();
            int nowMin = day * 24 * 60 + hour * 60 + min;
            int minutesTo = timeBlockMin - nowMin;
            // wrap from the end of the week to its start
            if (minutesTo <= -(24 * 7 * 60 - 5 - 30)) {
                if (tb.getPosition() == 0 & day == 6) {
                    minutesTo += 24 * 7 * 60;
                }
            }
            // The window is 0 to 35 minutes inclusive. With ticks every fifteen minutes a block
            // falls inside it on two or three ticks, which is why an already pending alarm is
            // looked up below.
            if (minutesTo <= 5 + 30 && minutesTo >= 0) {
                int randomDelay = 0;
                int randomDelayMax = tb.getDuration().get_random_minutes();
                if (randomDelayMax != 0) {
                    // Uniform whole-minute delay from 0 to randomDelayMax inclusive; a maximum of
                    // 10 gives 11 possible values.
                    randomDelay = new Random().nextInt(randomDelayMax + 1);
                }
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent fixedNotificationIntent = new Intent(context, AlarmReceiverFixed.class);
                // The block travels as JSON so AlarmReceiverFixed can rebuild it with Gson.
                fixedNotificationIntent.putExtra("CONST_ARG_TIME_FIXED", gson.toJson(tb));
                // FLAG_NO_CREATE only looks up a matching PendingIntent and returns null when none
                // exists. Matching uses the request code and the intent's target, not its extras,
                // so a pending alarm for the same slot counts even if the block's JSON has
                // changed.
                PendingIntent alarmIntentOld = PendingIntent.getBroadcast(context, tb.getSlot() + 20150509, fixedNotificationIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (alarmIntentOld != null) { // notification already scheduled
                    // Skips only this block; later blocks in the list are still checked on this
                    // tick.
                    continue;
                }
                // Same request code and intent as the lookup above, so later lookups find this
                // PendingIntent.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, tb.getSlot() + 20150509, fixedNotificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    // The elapsed-realtime clock counts from boot, so wall-clock changes do not
                    // move the alarm; the delay is minutes until the block plus the random delay,
                    // converted to milliseconds.
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + (minutesTo + randomDelay) * 1000 * 60,
                            alarmIntent);
                } catch (Exception e) {
                    // If the exact call throws, for example when exact alarms are not permitted,
                    // the inexact variant asks for the same time and lets the system shift it.
                    alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + (minutesTo + randomDelay) * 1000 * 60,
                            alarmIntent);
                }
            }
        }
    }

    /**
     * The fixed request code and FLAG_UPDATE_CURRENT give an equal PendingIntent on every call,
     * and setting an alarm with an equal PendingIntent replaces the earlier one, so only one tick
     * is pending. It uses the same exact-then-inexact fallback as onReceive.
     */
    private void scheduleRetryAlarm(Context context) {
        AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 20120506, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            amgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15 * 60 * 1000, pi);
        } catch (Exception e) {
            amgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15 * 60 * 1000, pi);
        }
    }

    /**
     * Builds the database helper on a pool thread and waits at most two seconds on the receiver's
     * thread. On timeout or any failure the helper stays null and the survey row is silently not
     * written. The insert itself runs on a separate thread, so onReceive does not wait for it.
     */
    private void sendIntensityInBackground(Context context, final long timestamp, final int intensity) {
        ExecutorService executor = Executors.newCachedThreadPool();
        final Callable<MoodDatabaseHelper> callable = new Callable<MoodDatabaseHelper>() {
            @Override
            public MoodDatabaseHelper call() {
                return new MoodDatabaseHelper(context.getApplicationContext());
            }
        };

        Future<MoodDatabaseHelper> future = executor.submit(callable);
        MoodDatabaseHelper dbHelper = null;

        try {
            dbHelper = future.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // cancel(true) interrupts the construction if it is still running after a timeout;
            // shutdown lets the pool's threads end.
            future.cancel(true);
            executor.shutdown();
        }
        final MoodDatabaseHelper dbHelper_ = dbHelper;

        if (dbHelper_ != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dbHelper_.insertSurvey(timestamp, intensity, 0);
                }
            }).start();
        }
    }

    /**
     * Posts the random survey under the fixed id 28101980 after cancelling any earlier one, so at
     * most one such notification is shown; CancelReceiver falls back to this id. The three
     * PendingIntents share a millisecond-based request code but target different activities, so
     * they stay distinct.
     */
    private void showSurveyNotification(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (preferences.getBoolean(context.getString(R.string.pref_key_insistent),false)) {
            vibrationPattern = new long[]{100, 500, 100, 100};
        }
        notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(28101980);
        createNotificationChannel(context);
        Intent startIntent = new Intent(context, SurveyActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startIntent.putExtra(context.getString(R.string.extra_timestamp), timestamp);
        PendingIntent startPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), startIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent cancelIntent = new Intent(context, SurveyDismissed.class);
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        cancelIntent.putExtra(context.getString(R.string.extra_timestamp), timestamp);
        PendingIntent cancelPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), cancelIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent delayIntent = new Intent(context, SurveyDelay.class);
        delayIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        delayIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        delayIntent.putExtra(context.getString(R.string.extra_timestamp), timestamp);
        PendingIntent delayPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), delayIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id must equal the one built in createNotificationChannel; on Android 8 and
        // later the channel's sound, vibration and importance apply instead of the builder's. The
        // compact-view indices 0, 1 and 2 are Start, Snooze and Cancel, in the order added.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context,  context.getString(R.string.app_name) + " "  + context.getString(R.string.pref_title_notifications))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.new_survey))
                .setSmallIcon(R.drawable.smile)
                .setContentIntent(startPendingIntent)
                .addAction(R.drawable.ic_play, "Start", startPendingIntent)
                .addAction(R.drawable.ic_snooze, "Snooze", delayPendingIntent)
                .addAction(R.drawable.ic_cancel, "Cancel", cancelPendingIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1 , 2))
                .setCategory(Notification.CATEGORY_ALARM)
                .setSound(Uri.parse("android.resource://"+context.getApplicationContext().getPackageName() + "/" + R.raw.bamboo))
                .setVibrate(vibrationPattern)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(false);

        Log.d(TAG, "build notification");
        Notification n = b.build();
        if (preferences.getBoolean(context.getString(R.string.pref_key_insistent),false)) {
            // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or opened.
            n.flags |= Notification.FLAG_INSISTENT;
        }
        Log.d(TAG, "notify");
        notificationManager.notify(28101980, n);

        // The timeout is on unless turned off. This CancelReceiver intent carries no extra, so it
        // cancels 28101980. ELAPSED_REALTIME does not wake the device, so the cancel can come
        // later than five minutes if the device sleeps.
        if (preferences.getBoolean(context.getString(R.string.pref_key_timeout),true)) {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent cancelNotificationIntent = new Intent(context, CancelReceiver.class);
            PendingIntent cancelAlarmIntent = PendingIntent.getBroadcast(context, 20181231, cancelNotificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+5*60*1000, cancelAlarmIntent);
        }
    }

    /**
     * Returns early below Android 8, where channels do not exist. Needs notificationManager
     * already assigned, as showSurveyNotification does right before calling it.
     */
    public void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        NotificationChannel channel = new NotificationChannel(context.getString(R.string.app_name) + " " + context.getString(R.string.pref_title_notifications),
                context.getString(R.string.app_name) + " " + context.getString(R.string.pref_title_notifications),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Notification Channel of " + context.getPackageName());
        channel.setVibrationPattern(vibrationPattern);
        channel.setSound(Uri.parse("android.resource://"+context.getApplicationContext().getPackageName() + "/" + R.raw.bamboo), audioAttributes);

        notificationManager.createNotificationChannel(channel);
        Log.d(TAG, "NotificationChannel created");
    }
}
