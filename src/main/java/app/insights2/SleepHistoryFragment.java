/*
 * Shows sleep records for a chosen date range as two day-indexed bar charts: a 24-hour stacked bed
 * chart of awake, in-bed and asleep spans, and a details chart of hours slept and awake per night.
 * onCreate sets a default range of the last month, and onCreateView configures the charts and the
 * range button. onViewCreated then starts loadChartData, which reads the records on an IO thread
 * and feeds that single query to both builders before drawing on the main thread. startDate,
 * endDate, dateFormat and the range texts are package-visible, so DateRangePickerListener can
 * replace them and trigger a reload.
 */
package app.insights2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import info.cyvatix.cyvatix.R;

import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import app.chart.ColorUtils2;
import app.database.MoodDatabaseHelper;
import app.model.SleepEntry;
import app.util.AppUtils;
import app.util.ShareHelper;
import app.util.TypefaceLoader;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observables.ConnectableObservable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SleepHistoryFragment extends Fragment {

    /**
     * Current range bounds; loadSleepRecords reads them when the query runs, so a reload after
     * changing them uses the new range.
     */
    Date endDate, startDate;
    SimpleDateFormat dateFormat;
    String startText, endText;
    private ConstraintLayout container;
    private int textColor;

    /**
     * Holds the disposables of the chart loads in flight; it is cleared at each load and disposed
     * in onDestroy.
     */
    private CompositeDisposable subscription;
    private BarChart bedChart, detailsChart;
    private XAxis bedXAxis, detailsXAxis;
    private YAxis detailsYAxis;

    public SleepHistoryFragment() {
    }

    private static void logError(Throwable e) {
    }

    /**
     * Runs on the IO scheduler from loadChartData and converts the range bounds with
     * AppUtils.dateToLong at call time.
     */
    private ArrayList loadSleepRecords(MoodDatabaseHelper db) {
        return db.getSleepRecords(AppUtils.dateToLong(startDate), AppUtils.dateToLong(endDate), 0);
    }

    /**
     * Used as the map functions in loadChartData, so they run on the IO thread that emits the
     * records.
     */
    private static  BedChartData convertToBedData(ArrayList sleepEntries) {
        return buildBedData(sleepEntries);
    }
    private static  DetailsChartData convertToDetailsData(ArrayList sleepEntries) {
        return buildDetailsData(sleepEntries);
    }

    /**
     * Turns records into one stacked bar per calendar day, with x counting days after the returned
     * base date. For record i, its own bar sits at index i + daysOffset in bedBarSegments.
     * daysOffset grows by one for an extra evening bar before the first record and by the blank
     * days in each gap, and it shrinks by one for each skipped record sharing the previous date. A
     * night that starts before midnight is split: its evening part goes on the previous day's bar
     * and its morning part on this one.
     */
    public static BedChartData buildBedData(ArrayList sleepEntries) {
        int daysOffset;
        Date baseDate = null;
        ArrayList<BarEntry>barEntries = new ArrayList<>();
        // An empty list yields a null date and no entries, which showBedChart draws as an empty
        // chart.
        if (!sleepEntries.isEmpty()) {

            ArrayList<SleepBarSegments> bedBarSegments = new ArrayList<>();
            Date prevDate = null;
            daysOffset = 0;

            for (int i = 0; i < sleepEntries.size(); i++) {

                SleepBarSegments segments = new SleepBarSegments();
                SleepEntry entry = (SleepEntry) sleepEntries.get(i);
                Date currentDate = entry.getDate();

                // Only the first record of a date is drawn. The decrement offsets the skipped i,
                // so i + daysOffset still points at the next bar to append.
                if (prevDate != null && currentDate.equals(prevDate)) {
                    daysOffset--;
                    continue;
                }

                float bedTime = AppUtils.timeStringToHours(entry.getBedTime().toString());
                float sleepTime = AppUtils.timeStringToHours(entry.getSleepTime().toString());
                float wakeTime = AppUtils.timeStringToHours(entry.getWakeTime().toString());
                // The SleepBarSegments setters read a zero slot as unset, so exact midnight is
                // nudged up. For example, waking at 00:00 after sleeping before midnight would
                // leave slot 3 at 0, and the next night's setFirstBoundary on that bar would then
                // write slot 1 instead of slot 4.
                if (bedTime == 0.0f) bedTime = 0.00001f;
                if (sleepTime == 0.0f) sleepTime = 0.00001f;
                if (wakeTime == 0.0f) wakeTime = 0.00001f;

                // The first record fixes the base date. It is the day before that record when
                // bedtime is later than wake time (the night began the previous evening),
                // otherwise the record's own date.
                if (i == 0) {

                    if (bedTime > wakeTime) {

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(currentDate);
                        calendar.add(Calendar.DATE, -1);
                        baseDate = calendar.getTime();

                        // The extra evening bar takes index 0, so this record's own bar lands at
                        // index 1.
                        daysOffset++;
                        SleepBarSegments newSegments = new SleepBarSegments();
                        // Slot 0 holds bedtime as the awake span from 00:00, and the following
                        // boundaries stack on top of it: slot 2 = sleepTime - bedTime, slot 3 = 24
                        // - sleepTime.
                        newSegments.setFirstValue(bedTime);

                        if (sleepTime > wakeTime) { // bedtime > sleeptime > 00:00 > waketime
                            newSegments.setSecondBoundary(sleepTime);
                            newSegments.setThirdBoundary(24.0f);
                            bedBarSegments.add(newSegments);
                        } else {                   // bedtime > 00:00 > sleeptime > waketime
                            newSegments.setSecondBoundary(24.0f);
                            bedBarSegments.add(newSegments);
                            // Sleep starts after midnight, so the in-bed span runs to 24 on the
                            // evening bar and from 00:00 to sleepTime on this one.
                            segments.setSecondBoundary(sleepTime);
                        }
                        segments.setThirdBoundary(wakeTime);

                    } else {                     // 00:00 > bedtime > sleeptime > waketime
                        baseDate = (Date) currentDate.clone();
                        segments.setFirstBoundary(bedTime);
                        segments.setSecondBoundary(sleepTime);
                        segments.setThirdBoundary(wakeTime);
                    }

                    prevDate = (Date) currentDate.clone();

                } else { // i > 0, exclude the first entry in the bedBarSegments array

                    // Treated as the day gap to the previous drawn record: 1 means the next day
                    // and more means missing days in between. Any other value adds no padding and
                    // no evening boundaries.
                    int days = AppUtils.daysBetween(currentDate, prevDate);

                    if (days > 1) { // start filling up new entries

                        // Set end of the last entry. This will not set the 2nd and 3rd values in the
                        // array.
                        bedBarSegments.get(i + daysOffset - 1).closeSegment();

                        // Adjust the days offset by the number of blank bars created to put blank things
                        // instead of the start of the next day.
                        daysOffset += (days - 1);

                        // Both branches add days - 1 bars before this record's own. With days = 3
                        // (two missing days), this branch adds one blank bar plus the evening bar,
                        // and the one below adds two blank bars.
                        if (bedTime > wakeTime) {

                            for (int j = 2; j < days; j++) { // Start from 2nd entry, fill up blank bars
                                SleepBarSegments newSegments = new SleepBarSegments();
                                // closeSegment on a fresh bar puts all 24 hours into slot 7, which
                                // makes up a blank day.
                                newSegments.closeSegment();
                                bedBarSegments.add(newSegments);
                            }

                            SleepBarSegments newSegments = new SleepBarSegments();
                            newSegments.setFirstValue(bedTime);

                            if (sleepTime > wakeTime) {    // bedtime > sleeptime > 00:00 > waketime
                                newSegments.setSecondBoundary(sleepTime);
                                newSegments.setThirdBoundary(24.0f);
                                bedBarSegments.add(newSegments);
                            } else {       // bedtime > 00:00 > sleeptime > waketime
                                newSegments.setSecondBoundary(24.0f);
                                bedBarSegments.add(newSegments);
                                segments.setSecondBoundary(sleepTime);
                            }
                            segments.setThirdBoundary(wakeTime);

                        } else {  // 00:00 > bedtime > sleeptime > waketime

                            for (int j = 1; j < days; j++) { // padding if multiple days of 0 entries
                                SleepBarSegments newSegments = new SleepBarSegments();
                                newSegments.closeSegment();
                                bedBarSegments.add(newSegments);
                            }

                            segments.setFirstBoundary(bedTime);
                            segments.setSecondBoundary(sleepTime);
                            segments.setThirdBoundary(wakeTime);
                        }

                    } else if (days == 1) { // consecutive days

                        // Bed before midnight: the previous day's bar gets the evening boundaries
                        // in slots 4 to 6, since its lower slots already hold that day's morning.
                        // This bar gets only the part after 00:00.
                        if (bedTime > wakeTime) {

                            // Set close values of the previous chart bar (past midnight).
                            bedBarSegments.get((i - 1) + daysOffset).setFirstBoundary(bedTime);
                            if (sleepTime > wakeTime) {     // bedtime > sleeptime > 00:00 > waketime
                                bedBarSegments.get((i - 1) + daysOffset).setSecondBoundary(sleepTime);
                                bedBarSegments.get((i - 1) + daysOffset).setThirdBoundary(24.0f);
                                // Slots 0 to 2 of this bar are still 0, so the asleep span from
                                // 00:00 to wakeTime goes into slot 3.
                                segments.setThirdBoundary(wakeTime);
                            } else {
                                      // bedtime > 00:00 > sleeptime > waketime
                                bedBarSegments.get((i - 1) + daysOffset).setSecondBoundary(24.0f);

                                // From 00:00 this bar shows in bed until sleepTime (slot 2), then
                                // asleep until wakeTime (slot 3).
                                segments.setSecondBoundary(sleepTime);
                                segments.setThirdBoundary(wakeTime);
                            }

                        } else {  // start and end heights for the new segment: 00:00 > bedtime > sleeptime > waketime

                            // No evening part, so the previous bar is filled with awake time up to
                            // 24 through slot 4.
                            bedBarSegments.get((i - 1) + daysOffset).setFirstBoundary(24.0f);

                            segments.setFirstBoundary(bedTime);
                            segments.setSecondBoundary(sleepTime);
                            segments.setThirdBoundary(wakeTime);
                        }
                    }

                    prevDate = (Date) currentDate.clone();
                }

                // End of loop. Go ahead and update the last entry if needed.
                if (i + 1 == sleepEntries.size())
                    segments.closeSegment();

                // The final record's bar is closed to 24 just before this, since no later record
                // extends it. Bars added earlier in this pass come first, so this one sits at i +
                // daysOffset.
                bedBarSegments.add(segments);
            }

            // Build the bar entries from the segments.
            for (int i = 0; i < bedBarSegments.size(); i++) {
                for (float s :  bedBarSegments.get(i).getSegments()) {
                }

                // x is the index in bedBarSegments, i.e. days after baseDate, and the stacked
                // values are the slot lengths. The icon is never drawn because showBedChart
                // disables icons.
                barEntries.add(new BarEntry(
                        i,
                        bedBarSegments.get(i).getSegments(),
                        Resources.getSystem().getDrawable(android.R.drawable.ic_delete, null)
                ) );
            }
        }

        BedChartData data = new BedChartData();
        data.setDate(baseDate);
        data.setEntries(barEntries);
        return data;
    }

    /**
     * Builds one single-entry data set per drawn day, so each bar can carry its own colors. The x
     * index follows the same i + daysOffset scheme as buildBedData (evening shift for the first
     * record, gap padding, duplicate skipping), so both charts line up day by day. Gaps are simply
     * empty x positions, and maxHours tracks the longest sleep span for the y-axis.
     */
    public static   DetailsChartData buildDetailsData(ArrayList sleepEntries) {
        Date baseDate = null;
        BarData data = null;
        float maxhrs = 0.0f;

        if (!sleepEntries.isEmpty()) {

            ArrayList dataSets = new ArrayList<>();

            int daysOffset = 0;
            Date prevDate = null;

            for (int i = 0; i < sleepEntries.size(); i++) {

                SleepEntry sleepEntry = (SleepEntry) sleepEntries.get(i);
                Date entryDate = sleepEntry.getDate();

                // Same duplicate-date rule as the bed chart: only the first record of a date
                // counts.
                if (prevDate != null && entryDate.equals(prevDate)) {
                    daysOffset--;
                    continue;
                }
                int quality = sleepEntry.getQuality();
                float awakeHrs = sleepEntry.getAwakeMinutes() / 60.0f;
                // Divided by 100 to give the interpolation fraction; e.g. 50 gives 0.5, halfway
                // between deep orange and green.
                float qcolorf = sleepEntry.getQualityPercent() / 100.0f;
                // Stays 0, a fully transparent color, for any quality other than 1, 2 or 3.
                int qualityColor = 0;

                if (quality == 1) {
                    qualityColor = Color.parseColor(ColorUtils2.colorIndigo);
                } else if (quality == 2) {
                    qualityColor = Color.parseColor(ColorUtils2.colorDeepPurple);
                } else if (quality == 3) {
                    qualityColor = Color.parseColor(ColorUtils2.colorPurple);
                }

                Date sleepTime = sleepEntry.getSleepTime();
                Time wakeTime = sleepEntry.getWakeTime();

                // Calculate hours of sleep

                int sleepMinutes = (int) (wakeTime.getTime() - sleepTime.getTime()) / 60000;
                // A negative span means sleep and wake fall on either side of midnight. For
                // example, sleep 23:00 and wake 07:00 give -960 minutes, plus 1440 = 480, i.e. 8
                // hours.
                if (sleepMinutes < 0)
                    sleepMinutes += 24 * 60;

                float sleepHrs = (float) sleepMinutes / 60.0f;
                // Hours actually asleep are the span minus the awake minutes. Since awakeHrs is
                // stacked on top, the full bar height equals sleepHrs.
                float totalHrs = sleepHrs - awakeHrs;

                if (i == 0) {         // first entry in this mood history record

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(entryDate);
                    float bedTime = AppUtils.timeStringToHours(sleepEntry.getBedTime().toString());
                    float wakeTime_i = AppUtils.timeStringToHours(wakeTime.toString());
                    // Same test as the bed chart. A first night that began the evening before
                    // therefore moves this bar to x = 1 and the base date back one day, matching
                    // the bed chart's extra evening bar.
                    if (bedTime > wakeTime_i) {      // bedtime > 00:00 >= waketime
                        daysOffset++;
                        calendar.add(Calendar.DATE, -1);
                    }
                    baseDate = calendar.getTime();

                } else {                   // exclude the first entry in the mood history record

                    int diffInDays = AppUtils.daysBetween(entryDate, prevDate);
                    // A gap of n days leaves n - 1 empty x positions, matching the blank bars in
                    // the bed chart.
                    if (diffInDays > 1) {
                        // Adjust the days offset by the number of blank bars created
                        diffInDays--;
                        daysOffset += diffInDays;
                    }
                }

                ArrayList<BarEntry> entries = new ArrayList<>();
                entries.add(new BarEntry(
                        i + daysOffset,
                        new float[]{totalHrs, awakeHrs},
                        Resources.getSystem().getDrawable(android.R.drawable.ic_delete, null)) );

                BarDataSet detailsDataSet = new BarDataSet(entries, "");
                detailsDataSet.setDrawIcons(false);
                detailsDataSet.setDrawValues(false);
                // Colors apply per stack value: the sleep part is colored by quality percent, the
                // awake part by quality level.
                detailsDataSet.setColors(new int[]{
                        ColorUtils2.interpolateColor(
                                Color.parseColor(ColorUtils2.colorDeepOrange),
                                Color.parseColor(ColorUtils2.colorGreen),
                                qcolorf
                        ), qualityColor }
                );

                dataSets.add(detailsDataSet);
                prevDate = (Date) entryDate.clone();

                // Equals sleepHrs; the largest value across days sizes the details y-axis.
                float totalHrsFull = totalHrs + awakeHrs;
                if (totalHrsFull > maxhrs)
                    maxhrs = totalHrsFull;
            }

            data = new BarData(dataSets);
        }

        DetailsChartData detailsData = new DetailsChartData();
        detailsData.setDate(baseDate);
        detailsData.setData(data);
        detailsData.setMaxHours(maxhrs);
        return detailsData;
    }

    /**
     * One database read feeds both charts. publish() shares the upstream, so the callable runs
     * once on the IO scheduler, each map builds its chart data on that thread, and results are
     * drawn on the main thread.
     */
    final void loadChartData() {
        // Cancels an earlier load, so its results cannot overwrite this one's.
        subscription.clear();
        MoodDatabaseHelper db = new MoodDatabaseHelper(getContext());
        ConnectableObservable<ArrayList> arrayList = Observable.fromCallable(() -> loadSleepRecords(db))
                .subscribeOn(Schedulers.io())
                .publish();

        arrayList.map(entries -> convertToBedData(entries))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BedChartData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered so that a later load's clear() or onDestroy cancels this
                        // delivery.
                        subscription.add(d);
                    }
                    public void handleBedResult(BedChartData data) {
                        showBedChart(data);
                    }
                    @Override public void onNext(BedChartData data) {
                        handleBedResult(data);
                    }
                    // On failure the chart shows the no-data text in place of the waiting text set
                    // in onCreateView.
                    @Override public void onError(Throwable e) {
                        logError(e);
                        bedChart.setNoDataText(getString(R.string.no_data_to_display));
                        bedChart.clear();
                    }
                    @Override public void onComplete() {}
                });

        arrayList.map(entries -> convertToDetailsData(entries))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DetailsChartData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscription.add(d);
                    }
                    public void handleDetailsResult(DetailsChartData data) {
                        showDetailsChart(data);
                    }
                    @Override public void onNext(DetailsChartData data) {
                        handleDetailsResult(data);
                    }
                    @Override public void onError(Throwable e) {
                        logError(e);
                        detailsChart.setNoDataText(getString(R.string.no_data_to_display));
                        detailsChart.clear();
                    }
                    @Override public void onComplete() {}
                });

        // Must come after both subscriptions; from here both mapped streams receive the same
        // record list.
        arrayList.connect();
    }


    /**
     * Result of buildBedData: the bar entries, plus the base date that x = 0 stands for. A null
     * date marks an empty result.
     */
    public static class BedChartData {
        private ArrayList entries;
        private Date date;

        public ArrayList getEntries() { return entries; }
        public Date getDate() { return date; }

        public void setEntries(ArrayList entries) {
            this.entries = entries;
        }

        public void setDate(Date date) {
            this.date = date;
        }
    }
    /**
     * Result of buildDetailsData: the finished BarData, its base date (null when there were no
     * records) and the longest nightly sleep span in hours.
     */
    public static class DetailsChartData {
        private BarData data;
        private Date date;
        private float maxHours;

        public BarData getData() { return data; }
        public Date getDate() { return date; }
        public float getMaxHours() { return maxHours; }

        public void setData(BarData data) {
            this.data = data;
        }
        public void setDate(Date date) {
            this.date = date;
        }
        public void setMaxHours(float maxHours) {
            this.maxHours = maxHours;
        }
    }

    /**
     * Holds one day's stacked bar over 0 to 24 hours as eight slot lengths. A boundary is a
     * cumulative height, and each setter stores its difference from the slots below. The setters
     * choose between a morning slot and an evening slot by testing whether a later slot is still
     * 0, so 0 doubles as unset.
     */
    public static class SleepBarSegments {
        private float[] segments = new float[8];

        public SleepBarSegments() {
            Arrays.fill(segments, 0.0f);
        }

        /**
         * Sum of slots 0 through len inclusive, i.e. the height of the top of slot len. For
         * example, slots 1.5, 1 and 5 give sumSegments(2) = 7.5.
         */
        private float sumSegments(int len) {
            float sum = 0.0f;
            for (int i = 0; i <= len; i++)
                sum += segments[i];
            return sum;
        }

        /**
         * Before slot 3 is set, f is stored as is in slot 1. After that, slot 4 spans from the top
         * of slot 3 up to f; e.g. slots 1 to 3 of 1, 0.5 and 6 (top at 7.5) with f = 22 give slot
         * 4 = 14.5.
         */
        public void setFirstBoundary(float f) { // 1st boundary
            if (segments[3] == 0.0f)
                segments[1] = f;
            else
                segments[4] = f - sumSegments(3);
        }

        /**
         * Slot 2 reaches f from the top of slot 1 until slot 4 exists; after that, slot 5 reaches
         * f from the top of slot 4.
         */
        public void setSecondBoundary(float f) { // 2nd boundary
            if (segments[4] == 0.0f)
                segments[2] = f - sumSegments(1);
            else
                segments[5] = f - sumSegments(4);
        }

        /**
         * Sets slot 3 until slot 5 exists, then slot 6. For example, with slots 0 to 2 empty, f =
         * 7 sets slot 3 to 7.
         */
        public void setThirdBoundary(float f) { // 3rd boundary
            if (segments[5] == 0.0f)
                segments[3] = f - sumSegments(2);
            else
                segments[6] = f - sumSegments(5);
        }

        /**
         * Fills slot 7 so the stack reaches exactly 24. On a fresh bar that covers the whole 0 to
         * 24 range.
         */
        public void closeSegment() { // last boundary
            segments[7] = 24.0f - sumSegments(6); // fill the rest of available space
        }

        public void setFirstValue(float f) {
            segments[0] = f;
        }

        /**
         * Returns the internal array itself.
         */
        public float[] getSegments() {
            return this.segments;
        }
    }

    /**
     * Runs on the main thread after buildDetailsData. A null base date means there were no
     * records, which gives an empty chart.
     */
    public void showDetailsChart(DetailsChartData detailsChartData) {
        final Date date = detailsChartData.getDate();
        if (date != null) {
            detailsChart.setData(detailsChartData.getData());
            detailsXAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float v) {
                    DateFormat outputFormat = new SimpleDateFormat("dd/MM");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    // Detail x indices count days from the base date, as in the bed chart labels.
                    calendar.add(Calendar.DATE,  Math.round(v));
                    return outputFormat.format(calendar.getTime());
                }
            });
            // Above 12 hours, the axis top is maxHours + 2 truncated down to an even number: 13.3
            // gives 15.3, then 15, then 14, while 14.0 gives 16.
            if (detailsChartData.getMaxHours() > 12.0f)
                detailsYAxis.setAxisMaximum((int) (detailsChartData.getMaxHours() + 2.0f) / 2 * 2);
            else
                detailsYAxis.setAxisMaximum(12.0f);
            // notifyDataSetChanged recomputes the chart's value ranges for the new data before the
            // redraw is posted.
            detailsChart.notifyDataSetChanged();
            detailsChart.postInvalidate();

        } else {
            BarData emptyData = new BarData();
            detailsChart.setData(emptyData);
            if (detailsChartData.getMaxHours() > 12.0f)
                detailsYAxis.setAxisMaximum((int) (detailsChartData.getMaxHours() + 2.0f) / 2 * 2);
            detailsChart.notifyDataSetChanged();
            detailsChart.postInvalidate();
        }
    }

    /**
     * Wraps the entries in a single stacked data set whose colors from R.array.bed_bar_colors
     * apply one per slot. The x labels add round(v) days to the base date and show them as dd/MM.
     */
    public void showBedChart(BedChartData bedChartData) {
        final Date date = bedChartData.getDate();

        if (date != null) {
            BarDataSet barDataSet = new BarDataSet(bedChartData.getEntries(), "");
            barDataSet.setDrawIcons(false);
            barDataSet.setDrawValues(false);
            barDataSet.setColors(getContext().getResources().getIntArray(R.array.bed_bar_colors));

            ArrayList dataSets = new ArrayList<>();
            dataSets.add(barDataSet);
            BarData data = new BarData(dataSets);

            bedChart.setData(data);
            bedXAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float v) {
                    DateFormat outputFormat = new SimpleDateFormat("dd/MM");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.add(Calendar.DATE,  Math.round(v));
                    return outputFormat.format(calendar.getTime());
                }
            });
            bedChart.notifyDataSetChanged();
            bedChart.postInvalidate();

        } else {
            BarData emptyData = new BarData();
            bedChart.setData(emptyData);
            bedChart.notifyDataSetChanged();
            bedChart.postInvalidate();
        }
    }

    /**
     * Does nothing before onCreateView has set the root layout.
     */
    public void share() {
        if (container != null) {
            ShareHelper.shareView(container, getContext());
        }
    }
    /**
     * Runs before onCreateView, so textColor is ready for the axis setup there. It reads
     * typedValue.resourceId, so it relies on the theme attribute resolving to a color resource.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Get text color for themed axis labels
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(
                android.R.attr.textColorPrimary, typedValue, true
        );
        textColor = context.getColor(typedValue.resourceId);
    }

    /**
     * The RxJava error handler set here is process-wide. subscription is created here because
     * loadChartData clears it and onDestroy disposes it. The range defaults to one month back from
     * now.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ignore errors that reach the global RxJava handler
        RxJavaPlugins.setErrorHandler(e -> logError(e));

        // Initialize default date range
        endDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        startDate = cal.getTime();

        subscription = new CompositeDisposable();
    }

    /**
     * The fields set here (dateFormat, range texts, charts and axes) must exist before the load
     * results or the picker listener use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_insights_sleep_history, container, false);
        this.container = (ConstraintLayout) v.findViewById(R.id.cl_insights_sleep_history);
        Button dateRange = (Button) v.findViewById(R.id.btn_insights_sleep_hist_date_range);
        final String rangeFormat = getString(R.string.date_range);
        // The doubled single quote prints a literal apostrophe before the two-digit year.
        dateFormat = new SimpleDateFormat("dd MMM ''yy");
        startText = dateFormat.format(startDate);
        endText = dateFormat.format(endDate);
        dateRange.setText(String.format(rangeFormat, startText, endText));
        // The listener receives this fragment, the format and the button, through which
        // DateRangePickerListener later writes the new range back and relabels the button.
        dateRange.setOnClickListener(new DateRangeClickListener(this, rangeFormat, dateRange));

        // Initialize empty chart
        bedChart = (BarChart) v.findViewById(R.id.bc_sleep_bed);
        YAxis yAxis = bedChart.getAxisLeft();
        yAxis.setAxisMinimum(0.0f);
        // The y-axis covers the full day in hours, matching bars whose slots sum to 24.
        yAxis.setAxisMaximum(24.0f);
        yAxis.setGranularity(1.0f);
        yAxis.setGranularityEnabled(true);
        yAxis.setValueFormatter(new ColorUtils2.ThousandsFormatter());
        yAxis.setTextColor(textColor);
        yAxis.setAxisLineColor(textColor);
        bedChart.getAxisRight().setEnabled(false);
        bedXAxis = bedChart.getXAxis();
        bedXAxis.setTextColor(textColor);
        bedXAxis.setAxisLineColor(textColor);
        bedXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        bedXAxis.setLabelRotationAngle(-90.0f);
        bedChart.getLegend().setEnabled(false);
        bedChart.getDescription().setEnabled(false);
        bedChart.setTouchEnabled(false);
        bedChart.setNoDataText(getString(R.string.wait_till_loaded));
        bedChart.setExtraBottomOffset(3.0f);

        // Configure text at the top of chart
        TextView headerView = (TextView) v.findViewById(R.id.tv_insights_sleep_hist_bed);
        // The two-argument fromHtml needs API 24 (N); older releases use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            headerView.setText(Html.fromHtml(getString(R.string.awake_bed_sleep), Html.FROM_HTML_MODE_LEGACY),
                    TextView.BufferType.SPANNABLE);
        } else {
            headerView.setText(Html.fromHtml(getString(R.string.awake_bed_sleep)),
                    TextView.BufferType.SPANNABLE);
        }

        // Initialize empty details chart
        detailsChart = (BarChart) v.findViewById(R.id.bc_sleep_details);
        detailsYAxis = detailsChart.getAxisLeft();
        detailsYAxis.setAxisMinimum(0.0f);
        // Starts at 12 hours; showDetailsChart raises it when a night runs longer.
        detailsYAxis.setAxisMaximum(12.0f);
        detailsYAxis.setGranularity(1.0f);
        detailsYAxis.setGranularityEnabled(true);
        detailsYAxis.setValueFormatter(new ColorUtils2.ThousandsFormatter());
        detailsYAxis.setTextColor(textColor);
        detailsYAxis.setAxisLineColor(textColor);
        detailsChart.getAxisRight().setEnabled(false);
        detailsXAxis = detailsChart.getXAxis();
        detailsXAxis.setTextColor(textColor);
        detailsXAxis.setAxisLineColor(textColor);
        detailsXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        detailsXAxis.setLabelRotationAngle(-90.0f);
        detailsChart.getLegend().setEnabled(false);
        detailsChart.getDescription().setEnabled(false);
        detailsChart.setTouchEnabled(false);
        detailsChart.setNoDataText(getString(R.string.wait_till_loaded));
        detailsChart.setExtraBottomOffset(3.0f);

        // Configure text at the top of chart
        headerView = (TextView) v.findViewById(R.id.tv_insights_sleep_hist_details);
        headerView.setText(getString(R.string.sleep_details_header));

        // Color gradient from bad to good sleep, 0 to 100% in 2% steps
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        LinearLayout badgood = (LinearLayout) v.findViewById(R.id.ll_sleep_bad_good);
        // j from 0 to 50 gives 51 equal-width cells, at fractions 0.00 to 1.00 in steps of 0.02.
        // They use the same orange-to-green interpolation as the details bars.
        for (int j = 0; j <= 50; j++) {
            LinearLayout child = new LinearLayout(getContext());
            child.setLayoutParams(layoutParams);
            float twoPercent = (float)j * 2.0f / 100.0f;
            child.setBackgroundColor(ColorUtils2.interpolateColor(
                        Color.parseColor(ColorUtils2.colorDeepOrange),
                        Color.parseColor(ColorUtils2.colorGreen),
                        twoPercent
                ));
            badgood.addView(child);
        }

        // Text views at horizontal ends of colored bar
        Typeface materialFont = TypefaceLoader.loadTypeface(getContext(), "fonts/MaterialIcons.ttf");
        TextView badLabel = v.findViewById(R.id.tv_sleep_bad);
        TextView goodLabel = v.findViewById(R.id.tv_sleep_good);
        // Both end labels use the MaterialIcons font loaded through TypefaceLoader.
        badLabel.setTypeface(materialFont, Typeface.NORMAL);
        goodLabel.setTypeface(materialFont, Typeface.NORMAL);

        return v;
    }

    /**
     * Cancels any load still in flight, so no result reaches the charts after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loading starts only here, after onCreateView has bound the charts and axes that the result
     * handlers touch.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        loadChartData();
    }
}
