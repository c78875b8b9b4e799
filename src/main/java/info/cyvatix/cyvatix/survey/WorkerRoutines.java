/*
 * Routine job run by WorkManager. While sampling is on, it re-arms the 15-minute sampling alarm
 * and, if chosen, the daily sleep alarm. It then picks one of three maintenance paths at random:
 * auto export plus schedule caching, database analysis, or vacuum. Separately, it caches the
 * schedule into preferences once per installation. Alarms reuse fixed request codes, so each run
 * replaces the previous alarm rather than stacking another.
 */
package info.cyvatix.cyvatix.survey;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import info.cyvatix.cyvatix.R;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;

import java.util.Calendar;
import java.util.Random;

/*
Regular background work: reschedules the sampling and sleep alarms, runs the auto export
and occasional database maintenance.
 */
public class WorkerRoutines extends Worker {

    Context context;

    public WorkerRoutines(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        boolean play = prefs.getBoolean(context.getString(R.string.preference_sampling_on), false);
        boolean user_selected_sleep_from_polar = prefs.getBoolean(context.getString(R.string.prefvalue_sleep_selected), false);
        // Defaults to "09:00" and is turned into hour and minute by
        // AppUtils.timeStringToHourMinute below.
        String sleep_time = prefs.getString(context.getString(R.string.prefvalue_sleep_time), "09:00");

        if(play) {
            // Schedule the next sampling alarm in 15 minutes
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    20120506, intent, PendingIntent.FLAG_IMMUTABLE |
                            PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // Elapsed real time ignores wall-clock changes. The next sample fires 15 minutes
                // after this run, and each run pushes that time forward again.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
            }catch (Exception e){
                // Fall back to an inexact alarm if an exact one cannot be set
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
            }

            if(user_selected_sleep_from_polar) {
                Intent intent_Sleep = new Intent(context, AlarmSleepReceiver.class);
                PendingIntent pendingIntentSleep = PendingIntent.getBroadcast(context, 19780814, intent_Sleep, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                int[] hourMinute = AppUtils.timeStringToHourMinute(sleep_time);
                Calendar calendarSleep = Calendar.getInstance();
                calendarSleep.setTimeInMillis(System.currentTimeMillis());
                calendarSleep.set(Calendar.HOUR_OF_DAY, hourMinute[0]);
                calendarSleep.set(Calendar.MINUTE, hourMinute[1]);

                // If today's slot has already passed, it moves to tomorrow. Example: at 22:00 with
                // a sleep time of "09:00", the first alarm is set for 09:00 the next day.
                if(calendarSleep.getTimeInMillis()-Calendar.getInstance().getTimeInMillis()<0)
                    calendarSleep.add(Calendar.DAY_OF_MONTH, 1);
                // Inexact and repeating daily, so the system may shift the exact delivery time.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendarSleep.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntentSleep);
            }

            // Values run from 0 to 59. Values 0 to 57 (58 of 60, about 97%) take the export path,
            // 58 analyzes the database and 59 vacuums it, each about 1.7% of runs.
            int randomTrial = new Random().nextInt(60);
            final MoodDatabaseHelper helper = new MoodDatabaseHelper(context.getApplicationContext());

            if(randomTrial < 58) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                boolean doAutoExport = sharedPref.getBoolean(context.getString(R.string.pref_key_auto_export), false);

                // Perform auto export
                if(doAutoExport) {
                    SharedPreferences sec_prefs = null;
                    try {
                        sec_prefs = AppUtils.getEncryptedPrefs(context.getApplicationContext());
                    } catch(Exception e) {
                        e.printStackTrace();
                        try {
                            sec_prefs = context.getSharedPreferences("SEC_PREFS_FALLBACK", Context.MODE_PRIVATE);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    if(sec_prefs!=null) {
                        String auto_export_pass = sec_prefs.getString("CONST_AUTO_EXPORT_PASS", "");
                        // Runs synchronously on the worker thread, using the stored password or an
                        // empty string when none was saved.
                        helper.exportEncrypted(auto_export_pass);
                    }
                }

                Thread t = new Thread(new Runnable() {
                    public void run() {
                        // Caches the schedule on a separate thread, and the worker does not wait
                        // for it.
                        helper.saveScheduleToPreferences(0);
                    }
                });
                t.start();

            } else if (randomTrial == 58) {
                // Analysis and vacuum run synchronously on the worker thread, unlike the schedule
                // caching.
                helper.analyzeDatabase();
            } else {
                helper.vacuumDatabase();
            }
        }
        // Runs once per installation
        if(!prefs.getBoolean("db2sharedpref_run_once", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            // The flag is set before the copy starts, so the copy is attempted only once even if
            // it does not complete.
            editor.putBoolean("db2sharedpref_run_once", true);
            editor.apply();
            final MoodDatabaseHelper helper = new MoodDatabaseHelper(getApplicationContext());
            Thread t = new Thread(new Runnable() {
                public void run() {
                    helper.saveScheduleToPreferences(0);
                }
            });
            t.start();
        }
        return Result.success();
    }
}
