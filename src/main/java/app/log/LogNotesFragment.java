/*
 * Lists notes from a chosen date range and opens a single entry, which can be deleted. Two
 * BehaviorSubjects made in onAttach drive the work: logLoader carries a TimeRange and
 * entryRequests carries an entry key. onViewCreated subscribes to both, runs the database reads on
 * the io scheduler and hands the results to showNotes or showLogDialog on the main thread. The
 * header button opens a date range picker, and a confirmed choice updates startDate, endDate and
 * dateRange, then pushes the new range into logLoader. The search view in the options menu passes
 * its text to the adapter's filter. All subscriptions live in one CompositeDisposable, which is
 * cleared with each view and disposed with the fragment.
 */
package app.log;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import notes.NoteEntry;
import app.database.MoodDatabaseHelper;
import app.range.InsightsData;
import app.range.TimeRange;
import app.util.AppUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class LogNotesFragment extends Fragment implements NoteListAdapter.NoteClickListener, SurveyEntryDialog.DeleteListener {

    private NoteListAdapter adapter;
    private RecyclerView recyclerView;
    private CircularProgressIndicator progressIndicator;
    /**
     * Holds the last TimeRange requested. A BehaviorSubject replays its latest value to each new
     * subscriber, so every view set up by onViewCreated loads the current range at once without an
     * explicit call.
     */
    private BehaviorSubject logLoader;
    /**
     * Carries entry keys from onNoteClick. It starts with no value, so no entry opens until a note
     * is tapped.
     */
    private BehaviorSubject entryRequests;
    private CompositeDisposable disposables;
    private SearchView searchView;
    /**
     * The range most recently pushed into logLoader, kept so onEntryDeleted can reload the same
     * range.
     */
    private TimeRange dateRange;
    private Date endDate;
    private String endText;
    private Date startDate;
    private SimpleDateFormat dateFormat;
    private String startText;
    private Button headerButton;
    /**
     * Length of the default window: onAttach sets startDate this many days before now and endDate
     * to now.
     */
    private static int daysBack = 30;

    public LogNotesFragment() {
    }

    /**
     * Exceptions are caught because searchView is only assigned in onCreateOptionsMenu and
     * getActivity can return null. A touch before the menu exists would otherwise throw a
     * NullPointerException.
     */
    private void hideKeyboard(){
    try {
        InputMethodManager inputManager = (InputMethodManager)
            getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        searchView.clearFocus();
    } catch (Exception e) {
        e.printStackTrace();
    }
    }

    /**
     * Runs on the main thread. An empty result gets one blank NoteEntry, the same placeholder
     * onCreateView starts with, so the adapter never receives zero rows. The list passed in is
     * itself modified, and the spinner shown before the load is hidden.
     */
    private void showNotes(ArrayList<NoteEntry> arrayList) {
        if (arrayList.isEmpty()){
            arrayList.add(new NoteEntry());
        }
        adapter.setNotes(arrayList);
        progressIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The doubled quote is an escaped apostrophe, so the year shows as an apostrophe followed
        // by two digits.
        this.dateFormat = new SimpleDateFormat("dd MMM ''yy");

        this.endDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -daysBack);
        this.startDate = cal.getTime();

        this.startText = dateFormat.format(startDate);
        this.endText = dateFormat.format(endDate);
        // This first range encodes both ends with AppUtils.dateToLong, whereas a range picked
        // later is built by toTimeKeyRange.
        dateRange = new TimeRange(AppUtils.dateToLong(startDate),AppUtils.dateToLong(endDate));

        // The loader and the requests are created here, before onViewCreated subscribes to them.
        // The range given at creation is what the first load uses.
        this.logLoader = BehaviorSubject.createDefault(dateRange);
        this.entryRequests = BehaviorSubject.create();
        this.disposables = new CompositeDisposable();
    }

    // Encodes the days as yyyyMMddHHmmss numbers, from the start of the first day to the end of the last
    private long[] toTimeKeyRange(Date startDate, Date endDate){
        long[] rangeTime = new long[2];
        SimpleDateFormat format =  new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // With a day formatted as D in yyyyMMdd, the start is D*1000000 (time 000000) and the end
        // is D*1000000+235959. The pattern drops each Date's time of day, so only its calendar day
        // in the default time zone counts.
        long startTime = 1000000*Long.parseLong(format.format(startDate));
        long endTime =  1000000*Long.parseLong(format.format(endDate))+235959;
        rangeTime[0] = startTime;
        rangeTime[1] = endTime;
        return rangeTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_log_notes, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView= (SearchView) searchItem.getActionView();
        // Not iconified, so the search field is shown already expanded in the toolbar.
        searchView.setIconifiedByDefault(false);

        AppUtils.resetLayout(searchView);
        Display mDisplay = getActivity().getWindowManager().getDefaultDisplay();
        Point mPoint = new Point();
        mDisplay.getSize(mPoint);
        int screenWidth = mPoint.x;
        Drawable buttonIcon = ContextCompat.getDrawable(getContext(),R.drawable.ic_share_white);
        int buttonWidth = buttonIcon.getIntrinsicWidth();
        // Caps the search field at the display width minus the share icon's intrinsic width,
        // leaving that much room free in the toolbar.
        searchView.setMaxWidth(screenWidth-buttonWidth);

        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {
                // The filter is applied on every keystroke as well as on submit. Returning false
                // leaves SearchView's own handling in place.
                adapter.setFilter(s);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                adapter.setFilter(s);
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // One helper serves every range load made for this view.
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());

        // fetchNotes runs on the io scheduler and showNotes on the main thread. The subject is a
        // raw type, which is why both steps cast.
        Disposable disposableLoadNotes = logLoader
                .observeOn(Schedulers.io())
                .map(params -> fetchNotes(db, (TimeRange) params)
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(notes -> showNotes((ArrayList) notes));
        disposables.add(disposableLoadNotes);

        // The skip count is fixed once, when the subscription is made. If a key was emitted for an
        // earlier view, the BehaviorSubject would replay it and reopen that entry's dialog, so
        // that first item is dropped. With no earlier key, nothing is skipped.
        Disposable disposableLoadEntry = entryRequests
                .skip(entryRequests.hasValue() ? 1 : 0)
                .observeOn(Schedulers.io())
                .map(key -> this.loadLogEntry((Long) key)
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(entry -> showLogDialog((InsightsData) entry));
        disposables.add(disposableLoadEntry);


    }

    /**
     * Converts both ends of the range with AppUtils.dateTimeToEpochSeconds before querying. It is
     * called off the main thread from the logLoader chain.
     */
    static private ArrayList fetchNotes(MoodDatabaseHelper db, TimeRange timeRange){
        return db.getNotesBetween(
                AppUtils.dateTimeToEpochSeconds(timeRange.getStart()),
                AppUtils.dateTimeToEpochSeconds(timeRange.getEnd()),
                0);
    }

    /**
     * Called on the io scheduler from the entryRequests chain, and builds its own database helper
     * for each lookup.
     */
    private InsightsData loadLogEntry(long entryKey) {
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        return db.loadEntry(entryKey, 0);
    }

    /**
     * Needs headerButton, so it can only run after onCreateView. The header string takes the start
     * and end text as its two format arguments.
     */
    private void updateHeader(){
        String headerText = getString(R.string.log_notes_header);
        this.startText = dateFormat.format(this.startDate);
        this.endText = dateFormat.format(this.endDate);
        headerText = String.format(headerText, this.startText, this.endText);
        this.headerButton.setText(headerText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_log_notes_survey, container, false);
        this.progressIndicator = view.findViewById(R.id.pi_log_notes);

        this.headerButton = view.findViewById(R.id.btn_log_notes_header);

        recyclerView = view.findViewById(R.id.rv_log_notes);
        // Shows one blank NoteEntry until the first load arrives.
        ArrayList<NoteEntry> emptyList = new ArrayList<>();
        emptyList.add(new NoteEntry());
        adapter = new NoteListAdapter(emptyList, this );

        recyclerView.setAdapter(adapter);

        // Both touch listeners return false, so the touch still reaches scrolling and the rows;
        // they only hide the keyboard.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        updateHeader();
        this.headerButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                hideKeyboard();
                // The local wall-clock reading of each date is formatted and then parsed as UTC,
                // giving the picker an instant with the same date and clock reading in UTC. If
                // parsing fails, no selection is set and the picker opens with its default.
                SimpleDateFormat utc = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat local = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
                MaterialDatePicker.Builder builder = MaterialDatePicker.Builder.dateRangePicker();
                try {
                    builder.setSelection(new Pair<>(utc.parse(local.format(startDate.getTime())).getTime(),utc.parse(local.format(endDate.getTime())).getTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                final MaterialDatePicker picker = builder.build();

                picker.addOnPositiveButtonClickListener(
                        new MaterialPickerOnPositiveButtonClickListener() {
                            public void applySelection(Pair<Long, Long> selection) {
                                //Display range according to local time zone
                                try {
                                    // Undoes the preselection step: the picked instant is
                                    // formatted in UTC and parsed as local time. A picked UTC
                                    // midnight therefore becomes local midnight of the same day.
                                    startDate = local.parse(utc.format(selection.first));

                                } catch (ParseException parseException) {
                                    parseException.printStackTrace();
                                }
                                try {
                                    // 86399999 ms is one day minus one millisecond, so UTC
                                    // midnight of the last picked day becomes 23:59:59.999 UTC.
                                    // The pattern has no milliseconds, so parsing yields 23:59:59
                                    // local time on that day. If either parse fails, the previous
                                    // date is kept.
                                    endDate = local.parse(utc.format(selection.second+86399999L));
                                } catch (ParseException parseException) {
                                    parseException.printStackTrace();
                                }
                                updateHeader();
                                // A range picked here is encoded with toTimeKeyRange, not
                                // AppUtils.dateToLong.
                                long[] rangeTime = toTimeKeyRange(startDate, endDate);
                                dateRange = new TimeRange(rangeTime[0],rangeTime[1]);
                                if (adapter != null){
                                    // The list is emptied and the spinner shown before the new
                                    // range is pushed. showNotes hides the spinner once the load
                                    // finishes.
                                    adapter.setNotes(new ArrayList<NoteEntry>());
                                }

                                progressIndicator.setVisibility(View.VISIBLE);
                                logLoader.onNext(dateRange);

                            }

                            @Override
                            public void onPositiveButtonClick(Object selection) {
                                applySelection((Pair<Long, Long>) selection);
                            }
                        });

                picker.show(getChildFragmentManager(), picker.toString());
                // Runs right after the picker is shown, not after a choice is made; applySelection
                // refreshes the header again.
                updateHeader();
            }
        });
        return view;
    }

    /**
     * Reached on the main thread after loadLogEntry. It hides the spinner shown by onNoteClick and
     * pops the child back stack before showing the entry in a SurveyEntryDialog.
     */
    private void showLogDialog(InsightsData insightsData){

        progressIndicator.setVisibility(View.GONE);
        getChildFragmentManager().popBackStack();
        SurveyEntryDialog surveyEntryDialog = new SurveyEntryDialog(insightsData, this );
        surveyEntryDialog.show(getChildFragmentManager(), "CONST_TAG_LOG_DIALOG_FRAGMENT");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNoteClick(long entryKey) {
        // The spinner appears at once. The key then flows through entryRequests to loadLogEntry
        // and showLogDialog.
        progressIndicator.setVisibility(View.VISIBLE);
        this.entryRequests.onNext(entryKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the subscriptions on the loaders
        if (disposables != null && !disposables.isDisposed()) disposables.dispose();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drop the subscriptions tied to this view; onViewCreated adds new ones for the next view
        if (disposables != null) disposables.clear();
    }

    @Override
    public void onEntryDeleted(Long entryKey) {
        // Re-emits the stored range so the list reloads, then notifies the hosting BaseActivity of
        // the change. A failed cast or a missing activity is caught and printed.
        getChildFragmentManager().popBackStack();
        logLoader.onNext(dateRange);
        try {
            ((BaseActivity)getActivity()).recordChange();
        } catch (Exception e) {
            e.printStackTrace();
        }



    }
}
