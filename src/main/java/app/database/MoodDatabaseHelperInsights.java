package app.database;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.event.EventItem;
import app.insights.model.DailyBreakdown;
import app.insights2.SleepRecord;
import app.insights2.SleepSeries;
import app.insights.model.HistoryGroups;
import app.insights.model.ItemGroups;
import app.insights.model.PeriodBreakdown;
import app.insights.model.ReportSections;
import app.insights.model.SummaryGroups;
import app.insights.model.TrendGroups;
import app.insights.model.TrendSummary;
import app.insights.model.UsageBreakdown;
import app.insights.model.UsageRecord;
import app.insights.model.UsageSeries;
import app.insights.model.WeeklyBreakdown;
import app.model.SleepEntry;
import app.period.Episode;
import app.period.PeriodEpisode;
import app.sorting.Scale;
import app.insights.FeelRankFragment;
import app.insights.InsightFeelCorFragment;
import app.insights.InsightFeelTimeOfDayFragment;
import app.insights.WeekdayInsightsFragment;
import app.range.ColoredLabel;
import app.range.Ranking;
import app.range.ScaleSelection;
import app.util.AppUtils;
import app.util.DateUtils;
import info.cyvatix.cyvatix.alerts.AlertsHowItHappenedFragment;
import info.cyvatix.cyvatix.R;
import insights.InsightsFragment;
import insights.ItemStats;
import insights2.InsightHistoryNumbersFragment;
import insights2.InsightsHistoryFragment;
import insights3.BeforeAfterFragment;
import insights3.DataPoint;

/** The insights, report and alert queries (issue 12); they move into MoodDatabaseHelper. */
public class MoodDatabaseHelperInsights extends MoodDatabaseHelper {

