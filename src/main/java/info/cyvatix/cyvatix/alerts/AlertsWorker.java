/*
 * A background WorkManager job that scans stored alerts and posts a notification for each alert
 * whose duration has elapsed since its start time. doWork loads the alerts, takes the current time
 * in seconds once and passes each alert to notifyIfDue. notifyIfDue calls the database helper and
 * shows a notification only when that call succeeds. The notification opens
 * AlertsHowItHappenedActivity with the alert as an extra. showNotification must set
 * notificationManager before createNotificationChannel uses it.
 */
package info.cyvatix.cyvatix.alerts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.database.MoodDatabaseHelper;
import info.cyvatix.cyvatix.R;

import java.util.ArrayList;

public class AlertsWorker extends Worker {


    /**
     * Used for strings, intents and the database helper.
     */
    Context context;
    private NotificationManagerCompat notificationManager;

    public AlertsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }



    /**
     * Example: a start of 1,000,000 s with a 2-day duration becomes due once the clock passes
     * 1,172,800 s. The check reads the clock itself, while _now is what the database call and the
     * new start time receive.
     */
    private void notifyIfDue(Alert _alert, long _now, MoodDatabaseHelper _databaseHelper) {
        boolean isDue = _alert.getStartTime() + (_alert.getDuration().get_days() * 86_400) <
                System.currentTimeMillis() / 1_000;
        if (isDue) {
            boolean success = _databaseHelper.checkAlert(_alert, _now, 0);
            if (success) {
                // Only the in-memory alert gets the new start, so the notification's extra carries
                // it.
                _alert.setStartTime(_now);
                showNotification(_alert);
            }
        }
    }

    private void showNotification(Alert _alert) {
        Log.e("AlertsWorker", "create_notification");
        notificationManager = NotificationManagerCompat.from(context);
        createNotificationChannel();

        // Open the alert details when the notification is tapped
        Intent intent = new Intent(context,AlertsHowItHappenedActivity.class);
        intent.putExtra("CONST_EXTRA_ALERT", _alert);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // A clock-based request code, truncated to int, gives each notification its own
        // PendingIntent, so FLAG_UPDATE_CURRENT does not replace an earlier notification's alert
        // extra; FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                (int) System.currentTimeMillis(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The channel id must match the one built in createNotificationChannel. On Android 8 and
        // later the channel's sound and importance apply, and the builder's sound and priority
        // cover older versions.
        Notification notification = new NotificationCompat.Builder(context,
                    context.getString(R.string.app_name) + " " + context.getString(R.string.alerts))
                    .setSmallIcon(R.drawable.smile)
                    .setContentTitle(context.getString(R.string.app_name) + " – " +
                                context.getString(R.string.alerts))
                    .setContentText(_alert.getSubtitle() + " | " + _alert.getType().toString(context) +
                            " | " + _alert.getDirection().toString(context) +
                            " | " + _alert.getSize().toString(context) +
                            " | " + _alert.getDuration().toString(context))
                    .setContentIntent(pendingIntent)
                    .setSound(Uri.parse("android.resource://"
                            + context.getApplicationContext().getPackageName() + "/" + R.raw.alert_sound))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build();
            // A clock-based id adds a new notification instead of replacing an earlier one.
            notificationManager.notify((int) System.currentTimeMillis(), notification);
    }

    public void createNotificationChannel() {
        // Notification channels exist only from Android 8.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }

        // Create a NotificationChannel
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

        NotificationChannel notificationChannel = new NotificationChannel(
                context.getString(R.string.app_name) + " " + context.getString(R.string.alerts),
                context.getString(R.string.app_name) + " " + context.getString(R.string.alerts),
                NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setDescription("Notification channel of " +
                context.getPackageName() + ": " +
                context.getString(R.string.alerts));
        notificationChannel.setSound(Uri.parse("android.resource://"
                        + context.getApplicationContext().getPackageName() + "/" + R.raw.alert_sound),
                audioAttributes);

        // Android keeps a single channel per id, so calling this for every notification does not
        // add duplicates.
        notificationManager.createNotificationChannel(notificationChannel);
        Log.d("AlertsWorker", "NotificationChannel for alerts created");
    }

    @Override
    public Result doWork() {
        // Notify about every alert that is due
        MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(context);

        ArrayList<Alert> alerts = databaseHelper.getAlerts(0);

        if (!alerts.isEmpty()) {
            long now = (System.currentTimeMillis() / 1_000);
            for (Alert alert: alerts) {
                notifyIfDue(alert, now, databaseHelper);
            }
        }
        // Success is reported regardless of each alert's outcome, so WorkManager does not retry
        // this run.
        return Result.success();
    }
}
