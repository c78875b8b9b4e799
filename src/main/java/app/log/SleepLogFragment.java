/*
 * Shows a timeline of sleep items for a chosen date range and opens a sleep dialog for a tapped
 * item. A BehaviorSubject seeded in onAttach with a range ending yesterday feeds the chain built
 * in onViewCreated. That chain runs the repository's timeline query on the computation scheduler
 * and passes the list to showSleep on the main thread. The header button opens a date range
 * picker, and a confirmed choice resets startDate and endDate, empties the list, shows the spinner
 * and pushes the new range. sleepItems always holds the list the adapter was last given, so click
 * positions index into it.
 */
package app.log;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.Log.DialogLogSleep;
import info.cyvatix.cyvatix.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.model.SleepEntry;
import app.chart.ColorUtils2;
import app.database.MoodDatabaseHelper;
import app.range.TimeRange;
import app.util.AppUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SleepLogFragment extends Fragment implements SleepLogAdapter.SleepClickListener {

    private CompositeDisposable disposables;
    private MoodDatabaseHelper repository;
    private int secondaryColor;
    private int primaryColor;
    /**
     * Replays its latest TimeRange to each new subscriber, so every view built loads the current
     * range at once.
     */
    private BehaviorSubject loader;
    private CircularProgressIndicator progressIndicator;
    private RecyclerView recyclerView;
    /**
     * Fixed at 1, so onCreateView always picks the linear layout. A grid is used only for values
     * above 1.
     */
    private int columns = 1;
    private Button headerButton;
    private Date startDate;
    private String startText;
    private Date endDate;
    private String endText;
    private SimpleDateFormat dateFormat;
    /**
     * Raw list of SleepItem. It is replaced on every load and every new selection, and each time
     * the same list goes to the adapter, so positions passed to onSleepLogClick match the shown
     * rows.
     */
    private ArrayList sleepItems;
    /**
     * Length of the default window, counted back from yesterday.
     */
    private static int daysBack = 30;


    public SleepLogFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        repository = new MoodDatabaseHelper(context);

        this.endDate = new Date();
        Calendar cal = Calendar.getInstance();
        // Load data up until yesterday (local time)
        cal.add(Calendar.DATE, -1);
        this.endDate = cal.getTime();
        // The same calendar is stepped back again, so startDate lies daysBack days before
        // yesterday. With the default of 30, that is 31 days before now.
        cal.add(Calendar.DATE, -daysBack);
        this.startDate = cal.getTime();
        TimeRange dateRange = new TimeRange(AppUtils.dateToLong(startDate),AppUtils.dateToLong(endDate));
        this.loader = BehaviorSubject.createDefault(dateRange);
        this.disposables = new CompositeDisposable();

        TypedValue typedValue = new TypedValue();
        // The theme's primary and secondary text colours are resolved to resource ids and read
        // into primaryColor and secondaryColor, which the adapter receives.
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        primaryColor = context.getColor(typedValue.resourceId);
        TypedValue typedValue2 = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue2, true);
        secondaryColor = context.getColor(typedValue2.resourceId);

        this.sleepItems = new ArrayList<SleepItem>();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // setErrorHandler is global to RxJava, so from here on this handler applies to every
        // RxJava chain in the process, not only this fragment's. The empty onError body drops
        // whatever errors reach it.
        RxJavaPlugins.setErrorHandler(SleepLogFragment::onError);
        // Created in onCreate, which precedes onCreateView, so updateHeader has a format when the
        // view is built.
        this.dateFormat = new SimpleDateFormat("dd MMM ''yy");


    }

    private static void onError(Throwable throwable){

    }

    /**
     * Requires headerButton and dateFormat to be set. It formats both dates into the header
     * string's two arguments.
     */
    private void updateHeader(){
        String corpus = getString(R.string.log_sleep_header);
        this.startText = this.dateFormat.format(this.startDate);
        this.endText = this.dateFormat.format(this.endDate);
        corpus = String.format(corpus, this.startText, this.endText);

        this.headerButton.setText(corpus);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_log_sleep, container, false);
        this.progressIndicator = view.findViewById(R.id.pi_log_sleep);
        this.headerButton = view.findViewById(R.id.btn_log_sleep_header);
        updateHeader();
        this.headerButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The picker works in UTC, so local wall-clock times are reread as UTC for the
                // preselection, and the reverse is done on confirmation.
                SimpleDateFormat utc = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat local = new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
                MaterialDatePicker.Builder builder = MaterialDatePicker.Builder.dateRangePicker();
                try {
                    builder.setSelection(new Pair<>(utc.parse(local.format(startDate.getTime())).getTime(), utc.parse(local.format(endDate.getTime())).getTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                final MaterialDatePicker picker = builder.build();

                picker.addOnPositiveButtonClickListener(
                        new MaterialPickerOnPositiveButtonClickListener() {
                            public void applySelection(Pair<Long, Long> selection) {
                                //Display range according to local time zone
                                try {
                                    startDate = local.parse(utc.format(selection.first));

                                } catch (ParseException parseException) {
                                    parseException.printStackTrace();
                                }
                                try {
                                    // Adding one day minus one millisecond turns UTC midnight of
                                    // the last picked day into 23:59:59 local time on that day. A
                                    // failed parse keeps the previous date.
                                    endDate = local.parse(utc.format(selection.second+86399999L));
                                } catch (ParseException parseException) {
                                    parseException.printStackTrace();
                                }
                                updateHeader();
                                // Both ends use AppUtils.dateToLong here, the same encoding
                                // onAttach uses.
                                TimeRange dateRange = new TimeRange(AppUtils.dateToLong(startDate),AppUtils.dateToLong(endDate));
                                // A fresh empty list is both stored and given to the adapter, so
                                // old rows disappear while the spinner shows.
                                sleepItems = new ArrayList<SleepItem>();
                                ((SleepLogAdapter)recyclerView.getAdapter()).setSleepLogs(sleepItems);
                                progressIndicator.setVisibility(View.VISIBLE);
                                loader.onNext(dateRange);

                            }

                            @Override
                            public void onPositiveButtonClick(Object selection) {
                                applySelection((Pair<Long, Long>) selection);
                            }
                        });

                picker.show(getChildFragmentManager(), picker.toString());
                // Runs as soon as the picker opens; applySelection refreshes the header again
                // after a choice.
                updateHeader();
            }
        });

        this.recyclerView = view.findViewById(R.id.rv_log_sleep);
        if(columns <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    columns));
        }
        // The adapter gets the current sleepItems. On a recreated view, this is the last loaded
        // list until the replayed range reloads.
        recyclerView.setAdapter(new SleepLogAdapter(sleepItems,primaryColor,secondaryColor, this));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stop the subscriptions tied to this view; onViewCreated subscribes again
        if (disposables != null) disposables.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the subscriptions on the loader
        if (disposables != null && !disposables.isDisposed()) disposables.dispose();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Both observeOn and subscribeOn use the computation scheduler, so fetchSleep runs there.
        // Results return to the main thread for showSleep.
        Disposable disposableLoadSleep = loader
                .observeOn(Schedulers.computation())
                .map(params -> fetchSleep((TimeRange) params)
                )
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> showSleep((ArrayList) items));
        disposables.add(disposableLoadSleep);
    }

    /**
     * Runs on the computation scheduler through the loader chain.
     */
    private ArrayList fetchSleep(TimeRange timeRange){
        return this.repository.getSleepTimeline(timeRange);
    }

    /**
     * Runs on the main thread. The list is stored before it goes to the adapter, so sleepItems and
     * the shown rows stay aligned. The spinner is then hidden.
     */
    private void showSleep(ArrayList arrayList){
        this.sleepItems = arrayList;
        ((SleepLogAdapter)this.recyclerView.getAdapter()).setSleepLogs(sleepItems);
        progressIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onSleepLogClick(int position) {
        SleepItem sleepItem = (SleepItem) this.sleepItems.get(position);
        DialogLogSleep logSleepDialog;
        if (sleepItem .getEntry() != null) {
            logSleepDialog = DialogLogSleep.newInstanceUntitled(sleepItem .getEntry(), sleepItem .getLabel(), false);

        } else {
            logSleepDialog = DialogLogSleep.newInstanceUntitled(this.repository.getSleepRecord(sleepItem .getDate(),0), sleepItem .getLabel(), true);

        }
        logSleepDialog.show(getChildFragmentManager(), "DialogLogSleep");
    }

    /**
     * One row of the timeline, dated one day before the date it is built from.
     */
    public static class SleepItem {
        private Date date;
        private String label;
        private SleepEntry entry;
        private String note;
        private int color;

        public int getColor() {
            return color;
        }

        public SleepEntry getEntry() {
            return entry;
        }

        public String getNote() {
            return note;
        }

        public Date getDate() {
            return date;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Row built from a date alone, so entry and note stay null and color stays 0. The date
         * moves back one day, so input on day N is stored and labelled as day N-1, using the
         * pattern in R.string.date.
         */
        public SleepItem(Context context, Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, -1);
            date = cal.getTime();
            this.date = date;
            DateFormat format = new SimpleDateFormat(context.getString(R.string.date));
            String title = format.format(date);
            this.label = title;
        }

        public SleepItem(Context context, SleepEntry sleepEntry, String note) {
            this.entry = sleepEntry;
            Calendar cal = Calendar.getInstance();
            cal.setTime(sleepEntry.getDate());
            cal.add(Calendar.DATE, -1);
            Date date = cal.getTime();
            this.date = date;
            DateFormat format = new SimpleDateFormat(context.getString(R.string.date));
            String title = format.format(date);
            this.label = title;
            // The blend fraction is score times 0.01. A score of 0 gives 0 (the deep orange end),
            // 100 gives 1 (the green end), and 50 gives 0.5.
            this.color = ColorUtils2.interpolateColor(Color.parseColor(ColorUtils2.colorDeepOrange), Color.parseColor(ColorUtils2.colorGreen), 0.01f*sleepEntry.getScore());
            this.note = note;
        }

    }
}
