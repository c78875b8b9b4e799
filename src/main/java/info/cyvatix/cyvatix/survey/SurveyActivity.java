/*
 * Runs one mood survey as a chain of full-screen steps that replace each other in a single
 * container, all tied to one survey row by its timestamp. onCreate picks or creates that row from
 * the launch extras, then starts loading the ids of the active scales. Each open method checks
 * those ids and either shows its step or moves on to the next one, in this order: location,
 * primary action, secondary action, person, factors, events, periods, notes, photo, finish. Step
 * and dialog callbacks do one of two things: save an answer on a worker thread and advance, or
 * pass a sort, filter or new item to the step fragment they find by tag. onStop writes the end
 * date and time, and whether the last step was reached.
 */
package info.cyvatix.cyvatix.survey;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.actions.Action;
import app.actions.ActionCatalog;
import app.actions.ActionFilterDialogFragment;
import app.actions.ActionFilterTarget;
import app.actions.ActionSortDialogFragment;
import app.actions.ActionTarget;
import app.actions.ActionType;
import app.actions.SortTarget;
import app.database.MoodDatabaseHelper;
import app.location.CreateLocationFragment;
import app.location.LocationItem;
import app.model.CreateEnvironment;
import app.model.CreatePersonFragment;
import app.model.Person;
import app.model.PersonFilterDialog;
import app.model.PersonOrigin;
import app.model.PersonSortDialog;
import app.model.SameNameDialog;
import app.model.UnsavedPersonDialog;
import app.settings.sampling.TimeBlock;
import app.util.AppUtils;
import com.google.gson.Gson;
import factors.CreateFactorFragment;
import factors.Factor;
import factors.SortFactorDialog;
import filter.FilterTarget;
import sorting.LogSortEnvir;

import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.Items.Event.CreateEventFragment;
import info.cyvatix.cyvatix.Items.Period.CreatePeriodFragment;
import info.cyvatix.cyvatix.Items.Period.SortPeriodDialog;
import info.cyvatix.cyvatix.affirmations.AffirmationShowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;

/**
 * Implements the listener interfaces of every step fragment and dialog, so they all report back to
 * this activity. Each step's tag string appears both in its open method and in the callbacks that
 * look it up, so a change to a tag must be made in both places or those callbacks silently find
 * nothing.
 */
