/*
 * Marks a survey notification as dismissed in the mood database, then cancels that notification
 * and finishes without showing any UI. The survey timestamp and the optional fixed-time id come
 * from the launching intent's extras.
 */
package info.cyvatix.cyvatix.survey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import info.cyvatix.cyvatix.R;

public class SurveyDismissed extends Activity {

    private long timestamp;
    private long dismissTime;
    /**
     * Stays null when the intent has no extras; a value of -1 means the survey was not a
     * fixed-time one.
     */
    private Integer notificationId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        Bundle b = i.getExtras();
        if (b != null) {
            // Without extras, timestamp keeps its default of 0, and that 0 is what gets recorded
            // as dismissed.
            timestamp = b.getLong(getString(R.string.extra_timestamp));
            notificationId = b.getInt("CONST_TAG_TIME_FIXED", -1);
        }

        Log.d("TAG_SurveyDismissed", "Timestamp = " + String.valueOf(timestamp));

        System.out.println("Notification Dismissed");
        dismissTime = AppUtils.nowAsDateTime();

        final MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(this);
        // This database write runs synchronously on the UI thread, before the notification is
        // cancelled.
        databaseHelper.markSurveyDismissed(timestamp, dismissTime, 0);

        // The local variable shadows the field; a null or -1 id falls back to the shared id used
        // for non-fixed-time notifications.
        int notificationId = (this.notificationId != null && this.notificationId != -1) ? this.notificationId : 28101980;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.cancel(notificationId);
        finish();
    }
}
