/*
 * Shows sleep statistics grouped by weekday for the range startDate to endDate in five charts.
 * loadChartData reads the records on an io thread through MoodDatabaseHelper, and five static
 * builders turn the same list into chart data. Four of them compute 5th, 25th, 50th, 75th and 95th
 * percentiles per weekday slot, and one computes the share of nights with zero to three
 * interruptions. The static color fields set in onAttach feed those builders, so onAttach must run
 * before the first load. DateRangeClickListener and DateRangeSelectionListener replace startDate,
 * endDate and the labels directly and then call loadChartData.
 */
package app.insights2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import info.cyvatix.cyvatix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import app.chart.ColorUtils2;
import app.chart.FilledLineRenderer;
import app.chart.ListFillFormatter;
import app.chart.ScaledLineData;
import app.model.SleepEntry;
import app.database.MoodDatabaseHelper;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observables.ConnectableObservable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.util.AppUtils;
import app.util.ShareHelper;

import org.apache.commons.math3.stat.StatUtils;

/**
 * Lifecycle order matters here: onAttach sets colors and names, onCreate sets the default range
 * and the subscription container, onCreateView builds the button and charts, and onViewCreated
 * starts the first load.
 */
public class SleepWeekdaysFragment extends Fragment {
    /**
     * Static, so every instance shares the colors from the most recent onAttach; the static
     * builders read them because they cannot reach instance fields.
     */
    private static int textColor;
    private static int surfaceColor;
    private static int chartColorD;
    private static int chartColorT;
    private static int chartColorB;
    private static int chartColorPurple;
    /**
     * Holds the disposables of the current load; it is cleared at each new load and disposed in
     * onDestroy.
     */
    private CompositeDisposable subscription;
    /**
     * Chart views found in onCreateView; the show methods write into them, so they must exist
     * before any load result arrives.
     */
    private LineChart durationChart;
    private LineChart qualityChart;
    private LineChart interDurationChart;
    private LineChart asleepChart;
    /**
     * Left axis of durationChart, kept so showDurationChart can raise its maximum after setup.
     */
    private YAxis leftAxis;
    private BarChart breaksChart;
    /**
     * Localized weekday names set in onAttach and read by WeekdayFormatter.
     */
    private String monday;
    private String tuesday;
    private String wednesday;
    private String thursday;
    private String friday;
    private String saturday;
    private String sunday;
    /**
     * Button text parts, package-visible so DateRangeSelectionListener can rewrite them after a
     * new range is picked.
     */
    String startLabel;
    String endLabel;

    /**
     * Pattern dd MMM ''yy in the default locale; the doubled quote prints one apostrophe before
     * the two-digit year. Set in onCreateView.
     */
    SimpleDateFormat dateFormat;
    /**
     * Range bounds, package-visible so the date range listeners can read and replace them;
     * onCreate sets them to three months back up to now.
     */
    Date startDate;
    Date endDate;

    /**
     * Root of the inflated layout, passed to ShareHelper by share(); null until onCreateView.
     */
    private ConstraintLayout rootLayout;
    /**
     * Installed as the global RxJava error handler in onCreate, and it drops every error it
     * receives.
     */
    private static void handleError(Throwable t) {
    }

    /**
     * Converts both bounds with AppUtils.dateToLong and passes 0 as the third argument; it runs on
     * the io thread inside loadChartData.
     */
    private ArrayList loadSleepRecords(MoodDatabaseHelper database) {
        return database.getSleepEntries(AppUtils.dateToLong(startDate),AppUtils.dateToLong(endDate), 0);
    }

    /**
     * Thin wrappers used by the pipelines in loadChartData; each forwards to its public builder
     * unchanged.
     */
    private static ScaledLineData buildDurationChart(ArrayList sleepRecords) {
        return buildDurationChartData(sleepRecords);
    }

    /**
     * Forwards to buildAsleepChartData, which collects getQuality values; loadChartData sends the
     * result to qualityChart.
     */
    private static LineData buildAsleepChart(ArrayList sleepRecords) {
        return buildAsleepChartData(sleepRecords);
    }

    /**
     * Forwards to buildQualityChartData, which collects interruption minutes; loadChartData sends
     * the result to interDurationChart.
     */
    private static LineData buildQualityChart(ArrayList sleepRecords) {
        return buildQualityChartData(sleepRecords);
    }

    /**
     * Forwards to buildOnsetChartData; loadChartData sends the result to asleepChart.
     */
    private static LineData buildOnsetChart(ArrayList sleepRecords) {
        return buildOnsetChartData(sleepRecords);
    }

    private static BarData buildBreaksChart(ArrayList sleepRecords) {
        return buildBreaksChartData(sleepRecords);
    }

