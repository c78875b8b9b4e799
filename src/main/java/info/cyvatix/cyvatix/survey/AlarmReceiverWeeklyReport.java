/*
 * Posts a weekly report notification when the broadcast arrives, but only if the weekly-report
 * preference is on (default true) and the database helper reports a recent survey. The
 * notification opens the weekly report activity for the week before the current one, passing its
 * year and week as extras. It uses its own channel and the fixed id 10281980, so a newer report
 * replaces an older one still shown.
 */
package info.cyvatix.cyvatix.survey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import app.database.MoodDatabaseHelper;
import app.util.DateUtils;

import info.cyvatix.cyvatix.Insights.History.WeeklyReport.InsightsHistoryWeeklyReportActivity;
import info.cyvatix.cyvatix.R;

import java.util.Calendar;

public class AlarmReceiverWeeklyReport extends BroadcastReceiver {
    private NotificationManagerCompat notificationManager;

    public AlarmReceiverWeeklyReport() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("ReceiverWeeklyReport", "onReceive");
        // The helper is created and queried on the receiver's thread, so the database check runs
        // synchronously before onReceive returns.
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(context);
        if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(context.getString(R.string.pref_key_weekly_report),true)) {
            if (dbHelper.hasRecentSurvey(0)) {
                showWeeklyReportNotification(context);
            }
        }
    }

    private void showWeeklyReportNotification(Context context) {
        Log.e("ReceiverWeeklyReport", "createNotification");
        Calendar calendar = Calendar.getInstance();
        // Steps back one week so the report names the previous week rather than the current one.
        // Example: run during week 10, the stamp falls in week 9.
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
        // Converted to seconds before it goes to DateUtils; year and week both come from this one
        // stamp.
        long stamp = calendar.getTimeInMillis() / 1000;
        int year = DateUtils.weekYear(stamp);
        int week = DateUtils.weekOfYear(stamp);

        notificationManager = NotificationManagerCompat.from(context);
        createNotificationChannel(context);
        Intent reportIntent = new Intent(context, InsightsHistoryWeeklyReportActivity.class);
        reportIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        reportIntent.putExtra("CONST_ARG_YEAR", year);
        reportIntent.putExtra("CONST_ARG_WEEK", week);
        reportIntent.putExtra("CONST_STARTED_FROM_NOTIFICATION", true);
        // The request code is the current milliseconds cast to int; FLAG_UPDATE_CURRENT refreshes
        // the extras if an equal PendingIntent already exists.
        PendingIntent reportPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), reportIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id must match the one built in createNotificationChannel; on Android 8 and
        // later the channel's sound and vibration apply instead of the builder's.
        androidx.core.app.NotificationCompat.Builder b = new androidx.core.app.NotificationCompat.Builder(context,  context.getString(R.string.app_name) + " "  + context.getString(R.string.weekly_report))
                .setSmallIcon(R.drawable.smile)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.smile))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.weekly_report_available))
                .setContentIntent(reportPendingIntent)
                .setSound(Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.bamboo))
                .setVibrate(new long[]{200, 200, 200, 200})
                .setAutoCancel(false)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX);

        Notification n = b.build();
        notificationManager.notify(10281980, n);
    }

    /**
     * Returns below Android 8; needs notificationManager assigned, as showWeeklyReportNotification
     * does right before the call.
     */
    public void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        NotificationChannel channel = new NotificationChannel(context.getString(R.string.app_name) + " " + context.getString(R.string.weekly_report),
                context.getString(R.string.app_name) + " " + context.getString(R.string.weekly_report),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Notification Channel of " + context.getPackageName() + ": " + context.getString(R.string.weekly_report));
        channel.setVibrationPattern(new long[]{200, 200, 200, 200});
        channel.setSound(Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.bamboo), audioAttributes);

        notificationManager.createNotificationChannel(channel);
    }
}
