/*
 * Hosts the flow for recording an event at a given timestamp. It shows the event list fragment.
 * When the user picks an existing event or creates a new one, it writes an event-time row on a
 * background thread and then asks through a dialog whether to add a survey. A yes opens
 * SurveyActivity with the same timestamp, and every decision ends this activity. The timestamp
 * field is the state each step reads; it is fixed once in onCreate and not changed afterwards.
 */
package info.cyvatix.cyvatix.Items.Event;

import app.database.MoodDatabaseHelper;
import app.event.EventItem;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.AppUtils;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SurveyActivity;

public class RecordEventActivity extends AppCompatActivity
        implements CreateEventFragment.CreateEventListener, RecordEventListFragment.EventSelectionListener,
        AddSurveyDialogFragment.AddSurveyDecisionListener {

    /**
     * Moment the event is recorded for. It is set in onCreate and passed unchanged to the database
     * rows and to SurveyActivity.
     */
    public long timestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_event);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Bundle bundle = getIntent().getExtras();
        // Without extras the current time is used. With extras but no timestamp key,
        // Bundle.getLong yields 0.
        if (savedInstanceState != null) {
            timestamp = savedInstanceState.getLong(getString(R.string.extra_timestamp));
        } else if (bundle == null) {
            timestamp = AppUtils.nowAsDateTime();
        } else {
            timestamp = bundle.getLong(getString(R.string.extra_timestamp));
        }

        if (findViewById(R.id.record_event_fragment_container) != null) {
            // When restoring, the fragment manager re-creates the list fragment itself, so adding
            // one here would stack a second copy in the container.
            if (savedInstanceState != null) {
                return;
            }
            RecordEventListFragment fragmentTop = RecordEventListFragment.newInstance(timestamp);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.record_event_fragment_container, fragmentTop)
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(getString(R.string.extra_timestamp), timestamp);
    }

    /**
     * Starts a thread that links the chosen event id to the timestamp. The helper is built on the
     * calling thread and used only inside the thread, and the caller does not wait for the insert
     * to finish.
     */
    private void attachSurvey(final long timestamp, final int eventId) {
        final MoodDatabaseHelper db = new MoodDatabaseHelper(this);
        Runnable addTask = new Runnable() {
            @Override
            public void run() {
                db.insertEventTime(timestamp, eventId, 0);
            }
        };
        new Thread(addTask).start();
    }

    /**
     * Unlike attachSurvey, no event id is passed; insertLatestEventTime gets only the timestamp.
     * CreateEventFragment inserts the event synchronously before calling onEventCreated, so that
     * row already exists when this thread starts.
     */
    private void saveEventOnly(final long timestamp) {
        final MoodDatabaseHelper db = new MoodDatabaseHelper(this);
        Runnable addTask = new Runnable() {
            @Override
            public void run() {
                db.insertLatestEventTime(timestamp, 0);
            }
        };
        new Thread(addTask).start();
    }

    @Override
    public void onEventSelected(final EventItem item) {
        attachSurvey(timestamp, item.getId());
        showAddSurveyDialog();
    }

    @Override
    public void onEventCreated(String eventName) {
        saveEventOnly(timestamp);
        showAddSurveyDialog();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try
        {
            // prevent cursor from remaining after user taps outside EditText area
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (v instanceof EditText) {
                    Rect outRect = new Rect();
                    v.getGlobalVisibleRect(outRect);
                    // Compares the raw touch position with the field's global visible rectangle. A
                    // tap inside it keeps focus so typing can continue.
                    if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                        v.clearFocus();
                    }
                }
            }
        }
        catch (Exception e) {
            // A failure in the focus check is only logged, so the touch is still dispatched below.
            // If dispatch itself throws, false reports the event as not handled.
            e.printStackTrace();
        }
        try {
            return super.dispatchTouchEvent(event);
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAddSurveyDialog() {
        AddSurveyDialogFragment dialog = new AddSurveyDialogFragment();
        dialog.show(getSupportFragmentManager(), "dialog_add_survey");
    }

    @Override
    public void onSurveyDecision(int completeEvent) {
        if (completeEvent == 1) {
            Intent intent = new Intent(this, SurveyActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong(getString(R.string.extra_timestamp), timestamp);
            bundle.putBoolean(getString(R.string.extra_completeEvent), true);
            intent.putExtras(bundle);
            // Started from the application context rather than the activity, which Android only
            // allows with FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(intent);
        }
        // Runs for every decision, so a no or a cancelled dialog also closes this activity.
        finish();
    }

}
