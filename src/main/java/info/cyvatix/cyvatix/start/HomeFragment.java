/*
 * Runs the start screen: it turns periodic sampling on and off, and it starts survey, event, sleep
 * and period entries, including back-dated ones. Toggling sampling stores the flag and then calls
 * scheduleWorkers, which sets or cancels the survey and sleep alarms, the boot receiver and three
 * unique periodic WorkManager jobs. Turning sampling on also checks the permissions that the
 * selected scales need. A back-dated entry goes from a date picker to a time picker to one of two
 * recorders; the chains wired to those recorders in onViewCreated call the database and open the
 * matching activity. lastPauseTime, in seconds, ties onCreate, onPause, onResume and onDestroy
 * together: it decides whether a resume keeps this screen and whether onDestroy re-arms the
 * schedule.
 */
package info.cyvatix.cyvatix.start;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.BootReceiver;
import info.cyvatix.cyvatix.Items.Event.RecordEventActivity;
import info.cyvatix.cyvatix.Items.Period.PeriodStartEndActivity;
import info.cyvatix.cyvatix.Log.DialogLogSleep;
import info.cyvatix.cyvatix.Log.LogActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.alerts.AlertsWorker;
import info.cyvatix.cyvatix.settings.additional.SettingsAdditionalActivity;
import info.cyvatix.cyvatix.survey.AlarmReceiver;
import info.cyvatix.cyvatix.survey.AlarmSleepReceiver;
import info.cyvatix.cyvatix.survey.SurveyActivity;
import info.cyvatix.cyvatix.survey.WorkerDaily;
import info.cyvatix.cyvatix.survey.WorkerRoutines;
import info.cyvatix.cyvatix.utils.ui_elements.Button_IconText;

import app.database.MoodDatabaseHelper;
import app.model.SleepEntry;
import app.util.AppUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.PrefsManager;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Observable;

/**
 * The host must be a BaseActivity that implements OnOccasionShowListener, because onAttach throws
 * otherwise and several methods cast the host. onResume also casts the host to MainActivity. Views
 * are inflated in onCreateView, while configureButton and the recorder chains are set up in
 * onViewCreated. showStartTutorial, the past pickers and the recorders therefore only work once
 * both have run.
 */
public class HomeFragment extends Fragment {
    private static final String TAG = "StartStartFragment";
    /**
     * Starts true and becomes false in the first onDetach. After that, a later onCreate of this
     * same instance no longer seeds lastPauseTime.
     */
    private boolean firstLaunch = true;
    /**
     * Set the first time the onboarding sequence is built in onResume, so this fragment instance
     * builds it at most once.
     */
    private boolean tutorialShown = false;
    /**
     * Unix time in whole seconds (currentTimeMillis / 1000). It is seeded in onCreate and
     * refreshed in every onPause. onResume compares it with now using a 10*60 second window, and
     * onDestroy compares it with CONST_LAST_ALARM_RESTART using a 6*3600 second window.
     */
    private long lastPauseTime;
    private View rootView;

    private Button_IconText startPauseButton;
    /**
     * In-memory copy of the preference_sampling_on preference. The start/pause button flips it,
     * and onDestroy reads it to decide whether to reschedule.
     */
    private boolean samplingOn;
    private ImageButton configureButton;
    private View overflowButton;

    private Button_IconText surveyButton;
    private Button pastSurveyButton;
    private CircularProgressIndicator progressIndicator;
    /**
     * Receives back-dated survey timestamps from showPastSurveyTimePicker. The chain built on it
     * in onViewCreated turns them into a database call and an opened SurveyActivity.
     */
    private BehaviorSubject surveyRecorder;
    private Button pastEventButton;
    private Button_IconText eventButton;
    /**
     * A separate instance from surveyRecorder, so event timestamps travel through their own chain
     * to openRecordEvent.
     */
    private BehaviorSubject eventRecorder;

    private Button sleepPastButton;
    private Button_IconText sleepButton;
    /**
     * Hour and minute text with default "09:00". scheduleAlarms passes it to
     * AppUtils.timeStringToHourMinute and uses index 0 as the hour and index 1 as the minute. It is read
     * only in onCreateView, so a changed setting takes effect after the view is recreated.
     */
    private String sleepTime;
    /**
     * When false, scheduleAlarms sets no daily sleep alarm. The cancel path still cancels the
     * sleep alarm regardless.
     */
    private boolean sleepSelected;

    private Button periodPastButton;
    private Button_IconText periodButton;
    /**
     * Defaults to 24-hour clocks. timeFormatLoaded becomes true only after a successful read, so
     * the time pickers retry from the default shared preferences if the read in onCreateView
     * threw.
     */
    private boolean use24HourFormat = true;
    private boolean timeFormatLoaded = false;

    /**
     * When true, the separate past buttons are shown and the main survey and event buttons open
     * the entry immediately instead of asking for now or past.
     */
    private boolean pastShortcutEnabled = false;

    /**
     * Local midnight, in milliseconds, of the date picked in the survey date picker. The time
     * picker adds the chosen hour and minute to it before handing the sum to surveyRecorder.
     */
    private long pastSurveyTime;
    /**
     * The event counterpart of pastSurveyTime, set by showPastEventDatePicker and read by
     * showPastEventTimePicker.
     */
    private long pastEventTime;

    private OnOccasionShowListener listener;
    private SharedPreferences preferences;
    private SharedPreferences securePrefs;

    /**
     * Holds only the dialog from showSamplingStartedDialog, so that onStop can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Collects every disposable from the recorder chains and from loadSleepLog, so that onDestroy
     * can dispose them all at once.
     */
    private CompositeDisposable subscriptions;

    /**
     * Registered in onCreate because registerForActivityResult must be called before the fragment
     * is started. It is launched with POST_NOTIFICATIONS from both the sampling toggle and
     * onResume.
     */
    private ActivityResultLauncher permissionLauncher;

