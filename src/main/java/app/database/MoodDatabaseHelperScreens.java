package app.database;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dialog.StartDayFragment.PredictionData;
import app.dialog.StartMomentFragment.MomentData;
import app.model.SleepEntry;

/**
 * The start tabs' predictor queries (day and moment), whose results are those screens' own classes.
 * They belong to MoodDatabaseHelper, where their callers look for them; they are kept here, apart
 * from the core helper, until those screens compile, so that a screen that does not compile yet
 * does not take the helper out of the build. Merge: move the methods below into MoodDatabaseHelper
 * and drop the copies marked below.
 */
public class MoodDatabaseHelperScreens extends MoodDatabaseHelper {

    public MoodDatabaseHelperScreens(Context context) {
        super(context);
    }

    // ---- copies of MoodDatabaseHelper's private members: drop these on the merge
    private net.sqlcipher.database.SQLiteDatabase db() {
        return getWritableDatabase(getDatabasePassword());
    }

    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) a[i] = values[i] == null ? null : String.valueOf(values[i]);
        return a;
    }

    private boolean isScaleColumn(String id) {
        if (id == null) return false;
        Cursor c = db().rawQuery("SELECT 1 FROM scales WHERE id = ?", new String[]{id});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** A survey answer with what was recorded with it, for the predictor statistics. */
    private static class Answer {
        long timestamp;
        double value;
        Integer location, action1, action2;
        int weekday;
        ArrayList<Integer> factors = new ArrayList<>();
        ArrayList<Integer> periods = new ArrayList<>();
    }

    private ArrayList<Answer> answers(String scaleId, int days) {
        ArrayList<Answer> list = new ArrayList<>();
        if (!isScaleColumn(scaleId)) return list;
        Cursor c = db().rawQuery("SELECT timestamp, " + scaleId + ", location, action1, action2, weekday FROM survey "
                + "WHERE " + scaleId + " >= 0 AND timestamp >= ? ORDER BY timestamp", args(daysAgo(days)));
        try {
            while (c.moveToNext()) {
                Answer a = new Answer();
                a.timestamp = c.getLong(0);
                a.value = c.getInt(1);
                a.location = c.isNull(2) ? null : c.getInt(2);
                a.action1 = c.isNull(3) ? null : c.getInt(3);
                a.action2 = c.isNull(4) ? null : c.getInt(4);
                a.weekday = c.getInt(5);
                list.add(a);
            }
        } finally {
            c.close();
        }
        for (Answer a : list) {
            Cursor f = db().rawQuery("SELECT factor FROM survey_factor WHERE timestamp = ? AND factor >= 0", args(a.timestamp));
            try {
                while (f.moveToNext()) a.factors.add(f.getInt(0));
            } finally {
                f.close();
            }
            Cursor p = db().rawQuery("SELECT DISTINCT period FROM episode WHERE start <= ? AND (end IS NULL OR end >= ?)",
                    args(a.timestamp, a.timestamp));
            try {
                while (p.moveToNext()) a.periods.add(p.getInt(0));
            } finally {
                p.close();
            }
        }
        return list;
    }

    /** For each id seen in the answers, a 0/1 list telling which answers had it. */
    private static HashMap<Integer, ArrayList<Double>> indicators(ArrayList<Answer> answers,
                                                                  java.util.function.Function<Answer, List<Integer>> ids) {
        HashMap<Integer, ArrayList<Double>> map = new HashMap<>();
        for (Answer a : answers) for (Integer id : ids.apply(a)) if (id != null) map.put(id, new ArrayList<>());
        for (Map.Entry<Integer, ArrayList<Double>> e : map.entrySet()) {
            for (Answer a : answers) e.getValue().add(ids.apply(a).contains(e.getKey()) ? 1.0 : 0.0);
        }
        return map;
    }

    private static ArrayList<Double> targets(ArrayList<Answer> answers) {
        ArrayList<Double> y = new ArrayList<>();
        for (Answer a : answers) y.add(a.value);
        return y;
    }

    /**
     * The answers to a scale over the last days with, per location, action, period, factor and
     * weekday, whether the answer had it; with the night's sleep (0 hours slept, 1 quality, 2
     * interruptions) and the day's app use (minutes per app) for the answers that have them.
     */
    public PredictionData loadSurveyStats(String scaleId, int days, int profile) {
        ArrayList<Answer> answers = answers(scaleId, days);
        ArrayList<Double> y = targets(answers);
        PredictionData data = new PredictionData();
        data.setOutcome(scaleId);
        data.setLocationTargets(y);
        data.setLocationValues(indicators(answers, a -> Arrays.asList(a.location)));
        data.setActOneTargets(y);
        data.setActOneValues(indicators(answers, a -> Arrays.asList(a.action1)));
        data.setActTwoTargets(y);
        data.setActTwoValues(indicators(answers, a -> Arrays.asList(a.action2)));
        data.setPeriodTargets(y);
        data.setPeriodValues(indicators(answers, a -> a.periods));
        data.setFacilityTargets(y);
        data.setFacilityValues(indicators(answers, a -> a.factors));
        data.setWeekdayTargets(y);
        data.setWeekdayValues(indicators(answers, a -> Arrays.asList(a.weekday)));
        ArrayList<Double> sleepTargets = new ArrayList<>();
        HashMap<Integer, ArrayList<Double>> sleep = new HashMap<>();
        for (int i = 0; i < 3; i++) sleep.put(i, new ArrayList<>());
        ArrayList<Double> usageTargets = new ArrayList<>();
        ArrayList<HashMap<String, Double>> usageDays = new ArrayList<>();
        java.util.HashSet<String> apps = new java.util.HashSet<>();
        for (Answer a : answers) {
            List<SleepEntry> night = sleeps("WHERE date = ?", args(isoDate(toDate(a.timestamp))));
            if (!night.isEmpty()) {
                SleepEntry e = night.get(0);
                sleepTargets.add(a.value);
                sleep.get(0).add(sleepMinutes(e) / 60.0);
                sleep.get(1).add((double) e.getQuality());
                sleep.get(2).add((double) e.getInterrupts());
            }
            HashMap<String, Double> use = new HashMap<>();
            Cursor c = db().rawQuery("SELECT package, SUM(duration) FROM usage WHERE day = ? GROUP BY package",
                    args(a.timestamp / 1000000));
            try {
                while (c.moveToNext()) use.put(c.getString(0), c.getLong(1) / 60000.0);
            } finally {
                c.close();
            }
            if (!use.isEmpty()) {
                usageTargets.add(a.value);
                usageDays.add(use);
                apps.addAll(use.keySet());
            }
        }
        HashMap<String, ArrayList<Double>> usage = new HashMap<>();
        for (String app : apps) {
            ArrayList<Double> minutes = new ArrayList<>();
            for (HashMap<String, Double> use : usageDays) minutes.add(use.containsKey(app) ? use.get(app) : 0.0);
            usage.put(app, minutes);
        }
        data.setLabelTargets(sleepTargets);
        data.setLabelValues(sleep);
        data.setUsageTargets(usageTargets);
        data.setUsageValues(usage);
        return data;
    }

    /** As loadSurveyStats for the moment tab: locations, actions, factors, periods and hour of day. */
    public MomentData loadSurveyData(String scaleId, int days, int profile) {
        ArrayList<Answer> answers = answers(scaleId, days);
        ArrayList<Double> y = targets(answers);
        MomentData data = new MomentData();
        data.setMomentName(scaleId);
        data.setLocValues(y);
        data.setLocMap(indicators(answers, a -> Arrays.asList(a.location)));
        data.setAct1Values(y);
        data.setAct1Map(indicators(answers, a -> Arrays.asList(a.action1)));
        data.setAct2Values(y);
        data.setAct2Map(indicators(answers, a -> Arrays.asList(a.action2)));
        data.setFacValues(y);
        data.setFacMap(indicators(answers, a -> a.factors));
        data.setPerValues(y);
        data.setPerMap(indicators(answers, a -> a.periods));
        data.setHourValues(y);
        data.setHourMap(indicators(answers, a -> Arrays.asList((int) (a.timestamp / 10000 % 100))));
        return data;
    }
}