    /**
     * Measures the minutes from bed time to sleep start for each record and returns five line sets
     * of per-weekday percentiles drawn in chartColorT. An empty list returns an empty LineData
     * with no sets.
     */
    public static LineData buildOnsetChartData(ArrayList sleepRecords) {
        // Calculate statistics:
        LineData lineData = new LineData();
        if (!sleepRecords.isEmpty()) {
            // Prepare lists for data storage:
            ArrayList [] values = new ArrayList[7];
            for(int i=0;i<7;i++) {
                values[i] = new ArrayList();
            }
            // Collect data:
            Iterator iterator = sleepRecords.iterator();
            while(iterator.hasNext()){
                SleepEntry sleepEntry = (SleepEntry)iterator.next();
                int weekDayKey;
                // Chart positions start on Monday
                switch (sleepEntry.getDayOfWeek()) {
                    // Value 0 goes to slot 6 (labelled sunday) and 1 to slot 0 (monday). Values 3
                    // to 6 go to slots 2 to 5, and 2 or any other value falls to the default slot
                    // 1. The same mapping repeats in every builder below.
                    case 0:
                        weekDayKey = 6;
                        break;
                    case 1:
                        weekDayKey = 0;
                        break;
                    case 3:
                        weekDayKey = 2;
                        break;
                    case 4:
                        weekDayKey = 3;
                        break;
                    case 5:
                        weekDayKey = 4;
                        break;
                    case 6:
                        weekDayKey = 5;
                        break;
                    default:
                        weekDayKey = 1;
                }
                Date startTime = sleepEntry.getBedTime();
                // The cast applies to the millisecond difference before the division, so the long
                // difference becomes an int first and the minutes are then truncated toward zero.
                int minutesOfDay = (int) (sleepEntry.getSleepStart().getTime() - startTime.getTime()) / 60000;
                // A negative gap gains a day: -30 becomes 1410.
                if (minutesOfDay < 0) minutesOfDay = minutesOfDay + 24*60;
                // Gaps over 12 hours are folded back: 1410 becomes 30. Gaps shorter than a day
                // therefore end up between 0 and 720.
                if (minutesOfDay > 720) minutesOfDay = 24*60 - minutesOfDay;
                // Boxed as Double, which the (double) cast in the copy loop below relies on.
                values[weekDayKey].add((double) minutesOfDay);
            }
            ArrayList<Entry> p95Points = new ArrayList<>();
            ArrayList<Entry> p75Points = new ArrayList<>();
            ArrayList<Entry> medianPoints = new ArrayList<>();
            ArrayList<Entry> p25Points = new ArrayList<>();
            ArrayList<Entry> p5Points = new ArrayList<>();

            // Calculate percentiles per weekday:
            for(int i=0;i<7;i++) {

                // A weekday without records gets no point, so that x position is left out of all
                // five sets and a set can hold fewer than seven entries.
                if (values[i].size() > 0) {
                    int arraySize = values[i].size();
                    double[] arr = new double[arraySize];
                    for(int j = 0;j< arraySize;j++) {
                        arr[j] = (double) values[i].get(j);
                    }
                    // StatUtils.percentile works on an unsorted copy. With a single record, all
                    // five percentiles equal that one value.
                    p95Points.add(new Entry((float) i, (float) StatUtils.percentile(arr,95)));
                    p75Points.add(new Entry((float) i, (float) StatUtils.percentile(arr,75)));
                    medianPoints.add(new Entry( (float) i, (float) StatUtils.percentile(arr,50)));
                    p25Points.add(new Entry( (float) i, (float) StatUtils.percentile(arr,25)));
                    p5Points.add(new Entry( (float) i, (float) StatUtils.percentile(arr,5)));
                }
            }
            // Labels stay empty because the chart legends are disabled; the legend text views
            // built in onCreateView describe the colors instead.
            LineDataSet p95Set = new LineDataSet(p95Points, "");
            LineDataSet p75Set = new LineDataSet(p75Points, "");
            LineDataSet medianSet = new LineDataSet(medianPoints, "");
            LineDataSet p25Set = new LineDataSet(p25Points, "");
            LineDataSet p5Set = new LineDataSet(p5Points, "");
            // The 95th and 75th sets are drawn invisible (transparent line, no circles) and are
            // handed to the ListFillFormatters of the 5th and 25th sets.
            p95Set.setColor(Color.TRANSPARENT);
            p95Set.setDrawCircles(false);
            p75Set.setColor(Color.TRANSPARENT);
            p75Set.setDrawCircles(false);
            // Median color is halfway between the chart color and the text color, the same blend
            // the legend in onCreateView prints.
            medianSet.setColor(ColorUtils2.interpolateColor(chartColorT,textColor, 0.5f));
            medianSet.setLineWidth(2f);
            medianSet.setDrawCircles(false);
            p25Set.setColor(Color.TRANSPARENT);
            p25Set.setDrawCircles(false);
            // The fill tied to the 75th set uses full alpha, and the fill tied to the 95th set
            // uses alpha 155, so the second is lighter.
            p25Set.setFillAlpha(255);
            p25Set.setFillColor(chartColorT);
            p25Set.setDrawFilled(true);
            p25Set.setFillFormatter(new ListFillFormatter(p75Set));
            p5Set.setColor(Color.TRANSPARENT);
            p5Set.setDrawCircles(false);
            p5Set.setFillAlpha(155);
            p5Set.setFillColor(chartColorT);
            p5Set.setDrawFilled(true);
            p5Set.setFillFormatter(new ListFillFormatter(p95Set));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(p95Set);
            dataSets.add(p75Set);
            dataSets.add(p25Set);
            dataSets.add(p5Set);
            dataSets.add(medianSet);
            lineData = new LineData(dataSets);
            // Turns off value labels on every set at once.
            lineData.setDrawValues(false);
        }
        return lineData;
    }
    /**
     * For each record this takes sleep from sleep start to wake time, minus interruption minutes,
     * in hours. It returns the same five-percentile layout in chartColorB plus the largest single
     * value for axis scaling. Example: 480 minutes with 30 interruption minutes gives 7.5.
     */
    public static ScaledLineData buildDurationChartData(ArrayList sleepRecords) {
        // Calculate statistics:
        ScaledLineData lineData = new ScaledLineData();
        if (!sleepRecords.isEmpty()) {
            // Prepare lists for data storage:
            ArrayList [] values = new ArrayList[7];
            for(int i=0;i<7;i++) {
                values[i] = new ArrayList();
            }
            // Collect data:
            float maxDuration = 0;
            Iterator iterator = sleepRecords.iterator();
            while(iterator.hasNext()){
                SleepEntry sleepEntry = (SleepEntry)iterator.next();
                int weekDayKey;
                // Chart positions start on Monday
                switch (sleepEntry.getDayOfWeek()) {
                    case 0:
                        weekDayKey = 6;
                        break;
                    case 1:
                        weekDayKey = 0;
                        break;
                    case 3:
                        weekDayKey = 2;
                        break;
                    case 4:
                        weekDayKey = 3;
                        break;
                    case 5:
                        weekDayKey = 4;
                        break;
                    case 6:
                        weekDayKey = 5;
                        break;
                    default:
                        weekDayKey = 1;
                }
                // Measured from sleep start, whereas the onset builder measures from bed time.
                Date startTime = sleepEntry.getSleepStart();
                // Same int-then-divide cast as in buildOnsetChartData. A negative span gains 1440
                // minutes, so -60 becomes 1380, but there is no folding above 12 hours here.
                int durationMinutes = (int) (sleepEntry.getWakeTime().getTime() - startTime.getTime()) / 60000;
                if (durationMinutes < 0) durationMinutes = durationMinutes + 24*60;
                double duration = ((double) durationMinutes - (double) sleepEntry.getInterruptionMinutes()) / 60;
                values[weekDayKey].add(duration);
                // Tracked across all weekdays together, not per slot.
                if (duration > maxDuration) maxDuration = (float) duration;
            }
            ArrayList<Entry> p95Points = new ArrayList<>();
            ArrayList<Entry> p75Points = new ArrayList<>();
            ArrayList<Entry> medianPoints = new ArrayList<>();
            ArrayList<Entry> p25Points = new ArrayList<>();
            ArrayList<Entry> p5Points = new ArrayList<>();

            // Calculate percentiles per weekday:
            for(int i=0;i<7;i++) {

                // Percentiles per slot exactly as in buildOnsetChartData; empty slots get no
                // point.
                if (values[i].size() > 0) {
                    int arraySize = values[i].size();
                    double[] arr = new double[arraySize];
                    for(int j = 0;j< arraySize;j++) {
                        arr[j] = (double) values[i].get(j);
                    }
                    p95Points.add(new Entry((float) i, (float) StatUtils.percentile(arr,95)));
                    p75Points.add(new Entry((float) i, (float) StatUtils.percentile(arr,75)));
                    medianPoints.add(new Entry( (float) i, (float) StatUtils.percentile(arr,50)));
                    p25Points.add(new Entry( (float) i, (float) StatUtils.percentile(arr,25)));
                    p5Points.add(new Entry( (float) i, (float) StatUtils.percentile(arr,5)));
                }
            }
            LineDataSet p95Set = new LineDataSet(p95Points, "");
            LineDataSet p75Set = new LineDataSet(p75Points, "");
            LineDataSet medianSet = new LineDataSet(medianPoints, "");
            LineDataSet p25Set = new LineDataSet(p25Points, "");
            LineDataSet p5Set = new LineDataSet(p5Points, "");
            p95Set.setColor(Color.TRANSPARENT);
            p95Set.setDrawCircles(false);
            p75Set.setColor(Color.TRANSPARENT);
            p75Set.setDrawCircles(false);
            medianSet.setColor(ColorUtils2.interpolateColor(chartColorB, textColor,0.5f));
            medianSet.setLineWidth(2f);
            medianSet.setDrawCircles(false);
            p25Set.setColor(Color.TRANSPARENT);
            p25Set.setDrawCircles(false);
            p25Set.setFillAlpha(255);
            p25Set.setFillColor(chartColorB);
            p25Set.setDrawFilled(true);
            p25Set.setFillFormatter(new ListFillFormatter(p75Set));
            p5Set.setColor(Color.TRANSPARENT);
            p5Set.setDrawCircles(false);
            p5Set.setFillAlpha(155);
            p5Set.setFillColor(chartColorB);
            p5Set.setDrawFilled(true);
            p5Set.setFillFormatter(new ListFillFormatter(p95Set));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(p95Set);
            dataSets.add(p75Set);
            dataSets.add(p25Set);
            dataSets.add(p5Set);
            dataSets.add(medianSet);
            // ScaledLineData rather than LineData, so showDurationChart can read getLargestValue
            // from it.
            lineData = new ScaledLineData(dataSets);
            lineData.setDrawValues(false);
            // largestValue here holds the longest single duration in hours.
            lineData.setLargestValue(maxDuration);
        }
        return lineData;
    }

