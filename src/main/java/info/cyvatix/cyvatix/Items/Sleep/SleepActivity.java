/*
 * Runs a sleep survey for one moment and stores the answers. On creation it fixes the timestamp
 * from an intent extra or the current time, cancels a notification, and marks the survey active in
 * shared preferences. It then loads the latest sleep entry off the main thread and shows it in a
 * proposal fragment. The preference flag is written true in onCreate and onStart and false in
 * onStop, so it follows whether the screen is visible. When the fragment reports saved values,
 * weekday and date parts are derived from the timestamp, a background thread inserts the row, and
 * the activity finishes.
 */
package info.cyvatix.cyvatix.Items.Sleep;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import info.cyvatix.cyvatix.R;

import app.database.MoodDatabaseHelper;
import app.util.AppUtils;
import app.model.SleepEntry;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Date;

public class SleepActivity extends AppCompatActivity implements SleepProposalFragment.SleepProposalListener {

    /**
     * Assigned in onCreate, which runs before onStart and onStop use it.
     */
    private SharedPreferences preferences;
    /**
     * Captured in onSubscribe so onDestroy can stop delivery to a destroyed activity.
     */
    private Disposable subscription;
    /**
     * Fixed once in onCreate and read later by onProposalSaved.
     */
    public long timestamp;

    private static SleepEntry fetchSurvey(MoodDatabaseHelper dbHelper) {
        return dbHelper.getLatestSleep(0);
    }

    /**
     * Shows the sleep survey.
     *
     * @param proposal Proposal of calendar item.
     */
    public void showSurvey(SleepEntry proposal) {
        // The transaction is committed only while resumed, because commit after state is saved
        // throws IllegalStateException; a result arriving earlier or later shows no fragment and
        // is not retried.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            SleepProposalFragment mSleepProposalFragment = new SleepProposalFragment();

            mSleepProposalFragment = SleepProposalFragment.newInstance(proposal);

            getSupportFragmentManager().beginTransaction().replace(R.id.container_sleep, mSleepProposalFragment).commit();
        }
    }

    @Override
    public void onProposalSaved(final String bedDateTime, final String sleepDateTime, final String wakeDateTime, final int awakeCount, final int interruptMinutes, final int quality) {
        // Capture parameters to save
        Calendar cal = Calendar.getInstance();
        // The helper's result is multiplied by 1000L, so the arithmetic stays in long, e.g.
        // 1,000,000 becomes 1,000,000,000 milliseconds for Date.
        cal.setTime(new Date(AppUtils.dateTimeToEpochSeconds(timestamp) * 1000L));
        // Calendar numbers days from 1 (Sunday) to 7 (Saturday); the helper maps that to the index
        // stored with the entry.
        final int weekday = AppUtils.dayOfWeekToIndex(cal.get(Calendar.DAY_OF_WEEK));
        final String[] timeParts = AppUtils.splitDateTimeString(timestamp);

        final MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(this);

        // The insert runs on its own thread, and finish() below does not wait for it, so the
        // screen can close before the write completes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dbHelper.insertSleep(timestamp, timeParts[0], weekday, bedDateTime, sleepDateTime, wakeDateTime,
                        awakeCount, interruptMinutes, quality, 0);
            }
        }).start();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        // An empty bundle is handled like no extras; if extras exist without the timestamp key,
        // getLong returns 0.
        if (extras != null && !extras.isEmpty()) {
            timestamp = extras.getLong(getString(R.string.extra_timestamp));
        } else {
            timestamp = AppUtils.nowAsDateTime();
        }

        // Remove the sleep survey notification
        try {
            NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(getApplicationContext());
            // Exceptions are printed and swallowed, so a failed cancel never stops the screen from
            // opening.
            notificationMgr.cancel(14081978);
        } catch (Exception e) {
            e.printStackTrace();
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("CONST_CHECK_ACTIVE_SLEEP_SURVEY", true);
        editor.apply();

        setContentView(R.layout.activity_sleep);
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.sleep_survey));

        setSupportActionBar(toolbar);
        // Called after setContentView so the fragment container exists when the result arrives.
        loadSleepSurvey();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("CONST_CHECK_ACTIVE_SLEEP_SURVEY", true);
        editor.apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("CONST_CHECK_ACTIVE_SLEEP_SURVEY", false);
        editor.apply();
    }

    public void loadSleepSurvey() {
        final MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(this);

        // The query runs on an io thread and its result is delivered on the main thread. A null
        // result or any exception goes to onError, which does nothing, so no survey fragment
        // appears in that case.
        Observable.fromCallable(() -> fetchSurvey(dbHelper))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SleepEntry>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        subscription = d;
                    }

                    @Override
                    public void onNext(SleepEntry sleepProposal) {
                        // fromCallable emits at most once, so the fragment is replaced at most
                        // once per load.
                        showSurvey(sleepProposal);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }
}
