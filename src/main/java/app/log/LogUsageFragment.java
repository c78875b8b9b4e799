package app.log;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.BaseActivity;
import info.cyvatix.cyvatix.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import app.database.MoodDatabaseHelper;
import app.range.TimeRange;
import app.util.AppUtils;
import usage.DailyUsage;
import usage.DailyUsage2;
import usage.UsageAppsDialog;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class LogUsageFragment extends Fragment implements UsageAdapter.UsageClickListener
{
    /**
     * Number of days shown by default.
     */
    private static int defaultRangeDays = 30;

    /**
     * Displays the date range of usages.
     */
    private Button headerButton;

    /**
     * List view for usages.
     */
    private RecyclerView recyclerView;

    /**
     * List adapter for rendering usage information.
     */
    private UsageAdapter usageAdapter;

    /**
     * Formatter for range start and end date.
     */
    private SimpleDateFormat rangeFormat;

    /**
     * Formatter for database keys to query usages by date
     */
    private SimpleDateFormat yearMonthDayFormat;

    /**
     * Formatter for pretty day format
     */
    private SimpleDateFormat dayFormat;

    /**
     * Formatter for pretty day time format
     */
    private SimpleDateFormat dateTimeFormat;

    /**
     * Start of range picked
     */
    private Date startDate;

    /**
     * End of range picked
     */
    private Date endDate;

    /**
     * Pre-formatted start date of the displayed range
     */
    private String startDateText;

    /**
     * Pre-formatted end date of the displayed range
     */
    private String endDateText;

    /**
     * Current selected range
     */
    private TimeRange timeRange;

    /**
     * Progress indicator to block user input until data retrieval is complete.
     */
    private CircularProgressIndicator progressIndicator;

    /**
     * Subject to which queries for a new range can be submitted.
     */
    private BehaviorSubject rangeSubject;

    /**
     * Subject to which queries for new per-day app usages can be submitted.
     */
    private BehaviorSubject daySubject;

    /**
     * Collects all disposables for subscriptions.
     */
    private CompositeDisposable disposables;

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // The quote doubled inside the pattern prints a literal apostrophe before the two-digit
        // year.
        rangeFormat = new SimpleDateFormat("dd MMM ''yy");
        endDate = new Date();
        Calendar calendar = Calendar.getInstance();
        // The default range runs from 30 days before now up to now.
        calendar.add(Calendar.DAY_OF_MONTH, -defaultRangeDays);
        startDate = calendar.getTime();
        startDateText = rangeFormat.format(startDate);
        endDateText = rangeFormat.format(endDate);
        // The initial range uses dateToLong, while picked ranges use toTimeKeyRange, which
        // covers whole days.
        timeRange = new TimeRange(AppUtils.dateToLong(startDate), AppUtils.dateToLong(endDate));
        // The subject starts with the default range, so the first subscription queries it at once.
        rangeSubject = BehaviorSubject.createDefault(timeRange);
        daySubject = BehaviorSubject.create();
        disposables = new CompositeDisposable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_log_usage, container, false);
        boolean use24h = ((BaseActivity) getActivity()).getPrefs()
                .getBoolean(getString(R.string.prefvalue_24h), true);
        yearMonthDayFormat = new SimpleDateFormat(getString(R.string.date_year_month_day));
        dayFormat = new SimpleDateFormat(getString(R.string.date));
        if (use24h)
        {
            dateTimeFormat = new SimpleDateFormat(getString(R.string.date_time_no_sec_24h));
        } else
        {
            dateTimeFormat = new SimpleDateFormat(getString(R.string.date_time_no_sec_12h));
        }
        progressIndicator = view.findViewById(R.id.pi_log_usage);
        headerButton = view.findViewById(R.id.btn_log_usage_header);
        recyclerView = view.findViewById(R.id.rv_log_usage);
        ArrayList<DailyUsage2> empty = new ArrayList<>();
        // A single blank entry makes the adapter show its "no usage" text until data arrives.
        empty.add(new DailyUsage2());
        usageAdapter = new UsageAdapter(this, empty);
        recyclerView.setAdapter(usageAdapter);
        updateRangeHeader();
        headerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // the date picker works with UTC values, so the dates are converted
                // between UTC and the default timezone
                final SimpleDateFormat utcFormat =
                        new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                final SimpleDateFormat format =
                        new SimpleDateFormat("yyy/MM/dd HH:mm:ss", Locale.getDefault());
                // set start and end date
                MaterialDatePicker.Builder builder = MaterialDatePicker.Builder.dateRangePicker();
                try
                {
                    // Formatting in local time and then parsing as UTC moves the local wall-clock
                    // time onto the same UTC time, which is what the picker expects.
                    long start = utcFormat.parse(format.format(startDate.getTime())).getTime();
                    long end = utcFormat.parse(format.format(endDate.getTime())).getTime();
                    builder.setSelection(new Pair(start, end));
                } catch (ParseException e)
                {
                    e.printStackTrace();
                }
                MaterialDatePicker picker = builder.build();
                picker.addOnPositiveButtonClickListener(
                        new MaterialPickerOnPositiveButtonClickListener()
                        {
                            @Override
                            public void onPositiveButtonClick(Object selection)
                            {
                                Pair pair = (Pair) selection;
                                try
                                {
                                    // The reverse conversion turns the picker's UTC midnight back
                                    // into local midnight of the chosen day.
                                    startDate = format.parse(utcFormat.format(pair.first));
                                } catch (ParseException e)
                                {
                                    e.printStackTrace();
                                }
                                try
                                {
                                    // last millisecond of the selected end day
                                    endDate = format.parse(utcFormat.format(
                                            (long) pair.second + 86399999L));
                                } catch (ParseException e)
                                {
                                    e.printStackTrace();
                                }
                                updateRangeHeader();
                                long[] range = toTimeKeyRange(startDate, endDate);
                                timeRange = new TimeRange(range[0], range[1]);
                                if (usageAdapter != null)
                                {
                                    // The list is cleared and the progress indicator shown until
                                    // the subscription delivers the new range.
                                    usageAdapter.setUsages(new ArrayList<DailyUsage2>());
                                }
                                progressIndicator.setVisibility(View.VISIBLE);
                                rangeSubject.onNext(timeRange);
                            }
                        });
                picker.show(getChildFragmentManager(), picker.toString());
                // The header is refreshed right away, showing the previous range until the dialog
                // is confirmed.
                updateRangeHeader();
            }
        });
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Disposing here ends the database subscriptions, so no result is delivered after the
        // fragment is destroyed.
        if (disposables != null && !disposables.isDisposed())
        {
            disposables.dispose();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Subscriptions are tied to the view and are made again in onViewCreated.
        if (disposables != null)
        {
            disposables.clear();
        }
        // A fresh subject keeps an earlier click from reopening the dialog for the new view.
        daySubject = BehaviorSubject.create();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        MoodDatabaseHelper database = new MoodDatabaseHelper(getContext());
        // Queries run on the Schedulers.io() scheduler and results are delivered on the Android
        // main thread scheduler, where the UI is updated.
        Disposable d = rangeSubject.observeOn(Schedulers.io())
                .map(range -> queryUsages(database, (TimeRange) range))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(usages -> setUsages((ArrayList<DailyUsage2>) usages));
        disposables.add(d);
        Disposable d2 = daySubject.observeOn(Schedulers.io())
                .map(day -> queryDayUsage(database, (String) day))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(usage -> showUsageDialog((DailyUsage) usage));
        disposables.add(d2);
    }

    @Override
    public void onUsageClick(String day)
    {
        // Clicks before the view exists are ignored because there is no indicator to show.
        if (progressIndicator == null)
        {
            return;
        } else
        {
            progressIndicator.setVisibility(View.VISIBLE);
            if (daySubject == null)
            {
                daySubject = BehaviorSubject.create();
            }
            daySubject.onNext(day);
        }
    }

    /**
     * Display breakdown of apps for a particular usage.
     *
     * @param usage Usage to break down to the apps
     */
    private void showUsageDialog(DailyUsage usage)
    {
        progressIndicator.setVisibility(View.GONE);
        getChildFragmentManager().popBackStack();
        String dayString = "";
        try
        {
            // The stored day key is reformatted for display; if parsing fails, the title stays
            // empty.
            dayString = dayFormat.format(yearMonthDayFormat.parse(usage.getDay()));
        } catch (ParseException e)
        {
            e.printStackTrace();
        }
        String period = "";
        // The actual period is shown only when getStart() is non-null. getEnd() is then used as the end
        // without its own check.
        if (usage.getStart() != null)
        {
            String start = dateTimeFormat.format(new Date(usage.getStart()));
            String end = dateTimeFormat.format(new Date(usage.getEnd()));
            period = String.format(getString(R.string.md_actual_period), start, end);
        }
        UsageAppsDialog usageDialog =
                new UsageAppsDialog(usage.getApps(), dayString, period);
        usageDialog.show(getChildFragmentManager(), "DialogUsageApps");
    }

    /**
     * Display the new usages.
     *
     * @param o New usages
     */
    private void setUsages(ArrayList o)
    {
        ArrayList<DailyUsage2> usage = (ArrayList<DailyUsage2>) o;
        if (usage.isEmpty())
        {
            // An empty result gets one blank item so the adapter shows its empty text. This adds
            // to the list that was passed in.
            usage.add(new DailyUsage2());
        }
        usageAdapter.setUsages(usage);
        progressIndicator.setVisibility(View.GONE);
    }

    /**
     * Helper to compute the database keys (yyyyMMddHHmmss) spanning the given days.
     *
     * @param start First day of the range
     * @param end   Last day of the range
     * @return Start and end key of the range
     */
    private long[] toTimeKeyRange(Date start, Date end)
    {
        long[] rangeKeys = new long[2];
        DateFormat dbTimeFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // A day such as 20240315 becomes 20240315000000, the start of that day as a yyyyMMddHHmmss
        // key.
        long startKey = Long.parseLong(dbTimeFormat.format(start)) * 1000000;
        // Adding 235959 gives the last second of the day, for example 20240315235959.
        long endKey = Long.parseLong(dbTimeFormat.format(end)) * 1000000 + 235959;
        rangeKeys[0] = startKey;
        rangeKeys[1] = endKey;
        return rangeKeys;
    }

    /**
     * Query the daily usages in the given range from the database.
     *
     * @param database Handler for the database
     * @param range   Range to query
     * @return Retrieved daily usages
     */
    private static ArrayList queryUsages(MoodDatabaseHelper database, TimeRange range)
    {
        // The yyyyMMddHHmmss keys are converted to epoch seconds for the database query.
        return database.getDailyUsage(AppUtils.dateTimeToEpochSeconds(range.getStart()),
                AppUtils.dateTimeToEpochSeconds(range.getEnd()),
                0);
    }

    /**
     * Query detailed usage information for a specific date to show further info once a usage
     * is clicked.
     *
     * @param database Handler for the database
     * @param day     Date to show further information for
     * @return Usage for the day
     */
    private static DailyUsage queryDayUsage(MoodDatabaseHelper database, String day)
    {
        return database.getUsageByDate(day, 0);
    }

    /**
     * Update the header button to reflect the currently selected range
     */
    private void updateRangeHeader()
    {
        startDateText = rangeFormat.format(startDate);
        endDateText = rangeFormat.format(endDate);
        String header =
                String.format(getString(R.string.log_usage_header), startDateText, endDateText);
        headerButton.setText(header);
    }
}