    private ConstraintLayout rootLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // lastPauseTime is not saved in the bundle. A restored instance, or a repeat onCreate
        // after a detach, keeps the field's current value, which is 0 in a new object. With 0, the
        // first onResume finds it older than ten minutes and notifies the listener instead of
        // showing this screen.
        if (firstLaunch && savedInstanceState == null) {
            lastPauseTime = (System.currentTimeMillis() / 1000L);
        }
        // Both recorders and the subscription container are created here, once per fragment
        // instance, while the chains that consume the recorders are attached later in
        // onViewCreated.
        surveyRecorder = BehaviorSubject.create();
        eventRecorder = BehaviorSubject.create();
        subscriptions = new CompositeDisposable();

        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> onPermissionResult(granted)
        );
    }

    private static void onPermissionResult(Boolean granted) {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_start_start, container, false);
        preferences = getContext().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Sampling and sleep settings come from the app's private preference file. The defaults
        // are sampling off, no sleep alarm and 09:00.
        samplingOn = preferences.getBoolean(getString(R.string.preference_sampling_on), false);
        sleepSelected = preferences.getBoolean(getString(R.string.prefvalue_sleep_selected), false);
        sleepTime = preferences.getString(getString(R.string.prefvalue_sleep_time), "09:00");
        securePrefs = ((BaseActivity) getActivity()).getSecurePrefs();

        // If reading the clock format throws, use24HourFormat keeps its default of true and
        // timeFormatLoaded stays false, so the pickers try again later.
        try {
            this.use24HourFormat = ((BaseActivity) getActivity()).getPrefs().getBoolean(
                    getString(R.string.prefvalue_24h), true);
            this.timeFormatLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        overflowButton = rootView.findViewById(R.id.overflow);

        /* Survey Buttons */
        surveyButton = (Button_IconText) rootView.findViewById(R.id.btn_start_start_survey);
        // With the past shortcut enabled, the separate past button handles back-dating, so a tap
        // here opens a survey for now at once, with a fade transition. Otherwise a dialog asks
        // whether the entry is for now or for the past.
        surveyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(pastShortcutEnabled) {
                    try {
                        Intent myIntent = new Intent(getContext(), SurveyActivity.class);
                        Bundle options = ActivityOptionsCompat.makeCustomAnimation(
                                getContext(), android.R.anim.fade_in, android.R.anim.fade_out
                        ).toBundle();
                        startActivity(myIntent, options);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The neutral button has a null listener, so choosing cancel only closes the
                    // dialog. Choosing past leads to the date picker, then the time picker, then
                    // surveyRecorder.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.time_of_entry)
                            .setMessage(R.string.select_time_of_entry)
                            .setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent myIntent = new Intent(
                                                getContext(), SurveyActivity.class);
                                        getContext().startActivity(myIntent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.past, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showPastSurveyDatePicker();
                                }
                            }).setNeutralButton(R.string.cancel,null
                    );

                    builder.create().show();
                }
            }
        });

        /* Sampling Button */
        startPauseButton = (Button_IconText) rootView.findViewById(R.id.btn_start_start_startpause);
        // Sets the initial icon, text and colour. When sampling is already on, this also starts
        // checkRequiredPermissions, so the scale permissions are rechecked every time the view is
        // created.
        updateSamplingButton(samplingOn);

        startPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Check for exact alarm access before scheduling
                int SDK_INT = Build.VERSION.SDK_INT;
                // On Android 12 (S) and later, without exact-alarm access the handler only shows a
                // dialog that leads to the system setting, then returns before anything is
                // toggled. Sampling stays in its previous state until the user grants access and
                // taps again.
                if (SDK_INT >= Build.VERSION_CODES.S)
                {
                    AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                    if(!alarmManager.canScheduleExactAlarms()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.permission_required)
                                .setMessage(R.string.permission_schedule_exact)
                                .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Intent myIntent = new Intent(
                                                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                                            startActivity(myIntent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        builder.create().show();
                        return;
                    }
                }
                // Android 13+: ask for the notification permission
                if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On Android 13 and later, the notification permission request is only
                    // launched. The outcome is not awaited, so the toggle below goes ahead
                    // whatever the user answers.
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
                // Order matters here: the new state is written to preferences before the button is
                // redrawn and before alarms and workers are changed. onCreateView and onDestroy
                // read the stored flag and the field respectively.
                samplingOn = !samplingOn;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.preference_sampling_on), samplingOn);
                // Only when switching on, the current lastPauseTime is stored as the restart
                // baseline that onDestroy compares against. Example: enabling at lastPauseTime
                // 5,000 stores 5,000.
                if (samplingOn)
                    editor.putLong("CONST_LAST_ALARM_RESTART", lastPauseTime);

                // apply writes asynchronously, so the handler does not wait on disk.
                editor.apply();
                updateSamplingButton(samplingOn);
                scheduleWorkers(samplingOn);
                if(samplingOn) {
                    showSamplingStartedDialog();
                }

                // updateSamplingState(0) runs on a plain new thread in both directions of the
                // toggle. The helper gets the application context, so the thread does not
                // reference the activity.
                try {
                    MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(
                            getContext().getApplicationContext());
                    // run as a background thread to avoid blocking the UI
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            dbHelper.updateSamplingState(0);
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        eventButton = (Button_IconText) rootView.findViewById(R.id.btn_start_start_event);
        eventButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Mirrors the survey button, except that the immediate path has no custom
                // transition and the past path goes through showPastEventDatePicker and
                // eventRecorder.
                if(pastShortcutEnabled) {
                    try {
                        Intent myIntent = new Intent(getContext(), RecordEventActivity.class);
                        getContext().startActivity(myIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.time_of_event)
                            .setMessage(R.string.select_time_of_event)
                            .setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent myIntent = new Intent(
                                                getContext(), RecordEventActivity.class);
                                        getContext().startActivity(myIntent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.past, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showPastEventDatePicker();
                                }
                            }).setNeutralButton(R.string.cancel, null
                    );

                    builder.create().show();
                }
            }
        });

        // Both past buttons skip the now-or-past dialog and go straight to the date picker. They
        // are only visible while the past shortcut preference is on.
        pastSurveyButton = (Button) rootView.findViewById(R.id.btn_start_start_survey_past);
        pastSurveyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPastSurveyDatePicker();
            }
        });

        pastEventButton = (Button) rootView.findViewById(R.id.btn_start_start_event_past);
        pastEventButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPastEventDatePicker();
            }
        });

        // The preference is read through getPrefs on the host cast to BaseActivity. onResume
        // repeats this block, so a change made in settings shows up when the user returns.
        pastShortcutEnabled = ((BaseActivity) getContext()).getPrefs().getBoolean(
                getString(R.string.pref_key_past_shortcut), false);

        if(pastShortcutEnabled) {
            pastSurveyButton.setVisibility(View.VISIBLE);
            pastEventButton.setVisibility(View.VISIBLE);
        } else {
            pastSurveyButton.setVisibility(View.GONE);
            pastEventButton.setVisibility(View.GONE);
        }

        // rootLayout anchors the battery Snackbar, and progressIndicator is shown while a
        // back-dated entry or the sleep log is loading.
        rootLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_startstart);
        progressIndicator = (CircularProgressIndicator)
                rootView.findViewById(R.id.pi_start_start);

        /* Log Buttons */
        sleepPastButton = (Button) rootView.findViewById(R.id.btn_start_start_sleep_past);
        // Opens LogActivity on tab 1 in a new task. overridePendingTransition is called right
        // after startActivity, so the slide animation applies to that launch.
        sleepPastButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent myIntent = new Intent(getContext(), LogActivity.class);
                myIntent.putExtra("CONST_ARG_OPEN_TAB", 1);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(myIntent);
                getActivity().overridePendingTransition(
                        R.anim.left_in, R.anim.left_out);
            }
        });

        sleepButton = (Button_IconText) rootView.findViewById(R.id.btn_start_start_sleep);
        // Loads today's sleep entry asynchronously. The dialog appears once loadSleepLog delivers
        // a result.
        sleepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loadSleepLog();
            }
        });

        periodButton = (Button_IconText) rootView.findViewById(R.id.btn_start_start_period);
        periodButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // Launches PeriodStartEndActivity. Any exception from the launch is printed
                    // and the tap does nothing else.
                    Intent myIntent = new Intent(getContext(), PeriodStartEndActivity.class);
                    getContext().startActivity(myIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens SettingsAdditionalActivity on tab 5, with the same new-task flag and slide
        // transition as the sleep past button.
        periodPastButton = (Button) rootView.findViewById(R.id.btn_start_start_period_past);
        periodPastButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent myIntent = new Intent(getContext(), SettingsAdditionalActivity.class);
                myIntent.putExtra("CONST_ARG_OPEN_TAB", 5);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(myIntent);
                getActivity().overridePendingTransition(
                        R.anim.left_in, R.anim.left_out);
            }
        });

        return rootView;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnOccasionShowListener) {
            listener = (OnOccasionShowListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnOccasionShowListener");
        }
    }


    /**
     * Loading the scale ids touches the database, so it runs in an AsyncTask. Any prompts appear
     * later on the main thread.
     */
    private void checkRequiredPermissions() {
        new LoadScalePermissionsTask(getContext()).execute();
    }

    /**
     * doInBackground runs on a worker thread, and onPostExecute runs on the main thread with its
     * result. Dialogs and permission requests are therefore only started from handleScaleIds.
     */
    private class LoadScalePermissionsTask extends AsyncTask<Void, Void, String[]> {
        /**
         * The fragment's context at the time of the call. checkLocationPermission later casts it
         * to Activity.
         */
        private Context context;

        public LoadScalePermissionsTask(Context context) {
            this.context = context;
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            return this.loadScaleIds(voids);
        }

        @Override
        protected void onPostExecute(String[] scaleIds) {
            this.handleScaleIds(scaleIds);
        }

        /**
         * Returns the ids that dbHelper.getSelectedScaleIds gives for argument 0, opening a fresh
         * helper on the task's context.
         */
        private String[] loadScaleIds(Void... voids) {
            MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(this.context);
            return dbHelper.getSelectedScaleIds(0);
        }

        /**
         * The two checks are independent. If both the location scale and the usage scale are
         * selected, both a location request and the usage dialog can appear.
         */
        private void handleScaleIds(String[] scaleIds) {
            if (Arrays.asList(scaleIds).contains(context.getString(R.string.scale_misc_01_location_id))) {
                if(context != null) {
                    checkLocationPermission(context);
                }
            }
            if(Arrays.asList(scaleIds).contains(context.getString(R.string.scale_misc_10_usage_id))) {
                if(context != null) {
                    checkUsageAccess(context);
                }
            }
        }
    }

    /**
     * Besides switching the icon, text and colour, the on branch always starts the scale
     * permission check. The toggle handler and onCreateView both reach it through this method.
     */
    private void updateSamplingButton(boolean on) {
        if (on) {
            startPauseButton.setIcon(getString(R.string.ic_pause));
            startPauseButton.setText(getString(R.string.pause_sampling));
            startPauseButton.setColor(ContextCompat.getColor(getContext(), R.color.colorD0_900));
            /* check the permissions needed by the selected scales */
            checkRequiredPermissions();
        } else {
            startPauseButton.setIcon(getString(R.string.ic_play_arrow));
            startPauseButton.setText(getString(R.string.start_sampling));
            startPauseButton.setColor(ContextCompat.getColor(getContext(), R.color.colorT_700));
        }
    }

    /**
     * Alarms and the boot receiver are set first, then three unique periodic jobs: WorkerRoutines
     * every 8 hours, AlertsWorker every 6 and WorkerDaily every 12. KEEP leaves an already
     * enqueued job with the same name untouched, so switching sampling on again, or the reschedule
     * in onDestroy, does not restart their periods.
     */
    private void scheduleWorkers(boolean on) {
        scheduleAlarms(on);
        setBootReceiverEnabled(on);
        if (on) {
            int DURATION = 8;
            PeriodicWorkRequest routinesWorkRequest =
                    new PeriodicWorkRequest.Builder(WorkerRoutines.class,
                            DURATION,
                            TimeUnit.HOURS
                    )
                            .build();
            WorkManager.getInstance(getContext()).enqueueUniquePeriodicWork(
                    "CONST_TAG_WORKER",
                    ExistingPeriodicWorkPolicy.KEEP, routinesWorkRequest);

            int DURATION_ALERTS = 6;
            PeriodicWorkRequest alertsWorkReq =
                    new PeriodicWorkRequest.Builder(AlertsWorker.class,
                            DURATION_ALERTS,
                            TimeUnit.HOURS
                    )
                            .build();
            WorkManager.getInstance(getContext()).enqueueUniquePeriodicWork(
                    "CONST_TAG_WORKER_ALERTS",
                    ExistingPeriodicWorkPolicy.KEEP, alertsWorkReq);

            int DURATION_CLEANER = 12;
            PeriodicWorkRequest dailyWorkRequest =
                    new PeriodicWorkRequest.Builder(WorkerDaily.class,
                            DURATION_CLEANER,
                            TimeUnit.HOURS
                    )
                            .build();
            WorkManager.getInstance(getContext()).enqueueUniquePeriodicWork(
                    "CONST_TAG_WORKER_DAILY",
                    ExistingPeriodicWorkPolicy.KEEP, dailyWorkRequest);
        }
        // stop workers
        else {
            // Cancellation works by unique name, so these strings must stay identical to the ones
            // used when enqueuing above.
            WorkManager.getInstance(getContext()).cancelUniqueWork("CONST_TAG_WORKER");
            WorkManager.getInstance(getContext()).cancelUniqueWork("CONST_TAG_WORKER_ALERTS");
            WorkManager.getInstance(getContext()).cancelUniqueWork("CONST_TAG_WORKER_DAILY");
        }
    }

    /**
     * The boot receiver is enabled only while sampling is on. DONT_KILL_APP keeps the running app
     * from being stopped when the component state changes.
     */
    private void setBootReceiverEnabled(boolean on) {
        ComponentName receiver = new ComponentName(getContext(), BootReceiver.class);
        PackageManager pm = getContext().getPackageManager();
        int flag = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        if (!on)
            flag = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        pm.setComponentEnabledSetting(receiver, flag, PackageManager.DONT_KILL_APP);
    }

    /**
     * Both PendingIntents are built identically on the set path and the cancel path. The same
     * receiver class and the same request code make cancel match the alarms set earlier.
     * FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
     */
    private void scheduleAlarms(boolean on) {
        AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(getContext(), AlarmReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                getActivity(),
                20120506, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent sleepAlarmIntent = new Intent(getContext(), AlarmSleepReceiver.class);
        PendingIntent sleepAlarmPendingIntent = PendingIntent.getBroadcast(
                getActivity(),
                19780814, sleepAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (on) {
            // In case exactAllowWhileIdle is not allowed use setAndAllowWhileIdle as a fallback.
            try {
                // The first survey alarm fires fifteen minutes after now on the elapsed-realtime
                // clock, which does not jump when the wall-clock time is changed. If the exact
                // while-idle call throws, the catch sets the same alarm with the inexact
                // while-idle call.
                alarmMgr.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() +
                                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                        alarmPendingIntent);
            } catch (Exception e) {
                alarmMgr.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() +
                                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                        alarmPendingIntent);
            }

            /* set sleep scale alarm */
            if(sleepSelected) {
                // only fire in the future:
                int[] hourMin = AppUtils.timeStringToHourMinute(sleepTime);
                // Builds today's date at the configured hour and minute. The seconds and
                // milliseconds of the current time are carried over.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.set(Calendar.HOUR_OF_DAY, hourMin[0]);
                cal.set(Calendar.MINUTE, hourMin[1]);
                // A negative difference means the time has already passed today, so the alarm
                // moves to tomorrow. Example: at 10:15 with sleepTime 09:00, today's 09:00 lies 75
                // minutes in the past and becomes tomorrow's 09:00; at 08:00 it stays today.
                if ((cal.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) < 0)
                    cal.add(Calendar.DATE, 1);

                // Repeats about once a day on the wall clock from that first trigger. Being
                // inexact, the system may shift the delivery time.
                alarmMgr.setInexactRepeating(
                        AlarmManager.RTC_WAKEUP,
                        cal.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY,
                        sleepAlarmPendingIntent);
            }
        } else {
            // If the alarm has been set, cancel it.
            if (alarmMgr!= null) {
                // Cancels both the survey and the sleep alarm, even if no sleep alarm was ever
                // set.
                alarmMgr.cancel(alarmPendingIntent);
                alarmMgr.cancel(sleepAlarmPendingIntent);
            }
        }
    }

    private void showSamplingStartedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The message is parsed as HTML. The OK button leads on to requestBatteryExemption.
        builder.setMessage(Html.fromHtml(getString(R.string.sampling_started)))
                .setTitle(R.string.lets_collect_data)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestBatteryExemption();
                    }
                });

        // Kept in the field so that onStop can dismiss it.
        dialog = builder.create();
        dialog.show();

        // Make the textview clickable. Must be called after show()
        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(
                LinkMovementMethod.getInstance());
    }

    /**
     * Does nothing when the fragment has no activity. The positive button requests fine location
     * with request code 1, the code that onRequestPermissionsResult checks.
     */
    private void showLocationRationale(String message) {
        final Activity activity = getActivity();
        if (activity != null) {
            DialogInterface.OnClickListener dialogClickListener =
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            activity,
                                            new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                                            1);
                                    dialog.dismiss();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };

            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, dialogClickListener)
                    .setNegativeButton(R.string.cancel, dialogClickListener)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * The entry's date is moved back one day and used as the night label. Example: an entry dated
     * day 15 is shown as belonging to the night of day 14. The progress indicator that
     * loadSleepLog showed is hidden first.
     */
    private void showSleepLog(SleepEntry sleepEntry) {
        progressIndicator.setVisibility(View.GONE);

        DateFormat formatter = new SimpleDateFormat(
                getString(R.string.date));
        Calendar cal = Calendar.getInstance();
        cal.setTime(sleepEntry.getDate());
        cal.add(Calendar.DATE, -1);
        String dateStr = formatter.format(cal.getTime());

        DialogLogSleep.newInstance(
            sleepEntry,
            String.format(getString(R.string.last_night_), dateStr),
            dateStr,
            sleepEntry.getValue()
        ).show(getChildFragmentManager(), "DialogLogSleep");
    }

    /**
     * Hides the progress indicator that the event time picker showed, after starting
     * RecordEventActivity with the timestamp extra.
     */
    private void openRecordEvent(long timestamp) {
        Intent myIntent = new Intent(getContext(), RecordEventActivity.class);
        myIntent.putExtra(getString(R.string.extra_timestamp), timestamp);
        getContext().startActivity(myIntent);
        progressIndicator.setVisibility(View.GONE);
    }

    /**
     * Like openRecordEvent, but it also sets CONST_ARG_BACKDATED to true and opens SurveyActivity.
     */
    private void openBackdatedSurvey(long timestamp) {
        Intent myIntent = new Intent(getContext(), SurveyActivity.class);
        myIntent.putExtra(getString(R.string.extra_timestamp), timestamp);
        myIntent.putExtra("CONST_ARG_BACKDATED", true);
        getContext().startActivity(myIntent);
        progressIndicator.setVisibility(View.GONE);
    }

    /**
     * Opens the system usage-access settings screen. It is reached from the OK button of the
     * dialog in checkUsageAccess.
     */
    private void openUsageAccessSettings() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        startActivity(intent);
    }

    /**
     * Shows the progress indicator until showSleepLog hides it. Today's date is obtained by
     * formatting now with the R.string.date pattern and parsing it back, which drops every field
     * the pattern lacks. With a pattern of only day, month and year, this gives local midnight. If
     * parsing fails, date[0] keeps the current time.
     */
    private void loadSleepLog() {
        progressIndicator.setVisibility(View.VISIBLE);
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());

        final Calendar[] date = new Calendar[1]; /* wrap in array to be able to use in lambda */
        SimpleDateFormat formatter = new SimpleDateFormat(
                getString(R.string.date));
        String dateStr = formatter.format(System.currentTimeMillis());
        date[0] = Calendar.getInstance();
        try {
            Date currentDate = formatter.parse(dateStr);
            date[0].setTime(currentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The lambda runs loadSleepEntry with the helper and the computed day. Among the observer
        // methods below, onSubscribe stores the disposable in subscriptions and onNext casts the result to
        // SleepEntry and shows it.
        Observable.fromCallable(() ->
                loadSleepEntry(dbHelper, date[0])
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onSubscribe(Disposable disposable) {
                    // Adding the disposable here lets onDestroy dispose of a load that is still
                    // running.
                    subscriptions.add(disposable);
                }

                @Override
                public void onNext(Object result) {
                    onSleepEntry((SleepEntry) result);
                }

                public void onSleepEntry(SleepEntry sleepEntry) {
                    showSleepLog(sleepEntry);
                }

                @Override
                public void onError(Throwable t) {
                    Log.e(TAG, "Failed to load sleep entry", t);
                    progressIndicator.setVisibility(View.GONE);
                }
            });
    }

    /**
     * A prompt appears only when neither fine nor coarse location is granted; if either is
     * granted, the method returns true. The context must be an Activity, because it is cast for
     * the rationale check and the request. Both request paths use code 1 and return false.
     */
    private boolean checkLocationPermission(Context context) {
        if ((ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    (Activity) context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                this.showLocationRationale(context.getString(R.string.LocationPermission));
                return false;
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
                return false;
            }
        } else {
            // Permission has already been granted
            return true;
        }
    }

    /**
     * The method returns true on every path. When AppUtils.hasUsageStatsPermission throws, the
     * exception is printed and no dialog is shown. When access is missing, the dialog offers
     * either the settings screen or turning the usage scale off.
     */
    private boolean checkUsageAccess(Context context) {
        // Check if usage access is granted
        try {
            boolean permissionGranted = AppUtils.hasUsageStatsPermission(context);
            if (permissionGranted) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        // Prompt user to enable usage access
        new AlertDialog.Builder(context)
                .setMessage(getString(R.string.usage_permission))
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The lambda that opens usage-access settings is passed to a Completable.timer chain
                        // created with a 250 millisecond argument.
                        Completable.timer(250, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                                .subscribe(() ->
                                        openUsageAccessSettings()
                                );
                    }
                })
                .setNegativeButton(R.string.deactivate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining sets CONST_USAGE_ACTIVE to false and runs
                        // clearMiscScaleSelection(0) on a new thread, using the application
                        // context.
                        SharedPreferences.Editor mutableGeneralPrefs =
                                preferences.edit();
                        mutableGeneralPrefs.putBoolean(
                                "CONST_USAGE_ACTIVE",
                                false
                        );
                        mutableGeneralPrefs.apply();
                        try {
                            MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(
                                    context.getApplicationContext());
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    dbHelper.clearMiscScaleSelection(0);
                                }
                            }).start();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create()
                .show();
        // Returns before the user answers, because the dialog is only shown, not awaited.
        return true;
    }

    private void showPastSurveyDatePicker() {
        try {
            // Only allow past and today selections for surveys
            Calendar todayCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            todayCal.set(Calendar.HOUR_OF_DAY, 0);
            todayCal.set(Calendar.MINUTE,0);
            todayCal.set(Calendar.SECOND,0);
            todayCal.set(Calendar.MILLISECOND,0);
            final long todayMillis = todayCal.getTimeInMillis();
            final CalendarConstraints.Builder limitDateConstraintsBuilder =
                    new CalendarConstraints.Builder();
            // setEnd limits the months shown to today's month and earlier. The validator
            // additionally disables every day after the current moment.
            limitDateConstraintsBuilder.setEnd(todayMillis);
            limitDateConstraintsBuilder.setValidator(DateValidatorPointBackward.now());

            final MaterialDatePicker.Builder<Long> builder =
                    MaterialDatePicker.Builder.datePicker();
            builder.setSelection(todayMillis);
            builder.setTitleText(R.string.select_entry_date);
            builder.setCalendarConstraints(limitDateConstraintsBuilder.build());
            final MaterialDatePicker picker = builder.build();
            picker.addOnPositiveButtonClickListener(
                    new MaterialPickerOnPositiveButtonClickListener<Long>() {
                        @Override
                        public void onPositiveButtonClick(Long selection) {
                            // sdf prints the selected UTC midnight as text, and utcDf parses that
                            // text in the default zone. The result is local midnight of the same
                            // calendar date. Example: in UTC+2, the value comes out two hours,
                            // 7,200,000 ms, smaller than the selection.
                            SimpleDateFormat sdf = new SimpleDateFormat(
                                    "yyy/MM/dd HH:mm:ss", Locale.getDefault());
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            SimpleDateFormat utcDf = new SimpleDateFormat(
                                    "yyy/MM/dd HH:mm:ss", Locale.getDefault());
                            try {
                                pastSurveyTime = utcDf.parse(sdf.format(selection)).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // The Long is unboxed, so the comparison is numeric. Only a pick of
                            // today prefills the time picker with the current time.
                            showPastSurveyTimePicker(selection == todayMillis);
                        }
                    });
            picker.show(getChildFragmentManager(), picker.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPastEventDatePicker() {
        try {
            // Only allow past and today selections for back-dating events
            Calendar todayCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            todayCal.set(Calendar.HOUR_OF_DAY, 0);
            todayCal.set(Calendar.MINUTE,0);
            todayCal.set(Calendar.SECOND,0);
            todayCal.set(Calendar.MILLISECOND,0);
            final long todayMillis = todayCal.getTimeInMillis();
            final CalendarConstraints.Builder limitDateConstraintsBuilder =
                    new CalendarConstraints.Builder();
            limitDateConstraintsBuilder.setEnd(todayMillis);
            limitDateConstraintsBuilder.setValidator(DateValidatorPointBackward.now());

            final MaterialDatePicker.Builder<Long> builder =
                    MaterialDatePicker.Builder.datePicker();
            builder.setSelection(todayMillis);
            builder.setTitleText(getString(R.string.select_event_date));
            builder.setCalendarConstraints(limitDateConstraintsBuilder.build());
            final MaterialDatePicker picker = builder.build();
            picker.addOnPositiveButtonClickListener(
                    new MaterialPickerOnPositiveButtonClickListener<Long>() {
                        @Override
                        public void onPositiveButtonClick(Long selection) {
                            // Converts the UTC midnight selection to local midnight of the same
                            // date, by printing it in UTC and parsing it back in the default zone.
                            SimpleDateFormat sdf = new SimpleDateFormat(
                                    "yyy/MM/dd HH:mm:ss", Locale.getDefault());
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            SimpleDateFormat utcDf = new SimpleDateFormat(
                                    "yyy/MM/dd HH:mm:ss", Locale.getDefault());
                            try {
                                pastEventTime = utcDf.parse(sdf.format(selection)).getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Prefills the time picker with the current time only when today was
                            // picked.
                            showPastEventTimePicker(selection == todayMillis);
                        }
                    });
            picker.show(getChildFragmentManager(), picker.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPastSurveyTimePicker(boolean shouldPrefill) {
        final MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder();
        builder.setTitleText(R.string.select_entry_time);

        // This runs only if the read in onCreateView failed. It falls back to the default shared
        // preferences with the same key and default.
        if(!timeFormatLoaded) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        getContext().getApplicationContext());
                this.use24HourFormat = prefs.getBoolean(getString(R.string.prefvalue_24h), true);
                this.timeFormatLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.use24HourFormat) {
            builder.setTimeFormat(TimeFormat.CLOCK_24H);
        } else {
            builder.setTimeFormat(TimeFormat.CLOCK_12H);
        }

        // When the date is not today, hour and minute are left to the picker's defaults.
        if(shouldPrefill) {
            Calendar rightNow = Calendar.getInstance();
            int hour = rightNow.get(Calendar.HOUR_OF_DAY);
            int minute = rightNow.get(Calendar.MINUTE);
            builder.setHour(hour);
            builder.setMinute(minute);
        }

        final MaterialTimePicker timePicker = builder.build();
        timePicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int hour = timePicker.getHour();
                final int minute = timePicker.getMinute();
                // The indicator stays visible until openBackdatedSurvey hides it.
                progressIndicator.setVisibility(View.VISIBLE);
                // The timestamp is local midnight plus the chosen minutes. Example: 14:30 is
                // (14*60+30) = 870 minutes, and 870 * 60000 = 52,200,000 ms after pastSurveyTime.
                surveyRecorder.onNext(pastSurveyTime + 60000L * ((hour * 60) + minute));
            }
        });
        timePicker.show(getChildFragmentManager(), timePicker.toString());
    }

    private void showPastEventTimePicker(boolean shouldPrefill) {
        final MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder();
        builder.setTitleText(R.string.select_event_time);

        // Same fallback as the survey time picker. A successful read sets timeFormatLoaded for
        // later pickers.
        if(!timeFormatLoaded) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        getContext().getApplicationContext());
                this.use24HourFormat = prefs.getBoolean(getString(R.string.prefvalue_24h), true);
                this.timeFormatLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.use24HourFormat) {
            builder.setTimeFormat(TimeFormat.CLOCK_24H);
        } else {
            builder.setTimeFormat(TimeFormat.CLOCK_12H);
        }

        if(shouldPrefill) {
            Calendar rightNow = Calendar.getInstance();
            int hour = rightNow.get(Calendar.HOUR_OF_DAY);
            int minute = rightNow.get(Calendar.MINUTE);
            builder.setHour(hour);
            builder.setMinute(minute);
        }

        final MaterialTimePicker timePicker = builder.build();
        timePicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int hour = timePicker.getHour();
                final int minute = timePicker.getMinute();
                // The indicator stays visible until openRecordEvent hides it.
                progressIndicator.setVisibility(View.VISIBLE);
                // Same arithmetic as the survey picker, based on pastEventTime. Example: 07:05
                // adds 425 * 60000 = 25,500,000 ms.
                eventRecorder.onNext(pastEventTime + 60000L * ((hour * 60) + minute));
            }
        });
        timePicker.show(getChildFragmentManager(), timePicker.toString());
    }

    /**
     * The predicate in the survey chain: 0 and negative values give false, and a null would throw
     * on unboxing.
     */
    private static boolean isPositiveLong(Long candidate) {
        return candidate > 0;
    }

    /**
     * The identical predicate used in the event chain.
     */
    private static boolean isPositiveLongAlt(Long candidate) {
        return candidate > 0;
    }

    /**
     * Calls dbHelper.insertBackdatedSurvey(timestamp, 0) with a fresh helper and returns its
     * value. The survey chain passes that returned value, not the picked time, to
     * openBackdatedSurvey as the timestamp extra.
     */
    private long insertBackdatedSurvey(long timestamp) {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());
        return dbHelper.insertBackdatedSurvey(timestamp,0);
    }

    /**
     * Returns dbHelper.findFreeTimestamp(timestamp, 0). The event chain passes this returned value
     * to openRecordEvent, so the event opens at that timestamp rather than the picked one.
     */
    private long findFreeTimestamp(long timestamp) {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());
        return dbHelper.findFreeTimestamp(timestamp,0);
    }

    /**
     * Static, so the lambda in loadSleepLog captures only the helper and the date, not the
     * fragment.
     */
    private static SleepEntry loadSleepEntry(MoodDatabaseHelper dbHelper, Calendar date) {
        return dbHelper.getSleepForDate(date.getTime(),0);
    }

    /**
     * Builds the help walkthrough under the key "help_startstart". d is called on a PrefsManager for that
     * key before a new MaterialShowcaseSequence is created for it. The steps are added with addSequenceItem in the order they should
     * appear, and h is called only after the last one. rootView and configureButton must already
     * be set, so this needs onCreateView and onViewCreated to have run.
     */
    public void showStartTutorial() {
        PrefsManager showcasePrefs = new PrefsManager(
                getContext(),
                "help_startstart");
        showcasePrefs.resetShowcase();

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(
                this.getActivity(),
                "help_startstart");
        // A single ShowcaseConfig, with a delay of 250, is given to the sequence and to every step.
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(250);
        sequence.setConfig(config);

        // The blank view anchors the steps that belong to no particular button.
        final View blank = rootView.findViewById(R.id.blank);

        // Important Information
        SpannableString info_text = AppUtils.buildStyledSpans(
                getString(R.string.start_screen_overview));
        MaterialShowcaseView startView = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(blank)
                .setTitleText(getString(R.string.this_is_the_start_screen))
                .setDismissText(getString(R.string.next_))
                .setContentText(info_text)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        startView.setConfig(config);

        // manually set alpha
        try {
            // Reads the private field v of MaterialShowcaseView by reflection, casts it to TextView and sets its
            // alpha to 1. If the field is missing or inaccessible, only a log line is written and
            // the step is still added.
            Field f = MaterialShowcaseView.class.getDeclaredField("v");
            f.setAccessible(true);
            TextView showcaseTextView = (TextView) f.get(startView);
            showcaseTextView.setAlpha(1.0f);
        }
        catch (NoSuchFieldException e) {
            Log.e(TAG, "No such field");
        }
        catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException");
        }
        sequence.addSequenceItem(startView);

        // Intro Sampling
        LinearLayout ll_start = (LinearLayout) startPauseButton.findViewById(R.id.btn_showcase_anker);
        MaterialShowcaseView startStartButton = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(ll_start)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.start_explained))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        startStartButton.setConfig(config);
        sequence.addSequenceItem(startStartButton);

        // Survey button
        LinearLayout ll_survey = (LinearLayout) surveyButton.findViewById(R.id.btn_showcase_anker);
        MaterialShowcaseView surveyStartButton = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(ll_survey)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.dont_want_to_wait))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        surveyStartButton.setConfig(config);
        sequence.addSequenceItem(surveyStartButton);

        // Event button
        LinearLayout ll_event = (LinearLayout) eventButton.findViewById(R.id.btn_showcase_anker);
        MaterialShowcaseView eventStartButton = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(ll_event)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.event_happened))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        eventStartButton.setConfig(config);
        sequence.addSequenceItem(eventStartButton);

        // Period button
        LinearLayout ll_period = (LinearLayout) periodButton.findViewById(R.id.btn_showcase_anker);
        MaterialShowcaseView periodStartButton = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(ll_period)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.periods_change_ongoing))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        periodStartButton.setConfig(config);
        sequence.addSequenceItem(periodStartButton);

        // Sleep button
        LinearLayout ll_sleep = (LinearLayout) sleepButton.findViewById(R.id.btn_showcase_anker);
        MaterialShowcaseView sleepStartButton = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(ll_sleep)
                .setDismissText(getString(R.string.next_))
                .setContentText(getString(R.string.enter_sleep_explained))
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        sleepStartButton.setConfig(config);
        sequence.addSequenceItem(sleepStartButton);

        // Important Information
        SpannableString config_text = AppUtils.buildStyledSpans(
                getString(R.string.configure_explained));
        // configureButton comes from the host's navigation button in onViewCreated.
        MaterialShowcaseView configureView = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(configureButton)
                .setDismissText(getString(R.string.next_))
                .setContentText(config_text)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        configureView.setConfig(config);

        // manually set alpha
        try {
            Field f = MaterialShowcaseView.class.getDeclaredField("v");
            f.setAccessible(true);
            TextView showcaseTextView = (TextView) f.get(configureView);
            showcaseTextView.setAlpha(1.0f);
        }
        catch (NoSuchFieldException e) {
            Log.e(TAG, "No such field");
        }
        catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException");
        }
        sequence.addSequenceItem(configureView);

        // Additional information
        SpannableString settings_text = AppUtils.buildStyledSpans(
                getString(R.string.start_start_additional_explained));
        // Anchored on the same configureButton as the previous step, so two consecutive steps
        // point at one view.
        MaterialShowcaseView additionalView = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(configureButton)
                .setDismissText(getString(R.string.next_))
                .setContentText(settings_text)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        additionalView.setConfig(config);

        // manually set alpha
        try {
            Field f = MaterialShowcaseView.class.getDeclaredField("v");
            f.setAccessible(true);
            TextView showcaseTextView = (TextView) f.get(additionalView);
            showcaseTextView.setAlpha(1.0f);
        }
        catch (NoSuchFieldException e) {
            Log.e(TAG, "No such field");
        }
        catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException");
        }
        sequence.addSequenceItem(additionalView);

        // Settings in the overflow menu
        SpannableString final_text = AppUtils.buildStyledSpans(
                getString(R.string.start_start_settings_explained));
        // The last step is anchored on the overflow view and is the only one labelled done instead
        // of next.
        MaterialShowcaseView finalView = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(overflowButton)
                .setTitleText(getString(R.string.start_start_settings))
                .setDismissText(getString(R.string.done))
                .setContentText(final_text)
                .setDismissOnTouch(true)
                .setDismissOnTargetTouch(true)
                .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                .build();
        finalView.setConfig(config);

        // manually set alpha
        try {
            Field f = MaterialShowcaseView.class.getDeclaredField("v");
            f.setAccessible(true);
            TextView showcaseTextView = (TextView) f.get(finalView);
            showcaseTextView.setAlpha(1.0f);
        }
        catch (NoSuchFieldException e) {
            Log.e(TAG, "No such field");
        }
        catch (IllegalAccessException e) {
            Log.e(TAG, "IllegalAccessException");
        }
        sequence.addSequenceItem(finalView);

        // Called once, after every step has been added.
        sequence.start();

    }

    // whether the root view is larger than 100px in both dimensions
    public boolean isLayoutLargeEnough() {
        int width = rootView.getWidth();
        int height = rootView.getHeight();
        // The smaller side decides. Example: 1080 by 90 gives 90, so the result is false; before
        // the first layout both sides are 0, which is also false.
        int size = Math.min(width, height);
        return size > 100;
    }

    private void requestBatteryExemption() {
        try {
            // Reached from the OK button of the sampling-started dialog. It does nothing when the
            // app is already exempt from battery optimisation. Any exception is printed and
            // swallowed.
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(
                    getContext().getApplicationContext().getPackageName());
            if (!isIgnoringBatteryOptimizations) {
                // The Snackbar is attached to rootLayout and lasts LENGTH_LONG. Its yes action
                // opens the battery optimisation settings list.
                Snackbar.make(rootLayout,
                        getString(R.string.battery_optimization),
                        Snackbar.LENGTH_LONG
                ).setAction(getString(R.string.yes), new View.OnClickListener() {
                    @SuppressLint("BatteryLife")
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        // The action can fire after the fragment has been detached, so getContext
                        // may return null and the launch is skipped.
                        Context context = getContext();
                        if(context != null) {
                            try {
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If the settings screen cannot be started, a toast is shown
                                // instead.
                                Toast.makeText(context,
                                        getString(R.string.battery_optimization_not_found), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }).show();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This value decides the ten-minute window in onResume and the six-hour check in
        // onDestroy.
        lastPauseTime = (System.currentTimeMillis() / 1000L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Code 1 is the code used by checkLocationPermission and showLocationRationale. The
        // outcome is only logged before the call is passed on to super.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "ACCESS_LOCATION permission Granted");
            } else {
                Log.e(TAG, "WRITE_EXTERNAL_STORAGE permission Denied");
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen stays only if the view exists and the last pause was no more than 600 seconds
        // ago. Example: paused at 1,000,000 s; a resume at 1,000,500 stays, because 1,000,600 >=
        // 1,000,500, while a resume at 1,000,700 goes to listener.onShowOccasion.
        if (rootView != null && lastPauseTime + 10*60 >= (System.currentTimeMillis() / 1000L)) {
            // Uses the key "startstart", a different string from the one in showStartTutorial.
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(
                    this.getActivity(),
                    "startstart");

            // The onboarding is built only when sequence.hasFired() is false, the host, cast to
            // MainActivity, reports hasPin, and this instance has not built it yet.
            if (!sequence.hasFired() && ((MainActivity) getActivity()).hasPin() && !tutorialShown) {
                // The flag is set before the steps are built, so a later resume of the same
                // instance skips this block.
                tutorialShown = true;
                final ShowcaseConfig config = new ShowcaseConfig();
                config.setDelay(250);
                sequence.setConfig(config);
                final View blank = rootView.findViewById(R.id.blank);

                // Explain the diary problem
                final MaterialShowcaseView noticeView = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(blank)
                        .setTitleText(getString(R.string.diary_problem_title))
                        .setDismissText(getString(R.string.next_))
                        .setContentText(getString(R.string.diary_problem))
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                        .build();
                noticeView.setConfig(config);

                // manually set alpha
                try {
                    Field f = MaterialShowcaseView.class.getDeclaredField("v");
                    f.setAccessible(true);
                    TextView showcaseTextView = (TextView) f.get(noticeView);
                    // Besides the alpha, the text is replaced with the Html.fromHtml version of
                    // the same string, so its markup is shown formatted.
                    showcaseTextView.setText(Html.fromHtml(getString(R.string.diary_problem)));
                    showcaseTextView.setAlpha(1.0f);
                }
                catch (NoSuchFieldException e) {
                    Log.e(TAG, "No such field");
                }
                catch (IllegalAccessException e) {
                    Log.e(TAG, "IllegalAccessException");
                }
                sequence.addSequenceItem(noticeView);

                // Explain solution to diary problem
                final MaterialShowcaseView solutionView = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(blank)
                        .setTitleText(getString(R.string.diary_solution_title))
                        .setDismissText(getString(R.string.next_))
                        .setContentText(getString(R.string.diary_solution))
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                        .build();
                solutionView.setConfig(config);

                // manually set alpha
                try {
                    Field f = MaterialShowcaseView.class.getDeclaredField("v");
                    f.setAccessible(true);
                    TextView showcaseTextView = (TextView) f.get(solutionView);
                    // Same treatment as the previous step: the solution text is rendered from HTML
                    // and made fully opaque.
                    showcaseTextView.setText(Html.fromHtml(getString(R.string.diary_solution)));
                    showcaseTextView.setAlpha(1.0f);
                }
                catch (NoSuchFieldException e) {
                    Log.e(TAG, "No such field");
                }
                catch (IllegalAccessException e) {
                    Log.e(TAG, "IllegalAccessException");
                }
                sequence.addSequenceItem(solutionView);

                // Important Information
                SpannableString config_text = AppUtils.buildStyledSpans(
                        getString(R.string.configure_explained));
                MaterialShowcaseView configureView = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(configureButton)
                        .setTitleText(getString(R.string.start_start_onboarding_sampling_title))
                        .setDismissText(getString(R.string.next_))
                        .setContentText(config_text)
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                        .build();
                configureView.setConfig(config);

                // manually set alpha
                try {
                    Field f = MaterialShowcaseView.class.getDeclaredField("v");
                    f.setAccessible(true);
                    TextView showcaseTextView = (TextView) f.get(configureView);
                    showcaseTextView.setAlpha(1.0f);
                }
                catch (NoSuchFieldException e) {
                    Log.e(TAG, "No such field");
                }
                catch (IllegalAccessException e) {
                    Log.e(TAG, "IllegalAccessException");
                }
                sequence.addSequenceItem(configureView);

                // Additional information
                SpannableString settings_text = AppUtils.buildStyledSpans(
                        getString(R.string.start_start_additional_explained));
                MaterialShowcaseView additionalView = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(configureButton)
                        .setDismissText(getString(R.string.next_))
                        .setContentText(settings_text)
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                        .build();
                additionalView.setConfig(config);

                // manually set alpha
                try {
                    Field f = MaterialShowcaseView.class.getDeclaredField("v");
                    f.setAccessible(true);
                    TextView showcaseTextView = (TextView) f.get(additionalView);
                    showcaseTextView.setAlpha(1.0f);
                }
                catch (NoSuchFieldException e) {
                    Log.e(TAG, "No such field");
                }
                catch (IllegalAccessException e) {
                    Log.e(TAG, "IllegalAccessException");
                }
                sequence.addSequenceItem(additionalView);

                // Intro Sampling
                LinearLayout ll_start = (LinearLayout) startPauseButton.findViewById(R.id.btn_showcase_anker);
                MaterialShowcaseView startStartButton = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(ll_start)
                        .setDismissText(getString(R.string.next_))
                        .setContentText(getString(R.string.start_explained))
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                        .build();
                startStartButton.setConfig(config);
                sequence.addSequenceItem(startStartButton);

                // Survey button
                LinearLayout ll_survey = (LinearLayout) surveyButton.findViewById(R.id.btn_showcase_anker);
                MaterialShowcaseView surveyStartButton = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(ll_survey)
                        .setDismissText(getString(R.string.next_))
                        .setContentText(getString(R.string.dont_want_to_wait))
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                        .build();
                surveyStartButton.setConfig(config);
                sequence.addSequenceItem(surveyStartButton);

                // Event button
                LinearLayout ll_event = (LinearLayout) eventButton.findViewById(R.id.btn_showcase_anker);
                MaterialShowcaseView eventStartButton = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(ll_event)
                        .setDismissText(getString(R.string.next_))
                        .setContentText(getString(R.string.event_happened))
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                        .build();
                eventStartButton.setConfig(config);
                sequence.addSequenceItem(eventStartButton);

                // Period button
                LinearLayout ll_period = (LinearLayout) periodButton.findViewById(R.id.btn_showcase_anker);
                MaterialShowcaseView periodStartButton = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(ll_period)
                        .setDismissText(getString(R.string.next_))
                        .setContentText(getString(R.string.periods_change_ongoing))
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                        .build();
                periodStartButton.setConfig(config);
                sequence.addSequenceItem(periodStartButton);

                // Sleep button
                LinearLayout ll_sleep = (LinearLayout) sleepButton.findViewById(R.id.btn_showcase_anker);
                MaterialShowcaseView sleepStartButton = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(ll_sleep)
                        .setDismissText(getString(R.string.next_))
                        .setContentText(getString(R.string.enter_sleep_explained))
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                        .build();
                sleepStartButton.setConfig(config);
                sequence.addSequenceItem(sleepStartButton);

                // Important Information on overflow features
                SpannableString final_text = AppUtils.buildStyledSpans(
                        getString(R.string.start_start_settings_explained));
                MaterialShowcaseView finalView = new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(overflowButton)
                        .setTitleText(getString(R.string.start_start_settings))
                        .setDismissText(getString(R.string.done))
                        .setContentText(final_text)
                        .setDismissOnTouch(true)
                        .setDismissOnTargetTouch(true)
                        .setContentTextColor(ContextCompat.getColor(getContext(), R.color.white))
                        .build();
                finalView.setConfig(config);

                // manually set alpha
                try {
                    Field f = MaterialShowcaseView.class.getDeclaredField("v");
                    f.setAccessible(true);
                    TextView showcaseTextView = (TextView) f.get(finalView);
                    showcaseTextView.setAlpha(1.0f);
                }
                catch (NoSuchFieldException e) {
                    Log.e(TAG, "No such field");
                }
                catch (IllegalAccessException e) {
                    Log.e(TAG, "IllegalAccessException");
                }
                sequence.addSequenceItem(finalView);

                // Called once, after all onboarding steps have been added.
                sequence.start();
            } else {
                // When no onboarding is built, the Android 13 notification permission is requested
                // instead, so the two never compete on the same resume.
                int SDK_INT = Build.VERSION.SDK_INT;
                if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
            }

            // The past shortcut preference is read again on every qualifying resume, so the two
            // past buttons follow the current setting.
            pastShortcutEnabled = ((BaseActivity) getContext()).getPrefs().getBoolean(
                    getString(R.string.pref_key_past_shortcut), false);

            if(pastShortcutEnabled) {
                pastSurveyButton.setVisibility(View.VISIBLE);
                pastEventButton.setVisibility(View.VISIBLE);
            } else {
                pastSurveyButton.setVisibility(View.GONE);
                pastEventButton.setVisibility(View.GONE);
            }
        } else {
            // The host is told on a resume outside the ten-minute window, and also when there is
            // no view yet.
            listener.onShowOccasion();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Prevents the sampling-started dialog from outliving the visible fragment.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener avoids keeping the old host. Clearing firstLaunch stops a later
        // onCreate of this instance from resetting lastPauseTime.
        listener = null;
        firstLaunch = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        subscriptions.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        /*
         * Reschedule alarms and workers if the last restart lies more than six hours
         * before the last pause.
         */
        if (samplingOn) {
            // Example: baseline 10,000 s and lastPauseTime 40,000 s give 30,000, which is more
            // than 21,600 (6*3600). Alarms and workers are then set again and the baseline moves
            // to 40,000. A missing baseline reads as 0, so any real pause time exceeds it.
            long lastTime = preferences.getLong("CONST_LAST_ALARM_RESTART", 0);
            if ((lastPauseTime - lastTime) > 6 * 3600L) {
                scheduleWorkers(samplingOn);
                SharedPreferences.Editor mutablePreferences = preferences.edit();
                mutablePreferences.putLong("CONST_LAST_ALARM_RESTART", lastPauseTime);
                mutablePreferences.apply();
            }
        }

        // Disposes the recorder chains and any sleep load that is still running.
        if (subscriptions != null && !subscriptions.isDisposed()) {
            subscriptions.dispose();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host's navigation button is used only as the anchor for the configure and additional
        // steps of both walkthroughs.
        configureButton = ((BaseActivity) getActivity()).getNavButton();

        // set up rx
        Disposable surveyRecorderDisposable = this.surveyRecorder
                .skip(this.surveyRecorder.hasValue() ? 1 : 0)
                .observeOn(Schedulers.io())
                .map(it -> {
                    return this.insertBackdatedSurvey((Long) it);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .filter(it -> {
                    return isPositiveLong((Long) it);
                })
                .subscribe(it -> {
                    this.openBackdatedSurvey((Long) it);
                });
        subscriptions.add(surveyRecorderDisposable);

        // The event chain has the same structure, with findFreeTimestamp, isPositiveLongAlt and
        // openRecordEvent.
        Disposable eventRecorderDisposable = this.eventRecorder
                .skip(this.eventRecorder.hasValue() ? 1 : 0)
                .observeOn(Schedulers.io())
                .map(it -> {
                    return this.findFreeTimestamp((Long) it);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .filter(it -> {
                    return isPositiveLongAlt((Long) it);
                })
                .subscribe(it -> {
                    this.openRecordEvent((Long) it);
                });
        subscriptions.add(eventRecorderDisposable);
    }

    /**
     * Container Activities must implement this interface
     * and we ensure that it does during onAttach()
     */
    public interface OnOccasionShowListener {
        /**
         * Called by onResume when the user returns after more than ten minutes, or when the view
         * does not exist.
         */
        void onShowOccasion();
    }
}