    /**
     * Collects getInterruptionMinutes per record and returns five percentile sets in
     * chartColorPurple. loadChartData routes the result to interDurationChart, whose axis runs 0
     * to 240.
     */
    public static LineData buildQualityChartData(ArrayList sleepRecords) {
        // Calculate statistics:
        LineData lineData = new LineData();
        if (!sleepRecords.isEmpty()) {
            // Prepare lists for data storage:
            ArrayList [] values = new ArrayList[7];
            for(int i=0;i<7;i++) {
                values[i] = new ArrayList();
            }
            // Collect data:
            Iterator iterator = sleepRecords.iterator();
            while(iterator.hasNext()){
                SleepEntry sleepEntry = (SleepEntry)iterator.next();
                int weekDayKey;
                // Chart positions start on Monday
                switch (sleepEntry.getDayOfWeek()) {
                    case 0:
                        weekDayKey = 6;
                        break;
                    case 1:
                        weekDayKey = 0;
                        break;
                    case 3:
                        weekDayKey = 2;
                        break;
                    case 4:
                        weekDayKey = 3;
                        break;
                    case 5:
                        weekDayKey = 4;
                        break;
                    case 6:
                        weekDayKey = 5;
                        break;
                    default:
                        weekDayKey = 1;
                }
                values[weekDayKey].add(sleepEntry.getInterruptionMinutes());
            }
            ArrayList<Entry> p95Points = new ArrayList<>();
            ArrayList<Entry> p75Points = new ArrayList<>();
            ArrayList<Entry> medianPoints = new ArrayList<>();
            ArrayList<Entry> p25Points = new ArrayList<>();
            ArrayList<Entry> p5Points = new ArrayList<>();

            // Calculate percentiles per weekday:
            for(int i=0;i<7;i++) {

                if (values[i].size() > 0) {
                    int arraySize = values[i].size();
                    double[] arr = new double[arraySize];
                    for(int j = 0;j< arraySize;j++) {
                        // The (int) cast unboxes through Integer, so the stored values must be
                        // Integer objects; any other wrapper type throws ClassCastException here.
                        arr[j] = (int) values[i].get(j);
                    }
                    p95Points.add(new Entry((float) i, (float) StatUtils.percentile(arr,95)));
                    p75Points.add(new Entry((float) i, (float) StatUtils.percentile(arr,75)));
                    medianPoints.add(new Entry( (float) i, (float) StatUtils.percentile(arr,50)));
                    p25Points.add(new Entry( (float) i, (float) StatUtils.percentile(arr,25)));
                    p5Points.add(new Entry( (float) i, (float) StatUtils.percentile(arr,5)));
                }
            }
            LineDataSet p95Set = new LineDataSet(p95Points, "");
            LineDataSet p75Set = new LineDataSet(p75Points, "");
            LineDataSet medianSet = new LineDataSet(medianPoints, "");
            LineDataSet p25Set = new LineDataSet(p25Points, "");
            LineDataSet p5Set = new LineDataSet(p5Points, "");
            p95Set.setColor(Color.TRANSPARENT);
            p95Set.setDrawCircles(false);
            p75Set.setColor(Color.TRANSPARENT);
            p75Set.setDrawCircles(false);
            medianSet.setColor(ColorUtils2.interpolateColor(chartColorPurple, textColor,0.5f));
            medianSet.setLineWidth(2f);
            medianSet.setDrawCircles(false);
            p25Set.setColor(Color.TRANSPARENT);
            p25Set.setDrawCircles(false);
            p25Set.setFillAlpha(255);
            p25Set.setFillColor(chartColorPurple);
            p25Set.setDrawFilled(true);
            p25Set.setFillFormatter(new ListFillFormatter(p75Set));
            p5Set.setColor(Color.TRANSPARENT);
            p5Set.setDrawCircles(false);
            p5Set.setFillAlpha(155);
            p5Set.setFillColor(chartColorPurple);
            p5Set.setDrawFilled(true);
            p5Set.setFillFormatter(new ListFillFormatter(p95Set));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(p95Set);
            dataSets.add(p75Set);
            dataSets.add(p25Set);
            dataSets.add(p5Set);
            dataSets.add(medianSet);
            lineData = new LineData(dataSets);
            lineData.setDrawValues(false);
        }
        return lineData;
    }

