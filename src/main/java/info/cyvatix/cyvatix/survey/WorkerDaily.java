/*
 * Nightly job run by WorkManager. It first runs any SQL statements queued in the preferences.
 * While sampling is on, it may clear usage data and it re-arms the weekly report alarm. Finally it
 * resets the affirmation flag and a scale when the encrypted isPro flag is false. Database work
 * goes to detached threads, so success is returned without waiting for those threads.
 */
package info.cyvatix.cyvatix.survey;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import info.cyvatix.cyvatix.R;
import app.database.MoodDatabaseHelper;
import app.util.AppUtils;

import java.util.Calendar;

/*
Daily background work: runs pending SQL statements, clears usage data, schedules the weekly report
and turns off affirmations for non-Pro users.
 */
public class WorkerDaily extends Worker {

    Context context;

    public WorkerDaily(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("WorkerNightly", "doWork");
        // App-specific preferences file holding the sampling switch, the usage flag and the queued
        // SQL.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        boolean play = prefs.getBoolean(context.getString(R.string.preference_sampling_on), false);
        boolean usageActive = prefs.getBoolean("CONST_USAGE_ACTIVE", false);
        // Queued statements are kept as one string and split by AppUtils.splitOnSeparator below.
        String unresolved = prefs.getString("sql", null);

        // Run SQL statements left pending in the preferences
        if(unresolved != null){
            final MoodDatabaseHelper helper = new MoodDatabaseHelper(context.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            // The key is cleared with a synchronous commit before the statements run, so a later
            // run does not pick up the same statements again.
            editor.putString("sql", null);
            editor.commit();
            final String[] statements = AppUtils.splitOnSeparator(unresolved);
            // The statements run on their own thread, so the worker's result does not reflect
            // whether they succeeded.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    helper.execStatements(statements);
                }
            });
            t.start();
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The weekly report defaults to on when the setting has never been changed.
        boolean doSendWeeklyReport = sharedPref.getBoolean(context.getString(R.string.pref_key_weekly_report), true);

        Log.d("WorkerNightly", "play: " + play + " usage_active: " + usageActive);

        if(play) {
            // This flag is what triggers the clearing; it is only read here,
            // never reset.
            if (usageActive) {
                final MoodDatabaseHelper helper = new MoodDatabaseHelper(context.getApplicationContext());
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        helper.clearUsageData(0);
                    }
                });
                t.start();
            }

            if(doSendWeeklyReport) {
                // Setup AlarmManager for the next Monday 10:00 am
                AlarmManager alarmManager;
                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, AlarmReceiverWeeklyReport.class);
                // A fixed request code with FLAG_UPDATE_CURRENT reuses the same pending intent, so
                // each nightly run replaces the earlier weekly alarm instead of adding another.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 19801028, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                Calendar wake = Calendar.getInstance();
                wake.setFirstDayOfWeek(Calendar.MONDAY);

                // On Monday before 10:00 the current week is kept. Otherwise the date moves ahead
                // one week first. Example: on Wednesday at 14:00 it becomes next Wednesday, and
                // the following lines pick that week's Monday, five days away. On Sunday the jump
                // lands on the next Sunday, whose Monday-first week starts tomorrow.
                if ((!(wake.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) || (wake.get(Calendar.HOUR_OF_DAY) >= 10)))
                    wake.add(Calendar.WEEK_OF_YEAR, 1);

                // Because Monday is the first day of the week, setting DAY_OF_WEEK moves to the
                // Monday of the week already chosen.
                wake.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                wake.set(Calendar.HOUR_OF_DAY, 10);
                wake.set(Calendar.MINUTE, 0);

                try {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wake.getTimeInMillis(), pendingIntent);
                }catch (Exception e){
                    // Fall back to an inexact alarm if an exact one cannot be set
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wake.getTimeInMillis(), pendingIntent);
                }
            }
        }

        // For non-Pro users, turn off affirmations

        SharedPreferences prefsEnc = null;
        try {
            // If the encrypted store cannot be opened, a plain fallback file with the same role is
            // used instead.
            prefsEnc = AppUtils.getEncryptedPrefs(context.getApplicationContext());
        } catch(Exception e) {
            e.printStackTrace();
            try {
                prefsEnc = context.getSharedPreferences("SEC_PREFS_FALLBACK", Context.MODE_PRIVATE);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // A missing isPro key counts as true, so the reset only happens when the flag is stored as
        // false. If neither store could be opened, nothing here changes.
        if (prefsEnc != null && !prefsEnc.getBoolean("isPro", true)) {

            if(sharedPref.getBoolean("CONST_AFFIRMATION_STATUS", false)) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("CONST_AFFIRMATION_STATUS", false);
                editor.apply();
            }
            final MoodDatabaseHelper helper = new MoodDatabaseHelper(context.getApplicationContext());
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // This runs on every nightly pass where the check holds, whether or not the
                    // affirmation flag was already off.
                    helper.resetMiscScale(0);
                }
            });
            t.start();
        }

        return Result.success();
    }
}
