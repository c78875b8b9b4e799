/*
 * Shows a list of survey entry thumbnails for a date span and lets the user change that span, open
 * an entry in a dialog, delete it, or start a new survey for now or for a chosen past time.
 * onAttach sets the default span, the three request fields and the time-format flag. onCreateView
 * builds the header, add button and list, and it depends on the dates and dateFormat already being
 * set. onViewCreated then links each request field to a database helper method and a UI method:
 * loadEntries to showEntries, getEntry to showLogDialog, and insertSurvey to openSurvey. State
 * shared across callbacks includes startDate/endDate, queryRange, entries, adapter and
 * pickedTimestamp.
 */
package app.log;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.survey.SurveyActivity;
import app.database.MoodDatabaseHelper;
import app.image.ImageRecord;
import app.range.InsightsData;
import app.range.TimeRange;
import app.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Completable;

/**
 * The adapter calls onPhotoClick when a thumbnail is tapped, and SurveyEntryDialog calls
 * onEntryDeleted after a delete.
 */
public class LogFragment
        extends Fragment
        implements PhotoListAdapter.PhotoClickListener,
        SurveyEntryDialog.DeleteListener {
    /**
     * Static and not final, so every instance shares it; onAttach uses it to set the default start
     * date 30 days before today.
     */
    private static int daysBack = 30;
    private CircularProgressIndicator progressIndicator;
    private FloatingActionButton addButton;
    private Button headerButton;
    /**
     * These are set in onAttach and replaced by the range picker; updateHeaderText and the range
     * picker's preselection read them.
     */
    private Date startDate, endDate;
    private String startText, endText;
    /**
     * Holds the span that the list shows; reloadEntries and onResume ask for this same span again.
     */
    private TimeRange queryRange;

    private SimpleDateFormat dateFormat;

    private BehaviorSubject loadRequests;
    private BehaviorSubject entryRequests;
    private BehaviorSubject surveyTimeRequests;
    private CompositeDisposable disposables;

    /**
     * Untyped list whose items are cast to ImageRecord in onEntryDeleted; showEntries replaces it
     * with its own copy.
     */
    private ArrayList entries;
    private PhotoListAdapter adapter;

    private RecyclerView recyclerView;
    private int columnCount = 1;

    private boolean use24Hour  = true;
    private boolean timeFormatLoaded = false;

    /**
     * Local midnight of the day chosen in showDatePicker; showTimePicker adds the chosen hour and
     * minute to it.
     */
    private long pickedTimestamp;
    /**
     * Set only by openSurvey, so onResume reloads the list only after a backdated survey was
     * started from here.
     */
    private boolean returningFromSurvey = false;

    /**
     * The result is not epoch milliseconds but a number in yyyyMMddHHmmss form. If a date's
     * yyyyMMdd digits are D, the start is D×1000000 (D followed by six zeros) and the end is
     * D×1000000+235959, so the span covers every second of both days. Time of day in the Date
     * arguments is ignored.
     */
    private long[] toTimeKeyRange(Date start, Date end) {
        long[] keys = new long[2];
        SimpleDateFormat shortFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        long startKey = Long.parseLong(shortFormat.format(start)) * 1000000;
        long endKey = Long.parseLong(shortFormat.format(end)) * 1000000;
        endKey += 235959;
        keys[0] = startKey;
        keys[1] = endKey;
        return keys;
    }

    private ArrayList loadEntries(TimeRange range) {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());
        return dbHelper.getSurveyThumbnails(range, 0);
    }

    /**
     * Today's UTC midnight is both the upper limit and the preselected day, and
     * DateValidatorPointBackward.now() blocks future days. The picker reports the chosen day as
     * UTC midnight in milliseconds.
     */
    private void showDatePicker() {
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long end = today.getTimeInMillis();

        CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder();
        constraintsBuilder.setEnd(end);
        constraintsBuilder.setValidator(DateValidatorPointBackward.now());

        MaterialDatePicker.Builder builder = MaterialDatePicker.Builder.datePicker();
        builder.setSelection(end);
        builder.setTitleText(R.string.select_entry_date);
        builder.setCalendarConstraints(constraintsBuilder.build());
        MaterialDatePicker picker = builder.build();
        picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
            @Override
            public void onPositiveButtonClick(Long selection) {
                // The UTC millisecond value is formatted as UTC wall-clock text and then parsed as
                // local time, which gives local midnight of the same calendar day. If parsing
                // fails, pickedTimestamp keeps its earlier value.
                SimpleDateFormat utcFormat = new SimpleDateFormat(
                        "yyy/MM/dd HH:mm:ss", Locale.getDefault());
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat localFormat = new SimpleDateFormat(
                        "yyy/MM/dd HH:mm:ss", Locale.getDefault());
                try {
                    pickedTimestamp = localFormat.parse(
                            utcFormat.format(selection)).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The Long selection is unboxed and compared with end, so this is true only when
                // today was picked; the time picker then starts at the current hour and minute.
                showTimePicker(selection == end);
            }
        });
        picker.show(getChildFragmentManager(), picker.toString());
    }

    private void showTimePicker(boolean useCurrentTime) {
        MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder();
        builder.setTitleText(R.string.select_entry_time);


        // onAttach normally loads this; if that failed, it is read here from the default shared
        // preferences, defaulting to 24-hour. A null context throws inside the try and the
        // previous value stays.
        if (!timeFormatLoaded) {
            try {
                use24Hour = PreferenceManager.getDefaultSharedPreferences(
                        (getContext()).getApplicationContext())
                        .getBoolean(
                                getString(R.string.prefvalue_24h), true);
                timeFormatLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (use24Hour) {
            builder.setTimeFormat(TimeFormat.CLOCK_24H);
        } else {
            builder.setTimeFormat(TimeFormat.CLOCK_12H);
        }

        if (useCurrentTime) {
            Calendar now = Calendar.getInstance();
            builder.setHour(now.get(Calendar.HOUR_OF_DAY));
            builder.setMinute(now.get(Calendar.MINUTE));
        }

        final MaterialTimePicker timePicker = builder.build();

        timePicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hours = timePicker.getHour();
                int minutes = timePicker.getMinute();

                // Adds the chosen time in milliseconds to local midnight. For example, 14:30 gives
                // (14×60+30)×60×1000 = 870×60000 = 52,200,000. The largest value, 23:59, is
                // 86,340,000, which still fits in an int.
                surveyTimeRequests.onNext(
                        pickedTimestamp + ((hours * 60) + minutes) * 60 * 1000);
            }
        });

        timePicker.show(getChildFragmentManager(), timePicker.toString());
    }

    /**
     * Returns the value from insertBackdatedSurvey for this timestamp. onViewCreated passes it to
     * openSurvey only when isPositiveId accepts it.
     */
    private long insertSurvey(long timestamp) {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());
        return dbHelper.insertBackdatedSurvey(timestamp, 0);
    }

    private InsightsData getEntry(long timestamp) {
        MoodDatabaseHelper dbHelper = new MoodDatabaseHelper(getContext());
        return dbHelper.loadEntry(timestamp, 0);
    }

    /**
     * Entries are matched by timestamp, which serves as the entry id in onEntryDeleted.
     */
    private static boolean matchesEntryId(Long deletedId, ImageRecord imageRecord) {
        return imageRecord.getTimestamp() == deletedId;
    }

    private static boolean isPositiveId(Long timestamp) {
        return timestamp > 0;
    }

    /**
     * R.string.log_header must take two string arguments, the start and end text. dateFormat, both
     * dates and headerButton must already be set, so this can only run from onCreateView onward.
     */
    private void updateHeaderText() {
        String headerFormat = getString(R.string.log_header);
        startText = dateFormat.format(startDate);
        endText = dateFormat.format(endDate);
        String headerText = String.format(headerFormat, startText, endText);
        headerButton.setText(headerText);
    }

    private void showLogDialog(InsightsData data) {
        // Hides the indicator that onPhotoClick showed; the dialog is added under a fixed tag.
        progressIndicator.setVisibility(View.GONE);
        // Remove any dialogs that may be showing
        getChildFragmentManager().popBackStack();

        new SurveyEntryDialog(data, this).show(
                getChildFragmentManager(), "CONST_TAG_LOG_DIALOG_FRAGMENT");
    }
    private void openSurvey(long timestamp) {
        // Makes the next onResume show the indicator and reload the list, so the new entry
        // appears.
        returningFromSurvey = true;
        Intent intent = new Intent(getActivity(), SurveyActivity.class);
        intent.putExtra(
                getString(R.string.extra_timestamp),
                timestamp);
        // Marks the survey as backdated; the plain "Now" path in onCreateView starts
        // SurveyActivity without either extra.
        intent.putExtra("CONST_ARG_BACKDATED", true);
        getActivity().startActivity(intent);
    }

    /**
     * Adds all entries to the RecyclerView adapter when the entry loading is complete.
     *
     * @param entries an `ArrayList<ImageRecord>` containing the fetched entries.
     */
    private void showEntries(ArrayList entries) {
        // Copies the list so that later removeIf calls in onEntryDeleted change only this
        // fragment's list. The adapter is created on the first load and only given new data after
        // that.
        this.entries = new ArrayList(entries);
        if (adapter != null) {
            adapter.setPhotos(this.entries);
        } else {
            adapter = new PhotoListAdapter(this.entries, this);
            recyclerView.setAdapter(adapter);
        }
        progressIndicator.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEntryDeleted(Long timestamp) {
        // Remove the delete dialog
        getChildFragmentManager().popBackStack();
        // Remove the entry from the saved entries
        entries.removeIf(i -> matchesEntryId(timestamp, (ImageRecord) i));
        // Update the adapter
        adapter.setPhotos(entries);
        // Alert the activity that the survey data changed.
        try {
            ((BaseActivity) getActivity()).recordChange();
        } catch (Exception e) {
            // The cast and getActivity are inside the try, so a host that is not a BaseActivity,
            // or a detached fragment, only prints a trace.
            e.printStackTrace();
        }
    }

    /**
     * Passes a new TimeRange with the current bounds, so the list reloads for the span already
     * shown; onResume uses this as a method reference.
     */
    public void reloadEntries() {
        // Republish current dates
        loadRequests.onNext(new TimeRange(
                queryRange.getStart(), queryRange.getEnd()));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The pattern uses the default locale and gives a two-digit day, a month abbreviation, an
        // apostrophe (the doubled quote) and a two-digit year.
        dateFormat = new SimpleDateFormat("dd MMM ''yy");
        endDate = new Date(); // today
        Calendar startCal = Calendar.getInstance();
        startCal.add(Calendar.DAY_OF_MONTH, -daysBack);
        startDate = startCal.getTime();

        startText = dateFormat.format(startDate);
        endText = dateFormat.format(endDate);
        queryRange = new TimeRange(
            AppUtils.dateToLong(startDate),
            AppUtils.dateToLong(endDate));
        // loadRequests is built from the initial queryRange, while entryRequests and
        // surveyTimeRequests are built from create() with no argument.
        loadRequests = BehaviorSubject.createDefault(queryRange);

        disposables = new CompositeDisposable();
        entries = new ArrayList<ImageRecord>();
        entryRequests = BehaviorSubject.create();
        surveyTimeRequests = BehaviorSubject.create();

        // If the host is not a BaseActivity, or the read fails, timeFormatLoaded stays false and
        // showTimePicker tries again later.
        try {
            use24Hour = ((BaseActivity) getActivity()).getPrefs().getBoolean(
                    getString(R.string.prefvalue_24h), true);
            timeFormatLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(
                R.layout.fragment_log_surveys, container, false);
        progressIndicator = (CircularProgressIndicator) root.findViewById(R.id.pb_log);
        addButton = (FloatingActionButton) root.findViewById(R.id.fab_log_surveys);
        // "Now" starts SurveyActivity with no extras. "Past" leads through showDatePicker and
        // showTimePicker to insertSurvey and openSurvey. The neutral button only closes the
        // dialog.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(getContext());
                alertDialogBuilder.setTitle(R.string.time_of_entry)
                        .setMessage(R.string.select_time_of_entry)
                        .setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent =
                                        new Intent(
                                                getActivity(),
                                                SurveyActivity.class);
                                getActivity().startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.past, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showDatePicker();
                            }
                        })
                        .setNeutralButton(R.string.cancel, null);
                AlertDialog dialog = alertDialogBuilder.create();
                dialog.show();
            }
        });

        headerButton = (Button) root.findViewById(R.id.btn_log_header);
        updateHeaderText();
        headerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This reverses the conversion in showDatePicker. Local dates are formatted as
                // local wall-clock text and parsed as UTC, so the range picker preselects the same
                // calendar days.
                SimpleDateFormat utcFormat = new SimpleDateFormat(
                        "yyy/MM/dd HH:mm:ss", Locale.getDefault());
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat localFormat = new SimpleDateFormat(
                        "yyy/MM/dd HH:mm:ss", Locale.getDefault());

                MaterialDatePicker.Builder builder =
                        MaterialDatePicker.Builder.dateRangePicker();

                try {
                    builder.setSelection(
                            new Pair(utcFormat.parse(localFormat.format(startDate.getTime())).getTime(),
                            utcFormat.parse(localFormat.format(endDate.getTime())).getTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                MaterialDatePicker picker = builder.build();
                picker.addOnPositiveButtonClickListener(
                        new MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>>() {
                            @Override
                            public void onPositiveButtonClick(Pair<Long, Long> pair) {
                                try {
                                    startDate = localFormat.parse(utcFormat.format(pair.first));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Move to the last millisecond of the end day
                                    endDate = localFormat.parse(
                                            utcFormat.format((long) pair.second + 86399999));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                updateHeaderText();
                                // Only the date part matters here; toTimeKeyRange adds the day-end
                                // suffix for the end day.
                                long[] keys = toTimeKeyRange(startDate, endDate);
                                queryRange = new TimeRange(keys[0], keys[1]);
                                // Clear the current data
                                entries = new ArrayList<ImageRecord>();
                                if (adapter != null) { adapter.setPhotos(entries); }
                                // Show the progress indicator
                                progressIndicator.setVisibility(View.VISIBLE);
                                // The indicator stays visible and the add button hidden until
                                // showEntries receives the new results.
                                addButton.setVisibility(View.GONE);
                                // Fetch data
                                loadRequests.onNext(queryRange);
                            }
                        });

                picker.show(getChildFragmentManager(), picker.toString());
                // show returns before the user picks a range, so this repaints the old dates; the
                // call inside the listener shows the new ones.
                updateHeaderText();
            }
        });

        recyclerView = (RecyclerView) root.findViewById(R.id.rv_log);

        // columnCount is 1 unless changed, which gives a single-column list; a larger value gives
        // a grid with that many columns.
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnCount));
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The three chains from onViewCreated were added to disposables, and dispose is called
        // here unless isDisposed already returns true.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (disposables != null) {
            disposables.clear();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Two reloads are requested: one right away through loadRequests, and one by passing
        // reloadEntries to the Completable.timer chain with a 1000 ms value.
        if (returningFromSurvey) {
            returningFromSurvey = false;
            progressIndicator.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            Completable
                .timer(1000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(this::reloadEntries);
            loadRequests.onNext(new TimeRange(
                queryRange.getStart(), queryRange.getEnd()));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // All three request fields from onAttach and the views from onCreateView must exist before
        // this runs. Each chain calls a MoodDatabaseHelper method and then a method that updates
        // views.
        super.onViewCreated(view, savedInstanceState);

        // Subscribe to and process load entry requests.
        Disposable disposable = loadRequests
                .observeOn(Schedulers.io())
                .map(timeRange -> loadEntries((TimeRange) timeRange))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(entry -> showEntries((ArrayList) entry));
        disposables.add(disposable);

        // Subscribe to and process view entry requests.
        disposable = entryRequests
                .skip(entryRequests.hasValue() ? 1 : 0)
                .observeOn(Schedulers.io())
                .map(id -> getEntry((long) id))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> showLogDialog((InsightsData) data));
        disposables.add(disposable);

        // Subscribe to and process survey times.
        disposable = surveyTimeRequests
                .skip(surveyTimeRequests.hasValue() ? 1 : 0)
                .observeOn(Schedulers.io())
                .map(time -> insertSurvey((long) time))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(id -> isPositiveId((long) id))
                .subscribe(timestamp -> openSurvey((long) timestamp));
        disposables.add(disposable);
    }

    @Override
    public void onPhotoClick(long timestamp) {
        // The indicator stays visible until showLogDialog hides it once getEntry returns.
        progressIndicator.setVisibility(View.VISIBLE);
        entryRequests.onNext(timestamp);
    }

}
