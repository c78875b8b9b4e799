/*
 * Shows a report for one episode by hosting a report fragment built from the id, start, end and
 * label passed in the launching intent, and wraps it in an inactivity PIN check. onPause stamps
 * the current time in seconds into the preferences, and onResume compares that stamp with a grace
 * period, starting CheckPinActivity when the gap is too long. The recordActiveTime flag links the
 * two, so a resume that starts the PIN prompt stops later pauses from refreshing the stamp.
 * Encrypted preferences are used when they open, with a private fallback file otherwise.
 */
package info.cyvatix.cyvatix.Insights.Period.EpisodeReport;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import info.cyvatix.cyvatix.Insights.History.InsightsHistoryActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.utils.CheckPinActivity;

import app.util.AppUtils;

import app.insights.adapters.EpisodeReportFragment;

public class InsightsPeriodEpisodeReportActivity extends AppCompatActivity {

    /**
     * When true, back and up open the history screen on tab 2 instead of the normal back
     * behaviour.
     */
    private boolean returnToHistory = false;
    private SharedPreferences prefs;
    /**
     * Cleared by checkPinLock when it starts the PIN prompt; nothing here sets it back, so this
     * instance stops updating the last-active stamp after that.
     */
    private boolean recordActiveTime = true;

    /**
     * Both stored values are in seconds and the prompt starts only once the gap passes the grace
     * period plus 30. Example: last 1000, grace 600, now 1631 gives 631 > 630, so it prompts,
     * while at 1630 it does not. With no stamp stored, last_active defaults to 0, so the gap is
     * the whole epoch time and it always prompts. Does nothing when prefs is null.
     */
    private void checkPinLock() {
        if(prefs!=null) {
            Long last_active = prefs.getLong("CONST_LAST_TIME_ACTIVE", 0);
            Long lockgrace_period = prefs.getLong("CONST_LOCKGRACE_USER", 600);
            Long now = (System.currentTimeMillis() / 1000);
            if ((now - last_active) > (lockgrace_period + 30)) {
                recordActiveTime = false;
                Intent checkPinIntent = new Intent(this.getApplication(), CheckPinActivity.class);
                // NEW_TASK is set because the start goes through the application context rather
                // than this activity.
                checkPinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getApplication().startActivity(checkPinIntent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (this.returnToHistory) {
            Intent insightsHistoryActivity = new Intent(this.getApplication(), InsightsHistoryActivity.class);
            insightsHistoryActivity.putExtra("CONST_ARG_TAB", 2);
            insightsHistoryActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getApplication().startActivity(insightsHistoryActivity);
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insights_period_episode_report);

        // Defaults kept when the activity is recreated or started without extras; label can still
        // become null if the intent lacks that key.
        int actionId = 0;
        long startTime = 0;
        long endTime = 0;
        String label = "";
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                actionId = extras.getInt("CONST_ARG_ID");
                startTime = extras.getLong("CONST_ARG_START");
                endTime = extras.getLong("CONST_ARG_END");
                label = extras.getString("CONST_ARG_LABEL");
            }
        }

        // prefs has to be set here, before onResume runs checkPinLock and onPause writes the
        // stamp; both skip their work when it is null.
        try {
            prefs = AppUtils.getEncryptedPrefs(this.getApplication());
            Log.d("WeeklyReportAct", "sec_pref is NOT null");
        } catch (Exception e) {
            e.printStackTrace();
            // if error accessing encrypted preferences,
            // use non-encrypted, fall back preferences
            Log.d("WeeklyReportAct", "sec_pref is null");
            prefs = this.getSharedPreferences("SEC_PREFS_FALLBACK", Context.MODE_PRIVATE);
            if(prefs==null) {
                Log.d("WeeklyReportAct", "sec_pref fallback is null as well");
            }
        }

        if (savedInstanceState == null) {
            EpisodeReportFragment fragment = EpisodeReportFragment.newInstance(actionId, startTime, endTime, label);
            // Only on first creation: a recreated activity keeps the report fragment that the
            // fragment manager restores with its own arguments.
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_insights_period_episode_report, fragment).commit();
        }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.colorPrimary));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed so it follows the same history-or-default rule as
                // the back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(this.recordActiveTime && prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            // Seconds, the unit checkPinLock reads; apply writes in the background without
            // blocking the pause.
            editor.putLong("CONST_LAST_TIME_ACTIVE", (System.currentTimeMillis() / 1000));
            editor.apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPinLock();
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }
}
