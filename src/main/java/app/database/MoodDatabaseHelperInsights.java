package app.database;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.event.EventItem;
import app.range.ColoredLabel;
import app.range.Ranking;
import app.range.ScaleSelection;
import app.util.AppUtils;
import info.cyvatix.cyvatix.alerts.AlertsHowItHappenedFragment;
import info.cyvatix.cyvatix.R;
import insights2.InsightHistoryNumbersFragment;
import insights2.InsightsHistoryFragment;
import insights3.BeforeAfterFragment;
import insights3.DataPoint;

/** The insights, report and alert queries (issue 12); they move into MoodDatabaseHelper. */
public class MoodDatabaseHelperInsights extends MoodDatabaseHelper {

    // ---- duplicates of MoodDatabaseHelper's private members: drop these on the merge
    private final Context context;

    public MoodDatabaseHelperInsights(Context context) {
        super(context);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SQLiteDatabase db() {
        return getWritableDatabase(getDatabasePassword());
    }

    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) a[i] = values[i] == null ? null : String.valueOf(values[i]);
        return a;
    }

    private boolean exists(String sql, String... a) {
        Cursor c = db().rawQuery(sql, a);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private boolean isScaleColumn(String id) {
        return id != null && exists("SELECT 1 FROM scales WHERE id = ?", id);
    }
    // ---- end of duplicates

    // ---------------------------------------------------------------- insights, reports and alerts

    /** (timestamp yyyyMMddHHmmss, value) of the answers to a scale between two timestamps, oldest first. */
    private ArrayList<long[]> answersBetween(String scaleId, long from, long to) {
        ArrayList<long[]> list = new ArrayList<>();
        if (!isScaleColumn(scaleId)) return list;
        Cursor c = db().rawQuery("SELECT timestamp, " + scaleId + " FROM survey WHERE " + scaleId + " >= 0 "
                + "AND timestamp BETWEEN ? AND ? ORDER BY timestamp", args(from, to));
        try {
            while (c.moveToNext()) list.add(new long[]{c.getLong(0), c.getInt(1)});
        } finally {
            c.close();
        }
        return list;
    }

    /** "times" (epoch seconds) and "values" of the answers to a scale between two times (epoch seconds). */
    private HashMap<String, ArrayList<Integer>> timeValues(String scaleId, long startSeconds, long endSeconds) {
        ArrayList<Integer> times = new ArrayList<>();
        ArrayList<Integer> values = new ArrayList<>();
        for (long[] a : answersBetween(scaleId, AppUtils.epochSecondsToDateTime(startSeconds),
                AppUtils.epochSecondsToDateTime(endSeconds))) {
            times.add((int) AppUtils.dateTimeToEpochSeconds(a[0]));
            values.add((int) a[1]);
        }
        HashMap<String, ArrayList<Integer>> map = new HashMap<>();
        map.put("times", times);
        map.put("values", values);
        return map;
    }

    /** The occasions (epoch seconds) of an event between two timestamps (yyyyMMddHHmmss). */
    private ArrayList<Long> eventTimes(int eventId, long from, long to) {
        ArrayList<Long> list = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT timestamp FROM event_time WHERE event = ? AND timestamp BETWEEN ? AND ? "
                + "ORDER BY timestamp", args(eventId, from, to));
        try {
            while (c.moveToNext()) list.add(AppUtils.dateTimeToEpochSeconds(c.getLong(0)));
        } finally {
            c.close();
        }
        return list;
    }

    /** The scales answered between two times (epoch seconds), with their labels and colors. */
    public ArrayList loadScalesWithData(long startSeconds, Long endSeconds, int profile) {
        ArrayList<ScaleSelection> list = new ArrayList<>();
        String[] range = args(AppUtils.epochSecondsToDateTime(startSeconds), AppUtils.epochSecondsToDateTime(endSeconds));
        Cursor c = db().rawQuery("SELECT id, start, end, color FROM scales ORDER BY nr", null);
        try {
            while (c.moveToNext()) {
                if (exists("SELECT 1 FROM survey WHERE " + c.getString(0) + " >= 0 AND timestamp BETWEEN ? AND ?", range)) {
                    list.add(new ScaleSelection(c.getString(0), c.getString(1) + " \u2013 " + c.getString(2), c.getString(3)));
                }
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * The alert's scale over the query's two windows (epoch seconds) and, as far as they are
     * included, the chosen scales (by name), the nights and the times of the chosen events.
     */
    public AlertsHowItHappenedFragment.AlertData loadChartData(AlertsHowItHappenedFragment.ChartQuery query, int profile) {
        LinkedHashMap<String, HashMap> scaleValues = null;
        if (query.isScalesIncluded() && query.getScales() != null) {
            scaleValues = new LinkedHashMap<>();
            for (Object o : query.getScales()) {
                ScaleSelection s = (ScaleSelection) o;
                scaleValues.put(s.getName(), timeValues(s.getKey(), query.getStartTime(), query.getEndTime()));
            }
        }
        ArrayList sleeps = !query.isSleepIncluded() ? null
                : getSleepEntries(AppUtils.epochSecondsToDateTime(query.getStartTime()),
                AppUtils.epochSecondsToDateTime(query.getEndTime()), profile);
        ArrayList<ColoredLabel> limits = null;
        if (query.isEventsIncluded() && query.getEvents() != null) {
            limits = new ArrayList<>();
            for (Object o : query.getEvents()) {
                EventItem e = (EventItem) o;
                for (long t : eventTimes(e.getId(), AppUtils.epochSecondsToDateTime(query.getStartTime()),
                        AppUtils.epochSecondsToDateTime(query.getEndTime()))) {
                    limits.add(new ColoredLabel((int) t, e.getName(), e.getColor()));
                }
            }
        }
        return new AlertsHowItHappenedFragment.AlertData(scaleValues, query.getScales(), sleeps, limits,
                timeValues(query.getScaleId(), query.getStartTime(), query.getEndTime()));
    }

    /** (start, end) of the period's episodes that start in the range (yyyyMMddHHmmss); end is null while running. */
    private ArrayList<Long[]> episodesIn(int periodId, app.range.TimeRange range) {
        ArrayList<Long[]> list = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT start, end FROM episode WHERE period = ? AND start BETWEEN ? AND ? ORDER BY start",
                args(periodId, range.getStart(), range.getEnd()));
        try {
            while (c.moveToNext()) list.add(new Long[]{c.getLong(0), c.isNull(1) ? null : c.getLong(1)});
        } finally {
            c.close();
        }
        return list;
    }

    private static long seconds(long dateTime) {
        return AppUtils.dateTimeToEpochSeconds(dateTime);
    }

    /**
     * The answers to the scale in the days before each episode of the period (order: seconds
     * before its start, negative) and in the days after it (selected; order: seconds after its end).
     */
    public ArrayList getPeriodSurveys(String scaleId, int periodId, int days, app.range.TimeRange range, int profile) {
        ArrayList<DataPoint> points = new ArrayList<>();
        for (Long[] e : episodesIn(periodId, range)) {
            long start = seconds(e[0]);
            for (long[] a : answersBetween(scaleId, AppUtils.epochSecondsToDateTime(start - days * 86400L), e[0] - 1)) {
                DataPoint p = new DataPoint();
                p.setOrder((int) (seconds(a[0]) - start));
                p.setCount((int) a[1]);
                points.add(p);
            }
            if (e[1] == null) continue;
            long end = seconds(e[1]);
            for (long[] a : answersBetween(scaleId, e[1] + 1, AppUtils.epochSecondsToDateTime(end + days * 86400L))) {
                DataPoint p = new DataPoint();
                p.setOrder((int) (seconds(a[0]) - end));
                p.setCount((int) a[1]);
                p.setSelected(true);
                points.add(p);
            }
        }
        return points;
    }

    /**
     * For the period's episodes starting in the range: the answers to the scale during them
     * (score: seconds since the episode's start, count: value) and the lengths of the ended
     * episodes in seconds.
     */
    public BeforeAfterFragment.PeriodStats getPeriodEpisodes(String scaleId, int periodId, app.range.TimeRange range, int profile) {
        ArrayList<Ranking> during = new ArrayList<>();
        ArrayList<Integer> lengths = new ArrayList<>();
        for (Long[] e : episodesIn(periodId, range)) {
            long start = seconds(e[0]);
            long end = e[1] == null ? AppUtils.dateToLong(new java.util.Date()) : e[1];
            for (long[] a : answersBetween(scaleId, e[0], end)) {
                Ranking r = new Ranking();
                r.setScore((int) (seconds(a[0]) - start));
                r.setCount((int) a[1]);
                during.add(r);
            }
            if (e[1] != null) lengths.add((int) (seconds(e[1]) - start));
        }
        return new BeforeAfterFragment.PeriodStats(during, lengths);
    }

    /** The selected scales in order, each with its id, label and color. */
    public ArrayList loadScales2(int profile) {
        ArrayList<ScaleSelection> list = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT id, start, end, color FROM scales WHERE selected = 1 ORDER BY nr", null);
        try {
            while (c.moveToNext()) {
                list.add(new ScaleSelection(c.getString(0), c.getString(1) + " \u2013 " + c.getString(2), c.getString(3)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * The history chart's data in the request's range (yyyyMMddHHmmss): the answers to the chosen
     * scales by key, the nights and the occasions of the chosen events (index: epoch minutes),
     * each as far as it is switched on.
     */
    public InsightsHistoryFragment.ChartInput loadReport(InsightsHistoryFragment.InsightsRequest request, int profile) {
        app.range.TimeRange range = request.getRange();
        long from = AppUtils.dateTimeToEpochSeconds(range.getStart());
        long to = AppUtils.dateTimeToEpochSeconds(range.getEnd());
        LinkedHashMap<String, HashMap> timeMap = null;
        if (request.isScalesOn() && request.getScales() != null) {
            timeMap = new LinkedHashMap<>();
            for (Object o : request.getScales()) {
                ScaleSelection s = (ScaleSelection) o;
                timeMap.put(s.getKey(), timeValues(s.getKey(), from, to));
            }
        }
        ArrayList sleeps = request.isSleepOn() ? getSleepEntries(range.getStart(), range.getEnd(), profile) : null;
        ArrayList<ColoredLabel> limits = null;
        if (request.isEventsOn() && request.getEvents() != null) {
            limits = new ArrayList<>();
            for (Object o : request.getEvents()) {
                EventItem e = (EventItem) o;
                for (long t : eventTimes(e.getId(), range.getStart(), range.getEnd())) {
                    limits.add(new ColoredLabel((int) (t / 60), e.getName(), e.getColor()));
                }
            }
        }
        return new InsightsHistoryFragment.ChartInput(timeMap, request.getScales(), sleeps, limits);
    }

    /**
     * The answers to the scale in the range (yyyyMMddHHmmss), oldest first, grouped by their day,
     * week, month or year, labelled in the pattern the numbers screen parses back.
     */
    public InsightHistoryNumbersFragment.AggregatedData loadSurveyByPeriod(InsightHistoryNumbersFragment.FilterParams params, int profile) {
        int[] patterns = {R.string.date, R.string.date_week, R.string.date_month, R.string.date_year};
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                context.getString(patterns[params.getAggregation().ordinal()]), java.util.Locale.getDefault());
        LinkedHashMap<String, ArrayList<Double>> groups = new LinkedHashMap<>();
        for (long[] a : answersBetween(params.getScaleKey(), params.getRange().getStart(), params.getRange().getEnd())) {
            String label = format.format(new java.util.Date(AppUtils.dateTimeToEpochSeconds(a[0]) * 1000L));
            if (!groups.containsKey(label)) groups.put(label, new ArrayList<>());
            groups.get(label).add((double) a[1]);
        }
        return new InsightHistoryNumbersFragment.AggregatedData(groups, params.getAggregation());
    }
}
