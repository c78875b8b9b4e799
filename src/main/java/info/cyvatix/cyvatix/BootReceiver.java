/*
 * On boot completion, reads a sampling flag from the app's private preferences and, only if it is
 * true, enqueues three uniquely named periodic WorkManager requests: survey routines every 8
 * hours, alerts every 6 hours and the daily worker every 12 hours. Any other broadcast action
 * leaves everything untouched.
 */
package info.cyvatix.cyvatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import info.cyvatix.cyvatix.alerts.AlertsWorker;
import info.cyvatix.cyvatix.survey.WorkerDaily;
import info.cyvatix.cyvatix.survey.WorkerRoutines;

import java.util.concurrent.TimeUnit;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Assigned and read only within onReceive.
     */
    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            // A missing key counts as false, so nothing is scheduled until sampling has been
            // switched on and stored.
            boolean samplingOn = prefs.getBoolean(context.getString(R.string.preference_sampling_on), false);

            if (samplingOn) {

                // Set up work manager for the survey routines

                PeriodicWorkRequest routinesWorkRequest =
                        new PeriodicWorkRequest.Builder(WorkerRoutines.class, 8, TimeUnit.HOURS)
                                .build();
                // KEEP leaves an already enqueued job with this unique name untouched, so repeated
                // boot broadcasts neither restart its 8-hour period nor create duplicates.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork("CONST_TAG_WORKER", ExistingPeriodicWorkPolicy.KEEP, routinesWorkRequest );


                // Set up work manager for alerts

                PeriodicWorkRequest alertsWorkRequest =
                        new PeriodicWorkRequest.Builder(AlertsWorker.class, 6, TimeUnit.HOURS)
                                .build();

                // Uses a unique name separate from the routines job so both schedules coexist;
                // KEEP again preserves any existing alerts job.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork("CONST_TAG_WORKER_ALERTS", ExistingPeriodicWorkPolicy.KEEP, alertsWorkRequest);


                // Set up work manager for the daily worker

                PeriodicWorkRequest dailyWorkRequest =
                        new PeriodicWorkRequest.Builder(WorkerDaily.class, 12, TimeUnit.HOURS)
                                .build();
                // The daily worker gets its own unique name as well, so its 12-hour schedule is
                // kept apart from the other two.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork("CONST_TAG_WORKER_DAILY", ExistingPeriodicWorkPolicy.KEEP, dailyWorkRequest);
            }
        }
    }
}
