/*
 * Cancels the notification whose id arrives in the CONST_TAG_TIME_FIXED extra. If that extra is
 * missing or -1, as in the timeout AlarmReceiver arms, it cancels the random survey's 28101980
 * instead.
 */
package info.cyvatix.cyvatix.survey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

public class CancelReceiver extends BroadcastReceiver {
    private Integer timeTag = null;

    public CancelReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            timeTag = bundle.getInt("CONST_TAG_TIME_FIXED" , -1);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(timeTag != null && timeTag != -1 ? timeTag : 28101980);
    }
}