    /**
     * Counts, per weekday slot, how many nights had 0, 1, 2 or 3 interruptions, and returns one
     * stacked bar per slot in percent of that slot's nights. An empty list returns an empty
     * BarData.
     */
    public static BarData buildBreaksChartData(ArrayList sleepRecords) {
        // Calculate statistics:
        BarData barData = new BarData();
        if (!sleepRecords.isEmpty()) {
            // Prepare lists for data storage:
            ArrayList [] values = new ArrayList[7];
            for(int i=0;i<7;i++) {
                values[i] = new ArrayList();
            }
            // Collect data:
            Iterator iterator = sleepRecords.iterator();
            while(iterator.hasNext()){
                SleepEntry sleepEntry = (SleepEntry)iterator.next();
                int weekDayKey;
                // Chart positions start on Monday
                switch (sleepEntry.getDayOfWeek()) {
                    case 0:
                        weekDayKey = 6;
                        break;
                    case 1:
                        weekDayKey = 0;
                        break;
                    case 3:
                        weekDayKey = 2;
                        break;
                    case 4:
                        weekDayKey = 3;
                        break;
                    case 5:
                        weekDayKey = 4;
                        break;
                    case 6:
                        weekDayKey = 5;
                        break;
                    default:
                        weekDayKey = 1;
                }
                // Collections.frequency below matches boxed Integer 0 to 3 with equals, so counts
                // must be stored as Integer to be found.
                values[weekDayKey].add(sleepEntry.getInterruptionCount());
            }
            // Bars are created only for slots with records, so a weekday without nights shows no
            // bar.
            ArrayList<BarEntry> barValues = new ArrayList<>();
            for(int i=0;i<7;i++) {
                int arraySize = values[i].size();
                if (arraySize > 0) {
                    // Share of nights with 0, 1, 2 and 3 interruptions in percent
                    float zeros = 100* (float) Collections.frequency(values[i], 0) ;
                    float ones = 100* (float) Collections.frequency(values[i], 1) ;
                    float twos = 100* (float) Collections.frequency(values[i], 2);
                    float threes = 100* (float) Collections.frequency(values[i], 3);
                    // Nights with four or more interruptions fall in no segment, so a bar can end
                    // below 100. Example: 10 nights with 5 zeros, 3 ones, 1 two and 1 four give
                    // segments 50, 30, 10 and 0, totalling 90.
                    float divisor = (float) arraySize;
                    float [] yValues = new float[] {zeros/divisor, ones/divisor, twos/divisor, threes/divisor};

                    // A system icon is attached to each entry, but setDrawIcons(false) below keeps
                    // it hidden.
                    Drawable drawable = Resources.getSystem().getDrawable(android.R.drawable.ic_delete, null);
                    BarEntry barEntry = new BarEntry((float) i, yValues, drawable);
                    barValues.add(barEntry);
                }
            }
            BarDataSet barDataSet = new BarDataSet(barValues, "");
            barDataSet.setDrawIcons(false);
            barDataSet.setDrawValues(false);
            // Segment colors follow the stack order 0, 1, 2, 3; the interruptions legend in
            // onCreateView passes the same four constants in that order.
            barDataSet.setColors(Color.parseColor(ColorUtils2.colorIndigo), Color.parseColor(ColorUtils2.colorDeepPurple),
                    Color.parseColor(ColorUtils2.colorPurple), Color.parseColor(ColorUtils2.colorPink));

            ArrayList<IBarDataSet> barDataSets = new ArrayList<>();
            barDataSets.add(barDataSet);
            barData = new BarData(barDataSets);
        }
        return barData;
    }

