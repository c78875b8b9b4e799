/*
 * Posts a sleep-entry notification when its broadcast arrives. It is skipped if the database
 * already holds sleep data for the current timestamp or the CONST_CHECK_ACTIVE_SLEEP_SURVEY
 * preference is true. The timestamp taken in onReceive is kept in a field and passed to
 * SleepActivity as an extra, so showSleepNotification must run after it is set. The notification
 * uses its own channel and the fixed id 14081978, so a repeat replaces the previous one.
 */
package info.cyvatix.cyvatix.survey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;

import info.cyvatix.cyvatix.Items.Sleep.SleepActivity;
import info.cyvatix.cyvatix.R;

public class AlarmSleepReceiver extends BroadcastReceiver {
    private NotificationManagerCompat notificationManager;
    /**
     * Set in onReceive and read by showSleepNotification.
     */
    private long timestamp;

    public AlarmSleepReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        timestamp = AppUtils.nowAsDateTime();
        // The helper is built and queried synchronously on the receiver's thread.
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The database check runs first. The preference flag defaults to false, so only an
        // explicitly set flag suppresses the notification.
        if (!dbHelper.hasSleepOnDate(timestamp, 0) && !preferences.getBoolean("CONST_CHECK_ACTIVE_SLEEP_SURVEY",false)) {
            showSleepNotification(context);
        }
    }

    private void showSleepNotification(Context context) {
        notificationManager = NotificationManagerCompat.from(context);
        createNotificationChannel(context);
        Intent sleepIntent = new Intent(context, SleepActivity.class);
        sleepIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // NO_HISTORY keeps SleepActivity out of the back stack once the user leaves it.
        sleepIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        sleepIntent.putExtra(context.getString(R.string.extra_timestamp), timestamp);
        PendingIntent sleepPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), sleepIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id matches createNotificationChannel. The builder's vibration equals the
        // channel's pattern, so older versions without channels vibrate the same way.
        androidx.core.app.NotificationCompat.Builder b = new androidx.core.app.NotificationCompat.Builder(context,  context.getString(R.string.app_name) + " "  + context.getString(R.string.sleep))
                .setSmallIcon(R.drawable.smile)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.smile))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.sleep_survey))
                .setContentIntent(sleepPendingIntent)
                .setSound(Uri.parse("android.resource://"+context.getApplicationContext().getPackageName() + "/" + R.raw.bamboo))
                .setVibrate(new long[]{100, 500, 100, 100, 100, 100, 100, 100})
                .setAutoCancel(false)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX);

        Notification n = b.build();
        notificationManager.notify(14081978, n);
    }

    /**
     * Returns below Android 8; needs notificationManager assigned first, as showSleepNotification
     * does.
     */
    public void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        NotificationChannel channel = new NotificationChannel(context.getString(R.string.app_name) + " " + context.getString(R.string.sleep),
                context.getString(R.string.app_name) + " " + context.getString(R.string.sleep),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Notification Channel of " + context.getPackageName() + ": " + context.getString(R.string.sleep));
        channel.setVibrationPattern(new long[]{100, 500, 100, 100, 100, 100, 100, 100});
        channel.setSound(Uri.parse("android.resource://"+context.getApplicationContext().getPackageName() + "/" + R.raw.bamboo), audioAttributes);

        notificationManager.createNotificationChannel(channel);
    }
}