public class SurveyActivity extends AppCompatActivity
        implements SurveyLocationsFragment.LocationListener,
        CreateLocationFragment.OnLocationCreatedListener,
        ActionFilterDialogFragment.ActionFilterListener,
        ActionSortDialogFragment.SortSelectionListener,
        SurveyActionFragment.OnActionInteractionListener,
        SurveyAction2Fragment.OnSurveyAction2InteractionListener,
        ActionCatalog.ActionCatalogListener,
        CreatePersonFragment.CreatePersonListener,
        UnsavedPersonDialog.NotSavedDecisionListener,
        SameNameDialog.SameNameDecisionListener,
        SurveyPersonFragment.SurveyPersonListener,
        PersonSortDialog.PersonSortListener,
        PersonFilterDialog.PersonFilterListener,
        SurveyNotesFragment.OnSurveyNotesNexusListener,
        NotesFragment.NotesListener,
        SurveyEventsFragment.OnSurveyPersonListListener, CreateEventFragment.CreateEventListener,
        SortFactorDialog.SortFactorListener,
        SurveyFactorsFragment.FactorListListener,
        CreateFactorFragment.CreateFactorListener,
        SortPeriodDialog.SortPeriodSelectionListener,
        SurveyPeriodFragment.SurveyPeriodListener, CreatePeriodFragment.CreatePeriodListener,
        SurveyPhotoFragment.OnSurveyPhotoListener {

    /**
     * Read from the default preferences in onCreate, defaulting to true, and handed to the steps
     * through getSmartAnswerPrediction.
     */
    private boolean smartAnswerPrediction = true;
    /**
     * Ids of the scales active for this survey. Every step check is a contains test on this array,
     * so while it is still the empty array set in onCreate, every optional step counts as
     * inactive.
     */
    private String[] scaleIds;
    /**
     * Latitude at index 0, longitude at index 1. Allocated only in initLocationState when
     * permission is held, so otherwise it stays null and getLocation returns null.
     */
    private double[] location;
    private final String locationFragmentTag = "TAG_LocationFragment";
    /**
     * Key of the survey row. It is passed to every step fragment and every database write, and
     * comes from the launch extras or is set to the current time when there are none.
     */
    public long timestamp;
    /**
     * Holds the same codes checkLocationPermission returns; it is reassigned once the scale ids
     * arrive.
     */
    public int locationState = 1;
    private MoodDatabaseHelper repository;
    /**
     * Becomes true only after scaleIds has been assigned; openLocationScale polls it while the
     * load is still running.
     */
    private Boolean scalesLoaded = false;
    /**
     * Counts openLocationScale polls. Nothing resets it, so the 50-poll cap covers all calls made
     * during the activity's life.
     */
    private int retryCount = 0;
    /**
     * Read from the launch extras before recordSurveyTime passes it to the database.
     */
    private boolean backdated = false;
    /**
     * Set by finishWithAffirmation before the activity stops, so onStop stores the survey as
     * finished; stays false when the user leaves early.
     */
    public boolean finishing = false;

    private com.google.android.gms.location.FusedLocationProviderClient locationClient;
    /**
     * Created in onCreate. It runs the scale-load polls, and onStop clears all of its pending
     * callbacks.
     */
    private Handler handler;

    // 0: location scale not active, 1: no location permission, 2: location permission granted
    public int checkLocationPermission() {
        if (Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_01_location_id))) {
            // Either fine or coarse location is enough for code 2; code 1 is returned only when
            // both are denied.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return 0;
        }
    }

    /**
     * Shows the secondary action step if that scale is active, otherwise goes straight to the
     * person step. fromSkip is true after a list pick and false after free-text entry.
     */
    private void openSecondaryAction(boolean fromSkip) {
        if (Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_04_action_secondary_id))) {
            if (!fromSkip) {
                // Pops the latest back-stack entry before adding the new step, so Back from the
                // new step does not return to that entry.
                getSupportFragmentManager().popBackStack(); // when coming from primary we need this
            }
            SurveyAction2Fragment action2Fragment = new SurveyAction2Fragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
            ft.replace(R.id.survey_fragment_container, action2Fragment,"TAG_SurveyAction2Fragment");
            // Every step is put on the back stack, so Back or the Up button walks to the previous
            // step.
            ft.addToBackStack(null);
            ft.commit();
        } else {
            // Passing true here means the person step pops nothing on this path.
            openPersonFragment(true);
        }
    }

    /**
     * Shows the person step with the survey timestamp in its arguments, or moves on to factors
     * when the company scale is inactive.
     */
    private void openPersonFragment(boolean fromSkip) {
        if (Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_02_company_id))) {
            if (!fromSkip) {
                getSupportFragmentManager().popBackStack(); // when coming from secondary or primary we need this
            }
            Fragment personFragment = new SurveyPersonFragment();
            Bundle args = new Bundle();
            args.putLong(getString(R.string.extra_timestamp), timestamp);
            personFragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
            ft.replace(R.id.survey_fragment_container, personFragment, "TAG_SurveyPersonFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            openFactorsFragment();
        }
    }

    /**
     * Starts the step chain after the scales step. It must wait for the scale ids, because with
     * the empty starting array every later step would be skipped.
     */
    public void openLocationScale() {
        // Once 50 polls have run (about 5 seconds at 100 ms each), the else branch runs even if
        // loading never finished. With an empty id list, each open method then falls through until
        // finishWithAffirmation ends the survey.
        if (!(scalesLoaded) && retryCount < 50) { // handle slow db load, retry up to 50 times every 100 ms
            retryCount++;
            // Each poll posts itself again on the handler; onStop removes the pending one, so
            // polling stops with the activity.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openLocationScale();
                }
            }, 100);
        } else {
            // check if location scale is active
            if (Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_01_location_id))) {
                // The location step gets the timestamp through newInstance, while the person,
                // factors, events and periods steps get it through a Bundle of arguments.
                SurveyLocationsFragment fragment = SurveyLocationsFragment.newInstance(timestamp);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
                ft.replace(R.id.survey_fragment_container, fragment, locationFragmentTag);
                ft.addToBackStack(null);
                ft.commit();
            } else {
                openPrimaryAction();
            }
        }
    }

    /**
     * Shows the factors step, or falls through to events. It never pops the back stack, unlike the
     * action and person openers.
     */
    private void openFactorsFragment() {
        if (Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_05_factors_id))) {
            Fragment factorsFragment = new SurveyFactorsFragment();
            Bundle args = new Bundle();
            args.putLong(getString(R.string.extra_timestamp), timestamp);
            factorsFragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
            // onFactorChanged, onFactorCreated and onSortFactorSelected find the fragment by this
            // tag.
            ft.replace(R.id.survey_fragment_container, factorsFragment, "CONST_TAG_SURVEY_FACTOR_FRAGMENT");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            openEventsFragment();
        }
    }

    public boolean getSmartAnswerPrediction() {
        return smartAnswerPrediction;
    }

    /**
     * Secondary action picked from the list: stores its position, then opens the person step
     * without popping.
     */
    @Override
    public void onAnswerSaved(Action action) {
        saveSecondAnswer(action);
        openPersonFragment(true);
    }

    /**
     * Primary action picked from the list: stores its position, then opens the secondary step with
     * fromSkip true, so nothing is popped.
     */
    @Override
    public void onAnswerSelected(Action action) {
        saveFirstAnswer(action);
        openSecondaryAction(true);
    }

    /**
     * Passes typed notes to the notes step if it is still attached; otherwise the text is dropped.
     */
    @Override
    public void onNotesEntered(String notes) {
        SurveyNotesFragment fragment = (SurveyNotesFragment) getSupportFragmentManager()
                .findFragmentByTag("TAG_SurveyNotesNexus");
        if (fragment != null) {
            fragment.setNote(notes);
        }
    }

    /**
     * Stores the picked item's id through saveSelectedLocation, then moves on to the primary action
     * step.
     */
    @Override
    public void onLocationPicked(LocationItem selectedItem) {
        saveSelectedLocation(selectedItem);
        openPrimaryAction();
    }

    @Override
    public void onPeriodsRequested() {
        openPeriodsFragment();
    }

    /**
     * Sends a sort choice to the action step the dialog was opened for. If that fragment is not
     * attached, the choice is ignored.
     */
    @Override
    public void onSortSelected(SortType sortType, SortTarget target) {
        switch (target) {
            case SURVEY_PRIM:
                SurveyActionFragment fragment = (SurveyActionFragment) getSupportFragmentManager().findFragmentByTag("TAG_SurveyAction1Fragment");
                if (fragment != null) {
                    fragment.setSortType(sortType);
                }
                break;
            case SURVEY_SEC:
                SurveyAction2Fragment fragment2 = (SurveyAction2Fragment) getSupportFragmentManager().findFragmentByTag("TAG_SurveyAction2Fragment");
                if (fragment2 != null) {
                    fragment2.setSortType(sortType);
                }
                break;
        }
    }

    /**
     * Free-text answers are saved first, then the flow advances with fromSkip false, which pops
     * the latest back-stack entry before the next step is added.
     */
    @Override
    public void onActionCreated(String text, ActionTarget target) {
        switch (target) {
            case SURVEY_PRIM:
                savePrimaryText(text);
                openSecondaryAction(false);
                break;
            case SURVEY_SEC:
                saveSecondaryText(text);
                openPersonFragment(false);
                break;
        }
    }

    @Override
    public void onSelectAll(FilterTarget target) {
        // Only the survey target is handled; for any other target this callback does nothing.
        if (target == FilterTarget.SURVEY) {
            SurveyPersonFragment fragment = (SurveyPersonFragment) getSupportFragmentManager().findFragmentByTag("TAG_SurveyPersonFragment");
            if (fragment != null) {
                fragment.resetFilters();
            }
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onEventsRequested() {
        openEventsFragment();
    }

    @Override
    public void onEventCreated(String selection) {
        // The events update for this survey runs on a worker thread, and the flow moves on to
        // periods at once without waiting for the write.
        MoodDatabaseHelper mDbHelper = new MoodDatabaseHelper(this);
        new Thread(new Runnable() {
            public void run() {
                mDbHelper.updateSurveyEvents(timestamp, 0);
            }
        }).start();
        openPeriodsFragment();
    }

    /**
     * Shows the events step with the timestamp in its arguments, or falls through to periods.
     */
    private void openEventsFragment() {
        // check if events scale is active
        if (Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_07_events_id))) {
            Fragment fragment = new SurveyEventsFragment();
            Bundle args = new Bundle();
            args.putLong(getString(R.string.extra_timestamp), timestamp);
            fragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
            ft.replace(R.id.survey_fragment_container, fragment, "CONST_TAG_SURVEY_EVENTS_FRAGMENT");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            openPeriodsFragment();
        }
    }

    /**
     * Forwards a factor toggle, identified by its list position, to the factors step.
     */
    @Override
    public void onFactorChanged(int position, boolean newState) {
        SurveyFactorsFragment fragment = (SurveyFactorsFragment) getSupportFragmentManager()
                .findFragmentByTag("CONST_TAG_SURVEY_FACTOR_FRAGMENT");
        if (fragment != null) {
            fragment.setFactorSelected(position, newState);
        }
    }

    @Override
    public void onPeriodChanged(int position, boolean newState) {
        SurveyPeriodFragment fragment = (SurveyPeriodFragment) getSupportFragmentManager()
                .findFragmentByTag("CONST_TAG_SURVEY_PERIOD_FRAGMENT");
        if (fragment != null) {
            fragment.setPeriodSelected(position, newState);
        }
    }

    /**
     * Forwards a changed person value, keyed by id, to the person step if it is attached.
     */
    @Override
    public void onPersonScaleChanged(int id, int value) {
        SurveyPersonFragment fragment = (SurveyPersonFragment) getSupportFragmentManager()
                .findFragmentByTag("TAG_SurveyPersonFragment");
        if (fragment != null) {
            fragment.updatePersonValue(id, value);
        }
    }

    /**
     * A location typed as a coordinates string is saved through saveLocationText, then the flow
     * continues to the primary action.
     */
    @Override
    public void onLocationCreated(String coordinates) {
        saveLocationText(timestamp, coordinates);
        openPrimaryAction();
    }

    /**
     * Applies the chosen action types and keeps which filter codes were selected. The two action
     * fragments use differently named setters for the selection.
     */
    @Override
    public void onFilterApplied(ActionType[] types, ActionFilterTarget target, ArrayList selectionCodes) {
        switch (target) {
            case SURVEY_PRIM:
                SurveyActionFragment fragment = (SurveyActionFragment) getSupportFragmentManager().findFragmentByTag("TAG_SurveyAction1Fragment");
                if (fragment != null) {
                    fragment.setFilteredActions(types);
                    fragment.setFilterSelection(selectionCodes);
                }
                break;
            case SURVEY_SEC:
                SurveyAction2Fragment fragment2 = (SurveyAction2Fragment) getSupportFragmentManager().findFragmentByTag("TAG_SurveyAction2Fragment");
                if (fragment2 != null) {
                    fragment2.setFilteredActions(types);
                    fragment2.setSelectedFilter(selectionCodes);
                }
                break;
        }

    }

    /**
     * Select-all passes the full type set and resets the filter selection to an empty list.
     */
    @Override
    public void onSelectAllTypes(ActionType[] types, ActionFilterTarget target) {
        switch (target) {
            case SURVEY_PRIM:
                SurveyActionFragment fragment = (SurveyActionFragment) getSupportFragmentManager().findFragmentByTag("TAG_SurveyAction1Fragment");
                if (fragment != null) {
                    fragment.setFilteredActions(types);
                    fragment.setFilterSelection(new ArrayList<>());
                }
                break;
            case SURVEY_SEC:
                SurveyAction2Fragment fragment2 = (SurveyAction2Fragment) getSupportFragmentManager().findFragmentByTag("TAG_SurveyAction2Fragment");
                if (fragment2 != null) {
                    fragment2.setFilteredActions(types);
                    fragment2.setSelectedFilter(new ArrayList<>());
                }
                break;
        }

    }

    /**
     * Result of the unsaved-person dialog, returned to the create-person screen found by its tag.
     */
    @Override
    public void onDecision(int result, PersonOrigin type) {
        CreatePersonFragment fragment = (CreatePersonFragment) getSupportFragmentManager().findFragmentByTag("TAG_CreatePersonFragment");
        if (fragment != null) {
            fragment.onNotSavedResult(result);
        }
    }

    /**
     * Result of the same-name dialog. This overload differs from the one above only by its boolean
     * parameter type.
     */
    @Override
    public void onDecision(boolean result, PersonOrigin type) {
        CreatePersonFragment fragment = (CreatePersonFragment) getSupportFragmentManager().findFragmentByTag("TAG_CreatePersonFragment");
        if (fragment != null) {
            fragment.onSameNameResult(result);
        }
    }

    /**
     * A new person gets the repository's max person id as its sort key, a zero score and the
     * current time before joining the person list. getMaxPersonId runs on the calling thread,
     * unlike the other database calls in this class.
     */
    @Override
    public void onPersonSaved(Person person, CreateEnvironment createEnvironment) {
        person.setSortKey(repository.getMaxPersonId(0));
        person.setScore(0.0);
        person.setTimestamp(AppUtils.nowAsDateTime());
        SurveyPersonFragment fragment = (SurveyPersonFragment) getSupportFragmentManager()
                .findFragmentByTag("TAG_SurveyPersonFragment");
        if (fragment != null) {
            fragment.addPerson(person);
        }

    }

    // location stuff
    public void initLocationState() {
        // Called only once the scale ids exist, because code 0 means the location scale is
        // inactive.
        locationState = checkLocationPermission();
        if (locationState == 2) {
            // The client and the coordinate array are created only with code 2; with 0 or 1, no
            // location is ever requested.
            locationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this);
            location = new double[2];
            requestLocation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        repository = new MoodDatabaseHelper(this);
        handler = new Handler();

        // The extras choose one of three starts: completing an event, a scheduled prompt that
        // carries a time block, or a plain prompt. With no extras, a new user-started survey row
        // is inserted at the current time.
        if (bundle != null && !bundle.isEmpty()) {
            timestamp = bundle.getLong(getString(R.string.extra_timestamp));
            boolean completeEvent = bundle.getBoolean(getString(R.string.extra_completeEvent), false);
            // Read before recordSurveyTime below, which passes this flag to the database.
            backdated = bundle.getBoolean("CONST_ARG_BACKDATED", false);
            if (completeEvent) {
                // Inserts a new survey row of the event type for the given timestamp.
                completeEvent(timestamp);
            } else {
                // When the key is absent, getString returns the "empty" default, so that string
                // marks a launch without a time block.
                String timeText = bundle.getString("CONST_ARG_TIME_FIXED", "empty");
                if (timeText.equals("empty")) {
                    recordSurveyTime(timestamp);
                    try {
                        // try closing the related notification
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                        // Cancels the notification with this fixed id. Any failure is only logged,
                        // so the survey still opens.
                        notificationManager.cancel(28101980);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // parse the timeblock object
                    Gson gson = new Gson();
                    String jsonBlock = bundle.getString("CONST_ARG_TIME_FIXED");
                    // The time block arrives as JSON. Its label is stored as the prompt text, and
                    // its slot decides which notification to cancel.
                    TimeBlock timeBlock = gson.fromJson(jsonBlock, TimeBlock.class);
                    saveUserPrompt(timestamp, timeBlock.getLabel(this));
                    try {
                        // try closing the related notification
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                        // The id is the slot plus a fixed base, so each slot cancels its own
                        // notification.
                        notificationManager.cancel(timeBlock.getSlot() + 20150509);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // A launch without extras starts a fresh user-prompted survey keyed at the current
            // time.
            timestamp = AppUtils.nowAsDateTime();
            startUserPrompt(timestamp);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The same preference key and default as the field itself, so a missing setting keeps
        // prediction on.
        smartAnswerPrediction = prefs.getBoolean(this.getString(R.string.pref_key_performance_smart_answer_prediction), true);
        // Empty rather than null, so contains checks that run before the load finishes simply find
        // nothing.
        scaleIds = new String[0];
        // Started before the layout is set. The result may arrive later, and then it updates the
        // scales step and the location state.
        loadScales();
        setContentView(R.layout.activity_survey);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        if (findViewById(R.id.survey_fragment_container) != null) {
            if (savedInstanceState != null) {
                // After recreation the fragment manager restores the current step, so adding the
                // scales step again would duplicate it.
                return;
            }
            // The first step is not added to the back stack, so Back from it leaves the activity.
            SurveyScalesFragment fragment = SurveyScalesFragment.newInstance(timestamp);
            // add the fragment to the frame container
            getSupportFragmentManager().beginTransaction().replace(R.id.survey_fragment_container, fragment, "surveyScalesFragment").commit();
        }
    }

    // loads the active scale ids in the background and updates the ui when done
    private void loadScales() {
        // Uses its own helper instance, separate from the repository field.
        MoodDatabaseHelper repository = new MoodDatabaseHelper(this);
        // Only the callback's onNext method has a body: it casts the result to String[]. The other
        // methods, onError included, do nothing, so a failed load leaves scalesLoaded false and
        // openLocationScale runs out its polls.
        Observable.fromCallable(() -> fetchScaleIds(repository))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Object result) {
                        onScaleIdsLoaded((String[]) result);
                    }

                    // scaleIds is assigned before scalesLoaded, so a poll that sees the flag also
                    // sees the ids. initLocationState comes last because its permission check
                    // reads scaleIds.
                    public void onScaleIdsLoaded(String[] codes) {
                        scaleIds = codes;
                        scalesLoaded = true;
                        refreshScalesFragment();
                        initLocationState();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    private static String[] fetchScaleIds(MoodDatabaseHelper repository) {
        // Passes 0 as the trailing argument, as every other database call in this class does.
        return repository.getSelectedScaleIds(0);
    }

    private void refreshScalesFragment() {
        // Only an empty id list makes the scales step show its finish label; a non-empty list
        // leaves that step unchanged.
        if (scaleIds != null && scaleIds.length == 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("surveyScalesFragment");
            if (fragment != null) {
                ((SurveyScalesFragment) fragment).showFinishLabel();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back: with steps on the back stack it returns to the previous step,
            // and on the first step it leaves.
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops any pending scale-load poll so it cannot open a step after the activity is no
        // longer visible.
        handler.removeCallbacksAndMessages(null);
        // Runs on every stop, not only at the end of the survey; the finishing flag records
        // whether the last step was reached.
        Date currentTime = new Date();
        // Local time with dashes, so 9:05:07 in the evening formats as "21-05-07"; the date below
        // is year-month-day, also with dashes.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH-mm-ss", Locale.getDefault());
        String timeString = timeFormat.format(currentTime);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String dateString = dateFormat.format(currentTime);
        // save date/time stuff
        saveSurveyResult(timestamp, dateString, timeString, this.finishing);
    }

    public void setTitleText(String text) {
        this.getSupportActionBar().setTitle(text);
    }

    /**
     * This method and the next three test shrinking sets of the later optional steps: photo,
     * notes, events or periods; then without events; then photo or notes; then photo alone. A null
     * id array always gives false.
     */
    public boolean hasPhotoNotesEventsOrPeriods() {
        return (scaleIds != null &&
                (Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_11_photo_id))
                        ||
                        Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_06_notes_id))
                        ||
                        Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_07_events_id))
                        ||
                        Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_08_periods_id)))
        );
    }

    public boolean hasPhotoNotesOrPeriods() {
        return (scaleIds != null &&
                (Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_11_photo_id))
                        ||
                        Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_06_notes_id))
                        ||
                        Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_08_periods_id)))
        );
    }

    public boolean hasPhotoOrNotes() {
        return (scaleIds != null &&
                (Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_11_photo_id))
                        ||
                        Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_06_notes_id)))
        );
    }

    public boolean hasPhoto() {
        return (scaleIds != null &&
                Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_11_photo_id)));
    }

    /**
     * The widest test: true if any step from factors onward is active, that is factors, events,
     * periods, notes or photo.
     */
    public boolean hasExtendedScales() {
        return (scaleIds != null &&
                (Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_11_photo_id))
                        ||
                        Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_05_factors_id))
                        ||
                        Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_06_notes_id))
                        ||
                        Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_07_events_id))
                        ||
                        Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_08_periods_id)))
        );
    }

    public void requestLocation() {
        // Returns without a request when neither fine nor coarse location permission is granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // When the callback's onSuccess method gets a null location, the array keeps its previous values
        // (0.0 and 0.0 after allocation), and those are still saved.
        locationClient.getLastLocation().addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener() {
            @Override
            public void onSuccess(Object result) {
                onLocationResult((Location) result);
            }

            public void onLocationResult(Location result) {
                if (result != null) {
                    location[0] = result.getLatitude();
                    location[1] = result.getLongitude();
                }
                saveLocationNow();
            }
        });
    }

    public void saveLocationNow() {
        // writes the current coordinates to the DB
        saveLocation(timestamp, location);
    }

    public double[] getLocation() {
        return this.location;
    }

    /**
     * Shows the primary action step under the tag the sort and filter callbacks look up, or goes
     * to the person step without popping.
     */
    private void openPrimaryAction() {
        if (Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_03_action_primary_id))) {
            SurveyActionFragment actionFragment = new SurveyActionFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
            ft.replace(R.id.survey_fragment_container, actionFragment,"TAG_SurveyAction1Fragment");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            openPersonFragment(true);
        }
    }

    private void openPeriodsFragment() {
        // Shows the periods step with the timestamp in its arguments, or falls through to notes.
        if (Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_08_periods_id))) {
            Fragment periodFragment = new SurveyPeriodFragment();
            Bundle args = new Bundle();
            args.putLong(getString(R.string.extra_timestamp), timestamp);
            periodFragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
            // onPeriodChanged, onPeriodNameEntered and onPeriodSortSelected find the fragment by this
            // tag.
            ft.replace(R.id.survey_fragment_container, periodFragment, "CONST_TAG_SURVEY_PERIOD_FRAGMENT");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            openNotesFragment();
        }
    }

    /**
     * Photo is the last optional step; when it is inactive, the survey finishes at once.
     */
    private void openPhotoFragment() {
        if (Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_11_photo_id))) {
            SurveyPhotoFragment photoFragment = SurveyPhotoFragment.newInstance(timestamp);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
            ft.replace(R.id.survey_fragment_container, photoFragment, "CONST_TAG_SURVEY_PHOTO_FRAGMENT");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            finishWithAffirmation();
        }
    }

    private void openNotesFragment() {
        // Shows the notes step, or falls through to photo; onNotesEntered looks up this step's
        // tag.
        if (Arrays.asList(scaleIds).contains(getString(R.string.scale_misc_06_notes_id))) {
            SurveyNotesFragment notesFragment = SurveyNotesFragment.newInstance(timestamp);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.left_in, R.anim.left_out, R.anim.right_in, R.anim.right_out);
            ft.replace(R.id.survey_fragment_container, notesFragment, "TAG_SurveyNotesNexus");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            openPhotoFragment();
        }
    }

    /**
     * Pressing next on the photo step ends the survey.
     */
    @Override
    public void onNextClicked() {
        finishWithAffirmation();
    }

    /**
     * Saved notes lead to the photo step, which may itself end the survey right away.
     */
    @Override
    public void onNotesSaved() {
        openPhotoFragment();
    }

    @Override
    public void onNotesRequested() {
        openNotesFragment();
    }

    @Override
    public void onFactorsRequested() {
        openFactorsFragment();
    }

    /**
     * A newly created factor gets distance 0, the current time and the archived flag before it
     * joins the factors list.
     */
    @Override
    public void onFactorCreated(Factor factor) {
        factor.setDistance(0.0);
        factor.setTimestamp(AppUtils.nowAsDateTime());
        factor.setArchived(true);
        SurveyFactorsFragment fragment = (SurveyFactorsFragment) getSupportFragmentManager()
                .findFragmentByTag("CONST_TAG_SURVEY_FACTOR_FRAGMENT");
        if (fragment != null) {
            fragment.addFactor(factor);
        }
    }

    @Override
    public void onSortFactorSelected(SortType sortType) {
        SurveyFactorsFragment fragment = (SurveyFactorsFragment) getSupportFragmentManager()
                .findFragmentByTag("CONST_TAG_SURVEY_FACTOR_FRAGMENT");
        if (fragment != null) {
            fragment.setSortType(sortType);
        }
    }

    @Override
    public void onPersonFilterApplied(ArrayList specific, ArrayList sex, ArrayList family, ArrayList intimate, ArrayList business, ArrayList misc, FilterTarget target) {
        // For the survey target, all six filter lists go to the person step unchanged.
        if (target == FilterTarget.SURVEY) {
            SurveyPersonFragment fragment = (SurveyPersonFragment) getSupportFragmentManager().findFragmentByTag("TAG_SurveyPersonFragment");
            if (fragment != null) {
                fragment.setFilters(specific, sex, family, intimate, business, misc);
            }
        }
    }

    @Override
    public void onPersonSortSelected(SortType sortType, LogSortEnvir environment) {
        // Only the survey environment is handled; any other environment is ignored.
        switch (environment) {
            case SURVEY:
                SurveyPersonFragment fragment = (SurveyPersonFragment) getSupportFragmentManager().findFragmentByTag("TAG_SurveyPersonFragment");
                if (fragment != null) {
                    fragment.setSortType(sortType);
                }
                break;
        }
    }

    @Override
    public void onPeriodNameEntered(String name) {
        // The periods step loads a period by the entered name and adds it.
        SurveyPeriodFragment fragment = (SurveyPeriodFragment) getSupportFragmentManager()
                .findFragmentByTag("CONST_TAG_SURVEY_PERIOD_FRAGMENT");
        if (fragment != null) {
            fragment.loadAndAddPeriod(name);
        }
    }

    @Override
    public void onFragmentDestroyed() {
        // Sets the toolbar as the action bar again and shows it when a step fragment reports it
        // was destroyed.
        this.setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        this.getSupportActionBar().show();
    }

    /**
     * On a worker thread, stamps the last-change time in milliseconds in the app's private
     * preference file, then stores the end date, time and finished flag for this survey.
     */
    private void saveSurveyResult(long timestamp, String dateString, String timeString, boolean isFinished) {
        MoodDatabaseHelper mDbHelper = new MoodDatabaseHelper(this);
        new Thread(new Runnable() {
            public void run() {
                Context mContext = SurveyActivity.this;
                SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("CONST_LAST_CHANGE", System.currentTimeMillis());
                editor.apply();
                mDbHelper.updateSurveyEnd(timestamp, dateString, timeString, isFinished, 0);
            }
        }).start();
    }

    private void finishWithAffirmation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Set before finishAndRemoveTask, so the onStop that follows saves the survey as finished.
        finishing = true;
        finishAndRemoveTask();
        // The affirmation screen appears only when this preference is on; it defaults to off.
        boolean affirmationActive = prefs.getBoolean("CONST_AFFIRMATION_STATUS", false);
        if (affirmationActive) {
            // show the affirmation activity!
            try {
                Intent intent = new Intent(getApplicationContext(), AffirmationShowActivity.class);
                // Launched in a new task, since this activity's task is being removed. A failure
                // to start it is only logged, and the survey still ends.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(getApplicationContext(), android.R.anim.fade_in, android.R.anim.fade_out).toBundle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void saveFirstAnswer(Action action) {
        // Stores the list position of the chosen action.
        saveFirstAnswerValue(timestamp, action.getPosition());
    }

    private void saveSecondAnswer(Action action) {
        saveSecondAnswerValue(timestamp, action.getPosition());
    }

    private void saveSelectedLocation(LocationItem selectedItem) {
        // The selected item's id is written through saveLocationId.
        saveLocationId(timestamp, selectedItem.getId());
    }

    private void savePrimaryText(String text) {
        savePrimaryNote(timestamp, text);
    }

    private void saveSecondaryText(String text) {
        saveSecondaryNote(timestamp, text);
    }

    private void saveFirstAnswerValue(long currentTimestamp, int action_id) {
        // Each save helper makes a fresh database helper and thread and keys its write by the
        // survey timestamp. Separate threads give no guaranteed order between two writes for the
        // same survey.
        MoodDatabaseHelper mDbHelper = new MoodDatabaseHelper(this);
        new Thread(new Runnable() {
            public void run() {
                mDbHelper.updateActionPrimary(currentTimestamp, action_id, 0);
            }
        }).start();
    }

    private void saveSecondAnswerValue(long currentTimestamp, int action_id) {
        MoodDatabaseHelper mDbHelper = new MoodDatabaseHelper(this);
        new Thread(new Runnable() {
            public void run() {
                mDbHelper.updateActionSecondary(currentTimestamp, action_id, 0);
            }
        }).start();
    }

    private void saveLocation(long currentTimestamp, double[] location) {
        MoodDatabaseHelper mDbHelper = new MoodDatabaseHelper(this);
        new Thread(new Runnable() {
            public void run() {
                // The array is read on the worker thread, so whatever it holds when the thread
                // runs is what gets saved.
                mDbHelper.updateLocationCoords(currentTimestamp, location[0], location[1], 0);
            }
        }).start();
    }

    private void saveLocationId(long currentTimestamp, int locationId) {
        MoodDatabaseHelper mDbHelper = new MoodDatabaseHelper(this);
        new Thread(new Runnable() {
            public void run() {
                mDbHelper.updateLocationFlag(currentTimestamp, locationId, 0);
            }
        }).start();
    }

    private void savePrimaryNote(long currentTimestamp, String spokenText) {
        MoodDatabaseHelper mDbHelper = new MoodDatabaseHelper(this);
        new Thread(new Runnable() {
            public void run() {
                mDbHelper.updateActionPrimaryText(currentTimestamp, spokenText, 0);
            }
        }).start();
    }

    private void saveSecondaryNote(long currentTimestamp, String spokenText) {
        MoodDatabaseHelper mDbHelper = new MoodDatabaseHelper(this);
        new Thread(new Runnable() {
            public void run() {
                mDbHelper.setSurveyAction(currentTimestamp, spokenText, 0);
            }
        }).start();
    }

    private void saveLocationText(long currentTimestamp, String coordinates) {
        MoodDatabaseHelper mDbHelper = new MoodDatabaseHelper(this);
        new Thread(new Runnable() {
            public void run() {
                // Writes the coordinates string typed on the location step.
                mDbHelper.setSurveyLocation(currentTimestamp, coordinates, 0);
            }
        }).start();
    }

    private void recordSurveyTime(long currentTimestamp) {
        // Whole seconds, taken on the calling thread, so they mark when the survey opened rather
        // than when the write runs; 12,345 ms becomes 12 s.
        long seconds = System.currentTimeMillis() / 1000;
        MoodDatabaseHelper mDbHelper = new MoodDatabaseHelper(this);
        new Thread(new Runnable() {
            public void run() {
                mDbHelper.updateSurveyTime(currentTimestamp, seconds, backdated, 0);
            }
        }).start();
    }

    private void completeEvent(long currentTimestamp) {
        // Splits the timestamp into two string parts first, then inserts a new event-type survey
        // row.
        final String[] dateTimeString = AppUtils.splitDateTimeString(currentTimestamp);
        final String typeString = getString(R.string.survey_type_event);
        MoodDatabaseHelper mDbHelper = new MoodDatabaseHelper(this);
        new Thread(new Runnable() {
            public void run() {
                mDbHelper.insertSurvey(currentTimestamp, dateTimeString[0], dateTimeString[1], typeString, 0);
            }
        }).start();
    }

    private void saveUserPrompt(long currentTimestamp, String promptText) {
        // Stores the open time in seconds together with the prompt text, which onCreate takes from
        // the time block's label.
        long seconds = System.currentTimeMillis() / 1000;
        MoodDatabaseHelper mDbHelper = new MoodDatabaseHelper(this);
        new Thread(new Runnable() {
            public void run() {
                mDbHelper.updateSurveyTimeText(currentTimestamp, seconds, promptText, 0);
            }
        }).start();
    }

    private void startUserPrompt(long currentTimestamp) {
        // The same insert as completeEvent, but typed as a user prompt.
        final String[] dateTimeString = AppUtils.splitDateTimeString(currentTimestamp);
        final String typeString = getString(R.string.survey_type_userprompt);
        MoodDatabaseHelper mDbHelper = new MoodDatabaseHelper(this);
        new Thread(new Runnable() {
            public void run() {
                mDbHelper.insertSurvey(currentTimestamp, dateTimeString[0], dateTimeString[1], typeString, 0);
            }
        }).start();
    }

    // clear the focus of an EditText when touching somewhere outside of it
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // Only the initial touch down is checked. Focus is cleared when the touch falls
            // outside the focused field's visible rectangle, and the event still goes on to normal
            // dispatch.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (v instanceof EditText) {
                    Rect r1 = new Rect();
                    v.getGlobalVisibleRect(r1);
                    if (!r1.contains((int) event.getRawX(), (int) event.getRawY())) {
                        //Unfocus the edittext
                        v.clearFocus();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Exceptions from normal dispatch are logged, and the event is reported as unhandled by
        // returning false.
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }

    }

    @Override
    public void onPeriodSortSelected(SortType sortType) {
        // Sends a sort choice to the periods step if it is attached.
        SurveyPeriodFragment fragment = (SurveyPeriodFragment) getSupportFragmentManager()
                .findFragmentByTag("CONST_TAG_SURVEY_PERIOD_FRAGMENT");
        if (fragment != null) {
            fragment.setSortMode(sortType);
        }
    }
}