    /**
     * Collects getQuality per record and returns five percentile sets in chartColorD.
     * loadChartData routes the result to qualityChart, whose axis is fixed at 0 to 100.
     */
    public static LineData buildAsleepChartData(ArrayList sleepRecords) {
        // Calculate statistics:
        LineData lineData = new LineData();
        if (!sleepRecords.isEmpty()) {
            // Prepare lists for data storage:
            ArrayList [] values = new ArrayList[7];
            for(int i=0;i<7;i++) {
                values[i] = new ArrayList();
            }
            // Collect data:
            Iterator iterator = sleepRecords.iterator();
            while(iterator.hasNext()){
                SleepEntry sleepEntry = (SleepEntry)iterator.next();
                int weekDayKey;
                // Chart positions start on Monday
                switch (sleepEntry.getDayOfWeek()) {
                    case 0:
                        weekDayKey = 6;
                        break;
                    case 1:
                        weekDayKey = 0;
                        break;
                    case 3:
                        weekDayKey = 2;
                        break;
                    case 4:
                        weekDayKey = 3;
                        break;
                    case 5:
                        weekDayKey = 4;
                        break;
                    case 6:
                        weekDayKey = 5;
                        break;
                    default:
                        weekDayKey = 1;
                }
                values[weekDayKey].add(sleepEntry.getQuality());
            }
            ArrayList<Entry> p95Points = new ArrayList<>();
            ArrayList<Entry> p75Points = new ArrayList<>();
            ArrayList<Entry> medianPoints = new ArrayList<>();
            ArrayList<Entry> p25Points = new ArrayList<>();
            ArrayList<Entry> p5Points = new ArrayList<>();

            // Calculate percentiles per weekday:
            for(int i=0;i<7;i++) {

                if (values[i].size() > 0) {
                    int arraySize = values[i].size();
                    double[] arr = new double[arraySize];
                    for(int j = 0;j< arraySize;j++) {
                        // As in buildQualityChartData, the (int) cast needs the quality values
                        // stored as Integer.
                        arr[j] = (int) values[i].get(j);
                    }
                    p95Points.add(new Entry((float) i, (float) StatUtils.percentile(arr,95)));
                    p75Points.add(new Entry((float) i, (float) StatUtils.percentile(arr,75)));
                    medianPoints.add(new Entry( (float) i, (float) StatUtils.percentile(arr,50)));
                    p25Points.add(new Entry( (float) i, (float) StatUtils.percentile(arr,25)));
                    p5Points.add(new Entry( (float) i, (float) StatUtils.percentile(arr,5)));
                }
            }
            LineDataSet p95Set = new LineDataSet(p95Points, "");
            LineDataSet p75Set = new LineDataSet(p75Points, "");
            LineDataSet medianSet = new LineDataSet(medianPoints, "");
            LineDataSet p25Set = new LineDataSet(p25Points, "");
            LineDataSet p5Set = new LineDataSet(p5Points, "");
            p95Set.setColor(Color.TRANSPARENT);
            p95Set.setDrawCircles(false);
            p75Set.setColor(Color.TRANSPARENT);
            p75Set.setDrawCircles(false);
            medianSet.setColor(ColorUtils2.interpolateColor(chartColorD, textColor,0.5f));
            medianSet.setLineWidth(2f);
            medianSet.setDrawCircles(false);
            p25Set.setColor(Color.TRANSPARENT);
            p25Set.setDrawCircles(false);
            p25Set.setFillAlpha(255);
            p25Set.setFillColor(chartColorD);
            p25Set.setDrawFilled(true);
            p25Set.setFillFormatter(new ListFillFormatter(p75Set));
            p5Set.setColor(Color.TRANSPARENT);
            p5Set.setDrawCircles(false);
            p5Set.setFillAlpha(155);
            p5Set.setFillColor(chartColorD);
            p5Set.setDrawFilled(true);
            p5Set.setFillFormatter(new ListFillFormatter(p95Set));

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(p95Set);
            dataSets.add(p75Set);
            dataSets.add(p25Set);
            dataSets.add(p5Set);
            dataSets.add(medianSet);
            lineData = new LineData(dataSets);
            lineData.setDrawValues(false);
        }
        return lineData;
    }

    /**
     * Loads the records once and shares them among five chart pipelines. It runs again on each
     * range change, and each run first cancels the previous run's disposables.
     */
    final void loadChartData(){
        // clear cancels the previous run's pipelines but leaves the container open. After dispose,
        // every later add would be disposed immediately and no chart would update.
        subscription.clear();
        // A new helper for each run, captured by the callable and used on the io thread.
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());

        // fromCallable defers the query until connect, and subscribeOn puts it on the io
        // scheduler. publish shares that one query among all five subscribers instead of running
        // it five times.
        ConnectableObservable<ArrayList> dbObservable = Observable.fromCallable(() -> loadSleepRecords(db))
                .subscribeOn(Schedulers.io()).publish();

