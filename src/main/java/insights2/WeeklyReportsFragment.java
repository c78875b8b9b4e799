/*
 * Lists the weeks that have reports, one year at a time, and opens a report screen for a week that
 * has data. After the view exists, loadReports reads week groups from the database off the main
 * thread. buildWeekItems expands them into one row per week, gaps included, and showReports stores
 * the result and shows the first year. The year, prev and next buttons move yearIndex through
 * years, and reloadWeek refreshes the arrows and swaps the adapter's rows. Row clicks come back
 * through the ReportListAdapter listener as openReport or showNoDataMessage.
 */
package insights2;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import info.cyvatix.cyvatix.Insights.History.WeeklyReport.InsightsHistoryWeeklyReportActivity;
import info.cyvatix.cyvatix.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.database.MoodDatabaseHelper;
import app.util.DateUtils;
import app.util.TypefaceLoader;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class WeeklyReportsFragment extends Fragment implements ReportListAdapter.OnItemActionListener {

    private CircularProgressIndicator loadingIndicator;
    private RecyclerView recyclerView;
    private ReportListAdapter adapter;
    private Button yearButton, prevButton, nextButton;
    /**
     * Year keys in the same order as reportsByYear, so an index into this list picks that year's
     * rows.
     */
    private ArrayList years;
    /**
     * Position in years of the year on screen; index 0 hides the next arrow and the last index
     * hides the prev arrow.
     */
    private int yearIndex = 0;
    private CompositeDisposable disposable; // disposes the background jobs
    private String param1, param2;
    /**
     * Year to list of WeekItem as built by buildWeekItems; assigned on the main thread in
     * showReports.
     */
    private LinkedHashMap reportsByYear;

    private void loadReports() {
        loadingIndicator.setVisibility(View.VISIBLE);
        // Created on the main thread here, then used on the io thread by fetchReports.
        final MoodDatabaseHelper databaseHelper = new MoodDatabaseHelper(getContext());
        // Fetches groups on Schedulers.io(), builds week items on Schedulers.computation(), then shows
        // them on AndroidSchedulers.mainThread(); kept in disposable so onDestroy can stop it.
        disposable.add(Observable.fromCallable(() -> fetchReports(databaseHelper)).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation())
                .map(groups -> buildWeekItems((LinkedHashMap) groups)).observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> showReports((LinkedHashMap) items)));
    }

    /**
     * Static, so it reads nothing from the fragment while it runs on the io thread.
     */
    private static LinkedHashMap fetchReports(final MoodDatabaseHelper databaseHelper) {
        return databaseHelper.loadWeeklyGroups(0);
    }

    /**
     * Turns each year's recorded week numbers into a contiguous run of WeekItem from high week to
     * low, marking recorded weeks as selected. Example: a single year with weeks [10, 7] is both
     * first and last, so maxWeek is 10 and minWeek is 7, giving rows 10, 9, 8, 7 with only 10 and
     * 7 selected.
     */
    private LinkedHashMap buildWeekItems(final LinkedHashMap weeksByYear) {
        final LinkedHashMap itemsByYear = new LinkedHashMap();
        if (!weeksByYear.isEmpty()) {
            // Copied to a list so the first and last years can be found by index.
            final ArrayList<Integer> years = new ArrayList<Integer>(weeksByYear.keySet());
            // year is unboxed here, so the == tests against years.get(...) below compare values,
            // not Integer references.
            for (final int year : years) {
                // A year between the first and last runs from its full week count down to week 1.
                int maxWeek = DateUtils.weeksInYear(year);
                final ArrayList weeks = (ArrayList) weeksByYear.get(year);
                final ArrayList items = new ArrayList();

                // the first year starts at its latest recorded week
                if (year == years.get(0)) {
                    // The first year's run starts at the first element of its week list instead of
                    // the year's full week count.
                    maxWeek = (int) weeks.get(0);
                }
                // the last year ends at its earliest recorded week
                int minWeek = 1;
                if (year == years.get(years.size() - 1)) {
                    // The last year's run stops at the last element of its week list instead of
                    // week 1.
                    minWeek = (int) weeks.get(weeks.size() - 1);
                }

                for (int week = maxWeek; week >= minWeek; week--) {
                    final WeekItem item = new WeeklyReportsFragment.WeekItem();
                    item.setYear(year);
                    item.setWeek(week);
                    item.setLabel(DateUtils.formatWeekRange(getContext(), year, week));
                    // contains boxes week to an Integer, so it matches when the list holds Integer
                    // week numbers; a selected row opens the report, any other shows the no-data
                    // toast.
                    item.setSelected(weeks.contains(week));
                    items.add(item);
                }
                // LinkedHashMap keeps the years in input order, which showReports relies on when
                // it treats index 0 as the starting year.
                itemsByYear.put(year, items);
            }
        }


        // Empty when the database returned no years; showReports then shows the no-data text.
        return itemsByYear;
    }

    private void updateNavigation() {
        yearButton.setText(String.valueOf(years.get(yearIndex)));
        // With a single year both conditions hold, so both arrows are hidden.
        if (yearIndex == 0) nextButton.setVisibility(View.INVISIBLE);
        else nextButton.setVisibility(View.VISIBLE);

        if (yearIndex == reportsByYear.size() - 1) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);
    }

    private void showReports(final LinkedHashMap itemsByYear) {
        loadingIndicator.setVisibility(View.GONE);
        // Copies the map, keeping its year order.
        reportsByYear = new LinkedHashMap(itemsByYear);
        if (!reportsByYear.isEmpty()) {
            years = new ArrayList(reportsByYear.keySet());
            // Every load restarts at the first year.
            yearIndex = 0;
            updateNavigation();
            // ReportListAdapter copies this list; other years are swapped in later through
            // setItems on this same adapter.
            adapter = new ReportListAdapter((ArrayList) reportsByYear.get(years.get(yearIndex)), this);
            recyclerView.setAdapter(adapter);
        }
        else {
            // With no years, both arrows are removed and the year button only shows the no-data
            // text; its click does nothing because years stays empty.
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            yearButton.setText(getString(R.string.no_data_to_display));
        }
    }

    /**
     * Reuses the adapter built in showReports, so it needs loaded data first; setItems ignores an
     * empty list, leaving the previous rows shown.
     */
    private void reloadWeek(){
        updateNavigation();
        adapter.setItems((ArrayList) reportsByYear.get(years.get(yearIndex)));
    }

    @Override
    public void showNoDataMessage(final int year, final int week) {
        // The no_data_in_week format receives the week first, then the year.
        Toast.makeText(getContext(),String.format(getString(R.string.no_data_in_week),week,year),Toast.LENGTH_LONG).show();
    }

    @Override
    public void openReport(final int year, final int week) {
        Intent intent = new Intent(getActivity(), InsightsHistoryWeeklyReportActivity.class);
        // The year and week go to the report screen as int extras under these two keys.
        intent.putExtra("CONST_ARG_YEAR", year);
        intent.putExtra("CONST_ARG_WEEK", week);
        getActivity().startActivity(intent);
    }

    /**
     * Holds one row: year, week, display label, and whether that week has data.
     */
    public static class WeekItem {
        int year, week;
        String label;
        boolean selected;

        public String getLabel() {
            return label;
        }

        public int getWeek() {
            return week;
        }

        public int getYear() {
            return year;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(final boolean selected) {
            this.selected = selected;
        }

        public void setLabel(final String label) {
            this.label = label;
        }

        public void setWeek(final int week) {
            this.week = week;
        }

        public void setYear(final int year) {
            this.year = year;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Created before the view exists, so loadReports in onViewCreated can add to it; onDestroy
        // disposes it.
        this.disposable = new CompositeDisposable();
        if (this.getArguments() != null) {
            this.param1 = this.getArguments().getString("param1");
            this.param2 = this.getArguments().getString("param2");
        }
        // Starts empty so the year button and prev checks find no years before data arrives and do
        // nothing.
        years = new ArrayList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insights_history_weekly_reports_list, container, false);


        yearButton = view.findViewById(R.id.btn_insights_history_weekly_reports_list_year);
        yearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when there is more than one year to choose from.
                if (years.size() > 1) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(WeeklyReportsFragment.this.getContext());
                    builder.setTitle(getString(R.string.select_year));

                    final String[] yearItems = new String[years.size()];
                    for (int i = 0; i < years.size(); i++)
                        yearItems[i] = String.valueOf(years.get(i));

                    // A one-element array lets the inner listener record the choice; yearIndex
                    // changes only on OK, so Cancel keeps the current year.
                    final int[] callIndex = new int[]{yearIndex};
                    builder.setSingleChoiceItems(yearItems, yearIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callIndex[0] = which;
                        }
                    }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            yearIndex = callIndex[0];
                            reloadWeek();
                        }
                    }).setNegativeButton(getString(R.string.cancel), null);
                    builder.create().show();
                }
            }
        });

        prevButton = view.findViewById(R.id.btn_insights_history_weekly_reports_list_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prev moves to a higher index and next to a lower one; this check keeps yearIndex
                // inside years.
                if (yearIndex < years.size() - 1 && !years.isEmpty()) {
                    ++yearIndex;
                    reloadWeek();
                }
            }
        });

        nextButton = view.findViewById(R.id.btn_insights_history_weekly_reports_list_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yearIndex > 0) {
                    --yearIndex;
                    reloadWeek();
                }
            }
        });

        // Both arrow buttons use the icon font, so their text is drawn as icons.
        Typeface iconTypeface = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
        prevButton.setTypeface(iconTypeface, Typeface.NORMAL);
        nextButton.setTypeface(iconTypeface, Typeface.NORMAL);

        loadingIndicator = view.findViewById(R.id.pi_insights_history_weekly_reports_list);
        recyclerView = view.findViewById(R.id.rv_insights_history_weekly_reports_list);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops delivery of a pending load, so showReports does not run after the
        // fragment is gone.
        if (this.disposable != null && !this.disposable.isDisposed()) {
            this.disposable.dispose();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only once the views exist, because showReports and the indicator write to
        // them.
        this.loadReports();
    }

}
