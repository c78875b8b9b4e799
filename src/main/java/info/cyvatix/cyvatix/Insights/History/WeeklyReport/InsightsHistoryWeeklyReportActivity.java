/*
 * Shows one weekly report fragment for the year and week given in the launching intent, and
 * applies an inactivity PIN lock based on a last-active timestamp kept in preferences. onPause
 * stores the current time in seconds; onResume compares that time against the user's grace period
 * and starts CheckPinActivity when the period has run out. The preferences come from AppUtils's
 * encrypted store, with a plain private preferences file used if that call throws. When the screen
 * was opened from a notification, both back and up open InsightsHistoryActivity on its weekly
 * reports tab before finishing.
 */
package info.cyvatix.cyvatix.Insights.History.WeeklyReport;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import info.cyvatix.cyvatix.Insights.History.InsightsHistoryActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.CheckPinActivity;

import app.util.AppUtils;

import app.insights.ui.InsightsHistoryWeeklyReportFragment;

/******************************************************************************
 * Shows the weekly report for the year and week passed in the intent.        *
 ******************************************************************************/
public class InsightsHistoryWeeklyReportActivity extends AppCompatActivity {
    /**
     * Cleared once the PIN screen has been launched, so onPause stops writing a fresh last-active
     * time while the lock is pending.
     */
    private boolean isActive = true;
    private SharedPreferences prefs;
    private boolean startedFromNotification = false;

    /**
     * All times are in seconds. Example: last active at 1000 with the default grace of 600, so the
     * limit is 630; at 1630 the gap of 630 does not exceed it and nothing happens, while at 1631
     * the lock starts. A missing timestamp reads as 0, which makes the gap far larger than any
     * ordinary grace period.
     */
    private void checkPinLock() {
        if (prefs != null) {
            Long lastTimeActive = prefs.getLong("CONST_LAST_TIME_ACTIVE", 0);
            Long userGraceTime = prefs.getLong("CONST_LOCKGRACE_USER", 600L);
            long now = System.currentTimeMillis() / 1000;

            //user defined locking grace period + 30s
            if (now - lastTimeActive > userGraceTime + 30) {
                isActive = false;
                Intent checkPinIntent = new Intent(getApplication(), CheckPinActivity.class);
                // NEW_TASK is needed because the start goes through the Application context rather
                // than this activity.
                checkPinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(checkPinIntent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // if started from a notification, go back to the weekly reports tab of the InsightsHistoryActivity
        if (startedFromNotification) {
            Intent intent = new Intent(getApplication(), InsightsHistoryActivity.class);
            // Tab index 2 is the third page of InsightsHistoryActivity's pager, which its adapter
            // fills with WeeklyReportsFragment.
            intent.putExtra("CONST_ARG_TAB", 2);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(intent);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insights_history_weekly_report);

        // Both values stay 0 when there are no extras or the activity is being restored, and
        // startedFromNotification then stays false. A year of 0 skips adding the fragment below;
        // on restore the fragment manager re-adds the earlier fragment itself.
        int year = 0;
        int week_of_year = 0;

        // Check if activity was created from intent
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                //The key argument here must match that used in the other activity
                year = extras.getInt("CONST_ARG_YEAR");
                week_of_year = extras.getInt("CONST_ARG_WEEK");
                startedFromNotification = extras.getBoolean("CONST_STARTED_FROM_NOTIFICATION", false);
            }
        }

        // getEncryptedPrefs can throw. The fallback keeps prefs usable, so the PIN timestamp logic
        // still runs, only against a plain preferences file.
        try {
            prefs = AppUtils.getEncryptedPrefs(getApplication());
            Log.d("WeeklyReportAct", "sec_pref is NOT null");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("WeeklyReportAct", "sec_pref is null");
            prefs = getSharedPreferences("SEC_PREFS_FALLBACK", MODE_PRIVATE);
            if (prefs == null) {
                Log.d("WeeklyReportAct", "sec_pref fallback is null as well");
            }
        }

        // Cancels the notification with this id when the report opens. Any failure is only logged,
        // so the screen still opens.
        try {
            // clear the notification if there is one
            NotificationManagerCompat.from(getApplicationContext()).cancel(10281980);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A year of 0 marks missing input, in which case the container stays empty.
        if (year != 0) {
            InsightsHistoryWeeklyReportFragment f = InsightsHistoryWeeklyReportFragment.newInstance(year, week_of_year);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_insights_history_weekly_report, f).commit();
        }

        // getSupportActionBar is used without a null check, so the activity's theme must provide
        // an action bar.
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.colorPrimary));
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so both routes honour the notification case.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skipped once a lock has been triggered, so a fresh timestamp cannot cancel out the
        // pending PIN check on the next resume.
        if (isActive && prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("CONST_LAST_TIME_ACTIVE", System.currentTimeMillis() / 1000);
            editor.apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPinLock();
    }

    public void setActionBarTitle(String title){
        ActionBar ab = getSupportActionBar();
        ab.setTitle(title);
    }
}