        // map runs on the io thread that emits the records, so the percentile work stays off the
        // main thread. observeOn moves only the finished data to the main thread, because the show
        // methods touch views.
        dbObservable.map(sleepRecords -> buildDurationChart(sleepRecords))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ScaledLineData>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered so that the next loadChartData or onDestroy can cancel this
                        // pipeline.
                        subscription.add(d);
                    }

                    @Override
                    public void onNext(ScaledLineData o) {
                        showDurationChart(o);

                    }

                    // Errors are dropped here, so the chart keeps its earlier data or its waiting
                    // text.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }

                });

        // Quality values from buildAsleepChart are shown in qualityChart.
        dbObservable.map(sleepRecords -> buildAsleepChart(sleepRecords))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LineData>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        subscription.add(d);
                    }

                    @Override
                    public void onNext(LineData o) {
                        showQualityChart(o);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // Interruption minutes from buildQualityChart are shown in interDurationChart.
        dbObservable.map(sleepRecords -> buildQualityChart(sleepRecords))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LineData>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        subscription.add(d);
                    }

                    @Override
                    public void onNext(LineData o) {
                        showInterDurationChart(o);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // Bed-to-sleep minutes from buildOnsetChart are shown in asleepChart.
        dbObservable.map(sleepRecords -> buildOnsetChart(sleepRecords))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LineData>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        subscription.add(d);
                    }

                    @Override
                    public void onNext(LineData o) {
                        showAsleepChart(o);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // Interruption-count shares from buildBreaksChart are shown in breaksChart.
        dbObservable.map(sleepRecords -> buildBreaksChart(sleepRecords))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BarData>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        subscription.add(d);
                    }

                    @Override
                    public void onNext(BarData o) {
                        showBreaksChart(o);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // Start loading once all charts are subscribed
        dbObservable.connect();
    }

    public void showAsleepChart(LineData chartData) {
        // A new FilledLineRenderer is set on every update. notifyDataSetChanged recomputes the
        // chart's ranges from the new data, and postInvalidate schedules a redraw.
        this.asleepChart.setRenderer(new FilledLineRenderer(this.asleepChart, this.asleepChart.getAnimator(), this.asleepChart.getViewPortHandler()));
        this.asleepChart.setData(chartData);
        this.asleepChart.notifyDataSetChanged();
        this.asleepChart.postInvalidate();
    }

    /**
     * Called on the main thread from the duration pipeline, and it also adjusts the y axis before
     * setting the data.
     */
    public void showDurationChart(ScaledLineData chartData) {
        durationChart.setRenderer(new FilledLineRenderer(durationChart, durationChart.getAnimator(), durationChart.getViewPortHandler()));
        // Above 12 hours the maximum is the even number reached by adding 2, truncating and
        // halving. Example: 13.4 gives (int) 15.4 = 15, 15 / 2 = 7, axis 14; 14.0 gives 16 / 2 =
        // 8, axis 16.
        if (chartData.getLargestValue() > 12) {
            int maxDuration = (int) (chartData.getLargestValue() + 2) / 2;
            this.leftAxis.setAxisMaximum(maxDuration*2f);
        } else {
            // Reset on every load, so a raised axis from an earlier range does not persist.
            this.leftAxis.setAxisMaximum(12f);
        }
        this.durationChart.setData(chartData);
        this.durationChart.notifyDataSetChanged();
        this.durationChart.postInvalidate();
    }

    /**
     * Same steps as showAsleepChart, applied to interDurationChart.
     */
    public void showInterDurationChart(LineData chartData) {
        this.interDurationChart.setRenderer(new FilledLineRenderer(this.interDurationChart, this.interDurationChart.getAnimator(), this.interDurationChart.getViewPortHandler()));
        this.interDurationChart.setData(chartData);
        this.interDurationChart.notifyDataSetChanged();
        this.interDurationChart.postInvalidate();
    }

    /**
     * No custom renderer here; the stacked segments come from the float arrays in the bar entries.
     */
    public void showBreaksChart(BarData chartData) {
        this.breaksChart.setData(chartData);
        this.breaksChart.notifyDataSetChanged();
        this.breaksChart.postInvalidate();
    }

    /**
     * Same steps as showAsleepChart, applied to qualityChart.
     */
    public void showQualityChart(LineData chartData) {
        this.qualityChart.setRenderer(new FilledLineRenderer(this.qualityChart, this.qualityChart.getAnimator(), this.qualityChart.getViewPortHandler()));
        this.qualityChart.setData(chartData);
        this.qualityChart.notifyDataSetChanged();
        this.qualityChart.postInvalidate();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        monday = context.getString(R.string.mon);
        tuesday = context.getString(R.string.tue);
        wednesday = context.getString(R.string.wed);
        thursday = context.getString(R.string.thu);
        friday = context.getString(R.string.fri);
        saturday = context.getString(R.string.sat);
        sunday = context.getString(R.string.sun);
        TypedValue onSurface = new TypedValue();
        // resolveAttribute with resolveRefs set leaves the color resource id in resourceId, so
        // getColor requires the theme attribute to point at a color resource rather than a literal
        // value.
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, onSurface, true);
        textColor = context.getColor(onSurface.resourceId);
        TypedValue surface = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorSurface, surface, true);
        surfaceColor = context.getColor(surface.resourceId);
        // getContext() returns the context that super.onAttach has just attached.
        chartColorB = getContext().getColor(R.color.colorB_500);
        chartColorD = getContext().getColor(R.color.colorD0_500);
        chartColorPurple = getContext().getColor(R.color.purple);
        chartColorT = getContext().getColor(R.color.colorT_500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The error handler set below replaces RxJava's process-wide handler, so it affects every
        // RxJava user in the app, not only this fragment.
        super.onCreate(savedInstanceState);
        // Ignore errors reported to the global handler
        RxJavaPlugins.setErrorHandler(throwable -> handleError(throwable));

        // Default range runs from now back three calendar months in the default time zone. Nothing
        // is read from savedInstanceState, so a recreated fragment starts from this default again.
        endDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -3);
        startDate = calendar.getTime();
        // Created here, so loadChartData, first called from onViewCreated, finds it in place.
        this.subscription = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_insights_sleep_weekdays, container, false);

        Button dateRange = view.findViewById(R.id.btn_insights_sleep_weekdays_date_range);
        // date_range needs two placeholders, start label then end label; the same string goes to
        // DateRangeClickListener as its label for later updates.
        String dateRangeString = getString(R.string.date_range);
        // Uses the default locale; the date range listeners reuse this instance to build new
        // labels.
        dateFormat = new SimpleDateFormat("dd MMM ''yy");
        startLabel = dateFormat.format(startDate);
        endLabel = dateFormat.format(endDate);

        dateRange.setText(String.format(dateRangeString, startLabel, endLabel));
        dateRange.setOnClickListener(new DateRangeClickListener(this, dateRangeString, dateRange));

        // Kept for share(), which captures the whole chart area.
        this.rootLayout = (ConstraintLayout) view.findViewById(R.id.cl_insights_sleep_weekdays);

        TextView durationLegend = (TextView) view.findViewById(R.id.tv_insights_sleep_weekdays_duration_legend);
        TextView qualityLegend = (TextView) view.findViewById(R.id.tv_insights_sleep_weekdays_quality_legend);
        TextView interruptionsLegend = (TextView) view.findViewById(R.id.tv_insights_sleep_weekdays_interrupts_legend);
        TextView interDurationLegend = (TextView) view.findViewById(R.id.tv_insights_sleep_weekdays_inter_duration_legend);
        TextView asleepLegend = (TextView) view.findViewById(R.id.tv_insights_sleep_weekdays_asleep_legend);
        // FROM_HTML_MODE_LEGACY exists from API 24 on; older devices use the one-argument fromHtml
        // with the same markup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // median_50_90 takes three values: the median color as hex (the same blend as the
            // median line), the fill color as hex, and the fill color blended with the surface
            // color.
            durationLegend.setText(Html.fromHtml(String.format(getString(R.string.median_50_90), ColorUtils2.toHex(ColorUtils2.interpolateColor(chartColorB, textColor, 0.5f)),
                            ColorUtils2.toHex(chartColorB), ColorUtils2.blendColors(chartColorB, surfaceColor, 0.61)), Html.FROM_HTML_MODE_LEGACY),
                    TextView.BufferType.SPANNABLE);
            // Each legend uses the color of the builder whose output lands in its chart:
            // chartColorD for qualityChart, chartColorPurple for interDurationChart and
            // chartColorT for asleepChart.
            qualityLegend.setText(Html.fromHtml(String.format(getString(R.string.median_50_90), ColorUtils2.toHex(ColorUtils2.interpolateColor(chartColorD, textColor, 0.5f)),
                            ColorUtils2.toHex(chartColorD), ColorUtils2.blendColors(chartColorD, surfaceColor, 0.61)), Html.FROM_HTML_MODE_LEGACY),
                    TextView.BufferType.SPANNABLE);
            // The four color constants go in as strings, in the same order as the bar segment
            // colors.
            interruptionsLegend.setText(Html.fromHtml(String.format(getString(R.string.zero_one_two_three),
                            ColorUtils2.colorIndigo, ColorUtils2.colorDeepPurple, ColorUtils2.colorPurple, ColorUtils2.colorPink), Html.FROM_HTML_MODE_LEGACY),
                    TextView.BufferType.SPANNABLE);
            interDurationLegend.setText(Html.fromHtml(String.format(getString(R.string.median_50_90), ColorUtils2.toHex(ColorUtils2.interpolateColor(chartColorPurple, textColor, 0.5f)),
                            ColorUtils2.toHex(chartColorPurple), ColorUtils2.blendColors(chartColorPurple, surfaceColor, 0.61)), Html.FROM_HTML_MODE_LEGACY),
                    TextView.BufferType.SPANNABLE);
            asleepLegend.setText(Html.fromHtml(String.format(getString(R.string.median_50_90), ColorUtils2.toHex(ColorUtils2.interpolateColor(chartColorT, textColor, 0.5f)),
                            ColorUtils2.toHex(chartColorT), ColorUtils2.blendColors(chartColorT, surfaceColor, 0.61)), Html.FROM_HTML_MODE_LEGACY),
                    TextView.BufferType.SPANNABLE);
        } else {
            durationLegend.setText(Html.fromHtml(String.format(getString(R.string.median_50_90), ColorUtils2.toHex(ColorUtils2.interpolateColor(chartColorB, textColor, 0.5f)),
                            ColorUtils2.toHex(chartColorB), ColorUtils2.blendColors(chartColorB, surfaceColor, 0.61))),
                    TextView.BufferType.SPANNABLE);
            qualityLegend.setText(Html.fromHtml(String.format(getString(R.string.median_50_90), ColorUtils2.toHex(ColorUtils2.interpolateColor(chartColorD, textColor, 0.5f)),
                            ColorUtils2.toHex(chartColorD), ColorUtils2.blendColors(chartColorD, surfaceColor, 0.61))),
                    TextView.BufferType.SPANNABLE);
            interruptionsLegend.setText(Html.fromHtml(String.format(getString(R.string.zero_one_two_three),
                            ColorUtils2.colorIndigo, ColorUtils2.colorDeepPurple, ColorUtils2.colorPurple, ColorUtils2.colorPink)), TextView.BufferType.SPANNABLE);
            interDurationLegend.setText(Html.fromHtml(String.format(getString(R.string.median_50_90), ColorUtils2.toHex(ColorUtils2.interpolateColor(chartColorPurple, textColor, 0.5f)),
                            ColorUtils2.toHex(chartColorPurple), ColorUtils2.blendColors(chartColorPurple, surfaceColor, 0.61))),
                    TextView.BufferType.SPANNABLE);
            asleepLegend.setText(Html.fromHtml(String.format(getString(R.string.median_50_90), ColorUtils2.toHex(ColorUtils2.interpolateColor(chartColorT, textColor, 0.5f)),
                            ColorUtils2.toHex(chartColorT), ColorUtils2.blendColors(chartColorT, surfaceColor, 0.61))),
                    TextView.BufferType.SPANNABLE);
        }

        // All five charts share the same x axis setup; only the y range, granularity and formatter
        // differ.
        durationChart = (LineChart) view.findViewById(R.id.lc_sleep_weekdays_duration);
        // Stored in leftAxis so that showDurationChart can change the maximum later; 12 hours is
        // the starting maximum.
        leftAxis = durationChart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(12f);
        leftAxis.setGranularityEnabled(true);
        leftAxis.setGranularity(1f);
        leftAxis.setValueFormatter(new ColorUtils2.ThousandsFormatter());
        leftAxis.setTextColor(textColor);
        leftAxis.setAxisLineColor(textColor);
        durationChart.getAxisRight().setEnabled(false);
        XAxis durationBottomAxis = durationChart.getXAxis();
        durationBottomAxis.setTextColor(textColor);
        durationBottomAxis.setAxisLineColor(textColor);
        durationBottomAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // X positions 0 to 6 are the seven weekday slots. WeekdayFormatter labels them, and
        // granularity 1 gives each slot exactly one label.
        durationBottomAxis.setAxisMinimum(0f);
        durationBottomAxis.setAxisMaximum(6f);
        durationBottomAxis.setValueFormatter(new WeekdayFormatter());
        durationBottomAxis.setGranularityEnabled(true);
        durationBottomAxis.setGranularity(1);
        Legend durationChartLegend = durationChart.getLegend();
        durationChartLegend.setEnabled(false);
        Description durationChartDescription = durationChart.getDescription();
        durationChartDescription.setEnabled(false);
        // Clears the view's will-not-draw flag so that its onDraw runs.
        durationChart.setWillNotDraw(false);
        durationChart.animateX(500);
        // Shown until showDurationChart sets data; if the load fails, the text stays.
        durationChart.setNoDataText(this.getString(R.string.wait_till_loaded));

        qualityChart = (LineChart) view.findViewById(R.id.lc_sleep_weekdays_quality);
        YAxis qualityLeftAxis = qualityChart.getAxisLeft();
        qualityLeftAxis.setAxisMinimum(0f);
        // Quality values are plotted on a fixed 0 to 100 scale in steps of at least 5.
        qualityLeftAxis.setAxisMaximum(100f);
        qualityLeftAxis.setGranularityEnabled(true);
        qualityLeftAxis.setGranularity(5f);
        qualityLeftAxis.setValueFormatter(new ColorUtils2.ThousandsFormatter());
        qualityLeftAxis.setTextColor(textColor);
        qualityLeftAxis.setAxisLineColor(textColor);
        qualityChart.getAxisRight().setEnabled(false);
        XAxis qualityBottomAxis = qualityChart.getXAxis();
        qualityBottomAxis.setTextColor(textColor);
        qualityBottomAxis.setAxisLineColor(textColor);
        qualityBottomAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        qualityBottomAxis.setAxisMinimum(0f);
        qualityBottomAxis.setAxisMaximum(6f);
        qualityBottomAxis.setValueFormatter(new WeekdayFormatter());
        qualityBottomAxis.setGranularityEnabled(true);
        qualityBottomAxis.setGranularity(1);
        Legend qualityChartLegend = qualityChart.getLegend();
        qualityChartLegend.setEnabled(false);
        Description qualityChartDescription = qualityChart.getDescription();
        qualityChartDescription.setEnabled(false);
        qualityChart.setWillNotDraw(false);
        qualityChart.animateX(500);
        qualityChart.setNoDataText(this.getString(R.string.wait_till_loaded));

        // Stacked bar chart of interruption counts, with its y axis fixed to 0 to 100 percent.
        breaksChart = (BarChart) view.findViewById(R.id.bc_sleep_weekdays_breaks);
        YAxis breaksLeftAxis = breaksChart.getAxisLeft();
        breaksLeftAxis.setAxisMinimum(0f);
        breaksLeftAxis.setAxisMaximum(100f);
        breaksLeftAxis.setGranularityEnabled(true);
        breaksLeftAxis.setGranularity(5f);
        // Percent labels match the bar values, which are shares of a weekday's nights in percent.
        breaksLeftAxis.setValueFormatter(new PercentFormatter());
        breaksLeftAxis.setTextColor(textColor);
        breaksLeftAxis.setAxisLineColor(textColor);
        breaksChart.getAxisRight().setEnabled(false);
        XAxis breaksBottomAxis = breaksChart.getXAxis();
        breaksBottomAxis.setTextColor(textColor);
        breaksBottomAxis.setAxisLineColor(textColor);
        breaksBottomAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Bars are centered on 0 and 6, so half a unit of padding on each side keeps both end bars
        // fully inside the axis.
        breaksBottomAxis.setAxisMinimum(-0.5f);
        breaksBottomAxis.setAxisMaximum(6.5f);
        breaksBottomAxis.setValueFormatter(new WeekdayFormatter());
        breaksBottomAxis.setGranularityEnabled(true);
        breaksBottomAxis.setGranularity(1f);
        Legend breaksChartLegend = breaksChart.getLegend();
        breaksChartLegend.setEnabled(false);
        Description breaksChartDescription = breaksChart.getDescription();
        breaksChartDescription.setEnabled(false);
        // Touch is disabled, so this chart takes no zoom, drag or highlight gestures.
        breaksChart.setTouchEnabled(false);
        breaksChart.setNoDataText(this.getString(R.string.wait_till_loaded));

        interDurationChart = (LineChart) view.findViewById(R.id.lc_sleep_weekdays_inter_duration);
        YAxis interDurationLeftAxis = interDurationChart.getAxisLeft();
        interDurationLeftAxis.setAxisMinimum(0f);
        // Interruption minutes from buildQualityChartData are plotted on a fixed 0 to 240 scale.
        interDurationLeftAxis.setAxisMaximum(240f);
        interDurationLeftAxis.setGranularityEnabled(true);
        interDurationLeftAxis.setGranularity(5f);
        interDurationLeftAxis.setValueFormatter(new ColorUtils2.ThousandsFormatter());
        interDurationLeftAxis.setTextColor(textColor);
        interDurationLeftAxis.setAxisLineColor(textColor);
        interDurationChart.getAxisRight().setEnabled(false);
        XAxis interDurationBottomAxis = interDurationChart.getXAxis();
        interDurationBottomAxis.setTextColor(textColor);
        interDurationBottomAxis.setAxisLineColor(textColor);
        interDurationBottomAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        interDurationBottomAxis.setAxisMinimum(0f);
        interDurationBottomAxis.setAxisMaximum(6f);
        interDurationBottomAxis.setValueFormatter(new WeekdayFormatter());
        interDurationBottomAxis.setGranularityEnabled(true);
        interDurationBottomAxis.setGranularity(1);
        Legend interDurationChartLegend = interDurationChart.getLegend();
        interDurationChartLegend.setEnabled(false);
        Description interDurationChartDescription = interDurationChart.getDescription();
        interDurationChartDescription.setEnabled(false);
        interDurationChart.setWillNotDraw(false);
        interDurationChart.animateX(500);
        interDurationChart.setNoDataText(this.getString(R.string.wait_till_loaded));

        asleepChart = (LineChart) view.findViewById(R.id.lc_sleep_weekdays_asleep);
        YAxis asleepLeftAxis = this.asleepChart.getAxisLeft();
        // Only a minimum is set, so the top of this axis follows the data.
        asleepLeftAxis.setAxisMinimum(0f);
        asleepLeftAxis.setGranularityEnabled(true);
        asleepLeftAxis.setGranularity(5f);
        asleepLeftAxis.setTextColor(textColor);
        asleepLeftAxis.setAxisLineColor(textColor);
        asleepChart.getAxisRight().setEnabled(false);
        XAxis asleepBottomAxis = asleepChart.getXAxis();
        asleepBottomAxis.setTextColor(textColor);
        asleepBottomAxis.setAxisLineColor(textColor);
        asleepBottomAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        asleepBottomAxis.setAxisMinimum(0f);
        asleepBottomAxis.setAxisMaximum(6f);
        asleepBottomAxis.setValueFormatter(new WeekdayFormatter());
        asleepBottomAxis.setGranularityEnabled(true);
        asleepBottomAxis.setGranularity(1);
        Legend asleepChartLegend = asleepChart.getLegend();
        asleepChartLegend.setEnabled(false);
        Description asleepChartDescription = asleepChart.getDescription();
        asleepChartDescription.setEnabled(false);
        asleepChart.setWillNotDraw(false);
        asleepChart.animateX(500);
        asleepChart.setNoDataText(this.getString(R.string.wait_till_loaded));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dispose rather than clear, because no load follows; pipelines still running are
        // cancelled and never reach the show methods.
        if (this.subscription != null && !this.subscription.isDisposed()) {
            this.subscription.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load starts only once the chart views exist, because each pipeline's result
        // calls a show method on them.
        this.loadChartData();
    }

    /**
     * Rounds to the nearest whole number and appends a percent sign: 37.6 gives 38%.
     */
    public class PercentFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value) {
            long roundedValue = Math.round(value);
            return String.valueOf(roundedValue) + "%";
        }
    }

    /**
     * Maps a rounded x value to the weekday names from onAttach. Values 0 to 5 give monday to
     * saturday, and any other value, including 6, gives sunday.
     */
    public class WeekdayFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value) {
            long roundedValue = Math.round(value);
            // Math.round rounds half up: on the bar axis, -0.5 becomes 0 (monday) and 6.5 becomes
            // 7 (sunday).
            switch ((int) roundedValue) {
                case 0:
                    return monday;
                case 1:
                    return tuesday;
                case 2:
                    return wednesday;
                case 3:
                    return thursday;
                case 4:
                    return friday;
                case 5:
                    return saturday;
            }
            return sunday;
        }
    }

    public void share(){
        // rootLayout is null before onCreateView, and in that case share does nothing.
        if (this.rootLayout != null) {
            ShareHelper.shareView(this.rootLayout, getContext());
        }

    }

}