    // ---- duplicates of MoodDatabaseHelper's private members: drop these on the merge
    public MoodDatabaseHelperInsights(Context context) {
        super(context);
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

    /**
     * (start, end) in epoch seconds, as the episode table keeps them, of the period's episodes
     * starting in the range (yyyyMMddHHmmss); end is null while an episode goes on.
     */
    private ArrayList<Long[]> episodesIn(int periodId, app.range.TimeRange range) {
        ArrayList<Long[]> list = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT start, end FROM episode WHERE period = ? AND start BETWEEN ? AND ? ORDER BY start",
                args(periodId, seconds(range.getStart()), seconds(range.getEnd())));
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

    private static long dateTime(long seconds) {
        return AppUtils.epochSecondsToDateTime(seconds);
    }

    /**
     * The answers to the scale in the days before each episode of the period (order: seconds
     * before its start, negative) and in the days after it (selected; order: seconds after its end).
     */
    public ArrayList getPeriodSurveys(String scaleId, int periodId, int days, app.range.TimeRange range, int profile) {
        ArrayList<DataPoint> points = new ArrayList<>();
        for (Long[] e : episodesIn(periodId, range)) {
            for (long[] a : answersBetween(scaleId, dateTime(e[0] - days * 86400L), dateTime(e[0] - 1))) {
                DataPoint p = new DataPoint();
                p.setOrder((int) (seconds(a[0]) - e[0]));
                p.setCount((int) a[1]);
                points.add(p);
            }
            if (e[1] == null) continue;
            for (long[] a : answersBetween(scaleId, dateTime(e[1] + 1), dateTime(e[1] + days * 86400L))) {
                DataPoint p = new DataPoint();
                p.setOrder((int) (seconds(a[0]) - e[1]));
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
            long end = e[1] == null ? System.currentTimeMillis() / 1000 : e[1];
            for (long[] a : answersBetween(scaleId, dateTime(e[0]), dateTime(end))) {
                Ranking r = new Ranking();
                r.setScore((int) (seconds(a[0]) - e[0]));
                r.setCount((int) a[1]);
                during.add(r);
            }
            if (e[1] != null) lengths.add((int) (e[1] - e[0]));
        }
        return new BeforeAfterFragment.PeriodStats(during, lengths);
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

    /**
     * The answers to the scale in the days before (score: seconds before, negative) and after
     * (enabled; score: seconds after) each occasion of the event in the range (yyyyMMddHHmmss).
     */
    public ArrayList getSurveyAnswers(String scaleId, int eventId, int days, app.range.TimeRange range, int profile) {
        ArrayList<ItemStats> stats = new ArrayList<>();
        for (long t : eventTimes(eventId, range.getStart(), range.getEnd())) {
            for (long[] a : answersBetween(scaleId, AppUtils.epochSecondsToDateTime(t - days * 86400L),
                    AppUtils.epochSecondsToDateTime(t + days * 86400L))) {
                ItemStats item = new ItemStats();
                item.setScore((int) (seconds(a[0]) - t));
                item.setTotal((int) a[1]);
                item.setEnabled(seconds(a[0]) > t);
                stats.add(item);
            }
        }
        return stats;
    }

    /** The selected kinds of survey items the event insights compare: misc scale id to its name. */
    public LinkedHashMap getCategories(int profile) {
        int[][] res = {{R.string.scale_misc_01_location_id, R.string.scale_misc_01_location_name},
                {R.string.scale_misc_02_company_id, R.string.scale_misc_02_company_name},
                {R.string.scale_misc_03_action_primary_id, R.string.scale_misc_03_action_primary_name},
                {R.string.scale_misc_04_action_secondary_id, R.string.scale_misc_04_action_secondary_name},
                {R.string.scale_misc_05_factors_id, R.string.scale_misc_05_factors_name}};
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (int[] r : res) {
            if (exists("SELECT 1 FROM scales_misc WHERE id = ? AND selected = 1", context.getString(r[0]))) {
                map.put(context.getString(r[0]), context.getString(r[1]));
            }
        }
        return map;
    }

    /**
     * SQL giving (t: timestamp, id, icon, color, name) for each item of the kind (misc scale id)
     * recorded with a finished survey between two timestamps; for persons the icon is the avatar code.
     */
    private String itemSql(String key) {
        String s = "SELECT s.timestamp AS t, i.nr AS id, i.icon AS icon, i.color AS color, i.label AS name FROM survey s JOIN ";
        String w = " WHERE s.finished = 1 AND s.timestamp BETWEEN ? AND ?";
        if (key.equals(context.getString(R.string.scale_misc_01_location_id))) {
            return s + "location i ON i.nr = s.location" + w;
        } else if (key.equals(context.getString(R.string.scale_misc_02_company_id))) {
            return "SELECT s.timestamp AS t, i.nr AS id, COALESCE(i.code, 0) AS icon, i.color AS color, i.name AS name FROM survey s "
                    + "JOIN survey_person sp ON sp.timestamp = s.timestamp JOIN person i ON i.nr = sp.person" + w;
        } else if (key.equals(context.getString(R.string.scale_misc_03_action_primary_id))) {
            return s + "action i ON i.nr = s.action1" + w;
        } else if (key.equals(context.getString(R.string.scale_misc_04_action_secondary_id))) {
            return s + "action i ON i.nr = s.action2" + w;
        } else if (key.equals(context.getString(R.string.scale_misc_05_factors_id))) {
            return s + "survey_factor sf ON sf.timestamp = s.timestamp JOIN factor i ON i.nr = sf.factor" + w;
        }
        return null;
    }

    /**
     * For each item of the request's kind: the odds of its being recorded in the surveys of the
     * days after (or before) the event's occasions against the odds in the other surveys of the
     * range (0.5 added to each cell). Items with odds ratios above 1, highest first; the count is
     * the surveys with the item near an occasion, the position all surveys with it.
     */
    private InsightsFragment.LoadResult oddsRatios(InsightsFragment.ChartRequest request, boolean after) {
        ArrayList<InsightsFragment.InsightItem> items = new ArrayList<>();
        String sql = itemSql(request.getTitle());
        if (sql == null) return new InsightsFragment.LoadResult(items, request.getTitle());
        String[] range = args(request.getQuery().getStart(), request.getQuery().getEnd());
        ArrayList<Long> events = eventTimes(request.getEventId(), request.getQuery().getStart(), request.getQuery().getEnd());
        long window = request.getDays() * 86400L;
        java.util.HashSet<Long> near = new java.util.HashSet<>();
        int surveys = 0;
        Cursor c = db().rawQuery("SELECT timestamp FROM survey WHERE finished = 1 AND timestamp BETWEEN ? AND ?", range);
        try {
            while (c.moveToNext()) {
                surveys++;
                long t = seconds(c.getLong(0));
                for (long e : events) {
                    long d = after ? t - e : e - t;
                    if (d > 0 && d <= window) near.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        boolean avatar = request.getTitle().equals(context.getString(R.string.scale_misc_02_company_id));
        LinkedHashMap<Integer, Object[]> found = new LinkedHashMap<>();
        c = db().rawQuery(sql, range);
        try {
            while (c.moveToNext()) {
                Object[] item = found.get(c.getInt(1));
                if (item == null) {
                    String icon = avatar ? context.getResources().getStringArray(R.array.avatars)[c.getInt(2)] : c.getString(2);
                    item = new Object[]{icon, c.getString(3), c.getString(4), new java.util.HashSet<Long>()};
                    found.put(c.getInt(1), item);
                }
                ((java.util.HashSet<Long>) item[3]).add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        for (Object[] item : found.values()) {
            java.util.HashSet<Long> with = (java.util.HashSet<Long>) item[3];
            int a = 0;
            for (Long t : with) if (near.contains(t)) a++;
            double b = near.size() - a, cc = with.size() - a, d = surveys - near.size() - cc;
            double ratio = (a + 0.5) * (d + 0.5) / ((b + 0.5) * (cc + 0.5));
            if (a > 0 && ratio > 1) {
                items.add(new InsightsFragment.InsightItem((String) item[0], (String) item[1], (String) item[2], ratio, a, with.size()));
            }
        }
        items.sort((x, y) -> Double.compare(y.getScore(), x.getScore()));
        return new InsightsFragment.LoadResult(items, request.getTitle());
    }

    /** The items recorded more often in the days after the event's occasions. */
    public InsightsFragment.LoadResult queryOddsRatios(InsightsFragment.ChartRequest request, int profile) {
        return oddsRatios(request, true);
    }

    /** The items recorded more often in the days before the event's occasions. */
    public InsightsFragment.LoadResult queryOddsRatios2(InsightsFragment.ChartRequest request, int profile) {
        return oddsRatios(request, false);
    }

    /** SQL giving (id, icon, color, name, value) for each answer to scaleId grouped by the misc scale. */
    private String rankSql(String miscId, String scaleId) {
        String[] misc = miscScaleIds();
        String v = "s." + scaleId;
        String from;
        if (miscId.equals(misc[0])) from = "l.nr, l.icon, l.color, l.label, " + v + " FROM survey s JOIN location l ON l.nr = s.location";
        else if (miscId.equals(misc[1])) from = "p.nr, p.code, p.color, p.name, " + v + " FROM survey s "
                + "JOIN survey_person sp ON sp.timestamp = s.timestamp JOIN person p ON p.nr = sp.person";
        else if (miscId.equals(misc[2])) from = "a.nr, a.icon, a.color, a.label, " + v + " FROM survey s JOIN action a ON a.nr = s.action1";
        else if (miscId.equals(misc[3])) from = "a.nr, a.icon, a.color, a.label, " + v + " FROM survey s JOIN action a ON a.nr = s.action2";
        else if (miscId.equals(misc[4])) from = "f.nr, f.icon, f.color, f.label, " + v + " FROM survey s "
                + "JOIN survey_factor sf ON sf.timestamp = s.timestamp JOIN factor f ON f.nr = sf.factor";
        else if (miscId.equals(misc[6])) from = "e.nr, e.icon, e.color, e.label, " + v + " FROM survey s "
                + "JOIN event_time et ON et.timestamp = s.timestamp JOIN event e ON e.nr = et.event";
        else if (miscId.equals(misc[7])) from = "p.nr, p.icon, p.color, p.name, " + v + " FROM survey s JOIN episode ep "
                + "ON ep.start <= s.timestamp AND (ep.end IS NULL OR ep.end >= s.timestamp) JOIN period p ON p.nr = ep.period";
        else return null;
        return "SELECT " + from + " WHERE " + v + " >= 0 AND s.timestamp BETWEEN ? AND ?";
    }

    /**
     * Ranks the items of the misc scale by the answers to the scale in the range: mean, variance
     * or count, highest first when the measure is enabled, lowest first otherwise. The sorted
     * measure keeps the query's text color, the other two are dimmed.
     */
    public ArrayList<FeelRankFragment.RankItem> getRankings(FeelRankFragment.RankQuery query, int profile) {
        ArrayList<FeelRankFragment.RankItem> ranks = new ArrayList<>();
        String sql = isScaleColumn(query.getScaleId()) ? rankSql(query.getMiscId(), query.getScaleId()) : null;
        if (sql == null) return ranks;
        boolean avatar = query.getMiscId().equals(miscScaleIds()[1]);
        LinkedHashMap<Integer, Object[]> items = new LinkedHashMap<>();
        Cursor c = db().rawQuery(sql, args(query.getRange().getStart(), query.getRange().getEnd()));
        try {
            while (c.moveToNext()) {
                Object[] item = items.get(c.getInt(0));
                if (item == null) {
                    String icon = avatar ? context.getResources().getStringArray(R.array.avatars)[c.getInt(1)] : c.getString(1);
                    item = new Object[]{icon, c.getString(2), c.getString(3), new SummaryStatistics()};
                    items.put(c.getInt(0), item);
                }
                ((SummaryStatistics) item[3]).addValue(c.getInt(4));
            }
        } finally {
            c.close();
        }
        final FeelRankFragment.Measure measure = query.getMeasure().getMeasure();
        ArrayList<Object[]> list = new ArrayList<>(items.values());
        java.util.Comparator<Object[]> order = java.util.Comparator.comparingDouble(o -> {
            SummaryStatistics st = (SummaryStatistics) o[3];
            return measure == FeelRankFragment.Measure.VARIANCE ? st.getVariance()
                    : measure == FeelRankFragment.Measure.N ? st.getN() : st.getMean();
        });
        list.sort(query.getMeasure().isEnabled() ? order.reversed() : order);
        int color = query.getTextColor();
        int dimmed = (color & 0x00FFFFFF) | 0x80000000;
        for (int i = 0; i < list.size(); i++) {
            Object[] o = list.get(i);
            SummaryStatistics st = (SummaryStatistics) o[3];
            ranks.add(new FeelRankFragment.RankItem(i + 1, (String) o[0], (String) o[1], (String) o[2], st.getMean(),
                    st.getN() > 1 ? st.getVariance() : 0, (int) st.getN(),
                    measure == FeelRankFragment.Measure.MEAN ? color : dimmed,
                    measure == FeelRankFragment.Measure.VARIANCE ? color : dimmed,
                    measure == FeelRankFragment.Measure.N ? color : dimmed, avatar));
        }
        return ranks;
    }

    /** The answers to the request's scale in its range (yyyyMMddHHmmss) by weekday, Monday first. */
    public WeekdayInsightsFragment.WeekdayData loadWeekdayStats(WeekdayInsightsFragment.ChartRequest request, int profile) {
        ArrayList[] days = new ArrayList[7];
        for (int i = 0; i < 7; i++) days[i] = new ArrayList<Double>();
        for (long[] a : answersBetween(request.getScaleKey(), request.getStartTime(), request.getEndTime())) {
            days[weekday(a[0])].add((double) a[1]);
        }
        return new WeekdayInsightsFragment.WeekdayData(request.getScaleKey(), request.getColor(), days);
    }

    /**
     * The answers to the request's scale in its range on the selected weekdays (Monday first) as
     * points (hour of day, value). The series carries the scale id as its first and the color as
     * its second text, the pairing the chart code reads.
     */
    public InsightFeelTimeOfDayFragment.SeriesData loadScatterData(InsightFeelTimeOfDayFragment.DataRequest request, int profile) {
        ArrayList<double[]> points = new ArrayList<>();
        for (long[] a : answersBetween(request.getLabel(), request.getStart(), request.getEnd())) {
            if (request.getDays()[weekday(a[0])]) points.add(new double[]{AppUtils.dateTimeToHours(a[0]), a[1]});
        }
        return new InsightFeelTimeOfDayFragment.SeriesData(request.getLabel(), request.getColor2(), points.toArray(new double[0][]));
    }

    /** Values of two scales in the surveys of the range (yyyyMMddHHmmss) that answered both. */
    private double[][] pairs(String x, String y, app.range.TimeRange range) {
        ArrayList<double[]> list = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT " + x + ", " + y + " FROM survey WHERE " + x + " >= 0 AND " + y + " >= 0 "
                + "AND timestamp BETWEEN ? AND ? ORDER BY timestamp", args(range.getStart(), range.getEnd()));
        try {
            while (c.moveToNext()) list.add(new double[]{c.getInt(0), c.getInt(1)});
        } finally {
            c.close();
        }
        double[][] xy = new double[2][list.size()];
        for (int i = 0; i < list.size(); i++) {
            xy[0][i] = list.get(i)[0];
            xy[1][i] = list.get(i)[1];
        }
        return xy;
    }

    /**
     * Pearson correlations between the selected scales over the surveys of the range answering
     * both (0 where fewer than three do); the y labels are the scale ids, the x labels their names.
     */
    public InsightFeelCorFragment.CorrelationData loadCorrelationMatrix(app.range.TimeRange range, int profile) {
        LinkedHashMap<String, HashMap> scales = getScaleAverages(profile);
        String[] ids = scales.keySet().toArray(new String[0]);
        String[] names = new String[ids.length];
        double[][] cor = new double[ids.length][ids.length];
        for (int i = 0; i < ids.length; i++) {
            names[i] = (String) scales.get(ids[i]).get("label");
            for (int j = 0; j < ids.length; j++) {
                double[][] xy = pairs(ids[i], ids[j], range);
                double r = xy[0].length < 3 ? 0 : new PearsonsCorrelation().correlation(xy[0], xy[1]);
                cor[i][j] = Double.isNaN(r) ? 0 : r;
            }
        }
        return new InsightFeelCorFragment.CorrelationData(cor, names, ids);
    }

    /** The paired values of the two scales the query names by id (first x, second y), in its range. */
    public InsightFeelCorFragment.SeriesData loadSurveyData(InsightFeelCorFragment.ScoreQuery query, int profile) {
        String x = query.getXSelection().getFirst();
        String y = query.getXSelection().getSecond();
        double[][] xy = isScaleColumn(x) && isScaleColumn(y) ? pairs(x, y, query.getDateRange()) : new double[2][0];
        return new InsightFeelCorFragment.SeriesData(xy[0], xy[1],
                queryString("SELECT color FROM scales WHERE id = ?", args(x)), query);
    }

    // ---------------------------------------------------------------- episode and weekly reports

    /** An item's share of the surveys of a report range and of the span of equal length before it. */
    private static class ItemShare {
        int id;
        String icon, color, name;
        double share, odds;
        Double baseline;
    }

    /** yyyyMMddHHmmss bounds {start, end, baseline start, baseline end} of a range in epoch seconds (end 0: now). */
    private static long[] reportBounds(long startSeconds, long endSeconds) {
        long end = endSeconds == 0 ? System.currentTimeMillis() / 1000 : endSeconds;
        long span = end - startSeconds;
        return new long[]{AppUtils.epochSecondsToDateTime(startSeconds), AppUtils.epochSecondsToDateTime(end),
                AppUtils.epochSecondsToDateTime(startSeconds - span), AppUtils.epochSecondsToDateTime(startSeconds - 1)};
    }

    private long countSurveys(long from, long to) {
        return queryLong("SELECT COUNT(*) FROM survey WHERE finished = 1 AND timestamp BETWEEN ? AND ?", args(from, to), 0);
    }

    /**
     * For each item of the kind recorded in the range (epoch seconds): the share of the range's
     * surveys with it, the share in the span before (null without surveys there) and the odds
     * ratio between the two (0.5 added to each cell); by share, highest first.
     */
    private ArrayList<ItemShare> itemShares(String key, long startSeconds, long endSeconds) {
        ArrayList<ItemShare> list = new ArrayList<>();
        String sql = itemSql(key);
        if (sql == null) return list;
        long[] b = reportBounds(startSeconds, endSeconds);
        long n1 = countSurveys(b[0], b[1]);
        long n0 = countSurveys(b[2], b[3]);
        Cursor c = db().rawQuery("SELECT id, icon, color, name, COUNT(DISTINCT t), "
                + "(SELECT COUNT(DISTINCT t) FROM (" + sql + ") p WHERE p.id = r.id) FROM (" + sql + ") r "
                + "GROUP BY id ORDER BY 5 DESC", args(b[2], b[3], b[0], b[1]));
        try {
            while (c.moveToNext()) {
                ItemShare item = new ItemShare();
                item.id = c.getInt(0);
                item.icon = c.getString(1);
                item.color = c.getString(2);
                item.name = c.getString(3);
                double a = c.getInt(4), o = c.getInt(5);
                item.share = a / n1;
                item.baseline = n0 == 0 ? null : o / n0;
                item.odds = (a + 0.5) / (n1 - a + 0.5) / ((o + 0.5) / (n0 - o + 0.5));
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The five items with the highest shares. */
    private static List<ItemShare> top(ArrayList<ItemShare> items) {
        return items.subList(0, Math.min(5, items.size()));
    }

    /** Items recorded at least twice as often (odds) in the range as before it, most unusual first. */
    private static ArrayList<ItemShare> unusual(ArrayList<ItemShare> items) {
        ArrayList<ItemShare> list = new ArrayList<>();
        for (ItemShare i : items) if (i.baseline != null && i.odds >= 2) list.add(i);
        list.sort((x, y) -> Double.compare(y.odds, x.odds));
        return list;
    }

    /** The places of the range (epoch seconds) by share, and the unusual ones with their odds ratios. */
    public TrendGroups getLocationStats(long startSeconds, long endSeconds, int profile) {
        ArrayList<ItemShare> items = itemShares(context.getString(R.string.scale_misc_01_location_id), startSeconds, endSeconds);
        ArrayList<DailyBreakdown> trends = new ArrayList<>();
        ArrayList<DailyBreakdown> forecasts = new ArrayList<>();
        for (ItemShare i : top(items)) {
            DailyBreakdown d = location(i);
            d.setAverageValue(i.baseline);
            trends.add(d);
        }
        for (ItemShare i : unusual(items)) {
            DailyBreakdown d = location(i);
            d.setTotalValue(i.odds);
            forecasts.add(d);
        }
        TrendGroups groups = new TrendGroups();
        groups.setTrends(trends);
        groups.setForecasts(forecasts);
        return groups;
    }

    private static DailyBreakdown location(ItemShare i) {
        DailyBreakdown d = new DailyBreakdown();
        d.setId(i.id);
        d.setIcon(i.icon);
        d.setColor(i.color);
        d.setName(i.name);
        d.setPeakValue(i.share);
        return d;
    }

    /** The actions (first or second choice) of the range by share, and the unusual ones. */
    private ItemGroups actionStats(int misc, long startSeconds, long endSeconds) {
        ArrayList<ItemShare> items = itemShares(context.getString(misc), startSeconds, endSeconds);
        ArrayList<UsageBreakdown> top = new ArrayList<>();
        ArrayList<UsageBreakdown> entries = new ArrayList<>();
        for (ItemShare i : top(items)) {
            UsageBreakdown a = action(i);
            a.setBaselineValue(i.baseline);
            top.add(a);
        }
        for (ItemShare i : unusual(items)) {
            UsageBreakdown a = action(i);
            a.setDeltaValue(i.odds);
            entries.add(a);
        }
        ItemGroups groups = new ItemGroups();
        groups.setItems(top);
        groups.setEntries(entries);
        return groups;
    }

    private static UsageBreakdown action(ItemShare i) {
        UsageBreakdown a = new UsageBreakdown();
        a.setId(i.id);
        a.setIcon(i.icon);
        a.setColor(i.color);
        a.setName(i.name);
        a.setCurrentValue(i.share);
        return a;
    }

    public ItemGroups getActionStats(long startSeconds, long endSeconds, int profile) {
        return actionStats(R.string.scale_misc_03_action_primary_id, startSeconds, endSeconds);
    }

    public ItemGroups getActionStats2(long startSeconds, long endSeconds, int profile) {
        return actionStats(R.string.scale_misc_04_action_secondary_id, startSeconds, endSeconds);
    }

    /** The company of the range by share, and the unusual persons. */
    public HistoryGroups getPersonStats(long startSeconds, long endSeconds, int profile) {
        ArrayList<ItemShare> items = itemShares(context.getString(R.string.scale_misc_02_company_id), startSeconds, endSeconds);
        ArrayList<PeriodBreakdown> history = new ArrayList<>();
        ArrayList<PeriodBreakdown> alerts = new ArrayList<>();
        for (ItemShare i : top(items)) {
            PeriodBreakdown p = person(i, history.size() + 1);
            p.setMaxValue(i.baseline);
            history.add(p);
        }
        for (ItemShare i : unusual(items)) {
            PeriodBreakdown p = person(i, alerts.size() + 1);
            p.setMeanValue(i.odds);
            alerts.add(p);
        }
        HistoryGroups groups = new HistoryGroups();
        groups.setHistory(history);
        groups.setAlerts(alerts);
        return groups;
    }

    private static PeriodBreakdown person(ItemShare i, int rank) {
        PeriodBreakdown p = new PeriodBreakdown();
        p.setCode(Integer.parseInt(i.icon));
        p.setColor(i.color);
        p.setName(i.name);
        p.setRank(rank);
        p.setMinValue(i.share);
        return p;
    }

    /** The factors of the range by share, and the unusual ones. */
    public SummaryGroups getFactorStats(long startSeconds, long endSeconds, int profile) {
        ArrayList<ItemShare> items = itemShares(context.getString(R.string.scale_misc_05_factors_id), startSeconds, endSeconds);
        ArrayList<WeeklyBreakdown> summaries = new ArrayList<>();
        ArrayList<WeeklyBreakdown> details = new ArrayList<>();
        for (ItemShare i : top(items)) {
            WeeklyBreakdown f = factor(i);
            f.setBaselineValue(i.baseline);
            summaries.add(f);
        }
        for (ItemShare i : unusual(items)) {
            WeeklyBreakdown f = factor(i);
            f.setCurrentValue(i.odds);
            details.add(f);
        }
        SummaryGroups groups = new SummaryGroups();
        groups.setSummaries(summaries);
        groups.setDetails(details);
        return groups;
    }

    private static WeeklyBreakdown factor(ItemShare i) {
        WeeklyBreakdown f = new WeeklyBreakdown();
        f.setId(i.id);
        f.setIcon(i.icon);
        f.setColor(i.color);
        f.setName(i.name);
        f.setDeltaValue(i.share);
        return f;
    }

    /** The selected scales whose answers the reports sum up. */
    public ArrayList loadScales(int profile) {
        return getScales(profile);
    }

    /** For each scale (by its id): its answers in the range (epoch seconds) and in the span before, oldest first. */
    public ArrayList loadSurveySeries(ArrayList scales, long startSeconds, long endSeconds, int profile) {
        long[] b = reportBounds(startSeconds, endSeconds);
        ArrayList<UsageSeries> list = new ArrayList<>();
        for (Object o : scales) {
            Scale scale = (Scale) o;
            UsageSeries series = new UsageSeries(scale);
            for (long[] a : answersBetween(scale.getName(), b[0], b[1])) series.getPrimaryPoints().add((double) a[1]);
            for (long[] a : answersBetween(scale.getName(), b[2], b[3])) series.getSecondaryPoints().add((double) a[1]);
            list.add(series);
        }
        return list;
    }

    /** The nights of the range (epoch seconds; primary) and of the span before (secondary). */
    public ReportSections getSleepLogs(long startSeconds, long endSeconds, int profile) {
        long[] b = reportBounds(startSeconds, endSeconds);
        ReportSections sections = new ReportSections();
        sections.getPrimaryItems().addAll(getSleepEntries(b[0], b[1], profile));
        sections.getSecondaryItems().addAll(getSleepEntries(b[2], b[3], profile));
        return sections;
    }

    /** The events that happened between two times (epoch seconds), each with its occasions there (epoch seconds). */
    public ArrayList loadEvents(long startSeconds, long endSeconds, int profile) {
        ArrayList events = getEventsInRange(startSeconds, endSeconds, profile);
        for (Object o : events) {
            ((EventItem) o).setOccasions(eventTimes(((EventItem) o).getId(), AppUtils.epochSecondsToDateTime(startSeconds),
                    AppUtils.epochSecondsToDateTime(endSeconds)));
        }
        return events;
    }

    /** App use per package between two days (yyyyMMdd): {package, name, total milliseconds}, longest first. */
    private ArrayList<Object[]> usageBetween(long fromDay, long toDay) {
        ArrayList<Object[]> list = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT package, name, SUM(duration) FROM usage WHERE day BETWEEN ? AND ? "
                + "GROUP BY package ORDER BY 3 DESC", args(fromDay, toDay));
        try {
            while (c.moveToNext()) list.add(new Object[]{c.getString(0), c.getString(1), c.getLong(2)});
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * App use in the range (epoch seconds) against the span before: average and baseline use per
     * day with data (milliseconds), the five most used apps and those whose share of the use at
     * least doubled, with shares and daily durations.
     */
    public TrendSummary loadUsageStats(long startSeconds, long endSeconds, int profile) {
        long[] b = reportBounds(startSeconds, endSeconds);
        long[] days = {b[0] / 1000000, b[1] / 1000000, b[2] / 1000000, b[3] / 1000000};
        long n1 = queryLong("SELECT COUNT(DISTINCT day) FROM usage WHERE day BETWEEN ? AND ?", args(days[0], days[1]), 0);
        long n0 = queryLong("SELECT COUNT(DISTINCT day) FROM usage WHERE day BETWEEN ? AND ?", args(days[2], days[3]), 0);
        ArrayList<Object[]> current = usageBetween(days[0], days[1]);
        HashMap<String, Long> before = new HashMap<>();
        long total1 = 0, total0 = 0;
        for (Object[] u : usageBetween(days[2], days[3])) {
            before.put((String) u[0], (Long) u[2]);
            total0 += (Long) u[2];
        }
        for (Object[] u : current) total1 += (Long) u[2];
        TrendSummary summary = new TrendSummary();
        if (n1 > 0) summary.setAverage((double) total1 / n1);
        if (n0 > 0) summary.setMaximum((double) total0 / n0);
        ArrayList<UsageRecord> values = new ArrayList<>();
        ArrayList<UsageRecord> labels = new ArrayList<>();
        for (Object[] u : current) {
            Long old = before.get(u[0]);
            Double share = (double) (Long) u[2] / total1;
            Double baseline = n0 == 0 ? null : (double) (old == null ? 0 : old) / total0;
            Long daily = (Long) u[2] / n1;
            Long dailyBefore = n0 == 0 ? null : (old == null ? 0 : old) / n0;
            if (values.size() < 5) {
                UsageRecord r = usageRecord(u);
                r.setPercentValue(share);
                r.setBaselinePercent(baseline);
                r.setBaselineDurationMillis(daily);
                r.setDurationMillis(dailyBefore);
                values.add(r);
            }
            if (baseline != null && share >= 2 * baseline) {
                UsageRecord r = usageRecord(u);
                r.setValue(share);
                r.setBaselinePercent(baseline);
                r.setCurrentDuration(daily);
                r.setDurationMillis(dailyBefore);
                labels.add(r);
            }
        }
        labels.sort((x, y) -> Double.compare(y.getValue() - y.getBaselinePercent(), x.getValue() - x.getBaselinePercent()));
        summary.setValues(values);
        summary.setLabels(labels);
        return summary;
    }

    private UsageRecord usageRecord(Object[] u) {
        UsageRecord r = new UsageRecord();
        r.setName((String) u[1]);
        try {
            r.setIcon(context.getPackageManager().getApplicationIcon((String) u[0]));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            r.setIcon(null);
        }
        return r;
    }

    /** The periods with episodes between two times (epoch seconds), each with those episodes. */
    public ArrayList getPeriodsInRange(long startSeconds, long endSeconds, int profile) {
        ArrayList<Episode> periods = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT nr, name, icon, color FROM period WHERE nr IN (SELECT period FROM episode "
                + "WHERE start <= ? AND (end IS NULL OR end >= ?)) ORDER BY name COLLATE NOCASE", args(endSeconds, startSeconds));
        try {
            while (c.moveToNext()) {
                Episode p = new Episode();
                p.setEpisodeNumber(c.getInt(0));
                p.setTitle(c.getString(1));
                p.setSummary(c.getString(2));
                p.setAirDate(c.getString(3));
                p.setItems(new ArrayList());
                periods.add(p);
            }
        } finally {
            c.close();
        }
        for (Episode p : periods) {
            c = db().rawQuery("SELECT nr, start, end FROM episode WHERE period = ? AND start <= ? AND (end IS NULL OR end >= ?) "
                    + "ORDER BY start", args(p.getEpisodeNumber(), endSeconds, startSeconds));
            try {
                while (c.moveToNext()) {
                    PeriodEpisode e = new PeriodEpisode();
                    e.setEpisodeId(c.getInt(0));
                    e.setStartTime(c.getLong(1));
                    e.setEndTime(c.isNull(2) ? null : c.getLong(2));
                    p.getItems().add(e);
                }
            } finally {
                c.close();
            }
        }
        return periods;
    }

    public ArrayList getNotesInRange(long startSeconds, long endSeconds, int profile) {
        return getNotesBetween(startSeconds, endSeconds, profile);
    }

    public String[] getActiveScaleIds(int profile) {
        return getSelectedScaleIds(profile);
    }

    private static long weekStart(int year, int week) {
        return DateUtils.weekStartMillis(year, week);
    }

    // The weekly report: the ISO week of the year against the week before.

    public TrendGroups getWeeklyPlaces(int year, int week, int profile) {
        return getLocationStats(weekStart(year, week), weekStart(year, week) + 604799L, profile);
    }

    public ItemGroups getWeeklyPrimaryActivities(int year, int week, int profile) {
        return getActionStats(weekStart(year, week), weekStart(year, week) + 604799L, profile);
    }

    public ItemGroups getWeeklySecondaryActivities(int year, int week, int profile) {
        return getActionStats2(weekStart(year, week), weekStart(year, week) + 604799L, profile);
    }

    public HistoryGroups getWeeklyPersons(int year, int week, int profile) {
        return getPersonStats(weekStart(year, week), weekStart(year, week) + 604799L, profile);
    }

    public SummaryGroups getWeeklyFactors(int year, int week, int profile) {
        return getFactorStats(weekStart(year, week), weekStart(year, week) + 604799L, profile);
    }

    public ArrayList getWeeklyScaleValues(ArrayList scales, int year, int week, int profile) {
        return loadSurveySeries(scales, weekStart(year, week), weekStart(year, week) + 604799L, profile);
    }

    public ReportSections getWeeklySleep(int year, int week, int profile) {
        return getSleepLogs(weekStart(year, week), weekStart(year, week) + 604799L, profile);
    }

    public TrendSummary getWeeklyUsage(int year, int week, int profile) {
        return loadUsageStats(weekStart(year, week), weekStart(year, week) + 604799L, profile);
    }

    // ---------------------------------------------------------------- sleep insights

    /** The mean answer to a scale on a day (yyyy-MM-dd), or null without answers. */
    private Double dayMean(String scaleId, String day) {
        Cursor c = db().rawQuery("SELECT AVG(" + scaleId + ") FROM survey WHERE " + scaleId + " >= 0 AND timestamp BETWEEN ? AND ?",
                args(day.replace("-", "") + "000000", day.replace("-", "") + "235959"));
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getDouble(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The nights whose wake-up day lies between two days (yyyy-MM-dd), each with the mean answer
     * to the scale on the day before (the day the night began), lowest answer first.
     */
    public ArrayList getSleepRecords(String startDay, String endDay, String scaleId, int profile) {
        ArrayList<SleepRecord> records = new ArrayList<>();
        if (!isScaleColumn(scaleId)) return records;
        for (Object o : getSleepEntries(Long.parseLong(startDay.replace("-", "") + "000000"),
                Long.parseLong(endDay.replace("-", "") + "235959"), profile)) {
            SleepEntry night = (SleepEntry) o;
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.setTime(night.getDate());
            day.add(java.util.Calendar.DATE, -1);
            Double mean = dayMean(scaleId, AppUtils.toDbDate(day.getTime()));
            if (mean != null) records.add(new SleepRecord(night, (int) Math.round(mean)));
        }
        records.sort((a, b) -> Integer.compare(a.getScaleValue(), b.getScaleValue()));
        return records;
    }

    /**
     * The nights whose wake-up day lies between two timestamps (yyyyMMddHHmmss), oldest first,
     * each with the mean answer to the scale on that day, and the scale's color.
     */
    public SleepSeries getSleepSeries(long start, long end, String scaleId, String color, int profile) {
        ArrayList<SleepRecord> records = new ArrayList<>();
        if (isScaleColumn(scaleId)) {
            for (Object o : getSleepEntries(start, end, profile)) {
                SleepEntry night = (SleepEntry) o;
                Double mean = dayMean(scaleId, AppUtils.toDbDate(night.getDate()));
                if (mean != null) records.add(new SleepRecord(night, (int) Math.round(mean)));
            }
        }
        return new SleepSeries(records, color);
    }
}
