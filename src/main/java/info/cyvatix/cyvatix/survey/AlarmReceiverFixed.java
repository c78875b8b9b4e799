/*
 * Handles the broadcast AlarmReceiver schedules for one fixed-time block, whose JSON arrives in
 * the CONST_ARG_TIME_FIXED extra. onReceive parses the block and takes a timestamp into fields.
 * showFixedSurveyNotification then posts a notification naming the block's start time and label,
 * optionally arms a five-minute timeout to CancelReceiver, and stores the survey row through
 * insertFixedSurveyInBackground. The number slot + 20150509 ties these together: it is the
 * notification id, the timeout's request code and the extra given to the cancel and snooze
 * screens, and AlarmReceiver uses it as the alarm's request code.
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
import android.os.Bundle;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import app.database.MoodDatabaseHelper;
import app.settings.sampling.TimeBlock;
import app.util.AppUtils;

import info.cyvatix.cyvatix.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class AlarmReceiverFixed extends BroadcastReceiver {
    private NotificationManagerCompat notificationManager;
    /**
     * Stays null when the extras lack the block; showFixedSurveyNotification reads it without a
     * check, so the broadcast must carry CONST_ARG_TIME_FIXED.
     */
    private TimeBlock fixedTime;
    private long timestamp;
    /**
     * Raw JSON of the block, forwarded unchanged to the start and snooze screens.
     */
    private String fixedTimeArg;
    private long[] vibrationPattern = new long[]{200, 100, 200, 100, 200, 100, 200};

    public AlarmReceiverFixed() {
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            fixedTimeArg = bundle.getString("CONST_ARG_TIME_FIXED", "");
            fixedTime = new Gson().fromJson(fixedTimeArg, TimeBlock.class);
        }
        timestamp = AppUtils.nowAsDateTime();
        // Runs after both fields are set, since the notification and the database row use them.
        showFixedSurveyNotification(context);
    }

    private void showFixedSurveyNotification(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (preferences.getBoolean(context.getString(R.string.pref_key_insistent),false)) {
            vibrationPattern = new long[]{100, 500, 100, 100};
        }
        notificationManager = NotificationManagerCompat.from(context);
        // Channel creation needs notificationManager assigned first and reads vibrationPattern
        // after the insistent check above.
        createNotificationChannel(context);
        Intent startIntent = new Intent(context, SurveyActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startIntent.putExtra(context.getString(R.string.extra_timestamp), timestamp);
        startIntent.putExtra("CONST_ARG_TIME_FIXED", fixedTimeArg);
        PendingIntent startPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), startIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent cancelIntent = new Intent(context, SurveyDismissed.class);
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        cancelIntent.putExtra(context.getString(R.string.extra_timestamp), timestamp);
        // The cancel and snooze screens receive the slot-derived id, the same number used as this
        // notification's id and as the alarm request code in AlarmReceiver.
        cancelIntent.putExtra("CONST_TAG_TIME_FIXED", fixedTime.getSlot() + 20150509);
        PendingIntent cancelPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), cancelIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent delayIntent = new Intent(context, SurveyDelay.class);
        delayIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        delayIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        delayIntent.putExtra(context.getString(R.string.extra_timestamp), timestamp);
        delayIntent.putExtra("CONST_TAG_TIME_FIXED", fixedTime.getSlot() + 20150509);
        delayIntent.putExtra("CONST_ARG_TIME_FIXED", fixedTimeArg);
        PendingIntent delayPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), delayIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        DateFormat df;
        // 24-hour format unless the preference is turned off; both patterns come from string
        // resources.
        if (preferences.getBoolean(context.getString(R.string.prefvalue_24h), true)) {
            df = new SimpleDateFormat(context.getString(R.string.time_24h), Locale.getDefault());
        } else {
            df = new SimpleDateFormat(context.getString(R.string.time_12h), Locale.getDefault());
        }
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are replaced; the date and seconds stay those of now.
        calendar.set(Calendar.HOUR_OF_DAY, fixedTime.getStartHour());
        calendar.set(Calendar.MINUTE, fixedTime.getStartMinute());
        java.util.Date time = calendar.getTime();
        // The resource pattern receives the formatted start time first and the block's label
        // second.
        String formatted = String.format(context.getString(R.string.fixed_survey), df.format(time), fixedTime.getLabel(context));

        // A channel separate from the random survey's, so each keeps its own settings;
        // VISIBILITY_PRIVATE hides the text on a secure lock screen.
        androidx.core.app.NotificationCompat.Builder b = new androidx.core.app.NotificationCompat.Builder(context,  context.getString(R.string.app_name) + " "  + context.getString(R.string.pref_title_notifications_fixed))
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PRIVATE)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(formatted)
                .setSmallIcon(R.drawable.smile)
                .setContentIntent(startPendingIntent)
                .addAction(R.drawable.ic_play, "Start", startPendingIntent)
                .addAction(R.drawable.ic_snooze, "Snooze", delayPendingIntent)
                .addAction(R.drawable.ic_cancel, "Cancel", cancelPendingIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1 , 2))
                .setCategory(Notification.CATEGORY_ALARM)
                .setSound(Uri.parse("android.resource://"+context.getApplicationContext().getPackageName() + "/" + R.raw.bamboo))
                .setVibrate(vibrationPattern)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(false);

        Notification n = b.build();
        if (preferences.getBoolean(context.getString(R.string.pref_key_insistent),false)) {
            n.flags |= Notification.FLAG_INSISTENT;
        }
        // The slot-derived id keeps each block's notification apart, and a new one for the same
        // slot replaces the old one.
        notificationManager.notify(fixedTime.getSlot() + 20150509, n);

        if (preferences.getBoolean(context.getString(R.string.pref_key_timeout),true)) {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent cancelNotificationIntent = new Intent(context, CancelReceiver.class);
            // The extra tells CancelReceiver which id to cancel. The request code is the block's
            // notification id, so each block's timeout is kept apart from the others.
            cancelNotificationIntent.putExtra("CONST_TAG_TIME_FIXED", fixedTime.getSlot() + 20150509);
            PendingIntent cancelAlarmIntent = PendingIntent.getBroadcast(context, fixedTime.getSlot() + 20150509, cancelNotificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+5*60*1000, cancelAlarmIntent);
        }
        // The row is stored after the notification is posted, with the block's duration enum name
        // and the same timestamp as the intents.
        insertFixedSurveyInBackground(context, timestamp, fixedTime.getDuration().name());
    }

    /**
     * Same bounded helper construction as in AlarmReceiver: if the helper is not built within two
     * seconds or fails, it stays null and no row is written. The insert runs on its own thread.
     */
    private void insertFixedSurveyInBackground(Context context, final long timestamp, final String durationName) {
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
            future.cancel(true);
            executor.shutdown();
        }
        final MoodDatabaseHelper dbHelper_ = dbHelper;

        if (dbHelper_ != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    dbHelper_.insertFixedSurvey(timestamp, durationName, 0);
                }
            }).start();
        }
    }

    /**
     * Returns below Android 8. Reads notificationManager and vibrationPattern, so both must be set
     * before the call.
     */
    public void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        NotificationChannel channel = new NotificationChannel(context.getString(R.string.app_name) + " " + context.getString(R.string.pref_title_notifications_fixed),
                context.getString(R.string.app_name) + " " + context.getString(R.string.pref_title_notifications_fixed),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Notification Channel of " + context.getPackageName());
        channel.setVibrationPattern(vibrationPattern);
        channel.setSound(Uri.parse("android.resource://"+context.getApplicationContext().getPackageName() + "/" + R.raw.bamboo), audioAttributes);

        notificationManager.createNotificationChannel(channel);
        Log.d("AlarmReceiverFixed", "NotificationChannel created");
    }
}
