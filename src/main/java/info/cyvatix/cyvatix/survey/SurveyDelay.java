package info.cyvatix.cyvatix.survey;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import info.cyvatix.cyvatix.R;

/**
 * Activity with no visible UI, launched from a survey notification's delay action; it records the
 * delay, reschedules, and finishes at once.
 */
public class SurveyDelay extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("TAG_SurveyDelay", "delayed");
        System.out.println("Notification delayed");

        Intent i = getIntent();
        Bundle b = i.getExtras();

        final long timestamp = b.getLong(getString(R.string.extra_timestamp));
        // -1 means the survey was not triggered by a fixed-time alarm
        final int notificationId = b.getInt("CONST_TAG_TIME_FIXED", -1);

        final String timeBlockJson = b.getString("CONST_ARG_TIME_FIXED", "");

        final long now = AppUtils.nowAsDateTime();

        // hide the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Without a fixed-time id the notification is assumed to use the shared id 28101980, so
        // both kinds can be cancelled here.
        notificationManager.cancel(notificationId == -1 ? 28101980 : notificationId);

        final MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(this);
        // The database write runs off the main thread; the activity finishes without waiting for
        // it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                databaseHelper.markSurveyDelayed(timestamp, now, 0);
            }
        });
        thread.start();

        if (notificationId == -1) {
            // set the flag to indicate that the survey was delayed
            SharedPreferences sp = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("CONST_TAG_SURVEY_DELAYED", true);
            spe.apply();
        } else {
            // reschedule the fixed-time alarm 15 minutes into the future
            AlarmManager alarmMgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            // Only the time block JSON is forwarded, so the receiver gets the same fixed-time slot back
            // when the alarm fires.
            Intent alarmintent = new Intent(getApplicationContext(), AlarmReceiverFixed.class);
            alarmintent.putExtra("CONST_ARG_TIME_FIXED", timeBlockJson);
            alarmintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A request code per fixed-time id with FLAG_CANCEL_CURRENT means a second delay of
            // the same survey replaces its pending one rather than stacking alarms.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    notificationId,
                    alarmintent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Elapsed-realtime base, so the 15 minutes (900000 ms) ignore wall-clock changes;
            // allowWhileIdle lets it fire in Doze.
            alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +(15*60*1000), pendingIntent);
        }

        finish();
    }
}
