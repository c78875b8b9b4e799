/*
 * Stores and queries everything the app records in one encrypted SQLCipher database: surveys with
 * one integer column per mood scale, plus the lists of locations, persons, actions, factors,
 * events, periods, sleep, app use, affirmations, alerts and the sampling schedule. Instance
 * methods reach the database only through db(), which opens the writable database once with the
 * native key and then reuses it. Changes made of several statements run through inTransaction.
 * Views built at creation compare each earlier finished survey with the latest one, so the pickers
 * can rank the choices made in similar moods. Insight, report and export methods read these tables
 * back, converting between the surveys' local yyyyMMddHHmmss numbers and the epoch seconds kept by
 * episodes, alerts and many callers.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;

import com.google.gson.Gson;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import affirmation.ui.AffirmationItem;
import app.actions.Action;
import app.actions.ActionType;
import app.dialog.NoAlarmHelpDialog;
import app.dialog.StartDayFragment.PredictionData;
import app.dialog.StartMomentFragment.MomentData;
import app.event.EventItem;
import app.event.Occasion;
import app.image.BitmapThumbnails;
import app.image.ImageRecord;
import app.location.LocationItem;
import app.model.BusinessRelation;
import app.model.FamilyRelation;
import app.model.Gender;
import app.model.IntimateRelation;
import app.model.MiscRelation;
import app.model.Person;
import app.model.SleepEntry;
import app.model.SurveyFilter;
import app.period.Episode;
import app.period.PeriodEpisode;
import app.range.CountedItems;
import app.range.HistogramSet;
import app.range.InsightsData;
import app.range.ReportSummary;
import app.range.ScaleSelection;
import app.settings.sampling.FixedRandomOption;
import app.settings.sampling.ScaleItem;
import app.settings.sampling.TimeBlock;
import app.sorting.Scale;
import app.usage.UsageEntry;
import app.util.AppUtils;
import factors.Factor;
import merge.PersonSelection;
import usage.DailyUsage;
import usage.DailyUsage2;
import info.cyvatix.cyvatix.R;
import info.cyvatix.cyvatix.alerts.Alert;
import info.cyvatix.cyvatix.database.Constants;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import app.insights.FeelRankFragment;
import app.insights.InsightFeelCorFragment;
import app.insights.InsightFeelTimeOfDayFragment;
import app.insights.WeekdayInsightsFragment;
import app.insights.model.DailyBreakdown;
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
import app.insights2.SleepRecord;
import app.insights2.SleepSeries;
import app.range.ColoredLabel;
import app.range.Ranking;
import app.util.DateUtils;
import info.cyvatix.cyvatix.alerts.AlertsHowItHappenedFragment;
import insights.InsightsFragment;
import insights.ItemStats;
import insights2.InsightHistoryNumbersFragment;
import insights2.InsightsHistoryFragment;
import insights3.BeforeAfterFragment;
import insights3.DataPoint;

/**
 * The app's data layer: one SQLCipher database ("cyvatix.db") keyed with the native key. Survey
 * rows are keyed by their yyyyMMddHHmmss timestamp and hold one column per scale id. The last int
 * argument of most methods is the profile index the callers pass (always 0).
 */
public class MoodDatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper, which opens it in the app's database directory; the
     * export methods write backups under other names in the public Documents folder.
     */
    public static final String DATABASE_NAME = "cyvatix.db";
    /**
     * Stored as the database's user version. A file with a lower stored version goes through
     * onUpgrade when opened, and exportTo writes this number into every backup it makes.
     */
    public static final int DATABASE_VERSION = 23;

    /** Scale ids in scale number order (nr 1..30); they are the survey columns and SurveyEntry's fields. */
    static final String[] SCALE_IDS = {"sad_happy", "discontent_content", "stressed_relaxed",
            "tired_rested", "bored_interested", "pessimistic_optimistic", "hopeless_hopeful",
            "worthless_valuable", "helpless_competent", "restless_serene", "alert_careless",
            "distracted_focused", "slow_speedy", "lethargic_energetic", "lonely_connected",
            "withdrawn_social", "selfconscious_confident", "anxious_calm", "afraid_unafraid",
            "worried_untroubled", "unsafe_safe", "irritable_amiable", "angry_peaceful",
            "confused_clear", "pain_comfort", "numb_responsive", "craving_nocraving", "hurt_whole",
            "external_internal", "extro_intro"};
    /**
     * Number of user-defined scales, custom_01 to custom_50. Their scales rows and survey columns
     * exist from creation, so editing a custom scale only rewrites its labels and never changes
     * the schema.
     */
    static final int CUSTOM_SCALES = 50;
    /**
     * Five-minute slots in a week: 12 per hour times 24 hours times 7 days gives 2016, numbered 0
     * to 2015 in the time tables; one day spans 288 slots.
     */
    static final int SLOTS = 12 * 24 * 7;

    /**
     * Used for string resources, preferences, the package manager and the export folder; held for
     * the helper's whole life.
     */
    final Context context;

    /**
     * Nothing is opened here; the first call to db() opens the file, creating or upgrading it as
     * needed.
     */
    public MoodDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The application context is preferred so a long-lived helper does not hold an activity;
        // the given context is the fallback when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // SQLCipher's native libraries must be loaded before any database is opened through this
        // helper, so every construction loads them.
        SQLiteDatabase.loadLibs(this.context);
    }

    /**
     * Used by the import: the freshly written file is opened through the helper to check that it
     * is readable with the app key.
     */
    public MoodDatabaseHelper(Context context, boolean imported) {
        // Delegating first makes sure the native libraries are loaded before the open below.
        this(context);
        // Opening at once makes a file that cannot be read with the app key raise its error here,
        // while the import still handles it, rather than at some later query.
        if (imported) {
            db();
        }
    }

    /** The key comes from native code and is not kept anywhere else. */
    public static String getDatabasePassword() {
        // Called by db() on each open under the lock, so the native call happens once per open and
        // not once per query.
        return new Constants().stringFromJNI();
    }

    /**
     * The database this helper opened last; volatile so a thread that reads it without taking the
     * lock sees the value another thread set under the lock.
     */
    private volatile SQLiteDatabase open;

    /**
     * Helpers open under one shared lock, so a new database is created by the first opener only;
     * a helper that holds an open database uses it without the lock.
     */
    private SQLiteDatabase db() {
        // The field is read once into a local, so the null test, the isOpen test and the returned
        // object are all the same instance even if another thread replaces the field meanwhile.
        SQLiteDatabase d = open;
        // Fast path: a database that is still open is reused without locking; after close() the
        // isOpen test fails and the database is opened again.
        if (d != null && d.isOpen()) return d;
        // The lock is on the class, not on this object, so opens are serialised across every
        // helper instance; only the first opener of a new file runs onCreate, and each later
        // waiter calls getWritableDatabase after it.
        synchronized (MoodDatabaseHelper.class) {
            // getWritableDatabase runs onCreate for a new file or onUpgrade for an older version
            // before returning; the result is cached in the field for later calls.
            return open = getWritableDatabase(getDatabasePassword());
        }
    }

    // ---------------------------------------------------------------- small helpers

    private static String[] args(Object... values) {
        // Turns bind values into strings for rawQuery and update; a null stays null instead of
        // becoming the text "null" that String.valueOf would produce.
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) a[i] = values[i] == null ? null : String.valueOf(values[i]);
        return a;
    }

    /** "(?,?,?)" for n values. */
    static String in(int n) {
        // Placeholder list for an IN clause: for n = 3 the loop appends "?", ",?", ",?" giving
        // (?,?,?); n = 0 gives ().
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < n; i++) sb.append(i == 0 ? "?" : ",?");
        return sb.append(")").toString();
    }

    static String[] idArgs(List ids) {
        // Binds each list element through String.valueOf, so the list must hold plain ids; unlike
        // idOf, model objects are not unwrapped here.
        String[] a = new String[ids.size()];
        for (int i = 0; i < a.length; i++) a[i] = String.valueOf(ids.get(i));
        return a;
    }

    /**
     * First column of the first row as a long; def when there is no row or the value is NULL, as
     * MAX or AVG over no rows gives.
     */
    long queryLong(String sql, String[] a, long def) {
        Cursor c = db().rawQuery(sql, a);
        try {
            // COUNT never yields NULL, so count queries get their real value and only aggregates
            // like MAX fall back to def.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : def;
        } finally {
            c.close();
        }
    }

    /**
     * First column of the first row, or null without a row; a NULL value also comes back as null
     * through getString.
     */
    String queryString(String sql, String[] a) {
        Cursor c = db().rawQuery(sql, a);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * True when the query yields at least one row; callers select a constant 1 and only test
     * presence.
     */
    private boolean exists(String sql, String... a) {
        Cursor c = db().rawQuery(sql, a);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Reads a column by name; a missing column (index -1) or NULL gives null, so one reader serves
     * queries that select different column sets, such as a table versus its view.
     */
    private static String str(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    /**
     * As str but giving 0 for a missing or NULL column, which the readers rely on for columns that
     * only some queries select, such as usage or rank.
     */
    private static int integer(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 || c.isNull(i) ? 0 : c.getInt(i);
    }

    /**
     * Long variant; 0 for missing or NULL, which readAction and the location reader take as "no
     * recent use".
     */
    private static long lng(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
    }

    /**
     * Double variant, used for the distance columns of the nearest-neighbour views; 0 when missing
     * or NULL.
     */
    private static double dbl(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 || c.isNull(i) ? 0 : c.getDouble(i);
    }

    /** Runs statements in one transaction; returns false when one of them fails. */
    private boolean inTransaction(Runnable work) {
        // Statements inside work must go through db() so they run on the same connection and join
        // this transaction.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            work.run();
            // Success is marked only after work returns, so an exception in any statement rolls
            // back the whole batch at endTransaction.
            db.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            // endTransaction commits or rolls back and must run after success and failure alike,
            // hence finally.
            db.endTransaction();
        }
    }

    /** Scale ids (survey columns) known to the scales table; column names are only taken from here. */
    private boolean isScaleColumn(String id) {
        // A null or unknown id returns false, so callers skip the entry or return an empty result
        // instead of building SQL around it; each check is one query.
        return id != null && exists("SELECT 1 FROM scales WHERE id = ?", id);
    }

    /**
     * All 80 survey column ids: the 30 named scales followed by custom_01 to custom_50. The array
     * index plus one is the scale's nr in the scales table.
     */
    private static String[] allScaleIds() {
        String[] ids = new String[SCALE_IDS.length + CUSTOM_SCALES];
        System.arraycopy(SCALE_IDS, 0, ids, 0, SCALE_IDS.length);
        // %02d pads the number, so i = 7 gives custom_07, placed at index 30 + 7 − 1 = 36, which
        // is nr 37.
        for (int i = 1; i <= CUSTOM_SCALES; i++) ids[SCALE_IDS.length + i - 1] = String.format("custom_%02d", i);
        return ids;
    }

    // ---------------------------------------------------------------- schema

    /** Misc scale ids in nr order; the survey screens compare them with the same resources. */
    String[] miscScaleIds() {
        // Resource ids in misc nr order; the resolved strings, not these constants, are what
        // scales_misc.id holds and what other methods compare against.
        int[] res = {R.string.scale_misc_01_location_id, R.string.scale_misc_02_company_id,
                R.string.scale_misc_03_action_primary_id, R.string.scale_misc_04_action_secondary_id,
                R.string.scale_misc_05_factors_id, R.string.scale_misc_06_notes_id,
                R.string.scale_misc_07_events_id, R.string.scale_misc_08_periods_id,
                R.string.scale_misc_09_sleep_id, R.string.scale_misc_10_usage_id,
                R.string.scale_misc_11_photo_id};
        String[] ids = new String[res.length];
        // Resolved through the context at each call, so the ids follow the app's string resources.
        for (int i = 0; i < res.length; i++) ids[i] = context.getString(res[i]);
        return ids;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables first: the inserts below fill scales, scales_misc and time, and the views read
        // survey and the item tables.
        createTables(db);
        StringBuilder cols = new StringBuilder();
        // Every scale column defaults to -1; the queries here read -1 as "not answered" by always
        // testing the column with >= 0.
        for (String id : allScaleIds()) cols.append(", ").append(id).append(" INTEGER DEFAULT -1");
        // timestamp is the primary key, so one survey per second; findFreeTimestamp and the
        // CONFLICT_IGNORE inserts rely on this.
        db.execSQL("CREATE TABLE IF NOT EXISTS survey (timestamp INTEGER PRIMARY KEY, date TEXT, time TEXT, "
                + "weekday INTEGER, type TEXT, start_block INTEGER, alarm_stamp INTEGER, alarm_unixtime INTEGER, "
                + "prompt TEXT, intensity INTEGER, backdated INTEGER DEFAULT 0, finished INTEGER DEFAULT 0, "
                + "end_date TEXT, end_time TEXT, delayed INTEGER, dismissed INTEGER, location INTEGER, "
                + "latitude REAL, longitude REAL, location_text TEXT, action1 INTEGER, action2 INTEGER, "
                + "action1_text TEXT, action2_text TEXT, notes TEXT, events INTEGER DEFAULT 0, "
                + "photo BLOB, thumbnail BLOB" + cols + ")");
        String[] ids = allScaleIds();
        String customStart = context.getString(R.string.custom_start);
        String customEnd = context.getString(R.string.custom_end);
        // Scale rows nr 1 to 80 follow the allScaleIds order, so nr − 1 indexes that array.
        for (int i = 0; i < ids.length; i++) {
            int nr = i + 1;
            // Named ids split at the underscore into start and end labels: sad_happy gives "sad"
            // and "happy".
            String[] parts = ids[i].split("_");
            // Scales past nr 30 are custom: they get the placeholder labels from resources and are
            // marked editable.
            boolean custom = nr > SCALE_IDS.length;
            // Only nr 1 to 5 start selected and standard; nr 6 to 30 form the extra group
            // (standard 0, editable 0) and 31 to 80 the custom group. sort starts equal to nr.
            db.execSQL("INSERT INTO scales (nr, id, start, end, color, selected, standard, editable, sort) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{nr, ids[i], custom ? customStart : parts[0], custom ? customEnd : parts[1],
                            "#263238", nr <= 5 ? 1 : 0, nr <= 5 ? 1 : 0, custom ? 1 : 0, nr});
        }
        // Misc rows nr 1 to 11 start unselected, with ids from the string resources.
        String[] misc = miscScaleIds();
        for (int i = 0; i < misc.length; i++) {
            db.execSQL("INSERT INTO scales_misc (nr, id, selected) VALUES (?, ?, 0)", new Object[]{i + 1, misc[i]});
        }
        // One row per slot, all at probability 0, so later updates by slot always find their row.
        for (int slot = 0; slot < SLOTS; slot++) {
            db.execSQL("INSERT INTO time (slot, probability) VALUES (?, 0)", new Object[]{slot});
        }
        // Views come last because they read the tables and rows created above.
        createViews(db);
    }

    /**
     * Every statement uses IF NOT EXISTS, so upgradeSchema can run this on an older file to add
     * the tables it lacks while existing tables and their rows stay as they are.
     */
    private static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS scales (nr INTEGER PRIMARY KEY, id TEXT, start TEXT, end TEXT, "
                + "color TEXT, selected INTEGER DEFAULT 0, standard INTEGER DEFAULT 0, editable INTEGER DEFAULT 0, "
                + "sort INTEGER DEFAULT 0)");
        // Misc rows hold only their id and selection; other methods give meaning to their nr, for
        // example 9 sleep, 10 usage and 11 photo.
        db.execSQL("CREATE TABLE IF NOT EXISTS scales_misc (nr INTEGER PRIMARY KEY, id TEXT, selected INTEGER DEFAULT 0)");
        // probability per five-minute slot; time holds the schedule in use, time_clone the copy
        // the schedule screen edits.
        db.execSQL("CREATE TABLE IF NOT EXISTS time (slot INTEGER PRIMARY KEY, probability INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS time_clone (slot INTEGER PRIMARY KEY, probability INTEGER DEFAULT 0)");
        // Fixed prompt times: day of week, hour, minute and random, the number later given to
        // FixedRandomOption.fromInteger.
        db.execSQL("CREATE TABLE IF NOT EXISTS time_fixed (nr INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "day INTEGER, hour INTEGER, minute INTEGER, random INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS time_fixed_clone (nr INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "day INTEGER, hour INTEGER, minute INTEGER, random INTEGER)");
        // latitude and longitude hold the coordinates measured in the latest survey that picked
        // the location with a fix (see updateLocationFlag).
        db.execSQL("CREATE TABLE IF NOT EXISTS location (nr INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, icon TEXT, "
                + "color TEXT, latitude REAL, longitude REAL, timestamp INTEGER DEFAULT 0, archived INTEGER DEFAULT 0)");
        // gender and the four relation columns store enum ordinals, read back by indexing
        // values().
        db.execSQL("CREATE TABLE IF NOT EXISTS person (nr INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, code INTEGER, "
                + "color TEXT, pinned INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, visible INTEGER DEFAULT 1, "
                + "gender INTEGER, family INTEGER, business INTEGER, intimate INTEGER, misc INTEGER, "
                + "timestamp INTEGER DEFAULT 0)");
        // type holds ActionType.toInt(); timestamp is set at insert and again whenever a survey
        // picks the action.
        db.execSQL("CREATE TABLE IF NOT EXISTS action (nr INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, icon TEXT, "
                + "color TEXT, type INTEGER, timestamp INTEGER DEFAULT 0, archived INTEGER DEFAULT 0)");
        // Company of a survey: one row per (survey timestamp, person) with a rank; there is no
        // key, so insertSurveyPerson deletes before inserting to keep each pair once.
        db.execSQL("CREATE TABLE IF NOT EXISTS survey_person (timestamp INTEGER, person INTEGER, rank INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS factor (nr INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, icon TEXT, "
                + "color TEXT, timestamp INTEGER DEFAULT 0, archived INTEGER DEFAULT 0)");
        // Factors picked per survey; a -1 id may be stored for "none" and answers() filters it out
        // with factor >= 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS survey_factor (timestamp INTEGER, factor INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS event (nr INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, icon TEXT, "
                + "color TEXT, timestamp INTEGER DEFAULT 0, archived INTEGER DEFAULT 0)");
        // One row per occasion of an event, at a yyyyMMddHHmmss timestamp that may equal a
        // survey's key when the event was logged with that survey.
        db.execSQL("CREATE TABLE IF NOT EXISTS event_time (timestamp INTEGER, event INTEGER)");
        // deletePeriod archives rows here instead of removing them, so their episodes stay for the
        // insights.
        db.execSQL("CREATE TABLE IF NOT EXISTS period (nr INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, icon TEXT, "
                + "color TEXT, archived INTEGER DEFAULT 0)");
        // Episode start and end are epoch seconds, unlike the survey timestamps; end is NULL while
        // the episode goes on.
        db.execSQL("CREATE TABLE IF NOT EXISTS episode (nr INTEGER PRIMARY KEY AUTOINCREMENT, period INTEGER, "
                + "start INTEGER, end INTEGER)");
        // date, the yyyy-MM-dd of the wake-up day, is the key, so one night per day; bed, start
        // and end are HH:mm texts read by time().
        db.execSQL("CREATE TABLE IF NOT EXISTS sleep (timestamp INTEGER, date TEXT PRIMARY KEY, weekday INTEGER, "
                + "bed TEXT, start TEXT, end TEXT, interrupts INTEGER, interrupt_minutes INTEGER, quality INTEGER)");
        // sort gives the display order and nr breaks ties between equal sort values.
        db.execSQL("CREATE TABLE IF NOT EXISTS affirmation (nr INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, "
                + "selected INTEGER DEFAULT 0, sort INTEGER DEFAULT 0)");
        // Alerts: type, direction, size and duration hold enum values; start and end are epoch
        // seconds and level the last measured value.
        db.execSQL("CREATE TABLE IF NOT EXISTS alarms (nr INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, subtitle TEXT, "
                + "notes TEXT, type INTEGER, direction INTEGER, size INTEGER, duration INTEGER, active INTEGER, "
                + "archived INTEGER DEFAULT 0, manual INTEGER DEFAULT 0, sort INTEGER DEFAULT 0, level INTEGER DEFAULT 0, "
                + "start INTEGER, end INTEGER)");
        // App use per day (yyyy-MM-dd) and package; duration is treated as milliseconds by the
        // reports, which divide by 60000 for minutes.
        db.execSQL("CREATE TABLE IF NOT EXISTS usage (day TEXT, package TEXT, name TEXT, duration INTEGER, "
                + "start INTEGER, end INTEGER)");
    }

    /**
     * The calls follow dependency order: every view is created after the tables and views it
     * selects from, for example the distance views before the nn views that group them.
     */
    private static void createViews(SQLiteDatabase db) {
        createLocationMostRecentView(db);
        createActionTimestampCombinedView(db);
        createActionMostRecentView(db);
        createSurveyRecentView(db);
        createSurveyDistanceAction1View(db);
        createActionA1View(db);
        createSurveyDistanceAction2View(db);
        createActionA2View(db);
        createPersonMostRecentView(db);
        createPersonSurveyRecentView(db);
        createSurveyDistancePersonView(db);
        createPersonNnView(db);
        createFactorMostRecentView(db);
        createFactorSurveyRecentExceptLastView(db);
        createSurveyDistanceFactorView(db);
        createFactorNnView(db);
        createEventMostRecentView(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs the upgrade with imported false, so the views are dropped and rebuilt.
        upgradeSchema(db, oldVersion, newVersion, false);
    }

    /**
     * Brings a database of an older version up to newVersion: tables missing in the older file are
     * created, and the views are rebuilt unless the caller (the import) has just rebuilt them.
     */
    public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion, boolean imported) {
        // Same or newer versions are left untouched.
        if (oldVersion >= newVersion) return;
        // Adds only the missing tables; tables that exist keep their columns and rows.
        createTables(db);
        if (!imported) {
            // Views are dropped and created again so their definitions follow this code; CREATE
            // VIEW IF NOT EXISTS on its own would keep an older definition.
            dropViews(db);
            createViews(db);
        }
    }

    private static void dropViews(SQLiteDatabase db) {
        // These names must match the ones createViews makes; a view left off this list would keep
        // its old definition after an upgrade.
        for (String v : new String[]{"location_mostrescent", "action_timestampcombined", "action_mostrescent",
                "survey_recentexceptlast", "survey_distance_action1", "survey_distance_action2", "action_a1_nn",
                "action_a2_nn", "person_mostrescent", "personsurvey_recentexceptlast", "survey_distance_person",
                "person_nn", "factor_mostrescent", "factor_survey_recentexceptlast", "survey_distance_factor",
                "factor_nn", "event_mostrescent"}) {
            db.execSQL("DROP VIEW IF EXISTS " + v);
        }
    }

    /** Opens the database, which creates or upgrades it to the current version. */
    public void checkDatabaseVersion(int profile) {
        // Opening through db() already applies the helper's own version handling; if the stored
        // version still reads lower afterwards, the schema is upgraded here and the version
        // written.
        SQLiteDatabase db = db();
        if (db.getVersion() < DATABASE_VERSION) {
            upgradeSchema(db, db.getVersion(), DATABASE_VERSION, false);
            // Storing the version means the next open does not upgrade again.
            db.setVersion(DATABASE_VERSION);
        }
    }

    /**
     * The standard scales (not editable) carry their labels in their id, "start_end"; this writes
     * them back after an import so that older label texts are replaced.
     */
    public static void updateScaleNames(SQLiteDatabase db, int profile) {
        // Custom scales are editable and therefore skipped, so the labels the user gave them stay.
        Cursor c = db.rawQuery("SELECT nr, id FROM scales WHERE editable = 0", null);
        try {
            while (c.moveToNext()) {
                String[] parts = c.getString(1).split("_");
                // Only ids with exactly one underscore are rewritten: sad_happy sets start "sad"
                // and end "happy".
                if (parts.length == 2) {
                    db.execSQL("UPDATE scales SET start = ?, end = ? WHERE nr = ?",
                            new Object[]{parts[0], parts[1], c.getInt(0)});
                }
            }
        } finally {
            c.close();
        }
    }

    // ---------------------------------------------------------------- views

    /** Each location with the time it was last picked in a survey. */
    public static void createLocationMostRecentView(SQLiteDatabase db) {
        // recent is NULL and usage 0 for a location no survey named; the location reader then
        // falls back to the location's own timestamp.
        db.execSQL("CREATE VIEW IF NOT EXISTS location_mostrescent AS SELECT location.*, "
                + "(SELECT MAX(survey.timestamp) FROM survey WHERE survey.location = location.nr) AS recent, "
                + "(SELECT COUNT(*) FROM survey WHERE survey.location = location.nr) AS usage FROM location");
    }

    /** Primary and secondary action choices of all surveys in one list. */
    public static void createActionTimestampCombinedView(SQLiteDatabase db) {
        // UNION ALL keeps both rows when one survey names the same action as first and second
        // choice, so such a survey counts twice in usage.
        db.execSQL("CREATE VIEW IF NOT EXISTS action_timestampcombined AS "
                + "SELECT timestamp, action1 AS action FROM survey WHERE action1 IS NOT NULL "
                + "UNION ALL SELECT timestamp, action2 AS action FROM survey WHERE action2 IS NOT NULL");
    }

    public static void createActionMostRecentView(SQLiteDatabase db) {
        // recent and usage come from the combined list, so first and second choices both count
        // toward an action's last use and usage.
        db.execSQL("CREATE VIEW IF NOT EXISTS action_mostrescent AS SELECT action.*, "
                + "(SELECT MAX(timestamp) FROM action_timestampcombined t WHERE t.action = action.nr) AS recent, "
                + "(SELECT COUNT(*) FROM action_timestampcombined t WHERE t.action = action.nr) AS usage FROM action");
    }

    /** The completed surveys except the most recent one. */
    public static void createSurveyRecentView(SQLiteDatabase db) {
        // Only finished surveys, with the latest finished one left out because the distance views
        // compare every other survey against it.
        db.execSQL("CREATE VIEW IF NOT EXISTS survey_recentexceptlast AS SELECT * FROM survey "
                + "WHERE finished = 1 AND timestamp < (SELECT MAX(timestamp) FROM survey WHERE finished = 1)");
    }

    /**
     * Distance of each earlier survey to the latest one over the scale values both answered; the
     * nearest neighbours (nn) views rank the choices made in the closest surveys.
     */
    private static String distanceSql() {
        // The sum starts at 0 and gets one CASE term per scale, 80 terms in all.
        StringBuilder sb = new StringBuilder("(0");
        for (String id : allScaleIds()) {
            // A scale adds to the distance only when both surveys answered it (>= 0): values 60
            // and 40 add (60 − 40)² = 400, an unanswered scale adds 0. Surveys sharing few
            // answered scales therefore tend to look close.
            sb.append(" + CASE WHEN s.").append(id).append(" >= 0 AND l.").append(id).append(" >= 0 THEN (s.")
                    .append(id).append(" - l.").append(id).append(") * (s.").append(id).append(" - l.")
                    .append(id).append(") ELSE 0 END");
        }
        return sb.append(")").toString();
    }

    private static void createDistanceView(SQLiteDatabase db, String name, String column) {
        // Pairs every earlier finished survey s with l, the latest finished survey (a one-row
        // subquery), and keeps the rows where s names an item in the given column.
        db.execSQL("CREATE VIEW IF NOT EXISTS " + name + " AS SELECT s.timestamp, s." + column + " AS item, "
                + distanceSql() + " AS distance FROM survey_recentexceptlast s, "
                + "(SELECT * FROM survey WHERE finished = 1 ORDER BY timestamp DESC LIMIT 1) l WHERE s." + column
                + " IS NOT NULL");
    }

    public static void createSurveyDistanceAction1View(SQLiteDatabase db) {
        createDistanceView(db, "survey_distance_action1", "action1");
    }

    public static void createSurveyDistanceAction2View(SQLiteDatabase db) {
        createDistanceView(db, "survey_distance_action2", "action2");
    }

    public static void createActionA1View(SQLiteDatabase db) {
        // Per action, the smallest distance (its most similar earlier survey) and the number of
        // earlier finished surveys that chose it first.
        db.execSQL("CREATE VIEW IF NOT EXISTS action_a1_nn AS SELECT item AS action, MIN(distance) AS distance, "
                + "COUNT(*) AS count FROM survey_distance_action1 GROUP BY item");
    }

    public static void createActionA2View(SQLiteDatabase db) {
        // Same grouping over the secondary choices.
        db.execSQL("CREATE VIEW IF NOT EXISTS action_a2_nn AS SELECT item AS action, MIN(distance) AS distance, "
                + "COUNT(*) AS count FROM survey_distance_action2 GROUP BY item");
    }

    public static void createPersonMostRecentView(SQLiteDatabase db) {
        // recent is the latest survey whose company listed the person; NULL for someone never
        // listed.
        db.execSQL("CREATE VIEW IF NOT EXISTS person_mostrescent AS SELECT person.*, "
                + "(SELECT MAX(timestamp) FROM survey_person sp WHERE sp.person = person.nr) AS recent FROM person");
    }

    public static void createPersonSurveyRecentView(SQLiteDatabase db) {
        // Company rows of the earlier finished surveys only, the set the person distances are
        // computed over.
        db.execSQL("CREATE VIEW IF NOT EXISTS personsurvey_recentexceptlast AS SELECT sp.* FROM survey_person sp "
                + "WHERE sp.timestamp IN (SELECT timestamp FROM survey_recentexceptlast)");
    }

    public static void createSurveyDistancePersonView(SQLiteDatabase db) {
        // The join to survey supplies the scale values of the person's survey for distanceSql; l
        // is again the latest finished survey.
        db.execSQL("CREATE VIEW IF NOT EXISTS survey_distance_person AS SELECT p.person AS item, p.timestamp, "
                + distanceSql() + " AS distance FROM personsurvey_recentexceptlast p "
                + "JOIN survey s ON s.timestamp = p.timestamp, "
                + "(SELECT * FROM survey WHERE finished = 1 ORDER BY timestamp DESC LIMIT 1) l");
    }

    public static void createPersonNnView(SQLiteDatabase db) {
        // Per person, the smallest distance and the number of earlier finished surveys they were
        // in.
        db.execSQL("CREATE VIEW IF NOT EXISTS person_nn AS SELECT item AS person, MIN(distance) AS distance, "
                + "COUNT(*) AS count FROM survey_distance_person GROUP BY item");
    }

    public static void createFactorMostRecentView(SQLiteDatabase db) {
        // recent and usage count every survey that picked the factor, finished or not.
        db.execSQL("CREATE VIEW IF NOT EXISTS factor_mostrescent AS SELECT factor.*, "
                + "(SELECT MAX(timestamp) FROM survey_factor sf WHERE sf.factor = factor.nr) AS recent, "
                + "(SELECT COUNT(*) FROM survey_factor sf WHERE sf.factor = factor.nr) AS usage FROM factor");
    }

    public static void createFactorSurveyRecentExceptLastView(SQLiteDatabase db) {
        // Factor rows of the earlier finished surveys only.
        db.execSQL("CREATE VIEW IF NOT EXISTS factor_survey_recentexceptlast AS SELECT sf.* FROM survey_factor sf "
                + "WHERE sf.timestamp IN (SELECT timestamp FROM survey_recentexceptlast)");
    }

    public static void createSurveyDistanceFactorView(SQLiteDatabase db) {
        // As the person distances, over the factors of each earlier finished survey.
        db.execSQL("CREATE VIEW IF NOT EXISTS survey_distance_factor AS SELECT f.factor AS item, f.timestamp, "
                + distanceSql() + " AS distance FROM factor_survey_recentexceptlast f "
                + "JOIN survey s ON s.timestamp = f.timestamp, "
                + "(SELECT * FROM survey WHERE finished = 1 ORDER BY timestamp DESC LIMIT 1) l");
    }

    public static void createFactorNnView(SQLiteDatabase db) {
        // Per factor, the smallest distance and the number of earlier finished surveys that picked
        // it.
        db.execSQL("CREATE VIEW IF NOT EXISTS factor_nn AS SELECT item AS factor, MIN(distance) AS distance, "
                + "COUNT(*) AS count FROM survey_distance_factor GROUP BY item");
    }

    public static void createEventMostRecentView(SQLiteDatabase db) {
        // usage counts occasions of the last three months and usage_1m those of the last month;
        // strftime builds the local yyyyMMddHHmmss number that is compared with the integer
        // timestamps.
        db.execSQL("CREATE VIEW IF NOT EXISTS event_mostrescent AS SELECT event.*, "
                + "(SELECT MAX(timestamp) FROM event_time et WHERE et.event = event.nr) AS recent, "
                + "(SELECT COUNT(*) FROM event_time et WHERE et.event = event.nr AND et.timestamp >= "
                + "CAST(strftime('%Y%m%d%H%M%S', 'now', 'localtime', '-3 months') AS INTEGER)) AS usage, "
                + "(SELECT COUNT(*) FROM event_time et WHERE et.event = event.nr AND et.timestamp >= "
                + "CAST(strftime('%Y%m%d%H%M%S', 'now', 'localtime', '-1 months') AS INTEGER)) AS usage_1m FROM event");
    }

    // ---------------------------------------------------------------- surveys

    static int weekday(long timestamp) {
        // Converts the yyyyMMddHHmmss number to epoch seconds and then to a Calendar. DAY_OF_WEEK
        // runs 1 (Sunday) to 7 (Saturday), so adding 5 modulo 7 turns Monday (2) into 0 and Sunday
        // (1) into 6.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(AppUtils.dateTimeToEpochSeconds(timestamp) * 1000L);
        // Monday 0 to Sunday 6, the day order of the sampling schedule
        return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private void insertSurveyRow(long timestamp, String type, Integer intensity, String prompt, boolean backdated) {
        // Splits the key into the date and time texts stored in their own columns.
        String[] dateTime = AppUtils.splitDateTimeString(timestamp);
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("date", dateTime[0]);
        values.put("time", dateTime[1]);
        values.put("weekday", weekday(timestamp));
        values.put("type", type);
        // intensity and prompt are written only when given and stay NULL otherwise;
        // checkSurveyState finds random prompts by intensity IS NOT NULL.
        if (intensity != null) values.put("intensity", intensity);
        if (prompt != null) values.put("prompt", prompt);
        values.put("backdated", backdated ? 1 : 0);
        // CONFLICT_IGNORE: when a survey already has this timestamp the existing row stays
        // unchanged and nothing is inserted.
        db().insertWithOnConflict("survey", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** A survey the user started (or one completing an event), typed by typeString. */
    public void insertSurvey(long timestamp, String date, String time, String type, int profile) {
        // The caller supplies the date and time texts; unlike insertSurveyRow, backdated keeps its
        // default 0 and no intensity or prompt is stored.
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("date", date);
        values.put("time", time);
        values.put("weekday", weekday(timestamp));
        values.put("type", type);
        db().insertWithOnConflict("survey", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** A random prompt sent by the alarm, with the slot intensity that triggered it. */
    public void insertSurvey(long timestamp, int intensity, int profile) {
        // The stored intensity is what marks the row as a random prompt for checkSurveyState.
        insertSurveyRow(timestamp, context.getString(R.string.survey_type_random), intensity, null, false);
    }

    /** A fixed-time prompt; arg is the time block (JSON) it was sent for. */
    public void insertFixedSurvey(long timestamp, String block, int profile) {
        // The time block goes into the prompt column; intensity stays NULL, so fixed prompts are
        // not counted as random ones.
        insertSurveyRow(timestamp, context.getString(R.string.survey_type_fixed), null, block, false);
    }

    /** The first timestamp at or after the given one (one second steps) that no survey uses. */
    public long findFreeTimestamp(long timestamp, int profile) {
        long ts = timestamp;
        // One query per probe; the loop ends at the first second no survey uses.
        while (exists("SELECT 1 FROM survey WHERE timestamp = ?", String.valueOf(ts))) {
            // Steps through epoch seconds so the result stays a valid time: a time part 125959
            // moves to 130000, not to 125960.
            ts = AppUtils.epochSecondsToDateTime(AppUtils.dateTimeToEpochSeconds(ts) + 1);
        }
        return ts;
    }

    /** Inserts a backdated survey at the first free timestamp from the picked one and returns it. */
    public long insertBackdatedSurvey(long timestamp, int profile) {
        // The free second is found first, so the insert below, which ignores key conflicts, always
        // adds a new row at the returned timestamp.
        long ts = findFreeTimestamp(timestamp, profile);
        insertSurveyRow(ts, context.getString(R.string.survey_type_userprompt), null, null, true);
        return ts;
    }

    /** Stores when the survey was opened (epoch seconds) and whether it is backdated. */
    public void updateSurveyTime(long timestamp, long seconds, boolean backdated, int profile) {
        // alarm_unixtime holds epoch seconds while the key stays yyyyMMddHHmmss.
        db().execSQL("UPDATE survey SET alarm_unixtime = ?, backdated = ? WHERE timestamp = ?",
                new Object[]{seconds, backdated ? 1 : 0, timestamp});
    }

    /** Like updateSurveyTime, for a prompt sent for a time block whose label is stored. */
    public void updateSurveyTimeText(long timestamp, long seconds, String prompt, int profile) {
        db().execSQL("UPDATE survey SET alarm_unixtime = ?, prompt = ? WHERE timestamp = ?",
                new Object[]{seconds, prompt, timestamp});
    }

    /** Stamps the time the factors step was reached as the survey's last answer time. */
    public void updateSurveyTimestamp(Long timestamp, int profile) {
        // nowAsDateTime gives the current time as yyyyMMddHHmmss for alarm_stamp.
        db().execSQL("UPDATE survey SET alarm_stamp = ? WHERE timestamp = ?",
                new Object[]{AppUtils.nowAsDateTime(), timestamp});
    }

    public void updateSurveyEnd(long timestamp, String date, String time, boolean finished, int profile) {
        // finished = 1 is what counts, views and reports select on; a row left at 0 stays a
        // partial survey or a non-response for the two clean-up methods.
        db().execSQL("UPDATE survey SET end_date = ?, end_time = ?, finished = ? WHERE timestamp = ?",
                new Object[]{date, time, finished ? 1 : 0, timestamp});
    }

    /** Flags the survey as having events when event times are recorded at its timestamp. */
    public void updateSurveyEvents(long timestamp, int profile) {
        // The subquery counts the event rows at this timestamp, so events holds that count, 0 when
        // none, rather than a fixed 1.
        db().execSQL("UPDATE survey SET events = (SELECT COUNT(*) FROM event_time WHERE timestamp = ?) "
                + "WHERE timestamp = ?", new Object[]{timestamp, timestamp});
    }

    /** Writes the scale answers, given as (scale id, value) entries, into the survey row. */
    private void writeScaleValues(long timestamp, List entries) {
        // Entries are raw Map.Entry objects: keys are turned into ids with String.valueOf and
        // values cast to Number.
        SQLiteDatabase db = db();
        for (Object o : entries) {
            Map.Entry entry = (Map.Entry) o;
            String id = String.valueOf(entry.getKey());
            // Unknown ids and null values are skipped; each check costs one query against scales.
            if (!isScaleColumn(id) || entry.getValue() == null) continue;
            // The id is pasted into the SQL as a column name only after isScaleColumn accepted it;
            // the value and timestamp are bound.
            db.execSQL("UPDATE survey SET " + id + " = ? WHERE timestamp = ?",
                    new Object[]{((Number) entry.getValue()).intValue(), timestamp});
        }
    }

    /** The survey's scale step: one (scale id, value) entry per scale shown. */
    public void insertScaleOrder(long timestamp, List entries, int profile) {
        // Same write as updateSurvey.
        writeScaleValues(timestamp, entries);
    }

    /** Edited scale answers of a logged survey, as (scale id, value) entries. */
    public void updateSurvey(long timestamp, List entries, int profile) {
        writeScaleValues(timestamp, entries);
    }

    public void updateActionPrimary(long timestamp, int actionId, int profile) {
        // The action's own timestamp becomes the survey's; readAction uses it when a view gives no
        // recent time.
        db().execSQL("UPDATE survey SET action1 = ? WHERE timestamp = ?", new Object[]{actionId, timestamp});
        db().execSQL("UPDATE action SET timestamp = ? WHERE nr = ?", new Object[]{timestamp, actionId});
    }

    public void updateActionSecondary(long timestamp, int actionId, int profile) {
        // As the primary choice, for action2; the action's timestamp is updated the same way.
        db().execSQL("UPDATE survey SET action2 = ? WHERE timestamp = ?", new Object[]{actionId, timestamp});
        db().execSQL("UPDATE action SET timestamp = ? WHERE nr = ?", new Object[]{timestamp, actionId});
    }

    /** The text spoken or typed on the primary action step. */
    public void updateActionPrimaryText(long timestamp, String text, int profile) {
        db().execSQL("UPDATE survey SET action1_text = ? WHERE timestamp = ?", new Object[]{text, timestamp});
    }

    /** The text spoken or typed on the secondary action step. */
    public void setSurveyAction(long timestamp, String text, int profile) {
        db().execSQL("UPDATE survey SET action2_text = ? WHERE timestamp = ?", new Object[]{text, timestamp});
    }

    /** The text typed on the location step. */
    public void setSurveyLocation(long timestamp, String text, int profile) {
        db().execSQL("UPDATE survey SET location_text = ? WHERE timestamp = ?", new Object[]{text, timestamp});
    }

    public void updateLocationCoords(long timestamp, double latitude, double longitude, int profile) {
        // The coordinates stay on the survey; updateLocationFlag copies them to the picked
        // location, so this must run before that call for the copy to happen.
        db().execSQL("UPDATE survey SET latitude = ?, longitude = ? WHERE timestamp = ?",
                new Object[]{latitude, longitude, timestamp});
    }

    /** The location picked for the survey; the location remembers the coordinates measured there. */
    public void updateLocationFlag(long timestamp, int locationId, int profile) {
        db().execSQL("UPDATE survey SET location = ? WHERE timestamp = ?", new Object[]{locationId, timestamp});
        db().execSQL("UPDATE location SET timestamp = ? WHERE nr = ?", new Object[]{timestamp, locationId});
        // Copies the survey's coordinates to the location only when the survey has a latitude, so
        // a survey without a fix leaves the location's earlier coordinates; the timestamp is bound
        // once for each of the three subqueries.
        db().execSQL("UPDATE location SET latitude = (SELECT latitude FROM survey WHERE timestamp = ?), "
                + "longitude = (SELECT longitude FROM survey WHERE timestamp = ?) WHERE nr = ? "
                + "AND (SELECT latitude FROM survey WHERE timestamp = ?) IS NOT NULL",
                new Object[]{timestamp, timestamp, locationId, timestamp});
    }

    public void setSurveyNotes(long timestamp, String notes, int profile) {
        db().execSQL("UPDATE survey SET notes = ? WHERE timestamp = ?", new Object[]{notes, timestamp});
    }

    public void insertPhoto(Long timestamp, BitmapThumbnails thumbnails, int profile) {
        ContentValues values = new ContentValues();
        // Both images come from the thumbnails object: the large one is read back by loadEntry,
        // the small one by getSurveyThumbnails.
        values.put("photo", thumbnails.getLargeImage());
        values.put("thumbnail", thumbnails.getSmallImage());
        // update only changes an existing row; with no survey at this timestamp nothing is stored.
        db().update("survey", values, "timestamp = ?", args(timestamp));
    }

    public void deletePhoto(Long timestamp, int profile) {
        db().execSQL("UPDATE survey SET photo = NULL, thumbnail = NULL WHERE timestamp = ?", new Object[]{timestamp});
    }

    /** Deletes the survey with everything recorded for it. */
    public void deleteSurvey(long timestamp, int profile) {
        // Bind arguments built once and shared by the four deletes.
        final String[] a = args(timestamp);
        // One transaction, so the survey and its company, factors and event times go together or,
        // on failure, all stay.
        inTransaction(() -> {
            db().delete("survey", "timestamp = ?", a);
            db().delete("survey_person", "timestamp = ?", a);
            db().delete("survey_factor", "timestamp = ?", a);
            db().delete("event_time", "timestamp = ?", a);
        });
    }

    /** The prompt was snoozed at "now" (yyyyMMddHHmmss). */
    public void markSurveyDelayed(long timestamp, long now, int profile) {
        db().execSQL("UPDATE survey SET delayed = ? WHERE timestamp = ?", new Object[]{now, timestamp});
    }

    public void markSurveyDismissed(long timestamp, long now, int profile) {
        db().execSQL("UPDATE survey SET dismissed = ? WHERE timestamp = ?", new Object[]{now, timestamp});
    }

    /** Finished surveys. */
    public long countValidSurveys(int profile) {
        // Counts only rows with finished = 1; partial surveys and non-responses are left out.
        return queryLong("SELECT COUNT(*) FROM survey WHERE finished = 1", null, 0);
    }

    /** Whether a finished survey lies within the last seven days. */
    public boolean hasRecentSurvey(int profile) {
        // Seven days back in epoch seconds, converted to yyyyMMddHHmmss so it compares with the
        // timestamp key.
        long weekAgo = AppUtils.epochSecondsToDateTime(System.currentTimeMillis() / 1000 - 7 * 24 * 3600);
        return exists("SELECT 1 FROM survey WHERE finished = 1 AND timestamp >= ?", String.valueOf(weekAgo));
    }

    private String anyAnswer() {
        // Builds one OR over all 80 scale columns (>= 0 means answered) plus primary action,
        // location and notes; the text is pasted into larger WHERE clauses and has no
        // placeholders.
        StringBuilder sb = new StringBuilder("(");
        for (String id : allScaleIds()) sb.append(id).append(" >= 0 OR ");
        return sb.append("action1 IS NOT NULL OR location IS NOT NULL OR notes IS NOT NULL)").toString();
    }

    /** Removes the surveys that were started but not finished while holding answers. */
    public Boolean deletePartialSurveys(int profile) {
        // Unfinished rows holding at least one answer; inTransaction's result becomes the returned
        // Boolean.
        return inTransaction(() -> deleteSurveysWhere("finished = 0 AND " + anyAnswer()));
    }

    /** Removes the prompts that were never answered. */
    public Boolean removeNonResponses(int profile) {
        // NOT of the same condition: unfinished rows without any answer, which is what an ignored
        // prompt leaves behind.
        return inTransaction(() -> deleteSurveysWhere("finished = 0 AND NOT " + anyAnswer()));
    }

    private void deleteSurveysWhere(String where) {
        SQLiteDatabase db = db();
        // The subquery selects from survey, so the child rows must be deleted before the survey
        // rows; in the other order the subquery would match nothing and the children would stay.
        String sub = "(SELECT timestamp FROM survey WHERE " + where + ")";
        db.execSQL("DELETE FROM survey_person WHERE timestamp IN " + sub);
        db.execSQL("DELETE FROM survey_factor WHERE timestamp IN " + sub);
        db.execSQL("DELETE FROM survey WHERE " + where);
    }

    /**
     * Possible reasons for missing prompts: a low sampling intensity (no slot above 1 in 4) and
     * recent prompts that timed out unanswered.
     */
    public NoAlarmHelpDialog.AlarmState checkSurveyState() {
        // Highest slot probability of the schedule in use; 0 when the table is empty.
        long maxProbability = queryLong("SELECT MAX(probability) FROM time", null, 0);
        // True when no slot reaches 25: a maximum of 20, for example, reports low intensity as a
        // possible reason.
        boolean intensityOn = maxProbability < 25;
        // Looks at the ten newest random prompts (intensity set) and counts those neither
        // finished, dismissed nor delayed, i.e. timed out.
        long timeouts = queryLong("SELECT COUNT(*) FROM (SELECT finished, dismissed, delayed FROM survey "
                + "WHERE intensity IS NOT NULL ORDER BY timestamp DESC LIMIT 10) WHERE finished = 0 "
                + "AND dismissed IS NULL AND delayed IS NULL", null, 0);
        return new NoAlarmHelpDialog.AlarmState(intensityOn, timeouts > 0);
    }

    // ---------------------------------------------------------------- shared item operations

    /** Id of a list element: a model object or a number. */
    private static int idOf(Object o) {
        // Persons are identified by their sort key and actions by their position; the readers in
        // this class fill both from nr.
        if (o instanceof Factor) return ((Factor) o).getId();
        if (o instanceof Person) return ((Person) o).getSortKey();
        if (o instanceof LocationItem) return ((LocationItem) o).getId();
        if (o instanceof EventItem) return ((EventItem) o).getId();
        if (o instanceof Action) return ((Action) o).getPosition();
        // Any other element must be a Number; other types raise ClassCastException.
        return ((Number) o).intValue();
    }

    /** Sets one column of the rows whose nr is in ids. */
    private Boolean updateColumn(String table, String column, Object value, List ids) {
        // A null or empty list changes nothing and counts as success.
        if (ids == null || ids.isEmpty()) return true;
        // Value first, then one id per element, matching the placeholder order SET column = ?
        // WHERE nr IN (...).
        final String[] a = new String[ids.size() + 1];
        a[0] = String.valueOf(value);
        for (int i = 0; i < ids.size(); i++) a[i + 1] = String.valueOf(idOf(ids.get(i)));
        // Table and column are constants in every caller shown here; only the value and the ids
        // are bound.
        return inTransaction(() -> db().execSQL("UPDATE " + table + " SET " + column + " = ? WHERE nr IN "
                + in(ids.size()), a));
    }

    /** Label used by another row than id (case-insensitive). */
    private boolean labelTaken(String table, String column, int id, String label) {
        // COLLATE NOCASE makes "Home" and "home" equal; nr != id leaves out the row being renamed,
        // so keeping its own label is allowed.
        return exists("SELECT 1 FROM " + table + " WHERE " + column + " = ? COLLATE NOCASE AND nr != ?",
                label, String.valueOf(id));
    }

    private boolean labelExists(String table, String column, String label) {
        // As labelTaken without excluding a row, for new items.
        return exists("SELECT 1 FROM " + table + " WHERE " + column + " = ? COLLATE NOCASE", label);
    }

    /**
     * Merges the items of a CountedItems (count = the id kept, items = the ids merged into it):
     * the references in refTable.refColumn point at the kept id and the merged rows go.
     */
    private boolean merge(final String table, final String[][] refs, CountedItems items) {
        // count carries the id to keep, not a number of items.
        final int master = items.getCount();
        final ArrayList others = new ArrayList();
        // The kept id is filtered out, so selecting it together with others never deletes it:
        // count 3 with items 3, 5, 7 leaves others 5 and 7.
        for (Object o : items.getItems()) if (idOf(o) != master) others.add(idOf(o));
        // Only the kept item selected: nothing to merge, reported as success.
        if (others.isEmpty()) return true;
        // Arguments for the UPDATE: the kept id, then the merged ids for the IN list.
        final String[] a = new String[others.size() + 1];
        a[0] = String.valueOf(master);
        for (int i = 0; i < others.size(); i++) a[i + 1] = String.valueOf(others.get(i));
        // The DELETE binds only the merged ids.
        final String[] b = idArgs(others);
        return inTransaction(() -> {
            // Each ref is {table, column}. References are repointed before the rows are deleted,
            // in one transaction, so no row keeps an id that no longer exists: in the example,
            // references to 5 or 7 become 3, then rows 5 and 7 go.
            for (String[] ref : refs) {
                db().execSQL("UPDATE " + ref[0] + " SET " + ref[1] + " = ? WHERE " + ref[1] + " IN "
                        + in(others.size()), a);
            }
            db().execSQL("DELETE FROM " + table + " WHERE nr IN " + in(others.size()), b);
        });
    }

    // ---------------------------------------------------------------- actions

    private static Action readAction(Cursor c) {
        // Position and id both take nr; idOf and the merge and update methods use the position.
        Action action = new Action();
        action.setPosition(integer(c, "nr"));
        action.setId(integer(c, "nr"));
        action.setIcon(str(c, "icon"));
        action.setColor(str(c, "color"));
        // usage exists only in action_mostrescent; the plain table gives 0.
        action.setUsageCount(integer(c, "usage"));
        action.setName(str(c, "label"));
        action.setLabel(str(c, "label"));
        action.setCategory(str(c, "icon"));
        action.setActivityType(ActionType.fromInteger(integer(c, "type")));
        // recent (last survey use) is preferred; without one the action's own timestamp column,
        // set at creation or by updateActionPrimary/Secondary, is used.
        action.setTimestamp(lng(c, "recent") != 0 ? lng(c, "recent") : lng(c, "timestamp"));
        return action;
    }

    private List<Action> actions(String sql, String[] a) {
        ArrayList<Action> list = new ArrayList<>();
        Cursor c = db().rawQuery(sql, a);
        try {
            while (c.moveToNext()) {
                Action action = readAction(c);
                // Only the smart queries select a distance column; other lists leave the score
                // unset.
                if (c.getColumnIndex("distance") >= 0) {
                    // Score 1 / (1 + distance): distance 0 gives 1.0, 400 about 0.0025. An action
                    // never chosen in an earlier finished survey has a NULL distance and scores 0.
                    action.setScore(c.isNull(c.getColumnIndex("distance")) ? 0
                            : 1.0 / (1.0 + dbl(c, "distance")));
                }
                list.add(action);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** All actions, alphabetical. */
    public List getActions(int profile) {
        // Reads the plain table, so usage and recent are absent and the stored timestamp is used.
        return actions("SELECT * FROM action WHERE archived = 0 ORDER BY label COLLATE NOCASE", null);
    }

    /** All actions with a score from the primary choices of the surveys nearest to the latest one. */
    public List getSmartActions(int profile) {
        // ORDER BY nn.distance IS NULL puts actions with a distance first (false sorts before
        // true), nearest first, then by name, case-insensitively.
        return actions("SELECT a.*, nn.distance FROM action a LEFT JOIN action_a1_nn nn ON nn.action = a.nr "
                + "WHERE a.archived = 0 ORDER BY nn.distance IS NULL, nn.distance, a.label COLLATE NOCASE", null);
    }

    /** As getSmartActions, for the secondary action. */
    public List loadActions(int profile) {
        // Same ranking over the secondary choices of the nearest surveys.
        return actions("SELECT a.*, nn.distance FROM action a LEFT JOIN action_a2_nn nn ON nn.action = a.nr "
                + "WHERE a.archived = 0 ORDER BY nn.distance IS NULL, nn.distance, a.label COLLATE NOCASE", null);
    }

    /** All actions with the time of their last use, most recent first. */
    public List getRecentActions(int profile) {
        // recent DESC puts never-used actions (recent NULL) last, since SQLite sorts NULL below
        // every value.
        return actions("SELECT * FROM action_mostrescent WHERE archived = 0 ORDER BY recent DESC", null);
    }

    /** The actions with the given ids. */
    public List<Action> loadActionsById(ArrayList ids, int profile) {
        // ids must hold plain numbers for idArgs; archived actions are included here, unlike the
        // lists above.
        return actions("SELECT * FROM action_mostrescent WHERE nr IN " + in(ids.size()), idArgs(ids));
    }

    public boolean actionExists(String name, int profile) {
        return labelExists("action", "label", name);
    }

    public boolean isActionLabelTaken(int id, String label, int profile) {
        return labelTaken("action", "label", id, label);
    }

    public void insertAction(String label, String icon, String color, ActionType type, int profile) {
        // type.toInt() is stored and read back by ActionType.fromInteger; the creation time
        // becomes the fallback timestamp.
        db().execSQL("INSERT INTO action (label, icon, color, type, timestamp) VALUES (?, ?, ?, ?, ?)",
                new Object[]{label, icon, color, type.toInt(), AppUtils.nowAsDateTime()});
    }

    public void updateAction(int id, String label, String icon, String color, ActionType type, int profile) {
        db().execSQL("UPDATE action SET label = ?, icon = ?, color = ?, type = ? WHERE nr = ?",
                new Object[]{label, icon, color, type.toInt(), id});
    }

    /** Deletes the action; surveys that named it keep no action. */
    public void deleteAction(int id, int profile) {
        inTransaction(() -> {
            // Surveys are cleared first, in the same transaction, so none keeps pointing at the
            // removed action.
            db().execSQL("UPDATE survey SET action1 = NULL WHERE action1 = ?", new Object[]{id});
            db().execSQL("UPDATE survey SET action2 = NULL WHERE action2 = ?", new Object[]{id});
            db().execSQL("DELETE FROM action WHERE nr = ?", new Object[]{id});
        });
    }

    public boolean mergeActions(CountedItems items, int profile) {
        // Both action columns of survey are repointed to the kept action before the others are
        // deleted.
        return merge("action", new String[][]{{"survey", "action1"}, {"survey", "action2"}}, items);
    }

    public Boolean updateActionColor(String color, ArrayList ids, int profile) {
        return updateColumn("action", "color", color, ids);
    }

    public Boolean updateActionIcon(String icon, ArrayList ids, int profile) {
        return updateColumn("action", "icon", icon, ids);
    }

    public Boolean updateActionType(ActionType type, ArrayList ids, int profile) {
        // The type's int form is stored, as insertAction does.
        return updateColumn("action", "type", type.toInt(), ids);
    }

    // ---------------------------------------------------------------- persons

    private static Person readPerson(Cursor c) {
        Person p = new Person();
        // The sort key holds nr, the id that idOf, savePerson and the update methods use.
        p.setSortKey(integer(c, "nr"));
        p.setName(str(c, "name"));
        p.setCode(integer(c, "code"));
        // Color is set only when stored, so a NULL keeps the Person's own default.
        if (str(c, "color") != null) p.setColor(str(c, "color"));
        p.setPinned(integer(c, "pinned") == 1);
        p.setStarred(integer(c, "starred") == 1);
        p.setVisible(integer(c, "visible") == 1);
        // Enums are restored by ordinal; a NULL column reads as 0, the first constant.
        p.setGender(Gender.values()[integer(c, "gender")]);
        p.setFamilyRelation(FamilyRelation.values()[integer(c, "family")]);
        p.setBusinessRelation(BusinessRelation.values()[integer(c, "business")]);
        p.setIntimateRelation(IntimateRelation.values()[integer(c, "intimate")]);
        p.setMiscRelation(MiscRelation.values()[integer(c, "misc")]);
        // recent is selected only by some queries; 0 otherwise.
        p.setTimestamp(lng(c, "recent"));
        // rank comes from survey_person when loadEntry joins it; 0 elsewhere.
        p.setRank(integer(c, "rank"));
        if (c.getColumnIndex("distance") >= 0) {
            // Same score as actions: 1 / (1 + distance), 0 for a person in no earlier finished
            // survey.
            p.setScore(c.isNull(c.getColumnIndex("distance")) ? 0 : 1.0 / (1.0 + dbl(c, "distance")));
        }
        return p;
    }

    private List<Person> persons(String sql, String[] a) {
        ArrayList<Person> list = new ArrayList<>();
        Cursor c = db().rawQuery(sql, a);
        try {
            while (c.moveToNext()) list.add(readPerson(c));
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * No timestamp here, so savePerson leaves the stored one unchanged.
     */
    private static ContentValues personValues(Person p) {
        ContentValues v = new ContentValues();
        v.put("name", p.getName());
        v.put("code", p.getCode());
        v.put("color", p.getColor());
        v.put("pinned", p.isPinned() ? 1 : 0);
        v.put("starred", p.isStarred() ? 1 : 0);
        v.put("visible", p.isVisible() ? 1 : 0);
        // Ordinals are stored, matching the values()[...] reads in readPerson; the enum order is
        // part of the stored data.
        v.put("gender", p.getGender().ordinal());
        v.put("family", p.getFamilyRelation().ordinal());
        v.put("business", p.getBusinessRelation().ordinal());
        v.put("intimate", p.getIntimateRelation().ordinal());
        v.put("misc", p.getMiscRelation().ordinal());
        return v;
    }

    /** All persons with a score from the company of the surveys nearest to the latest one. */
    public List getAllPersons(int profile) {
        // Every person (person has no archived column), with a NULL distance and score 0 for those
        // in no earlier finished survey; no ORDER BY is given.
        return persons("SELECT p.*, nn.distance, (SELECT MAX(timestamp) FROM survey_person sp WHERE sp.person = p.nr) "
                + "AS recent FROM person p LEFT JOIN person_nn nn ON nn.person = p.nr", null);
    }

    /** All persons with the time of their last survey, most recent first. */
    public List getRecentPersons(int profile) {
        return persons("SELECT * FROM person_mostrescent ORDER BY recent DESC", null);
    }

    public Person getPerson(int id, int profile) {
        List<Person> list = persons("SELECT * FROM person WHERE nr = ?", args(id));
        // null when no person has this id.
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean hasPerson(Person person, int profile) {
        return labelExists("person", "name", person.getName());
    }

    public boolean isPersonNameTakenByOther(Person person, int profile) {
        return labelTaken("person", "name", person.getSortKey(), person.getName());
    }

    public void insertPerson(Person person, int profile) {
        ContentValues v = personValues(person);
        v.put("timestamp", AppUtils.nowAsDateTime());
        // nr comes from AUTOINCREMENT; getMaxPersonId reads it back afterwards.
        db().insert("person", null, v);
    }

    public void savePerson(Person person, int profile) {
        // Matched by sort key, which holds nr.
        db().update("person", personValues(person), "nr = ?", args(person.getSortKey()));
    }

    /** The highest person id, which is the one insertPerson gave last. */
    public int getMaxPersonId(int profile) {
        // AUTOINCREMENT never reuses a lower number, so right after insertPerson the maximum is
        // the new row; 0 when there are no persons.
        return (int) queryLong("SELECT MAX(nr) FROM person", null, 0);
    }

    public void insertSurveyPerson(Long timestamp, int person, int rank, int profile) {
        // Delete then insert, so a person appears once per survey, with the latest rank.
        db().execSQL("DELETE FROM survey_person WHERE timestamp = ? AND person = ?", new Object[]{timestamp, person});
        db().execSQL("INSERT INTO survey_person (timestamp, person, rank) VALUES (?, ?, ?)",
                new Object[]{timestamp, person, rank});
    }

    /** Removes the company recorded for the survey. */
    public void deleteSurveyPerson(Long timestamp, int profile) {
        db().execSQL("DELETE FROM survey_person WHERE timestamp = ?", new Object[]{timestamp});
    }

    /** Replaces the company of a logged survey by the given persons. */
    public void saveSurveyPersons(long timestamp, ArrayList persons, int profile) {
        inTransaction(() -> {
            db().execSQL("DELETE FROM survey_person WHERE timestamp = ?", new Object[]{timestamp});
            for (Object o : persons) {
                // Plain ids get rank 1; Person objects keep their own rank.
                int rank = o instanceof Person ? ((Person) o).getRank() : 1;
                db().execSQL("INSERT INTO survey_person (timestamp, person, rank) VALUES (?, ?, ?)",
                        new Object[]{timestamp, idOf(o), rank});
            }
        });
    }

    public void deletePerson(int id, int profile) {
        inTransaction(() -> {
            // The company rows go first so no survey lists the removed person.
            db().execSQL("DELETE FROM survey_person WHERE person = ?", new Object[]{id});
            db().execSQL("DELETE FROM person WHERE nr = ?", new Object[]{id});
        });
    }

    /** The avatar (the person's code) of the selected persons. */
    public Boolean updatePersonAvatar(int avatar, ArrayList ids, int profile) {
        // The avatar is kept in the code column.
        return updateColumn("person", "code", avatar, ids);
    }

    public Boolean updatePersonColor(String color, ArrayList ids, int profile) {
        return updateColumn("person", "color", color, ids);
    }

    /** Sets the attributes the filter holds (null ones stay) on the selected persons. */
    public Boolean updatePersonAttributes(SurveyFilter filter, ArrayList ids, int profile) {
        // Each updateColumn opens its own transaction, nested in this one; null attributes are
        // skipped and keep their stored values.
        return inTransaction(() -> {
            if (filter.getGender() != null) updateColumn("person", "gender", filter.getGender().ordinal(), ids);
            if (filter.getFamilyRelation() != null) updateColumn("person", "family", filter.getFamilyRelation().ordinal(), ids);
            if (filter.getBusinessRelation() != null) updateColumn("person", "business", filter.getBusinessRelation().ordinal(), ids);
            if (filter.getIntimateRelation() != null) updateColumn("person", "intimate", filter.getIntimateRelation().ordinal(), ids);
            if (filter.getMiscRelation() != null) updateColumn("person", "misc", filter.getMiscRelation().ordinal(), ids);
        });
    }

    public boolean mergePersons(PersonSelection selection, int profile) {
        // The selection's target key is the person to keep; its selected ids are merged into it.
        return merge("person", new String[][]{{"survey_person", "person"}},
                new CountedItems(selection.getTargetKey(), selection.getSelectedIds()));
    }

    /** The persons with the given ids. */
    public List<Person> getPersons(ArrayList ids, int profile) {
        // Plain table: no recent time or distance.
        return persons("SELECT * FROM person WHERE nr IN " + in(ids.size()), idArgs(ids));
    }

    // ---------------------------------------------------------------- locations

    private List<LocationItem> locations(String sql, String[] a) {
        ArrayList<LocationItem> list = new ArrayList<>();
        Cursor c = db().rawQuery(sql, a);
        try {
            while (c.moveToNext()) {
                LocationItem item = new LocationItem();
                item.setId(integer(c, "nr"));
                item.setName(str(c, "label"));
                item.setLabel(str(c, "label"));
                item.setIcon(str(c, "icon"));
                item.setColor(str(c, "color"));
                item.setUsageCount(integer(c, "usage"));
                // Same fallback as actions: last survey use if any, else the location's own
                // timestamp.
                item.setTimestamp(lng(c, "recent") != 0 ? lng(c, "recent") : lng(c, "timestamp"));
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public List getLocations(int profile) {
        return locations("SELECT * FROM location_mostrescent WHERE archived = 0 ORDER BY label COLLATE NOCASE", null);
    }

    /** Locations nearest to the given coordinates first; those never measured come last. */
    public List getLocationsNear(double latitude, double longitude, int profile) {
        // Squared differences in degrees rank by nearness without a map projection; each
        // coordinate is bound twice. Unmeasured locations (latitude NULL) sort last, ties by most
        // recent use.
        return locations("SELECT * FROM location_mostrescent WHERE archived = 0 ORDER BY latitude IS NULL, "
                + "(latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?), recent DESC",
                args(latitude, latitude, longitude, longitude));
    }

    /** All locations with usage counts and last use, most recent first. */
    public List loadLocations(int profile) {
        return locations("SELECT * FROM location_mostrescent WHERE archived = 0 ORDER BY recent DESC", null);
    }

    /** The locations with the given ids. */
    public List<LocationItem> loadLocations(ArrayList ids, int profile) {
        // ids must be plain numbers; archived locations are included.
        return locations("SELECT * FROM location_mostrescent WHERE nr IN " + in(ids.size()), idArgs(ids));
    }

    public boolean locationLabelExists(String label, int profile) {
        return labelExists("location", "label", label);
    }

    /** True when another location than id already has the label. */
    public boolean checkLocation(int id, String label, int profile) {
        return labelTaken("location", "label", id, label);
    }

    public void insertLocation(String label, String icon, String color, int profile) {
        db().execSQL("INSERT INTO location (label, icon, color, timestamp) VALUES (?, ?, ?, ?)",
                new Object[]{label, icon, color, AppUtils.nowAsDateTime()});
    }

    public void updateLocation(int id, String label, String icon, String color, int profile) {
        db().execSQL("UPDATE location SET label = ?, icon = ?, color = ? WHERE nr = ?",
                new Object[]{label, icon, color, id});
    }

    public void deleteLocation(int id, int profile) {
        inTransaction(() -> {
            // Surveys lose the location first, in the same transaction.
            db().execSQL("UPDATE survey SET location = NULL WHERE location = ?", new Object[]{id});
            db().execSQL("DELETE FROM location WHERE nr = ?", new Object[]{id});
        });
    }

    public boolean mergeLocations(CountedItems items, int profile) {
        // Surveys naming a merged location are repointed to the kept one.
        return merge("location", new String[][]{{"survey", "location"}}, items);
    }

    public Boolean updateLocationColor(String color, ArrayList ids, int profile) {
        return updateColumn("location", "color", color, ids);
    }

    public Boolean updateLocationIcon(String icon, ArrayList ids, int profile) {
        return updateColumn("location", "icon", icon, ids);
    }

    // ---------------------------------------------------------------- factors

    private List<Factor> factors(String sql, String[] a) {
        ArrayList<Factor> list = new ArrayList<>();
        Cursor c = db().rawQuery(sql, a);
        try {
            while (c.moveToNext()) {
                // Factor(label, nr, icon, color).
                Factor f = new Factor(str(c, "label"), integer(c, "nr"), str(c, "icon"), str(c, "color"));
                f.setCount(integer(c, "usage"));
                f.setTimestamp(lng(c, "recent"));
                f.setArchived(integer(c, "archived") == 1);
                if (c.getColumnIndex("distance") >= 0) {
                    // Factors in no earlier finished survey get Double.MAX_VALUE, so they rank as
                    // farthest.
                    f.setDistance(c.isNull(c.getColumnIndex("distance")) ? Double.MAX_VALUE : dbl(c, "distance"));
                }
                list.add(f);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** All factors, most recently used first. */
    public List getFactors(int profile) {
        // Most recent use first; never-used factors come last.
        return factors("SELECT * FROM factor_mostrescent WHERE archived = 0 ORDER BY recent DESC", null);
    }

    /** All factors with their distance from the surveys nearest to the latest one. */
    public List getFactorsWithDistances(int profile) {
        // Factors with a distance first, nearest first.
        return factors("SELECT f.*, nn.distance FROM factor_mostrescent f LEFT JOIN factor_nn nn "
                + "ON nn.factor = f.nr WHERE f.archived = 0 ORDER BY nn.distance IS NULL, nn.distance", null);
    }

    public List getMostRecentFactors(int profile) {
        // Includes archived factors, unlike getFactors.
        return factors("SELECT * FROM factor_mostrescent ORDER BY recent DESC", null);
    }

    public boolean hasFactor(String label, int profile) {
        return labelExists("factor", "label", label);
    }

    public boolean isFactorLabelTaken(int id, String label, int profile) {
        return labelTaken("factor", "label", id, label);
    }

    /** Returns the new factor's id. */
    public int insertFactor(String label, String icon, String color, int profile) {
        ContentValues v = new ContentValues();
        v.put("label", label);
        v.put("icon", icon);
        v.put("color", color);
        v.put("timestamp", AppUtils.nowAsDateTime());
        // insert returns the new rowid, which is nr, or -1 when it fails.
        return (int) db().insert("factor", null, v);
    }

    public void updateFactor(int id, String label, String icon, String color, int profile) {
        db().execSQL("UPDATE factor SET label = ?, icon = ?, color = ? WHERE nr = ?",
                new Object[]{label, icon, color, id});
    }

    public void deleteFactor(int id, int profile) {
        inTransaction(() -> {
            // The survey links go first, in the same transaction.
            db().execSQL("DELETE FROM survey_factor WHERE factor = ?", new Object[]{id});
            db().execSQL("DELETE FROM factor WHERE nr = ?", new Object[]{id});
        });
    }

    public boolean mergeFactors(CountedItems items, int profile) {
        // Survey links to merged factors move to the kept factor.
        return merge("factor", new String[][]{{"survey_factor", "factor"}}, items);
    }

    public Boolean updateFactorColor(String color, ArrayList ids, int profile) {
        return updateColumn("factor", "color", color, ids);
    }

    public Boolean updateFactorIcon(String icon, ArrayList ids, int profile) {
        return updateColumn("factor", "icon", icon, ids);
    }

    /** The factors picked in the survey (-1 stands for "none"). */
    public void saveSurveyFactors(Long timestamp, ArrayList ids, int profile) {
        // Same as replaceSurveyFactors; -1 entries are stored as given.
        replaceSurveyFactors(timestamp, ids, profile);
    }

    /** Replaces the factors of a survey by the given factors or ids. */
    public void replaceSurveyFactors(long timestamp, ArrayList factors, int profile) {
        inTransaction(() -> {
            // The survey's old rows go first, so saving twice does not duplicate factors.
            db().execSQL("DELETE FROM survey_factor WHERE timestamp = ?", new Object[]{timestamp});
            for (Object o : factors) {
                // idOf accepts Factor objects or plain ids, including -1.
                db().execSQL("INSERT INTO survey_factor (timestamp, factor) VALUES (?, ?)",
                        new Object[]{timestamp, idOf(o)});
            }
        });
    }

    // ---------------------------------------------------------------- events

    static Date toDate(long dateTime) {
        // yyyyMMddHHmmss to a Date through epoch seconds.
        return new Date(AppUtils.dateTimeToEpochSeconds(dateTime) * 1000L);
    }

    /** All events with their number of occasions in the last three months and month, most recently recorded first. */
    public List getRecentEvents(int profile) {
        // recent DESC: events never recorded come last.
        return eventItems(" ORDER BY recent DESC", null);
    }

    private List<EventItem> eventItems(String more, String[] a) {
        ArrayList<EventItem> list = new ArrayList<>();
        // Archived events are always filtered out; more adds an ORDER BY or further AND conditions
        // with their own arguments.
        Cursor c = db().rawQuery("SELECT * FROM event_mostrescent WHERE archived = 0" + more, a);
        try {
            while (c.moveToNext()) {
                EventItem e = new EventItem();
                e.setId(integer(c, "nr"));
                e.setName(str(c, "label"));
                e.setIcon(str(c, "icon"));
                e.setColor(str(c, "color"));
                e.setTimestamp(lng(c, "recent"));
                // The occasion count holds the last month, the usage count the last three months.
                e.setOccasionCount(integer(c, "usage_1m"));
                e.setUsageCount(integer(c, "usage"));
                list.add(e);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** All events, by name. */
    public List getEvents(int profile) {
        List<EventItem> events = eventItems("", null);
        // Sorted in Java by name, case-insensitively; String.valueOf turns a null name into "null"
        // so the comparison does not fail.
        events.sort((a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())));
        return events;
    }

    /** The events that happened between two times (epoch seconds), with their occasions there. */
    public ArrayList getEventsInRange(long startSeconds, Long endSeconds, int profile) {
        // Events with at least one occasion in the range; the bounds are converted to
        // yyyyMMddHHmmss for the BETWEEN.
        ArrayList events = new ArrayList<>(eventItems(" AND nr IN (SELECT event FROM event_time WHERE timestamp BETWEEN ? AND ?)",
                args(AppUtils.epochSecondsToDateTime(startSeconds), AppUtils.epochSecondsToDateTime(endSeconds))));
        // The occasions in the range are then read per event, as epoch seconds, through
        // eventTimes.
        for (Object o : events) {
            ((EventItem) o).setOccasions(eventTimes(((EventItem) o).getId(), dateTime(startSeconds),
                    dateTime(endSeconds)));
        }
        return events;
    }

    /**
     * The occasions of an event, newest first; associated when a survey was taken for it. An
     * associated occasion carries that survey's time in epoch seconds as its id, which the
     * occasions list hands to loadSurveyEntry.
     */
    public ArrayList getEventAlarms(int eventId, int profile) {
        ArrayList<Occasion> list = new ArrayList<>();
        // surveys counts the surveys at the occasion's timestamp, 0 or 1 since timestamp is
        // survey's key.
        Cursor c = db().rawQuery("SELECT et.timestamp, (SELECT COUNT(*) FROM survey s WHERE s.timestamp = "
                + "et.timestamp) AS surveys FROM event_time et WHERE et.event = ? ORDER BY et.timestamp DESC",
                args(eventId));
        try {
            while (c.moveToNext()) {
                Occasion o = new Occasion();
                o.setDate(toDate(c.getLong(0)));
                o.setAssociated(c.getInt(1) > 0);
                // An associated occasion gets the survey's epoch seconds cast to int as its id;
                // others keep the event id.
                o.setEventId(o.isAssociated() ? (int) AppUtils.dateTimeToEpochSeconds(c.getLong(0)) : eventId);
                list.add(o);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public boolean hasEventLabel(String label, int profile) {
        return labelExists("event", "label", label);
    }

    public boolean isEventLabelTaken(int id, String label, int profile) {
        return labelTaken("event", "label", id, label);
    }

    public void insertEvent(String label, String icon, String color, int profile) {
        db().execSQL("INSERT INTO event (label, icon, color, timestamp) VALUES (?, ?, ?, ?)",
                new Object[]{label, icon, color, AppUtils.nowAsDateTime()});
    }

    public void updateEvent(int id, String label, String icon, String color, int profile) {
        db().execSQL("UPDATE event SET label = ?, icon = ?, color = ? WHERE nr = ?",
                new Object[]{label, icon, color, id});
    }

    /** The event happened at timestamp. */
    public void insertEventTime(long timestamp, int eventId, int profile) {
        // Plain insert: calling twice records two occasions at the same time.
        db().execSQL("INSERT INTO event_time (timestamp, event) VALUES (?, ?)", new Object[]{timestamp, eventId});
    }

    /** The event created last happened at timestamp. */
    public void insertLatestEventTime(long timestamp, int profile) {
        // MAX(nr) is the newest event because AUTOINCREMENT ids only grow, so this must follow
        // insertEvent; with no events the row gets a NULL event.
        db().execSQL("INSERT INTO event_time (timestamp, event) SELECT ?, MAX(nr) FROM event", new Object[]{timestamp});
    }

    /** The survey at timestamp records this event (replacing the one recorded before). */
    public void replaceEventTime(long timestamp, int eventId, int profile) {
        inTransaction(() -> {
            // Removes every event row at this timestamp, so exactly one event per survey remains.
            db().execSQL("DELETE FROM event_time WHERE timestamp = ?", new Object[]{timestamp});
            insertEventTime(timestamp, eventId, profile);
        });
    }

    /** Removes the event recorded with the survey at timestamp. */
    public void deleteEvent(long timestamp, int profile) {
        db().execSQL("DELETE FROM event_time WHERE timestamp = ?", new Object[]{timestamp});
    }

    /** Removes the event from the list; its recorded times stay with the surveys. */
    public void deleteEvent(int id, int profile) {
        db().execSQL("UPDATE event SET archived = 1 WHERE nr = ?", new Object[]{id});
    }

    public void deleteEventAndTimes(int id, int profile) {
        inTransaction(() -> {
            // Occasions go first, in the same transaction.
            db().execSQL("DELETE FROM event_time WHERE event = ?", new Object[]{id});
            db().execSQL("DELETE FROM event WHERE nr = ?", new Object[]{id});
        });
    }

    /** Merges the selected events into the one named by count (their times move to it). */
    public boolean deleteEvents(CountedItems items, int profile) {
        return merge("event", new String[][]{{"event_time", "event"}}, items);
    }

    /** Adds occasions (Dates) to an event. */
    public void insertEventTimes(int eventId, List dates, int profile) {
        inTransaction(() -> {
            // dateToLong turns each Date into yyyyMMddHHmmss; one transaction for all dates.
            for (Object d : dates) insertEventTime(AppUtils.dateToLong((Date) d), eventId, profile);
        });
    }

    /** Removes occasions (Dates, matched to the minute) of an event. */
    public void deleteEventTimes(int eventId, List dates, int profile) {
        inTransaction(() -> {
            for (Object d : dates) {
                // Integer division by 100 drops the seconds, so a stored occasion at hh:mm:37
                // matches a Date at hh:mm:00 of the same minute.
                db().execSQL("DELETE FROM event_time WHERE event = ? AND timestamp / 100 = ?",
                        new Object[]{eventId, AppUtils.dateToLong((Date) d) / 100});
            }
        });
    }

    public Boolean updateEventColors(String color, ArrayList<Integer> ids, int profile) {
        return updateColumn("event", "color", color, ids);
    }

    public Boolean updateEventIcons(String icon, ArrayList<Integer> ids, int profile) {
        return updateColumn("event", "icon", icon, ids);
    }

    // ---------------------------------------------------------------- periods and episodes

    private ArrayList<Episode> periods(String sql, String[] a) {
        ArrayList<Episode> list = new ArrayList<>();
        Cursor c = db().rawQuery(sql, a);
        try {
            while (c.moveToNext()) {
                Episode p = new Episode();
                // nr goes to the episode number; name, icon and color go to title, summary and air
                // date.
                p.setEpisodeNumber(integer(c, "nr"));
                p.setTitle(str(c, "name"));
                p.setSummary(str(c, "icon"));
                p.setAirDate(str(c, "color"));
                // as the period lists read it: start time = end of the last episode (0: going on,
                // -1: none yet), end time = start of the last episode (seconds)
                int last = c.getColumnIndex("last_start");
                // Both indices always exist, since PERIOD_SELECT names these columns.
                int end = c.getColumnIndex("last_end");
                // Example: a latest episode started at 1000 and ended at 2000 gives start time
                // 2000 and end time 1000; still running gives 0 and 1000; no episode gives -1 with
                // the end time left unset.
                p.setStartTime(c.isNull(last) ? -1L : c.isNull(end) ? 0L : c.getLong(end));
                if (!c.isNull(last)) p.setEndTime(c.getLong(last));
                // Watched means the latest episode is still running.
                p.setWatched(!c.isNull(last) && c.isNull(end));
                list.add(p);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Two correlated subqueries pick start and end of the same latest episode, the one with the
     * highest start; archived periods are excluded.
     */
    private static final String PERIOD_SELECT = "SELECT p.*, "
            + "(SELECT start FROM episode e WHERE e.period = p.nr ORDER BY start DESC LIMIT 1) AS last_start, "
            + "(SELECT end FROM episode e WHERE e.period = p.nr ORDER BY start DESC LIMIT 1) AS last_end "
            + "FROM period p WHERE p.archived = 0";

    public ArrayList getPeriods(int profile) {
        return periods(PERIOD_SELECT + " ORDER BY p.name COLLATE NOCASE", null);
    }

    public Episode getPeriod(String name, int profile) {
        // Exact, case-sensitive name match among non-archived periods; null when none.
        ArrayList<Episode> list = periods(PERIOD_SELECT + " AND p.name = ?", args(name));
        return list.isEmpty() ? null : list.get(0);
    }

    public Episode getPeriodByName(String name, int profile) {
        return getPeriod(name, profile);
    }

    public boolean periodExists(String name, int profile) {
        // Case-insensitive and counting archived periods too, as labelExists has no archive
        // filter.
        return labelExists("period", "name", name);
    }

    public boolean isPeriodNameTaken(String name, int profile) {
        // Same check as periodExists.
        return labelExists("period", "name", name);
    }

    /** The episodes of a period, newest first, each knowing its neighbours. */
    public ArrayList getPeriodEpisodes(int periodId, int profile) {
        ArrayList<PeriodEpisode> list = new ArrayList<>();
        // Newest first, so index 0 is the latest episode.
        Cursor c = db().rawQuery("SELECT nr, start, end FROM episode WHERE period = ? ORDER BY start DESC",
                args(periodId));
        try {
            while (c.moveToNext()) {
                PeriodEpisode e = new PeriodEpisode();
                e.setEpisodeId(c.getInt(0));
                e.setStartTime(c.getLong(1));
                // A NULL end (episode going on) stays null.
                e.setEndTime(c.isNull(2) ? null : c.getLong(2));
                list.add(e);
            }
        } finally {
            c.close();
        }
        // Links neighbours: in the newest-first list, i − 1 is the newer episode and i + 1 the
        // older. For starts 300, 200 and 100 the middle episode gets nextStart 300 and the end of
        // the episode starting at 100 as prevEnd.
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) list.get(i).setNextStart(list.get(i - 1).getStartTime());
            if (i < list.size() - 1) list.get(i).setPrevEnd(list.get(i + 1).getEndTime());
        }
        return list;
    }

    private void insertEpisodes(long periodId, List episodes) {
        if (episodes == null) return;
        for (Object o : episodes) {
            PeriodEpisode e = (PeriodEpisode) o;
            // An end of 0 or null is stored as NULL, the running state.
            Long end = e.getEndTime() == null || e.getEndTime() == 0 ? null : e.getEndTime();
            db().execSQL("INSERT INTO episode (period, start, end) VALUES (?, ?, ?)",
                    new Object[]{periodId, e.getStartTime(), end});
        }
    }

    public void insertPeriod(String name, String icon, String color, ArrayList episodes, int profile) {
        inTransaction(() -> {
            ContentValues v = new ContentValues();
            v.put("name", name);
            v.put("icon", icon);
            v.put("color", color);
            // insert returns the new period's nr, which the episodes reference; a failing episode
            // insert rolls back the period as well.
            insertEpisodes(db().insert("period", null, v), episodes);
        });
    }

    /** Updates the period and replaces its episodes by the given ones. */
    public void updatePeriod(int id, String name, String icon, String color, ArrayList episodes, int profile) {
        inTransaction(() -> {
            db().execSQL("UPDATE period SET name = ?, icon = ?, color = ? WHERE nr = ?",
                    new Object[]{name, icon, color, id});
            // Episodes are replaced wholesale: all old rows deleted, then the given list inserted
            // with new episode ids.
            db().execSQL("DELETE FROM episode WHERE period = ?", new Object[]{id});
            insertEpisodes(id, episodes);
        });
    }

    /** Removes the period from the lists; its episodes stay for the insights. */
    public void deletePeriod(int id, int profile) {
        db().execSQL("UPDATE period SET archived = 1 WHERE nr = ?", new Object[]{id});
    }

    public void deletePeriodWithEpisodes(int id, int profile) {
        inTransaction(() -> {
            // Episodes go first, in the same transaction.
            db().execSQL("DELETE FROM episode WHERE period = ?", new Object[]{id});
            db().execSQL("DELETE FROM period WHERE nr = ?", new Object[]{id});
        });
    }

    /** Merges the selected periods into the one given by count (their episodes move to it). */
    public boolean savePeriod(CountedItems items, int profile) {
        return merge("period", new String[][]{{"episode", "period"}}, items);
    }

    public Boolean updatePeriodColor(String color, ArrayList ids, int profile) {
        return updateColumn("period", "color", color, ids);
    }

    public Boolean updatePeriodIcon(String icon, ArrayList ids, int profile) {
        return updateColumn("period", "icon", icon, ids);
    }

    /**
     * Starts an episode of each period in started and ends the running one of each in ended, at
     * the survey's timestamp (yyyyMMddHHmmss; the episodes keep epoch seconds).
     */
    public void updatePeriodEpisodes(Long surveyTime, ArrayList started, ArrayList ended, int profile) {
        // The survey's yyyyMMddHHmmss time becomes epoch seconds, the unit of episode.
        long timestamp = seconds(surveyTime);
        inTransaction(() -> {
            for (Object o : started) {
                // A period that already has a running episode gets no second one.
                if (!exists("SELECT 1 FROM episode WHERE period = ? AND end IS NULL", String.valueOf(o))) {
                    db().execSQL("INSERT INTO episode (period, start) VALUES (?, ?)", new Object[]{o, timestamp});
                }
            }
            for (Object o : ended) {
                // Only a running episode that started at or before this time is closed, so an
                // episode cannot end before it began.
                db().execSQL("UPDATE episode SET end = ? WHERE period = ? AND end IS NULL AND start <= ?",
                        new Object[]{timestamp, o, timestamp});
            }
        });
    }

    /** Undoes the period changes made at timestamp, so that the period step can be answered again. */
    public void resetPeriods(Long surveyTime, int profile) {
        long timestamp = seconds(surveyTime);
        inTransaction(() -> {
            // Episodes started at this exact second are removed and those ended at it reopen; this
            // relies on the same second that updatePeriodEpisodes wrote.
            db().execSQL("DELETE FROM episode WHERE start = ?", new Object[]{timestamp});
            db().execSQL("UPDATE episode SET end = NULL WHERE end = ?", new Object[]{timestamp});
        });
    }

    // ---------------------------------------------------------------- affirmations

    private List<AffirmationItem> affirmations(String where) {
        ArrayList<AffirmationItem> list = new ArrayList<>();
        // where is a fixed clause from the two callers; sort order, then nr for equal sort values.
        Cursor c = db().rawQuery("SELECT nr, text, selected, sort FROM affirmation" + where + " ORDER BY sort, nr", null);
        try {
            while (c.moveToNext()) {
                AffirmationItem item = new AffirmationItem();
                item.setAffirmationId(c.getInt(0));
                // NULL text reads as an empty string.
                item.setText(c.isNull(1) ? "" : c.getString(1));
                item.setSelected(c.getInt(2) == 1);
                item.setSortOrder(c.getInt(3));
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public List getAffirmations(int profile) {
        return affirmations("");
    }

    public List getSelectedAffirmations(int profile) {
        return affirmations(" WHERE selected = 1");
    }

    /** A new empty affirmation at the end of the list; returns its id. */
    public Integer insertAffirmation(int profile) {
        ContentValues v = new ContentValues();
        v.put("text", "");
        // MAX(sort) is NULL with no rows, so the default -1 makes the first affirmation's sort 0;
        // later ones go one past the highest.
        v.put("sort", queryLong("SELECT MAX(sort) FROM affirmation", null, -1) + 1);
        return (int) db().insert("affirmation", null, v);
    }

    /** The blank row shown while there are none has id 0; its first save stores it under that id. */
    public void updateAffirmation(int id, String text, int profile) {
        // Creates the row with this nr if absent so the UPDATE has a row to change; for an
        // existing id it does nothing.
        db().execSQL("INSERT OR IGNORE INTO affirmation (nr) VALUES (?)", new Object[]{id});
        db().execSQL("UPDATE affirmation SET text = ? WHERE nr = ?", new Object[]{text, id});
    }

    public void deleteAffirmation(int id, int profile) {
        db().execSQL("DELETE FROM affirmation WHERE nr = ?", new Object[]{id});
    }

    /** ids.get(i) takes the sort position order.get(i). */
    public void updateAffirmationOrder(ArrayList ids, ArrayList order, int profile) {
        inTransaction(() -> {
            for (int i = 0; i < ids.size(); i++) {
                // ids and order are parallel lists; order needs at least as many entries as ids.
                db().execSQL("UPDATE affirmation SET sort = ? WHERE nr = ?", new Object[]{order.get(i), ids.get(i)});
            }
        });
    }

    /** Exactly the given affirmations are selected for showing. */
    public void selectAffirmations(ArrayList ids, int profile) {
        inTransaction(() -> {
            // Everything is cleared first so affirmations not listed end up unselected.
            db().execSQL("UPDATE affirmation SET selected = 0");
            for (Object id : ids) db().execSQL("UPDATE affirmation SET selected = 1 WHERE nr = ?", new Object[]{id});
        });
    }

    // ---------------------------------------------------------------- alerts

    private ArrayList<Alert> alerts(String where) {
        ArrayList<Alert> list = new ArrayList<>();
        // Ordered by sort, then nr.
        Cursor c = db().rawQuery("SELECT * FROM alarms" + where + " ORDER BY sort, nr", null);
        try {
            while (c.moveToNext()) {
                Alert a = new Alert();
                // The alert's nr is kept in its threshold field, which every alert method here
                // uses as the id.
                a.setThreshold(integer(c, "nr"));
                a.setName(str(c, "name"));
                a.setSubtitle(str(c, "subtitle"));
                a.setNotes(str(c, "notes"));
                a.setType(Alert.AlertType.fromInteger(integer(c, "type")));
                a.setDirection(Alert.AlertDirection.fromInteger(integer(c, "direction")));
                a.setSize(Alert.AlertSize.fromInteger(integer(c, "size")));
                a.setDuration(Alert.AlertDuration.fromInteger(integer(c, "duration")));
                a.setActive(integer(c, "active") == 1);
                a.setArchived(integer(c, "archived") == 1);
                a.setManual(integer(c, "manual") == 1);
                a.setSortOrder(integer(c, "sort"));
                a.setCurrentLevel(integer(c, "level"));
                // NULL start or end stays null rather than becoming 0.
                a.setStartTime(c.isNull(c.getColumnIndex("start")) ? null : lng(c, "start"));
                a.setEndTime(c.isNull(c.getColumnIndex("end")) ? null : lng(c, "end"));
                list.add(a);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static ContentValues alertValues(Alert a) {
        ContentValues v = new ContentValues();
        v.put("name", a.getName());
        v.put("subtitle", a.getSubtitle());
        v.put("notes", a.getNotes());
        // Enums are stored through getValue and read back by fromInteger.
        v.put("type", a.getType().getValue());
        v.put("direction", a.getDirection().getValue());
        v.put("size", a.getSize().getValue());
        v.put("duration", a.getDuration().getValue());
        v.put("active", a.isActive() ? 1 : 0);
        v.put("archived", a.isArchived() ? 1 : 0);
        v.put("manual", a.isManual() ? 1 : 0);
        v.put("sort", a.getSortOrder());
        v.put("level", a.getCurrentLevel());
        // A null start or end is stored as NULL.
        v.put("start", a.getStartTime());
        v.put("end", a.getEndTime());
        return v;
    }

    /** The current (not archived) alerts. */
    public ArrayList getAlerts(int profile) {
        return alerts(" WHERE archived = 0");
    }

    /** The archived alerts. */
    public ArrayList getArchivedAlerts(int profile) {
        return alerts(" WHERE archived = 1");
    }

    /** Stores a new alert; returns its id (the alert's threshold) or null when it failed. */
    public Integer insertAlert(Alert alert) {
        long id = db().insert("alarms", null, alertValues(alert));
        // insert returns -1 on failure, reported as null.
        return id < 0 ? null : (int) id;
    }

    /** Replaces the stored alert by the edited one, active or not; returns the new id or null. */
    public Integer replaceAlert(Alert alert, boolean activate) {
        final Integer[] id = new Integer[1];
        boolean ok = inTransaction(() -> {
            // The row is deleted and a new one inserted, so the alert gets a new nr; callers must
            // use the returned id from then on.
            db().delete("alarms", "nr = ?", args(alert.getThreshold()));
            ContentValues v = alertValues(alert);
            v.put("active", activate ? 1 : 0);
            if (activate) {
                // Activation time goes into end; start is set only when the alert never had one.
                v.put("end", nowSeconds());
                if (alert.getStartTime() == null) v.put("start", nowSeconds());
            }
            long nr = db().insert("alarms", null, v);
            id[0] = nr < 0 ? null : (int) nr;
        });
        // null when the transaction failed, even if an id was assigned inside it before the
        // rollback.
        return ok ? id[0] : null;
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Restores the alert from the archive and switches it on now; it is first checked one alert duration after that. */
    public void activateAlert(int id, int profile) {
        // Unarchiving and activation are two separate statements, not one transaction.
        db().execSQL("UPDATE alarms SET archived = 0 WHERE nr = ?", new Object[]{id});
        updateAlertActivation(id, true, nowSeconds(), profile);
    }

    /** Moves the alert to the archive, keeping whether it was on. */
    public void archiveAlert(int id, boolean active, int profile) {
        // active is stored as given, so restoring later can know the earlier state.
        db().execSQL("UPDATE alarms SET archived = 1, active = ? WHERE nr = ?", new Object[]{active ? 1 : 0, id});
    }

    public void deleteAlert(int id, int profile) {
        db().execSQL("DELETE FROM alarms WHERE nr = ?", new Object[]{id});
    }

    /**
     * Switches the alert on or off at time (epoch seconds, kept as its end time); the last check
     * (start time) begins at the first activation.
     */
    public void updateAlertActivation(int id, boolean active, long time, int profile) {
        // COALESCE keeps an existing start, so only the first activation sets it; end always takes
        // the new time.
        db().execSQL("UPDATE alarms SET active = ?, end = ?, start = COALESCE(start, ?) WHERE nr = ?",
                new Object[]{active ? 1 : 0, time, time, id});
    }

    private double[] alertValues(String scaleId, long fromSeconds, long toSeconds) {
        ArrayList<Double> list = new ArrayList<>();
        // scaleId is pasted as a column name; checkAlert passes it only after isScaleColumn. The
        // window excludes its start and includes its end, (from, to], so adjacent windows never
        // share an answer.
        Cursor c = db().rawQuery("SELECT " + scaleId + " FROM survey WHERE " + scaleId + " >= 0 AND timestamp > ? "
                + "AND timestamp <= ? ORDER BY timestamp", args(AppUtils.epochSecondsToDateTime(fromSeconds),
                AppUtils.epochSecondsToDateTime(toSeconds)));
        try {
            while (c.moveToNext()) list.add((double) c.getInt(0));
        } finally {
            c.close();
        }
        double[] values = new double[list.size()];
        for (int i = 0; i < values.length; i++) values[i] = list.get(i);
        return values;
    }

    /** The measure the alert type watches: level (mean), variation (sd) or dynamics (mean step). */
    private static double alertMeasure(Alert.AlertType type, double[] v) {
        switch (type) {
            case VARIATION_CHANGE:
                // Sample variance from commons-math (divisor n − 1); its square root is the
                // standard deviation.
                return Math.sqrt(new org.apache.commons.math3.stat.descriptive.moment.Variance().evaluate(v));
            case DYNAMICS_CHANGES:
                double sum = 0;
                // Mean absolute step between consecutive answers: values 50, 60, 40 give (10 + 20)
                // / 2 = 15.
                for (int i = 1; i < v.length; i++) sum += Math.abs(v[i] - v[i - 1]);
                // Needs at least two values; checkAlert ensures this before calling.
                return sum / (v.length - 1);
            default:
                return new org.apache.commons.math3.stat.descriptive.moment.Mean().evaluate(v);
        }
    }

    /**
     * Whether the alert's scale changed in its direction by its size (5, 10 or 20 points of 100)
     * from the period of one alert duration before to the last one up to now (epoch seconds). When
     * it did, the alert's last trigger time and level are stored.
     */
    public boolean checkAlert(Alert alert, long now, int profile) {
        // The alert's name holds the scale id it watches; an inactive alert or an unknown id gives
        // false.
        if (!alert.isActive() || !isScaleColumn(alert.getName())) return false;
        // Duration in days as seconds: 7 days gives a span of 604800.
        long span = alert.getDuration().get_days() * 86400L;
        double[] current = alertValues(alert.getName(), now - span, now);
        double[] before = alertValues(alert.getName(), now - 2 * span, now - span);
        // Both windows need at least two answers, which also keeps the dynamics measure from
        // dividing by zero.
        if (current.length < 2 || before.length < 2) return false;
        // The difference is multiplied by the direction's value, so its sign decides which way
        // counts as a change. Example: mean 50 before, 62 now, direction value 1: change 12.
        double change = (alertMeasure(alert.getType(), current) - alertMeasure(alert.getType(), before))
                * alert.getDirection().getValue();
        // Indexed by the size's value: 1 needs 5 points, 2 needs 10, 3 needs 20, and 0 any change
        // of 0 or more. With change 12 and size value 2 the alert triggers.
        int[] sizes = {0, 5, 10, 20};
        if (change < sizes[alert.getSize().getValue()]) return false;
        // Records the trigger: start becomes now and level the current measure rounded, 62 in the
        // example.
        db().execSQL("UPDATE alarms SET start = ?, level = ? WHERE nr = ?",
                new Object[]{now, (int) Math.round(alertMeasure(alert.getType(), current)), alert.getThreshold()});
        return true;
    }

    /** ids.get(i) takes the position order.get(i). */
    public void updateAlertOrder(ArrayList<Integer> ids, ArrayList<Integer> order, int profile) {
        inTransaction(() -> {
            for (int i = 0; i < ids.size(); i++) {
                // ids and order are parallel lists, all in one transaction.
                db().execSQL("UPDATE alarms SET sort = ? WHERE nr = ?", new Object[]{order.get(i), ids.get(i)});
            }
        });
    }

    // ---------------------------------------------------------------- scales and what surveys ask

    /** The scales a survey asks, in their custom order, each with its id, labels and color. */
    public ArrayList getScales(int profile) {
        ArrayList<Scale> list = new ArrayList<>();
        // Only selected scales, by nr; the custom order travels in the count (the sort column),
        // while sort order is set to -1.
        Cursor c = db().rawQuery("SELECT nr, id, start, end, color, sort FROM scales WHERE selected = 1 ORDER BY nr", null);
        try {
            while (c.moveToNext()) {
                // Scale(id, start label, end label, color).
                Scale s = new Scale(c.getString(1), c.getString(2), c.getString(3), c.getString(4));
                s.setScaleId(c.getInt(0));
                s.setCount(c.getInt(5));
                s.setSortOrder(-1);
                list.add(s);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Saves the custom order: each scale's count is its position. */
    public void updateScalesOrder(ArrayList scales, int profile) {
        inTransaction(() -> {
            for (Object o : scales) {
                Scale s = (Scale) o;
                // The scale's count carries its new position, keyed by the scale's nr.
                db().execSQL("UPDATE scales SET sort = ? WHERE nr = ?", new Object[]{s.getCount(), s.getScaleId()});
            }
        });
    }

    /**
     * Ids of the selected misc scales (location, company, ...): the survey's steps after the
     * scales and the report sections; its callers look for these ids only.
     */
    public String[] getSelectedScaleIds(int profile) {
        ArrayList<String> ids = new ArrayList<>();
        // Ids come back in nr order, so the survey steps follow that order.
        Cursor c = db().rawQuery("SELECT id FROM scales_misc WHERE selected = 1 ORDER BY nr", null);
        try {
            while (c.moveToNext()) ids.add(c.getString(0));
        } finally {
            c.close();
        }
        return ids.toArray(new String[0]);
    }

    /** Parallel lists "id", "start", "end" and "color" of all scales, in scale order. */
    public HashMap getCache() {
        // The four lists share indices: position i of each describes the same scale, as every row
        // is read in nr order.
        HashMap<String, ArrayList<String>> cache = new HashMap<>();
        for (String k : new String[]{"id", "start", "end", "color"}) cache.put(k, new ArrayList<>());
        Cursor c = db().rawQuery("SELECT id, start, end, color FROM scales ORDER BY nr", null);
        try {
            while (c.moveToNext()) {
                cache.get("id").add(c.getString(0));
                cache.get("start").add(c.getString(1));
                cache.get("end").add(c.getString(2));
                cache.get("color").add(c.getString(3));
            }
        } finally {
            c.close();
        }
        return cache;
    }

    private ArrayList<ScaleItem> scaleItems(String where) {
        ArrayList<ScaleItem> list = new ArrayList<>();
        // where is one of three fixed group conditions from the callers below.
        Cursor c = db().rawQuery("SELECT id, start, end, color, selected, editable FROM scales WHERE " + where
                + " ORDER BY nr", null);
        try {
            while (c.moveToNext()) {
                ScaleItem item = new ScaleItem();
                item.setKey(c.getString(0));
                item.setTitle(c.getString(1));
                item.setSubtitle(c.getString(2));
                // The summary joins start and end with an en dash.
                item.setSummary(c.getString(1) + " \u2013 " + c.getString(2));
                item.setColor(c.getString(3));
                item.setChecked(c.getInt(4) == 1);
                // editable marks the custom scales.
                item.setCustom(c.getInt(5) == 1);
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public ArrayList<ScaleItem> getStandardScales(int profile) {
        return scaleItems("standard = 1");
    }

    public ArrayList<ScaleItem> getExtraScales(int profile) {
        // The extra group: named scales outside the standard five.
        return scaleItems("standard = 0 AND editable = 0");
    }

    public ArrayList<ScaleItem> getEditableScales(int profile) {
        return scaleItems("editable = 1");
    }

    /** The misc scales (location, company, actions, factors, notes, events, periods, sleep, usage, photo). */
    public ArrayList<ScaleItem> getAllScales(int profile) {
        ArrayList<ScaleItem> list = new ArrayList<>();
        // Misc scales in nr order, selected or not.
        Cursor c = db().rawQuery("SELECT id, selected FROM scales_misc ORDER BY nr", null);
        try {
            while (c.moveToNext()) {
                ScaleItem item = new ScaleItem();
                item.setKey(c.getString(0));
                item.setTitle(c.getString(0));
                // Misc scales get a fixed color; their id doubles as title.
                item.setColor("#263238");
                item.setChecked(c.getInt(1) == 1);
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private void setSelected(String table, String where, int[] flags, String[] whereArgs) {
        // flags follow the rows of the group in nr order
        ArrayList<Integer> nrs = new ArrayList<>();
        // Row nrs of the group in nr order; flag i applies to the i-th row.
        Cursor c = db().rawQuery("SELECT nr FROM " + table + " WHERE " + where + " ORDER BY nr", whereArgs);
        try {
            while (c.moveToNext()) nrs.add(c.getInt(0));
        } finally {
            c.close();
        }
        // Stops at the shorter of flags and rows: surplus flags are ignored, and rows without a
        // flag keep their selection.
        for (int i = 0; i < flags.length && i < nrs.size(); i++) {
            db().execSQL("UPDATE " + table + " SET selected = ? WHERE nr = ?", new Object[]{flags[i] != 0 ? 1 : 0, nrs.get(i)});
        }
    }

    /** Selection flags per group (standard, extra, custom scales), keyed by the group titles. */
    public void updateSelectedScales(HashMap selections, int profile) {
        inTransaction(() -> {
            // Keys are the localized group titles, so the caller must use the same resource
            // strings.
            Object standard = selections.get(context.getString(R.string.scales_standard));
            Object extra = selections.get(context.getString(R.string.scales_extra));
            Object custom = selections.get(context.getString(R.string.scales_custom));
            // A missing group is left untouched.
            if (standard != null) setSelected("scales", "standard = 1", (int[]) standard, null);
            if (extra != null) setSelected("scales", "standard = 0 AND editable = 0", (int[]) extra, null);
            if (custom != null) setSelected("scales", "editable = 1", (int[]) custom, null);
        });
    }

    /**
     * Selection flags of the misc scales per group, keyed by the group titles: in standard surveys
     * (misc 1 to 8 and 11), in separate surveys (9, sleep), automatically (10, usage).
     */
    public void updateMiscScales(LinkedHashMap selections, int profile) {
        inTransaction(() -> {
            int[] standard = (int[]) selections.get(context.getString(R.string.in_standard_surveys));
            int[] separate = (int[]) selections.get(context.getString(R.string.in_separate_surveys));
            int[] auto = (int[]) selections.get(context.getString(R.string.automatically));
            if (standard != null) {
                for (int i = 0; i < standard.length; i++) {
                    // Positions 0 to 7 map to misc nr 1 to 8 and any later position to 11 (photo);
                    // nr 9 and 10 come from their own groups.
                    int nr = i < 8 ? i + 1 : 11;
                    db().execSQL("UPDATE scales_misc SET selected = ? WHERE nr = ?", new Object[]{standard[i] != 0 ? 1 : 0, nr});
                }
            }
            if (separate != null && separate.length > 0) {
                // Only the first flag of the separate and automatic groups is read.
                db().execSQL("UPDATE scales_misc SET selected = ? WHERE nr = 9", new Object[]{separate[0] != 0 ? 1 : 0});
            }
            if (auto != null && auto.length > 0) {
                db().execSQL("UPDATE scales_misc SET selected = ? WHERE nr = 10", new Object[]{auto[0] != 0 ? 1 : 0});
            }
        });
    }

    /** Switches the usage scale off (usage access was withdrawn). */
    public void clearMiscScaleSelection(int profile) {
        // nr 10 is the usage row.
        db().execSQL("UPDATE scales_misc SET selected = 0 WHERE nr = 10");
    }

    /** Deselects the scales that need PRO (the extra scales). */
    public void resetMiscScale(int profile) {
        // The extra scale ids come from an array resource; an empty array changes nothing.
        String[] ids = context.getResources().getStringArray(R.array.extra_scales_ids);
        if (ids.length == 0) return;
        // The ids are bound, one placeholder each.
        db().execSQL("UPDATE scales SET selected = 0 WHERE id IN " + in(ids.length), ids);
    }

    public boolean isSleepSelected(int profile) {
        // nr 9 is the sleep row.
        return exists("SELECT 1 FROM scales_misc WHERE nr = 9 AND selected = 1");
    }

    public boolean isUsageEnabled(int profile) {
        return exists("SELECT 1 FROM scales_misc WHERE nr = 10 AND selected = 1");
    }

    /** Labels and color of a custom scale; position counts the custom scales from 0. */
    public void updateScale(int position, String start, String end, String color, int profile) {
        // Custom scales start after the 30 named ones: position 0 is nr 31 (custom_01), position
        // 49 nr 80.
        db().execSQL("UPDATE scales SET start = ?, end = ?, color = ? WHERE nr = ?",
                new Object[]{start, end, color, SCALE_IDS.length + 1 + position});
    }

    /** The custom scale at position goes back to its empty labels and is deselected. */
    public void resetCustomScales(int position, int profile) {
        // The placeholder labels are the same resources onCreate stores.
        db().execSQL("UPDATE scales SET start = ?, end = ?, selected = 0 WHERE nr = ?",
                new Object[]{context.getString(R.string.custom_start), context.getString(R.string.custom_end),
                        SCALE_IDS.length + 1 + position});
    }

    /** Color of the scale at position in group (0 standard, 1 extra, 2 custom). */
    public void updateScaleColor(int group, int position, String color, int profile) {
        // Any group other than 0 and 1 is treated as custom.
        String where = group == 0 ? "standard = 1" : group == 1 ? "standard = 0 AND editable = 0" : "editable = 1";
        // OFFSET picks the position-th row of the group in nr order: group 1, position 0 is nr 6,
        // the first extra scale.
        db().execSQL("UPDATE scales SET color = ? WHERE nr = (SELECT nr FROM scales WHERE " + where
                + " ORDER BY nr LIMIT 1 OFFSET ?)", new Object[]{color, position});
    }

    // ---------------------------------------------------------------- sampling times

    /**
     * The schedule screen edits copies (time_clone, time_fixed_clone): rebuildTimeTables makes them
     * from the schedule in use, restoreTimeTables puts the edited copies in use.
     */
    public void rebuildTimeTables(int profile) {
        // Both copies are emptied and refilled in one transaction, so the editor never sees a
        // half-copied schedule.
        inTransaction(() -> {
            db().execSQL("DELETE FROM time_clone");
            // SELECT * relies on the clone tables having the same columns in the same order as the
            // originals, as createTables defines them.
            db().execSQL("INSERT INTO time_clone SELECT * FROM time");
            db().execSQL("DELETE FROM time_fixed_clone");
            db().execSQL("INSERT INTO time_fixed_clone SELECT * FROM time_fixed");
        });
    }

    public void restoreTimeTables(int profile) {
        inTransaction(() -> {
            // Same copy in the other direction: the edited clones replace the tables in use.
            db().execSQL("DELETE FROM time");
            db().execSQL("INSERT INTO time SELECT * FROM time_clone");
            db().execSQL("DELETE FROM time_fixed");
            db().execSQL("INSERT INTO time_fixed SELECT * FROM time_fixed_clone");
        });
        // The alarm side is refreshed from the tables in use; this runs even when the transaction
        // failed, which then rewrites the old schedule.
        saveScheduleToPreferences(profile);
    }

    /** The prompt probability of each 5-minute slot of the week (Monday 00:00 first), as edited. */
    public int[] loadTimeProbabilities(int profile) {
        // Slots without a row stay 0; slot numbers outside 0 to 2015 are skipped.
        int[] slots = new int[SLOTS];
        // Reads the copy under edit, not the schedule in use.
        Cursor c = db().rawQuery("SELECT slot, probability FROM time_clone", null);
        try {
            while (c.moveToNext()) {
                if (c.getInt(0) >= 0 && c.getInt(0) < SLOTS) slots[c.getInt(0)] = c.getInt(1);
            }
        } finally {
            c.close();
        }
        return slots;
    }

    /** Sets the slots first to last (inclusive) to probability 0. */
    public void resetTimeProbabilities(int first, int last, int profile) {
        // Inclusive bounds: first 0 and last 11 clear Monday's first hour.
        db().execSQL("UPDATE time_clone SET probability = 0 WHERE slot BETWEEN ? AND ?", new Object[]{first, last});
    }

    /** The slots left of a block go to 0, the slots of its new extent get the probability. */
    public void updateTimeProbabilities(List<Integer> removed, List<Integer> added, int probability, int profile) {
        inTransaction(() -> {
            for (Integer slot : removed) {
                db().execSQL("UPDATE time_clone SET probability = 0 WHERE slot = ?", new Object[]{slot});
            }
            for (Integer slot : added) {
                // INSERT OR REPLACE adds a missing slot row or overwrites its probability.
                db().execSQL("INSERT OR REPLACE INTO time_clone (slot, probability) VALUES (?, ?)",
                        new Object[]{slot, probability});
            }
        });
    }

    /** The fixed times being edited; each block's slot is its id. */
    public ArrayList<TimeBlock> getTimeFixed(int profile) {
        // The fixed times under edit, from the clone.
        return timeBlocks("time_fixed_clone");
    }

    private ArrayList<TimeBlock> timeBlocks(String table) {
        ArrayList<TimeBlock> list = new ArrayList<>();
        // Ordered by day, hour and minute; nr becomes the block's id.
        Cursor c = db().rawQuery("SELECT nr, day, hour, minute, random FROM " + table + " ORDER BY day, hour, minute", null);
        try {
            while (c.moveToNext()) {
                // TimeBlock(day, hour, minute, random option, id).
                list.add(new TimeBlock(c.getInt(1), c.getInt(2), c.getInt(3),
                        FixedRandomOption.fromInteger(c.getInt(4)), c.getInt(0)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Stores a fixed time on each of the days; an id replaces that block. */
    public void saveTimeFixed(Integer id, ArrayList<Integer> days, int hour, int minute, int randomMinutes, int profile) {
        inTransaction(() -> {
            // An edit deletes the old block and inserts one row per day, so the edited block gets
            // new ids.
            if (id != null) db().execSQL("DELETE FROM time_fixed_clone WHERE nr = ?", new Object[]{id});
            for (Integer day : days) {
                db().execSQL("INSERT INTO time_fixed_clone (day, hour, minute, random) VALUES (?, ?, ?, ?)",
                        new Object[]{day, hour, minute, randomMinutes});
            }
        });
    }

    public void deleteTimeFixedClone(int id, int profile) {
        db().execSQL("DELETE FROM time_fixed_clone WHERE nr = ?", new Object[]{id});
    }

    public void deleteTimeFixedCloneForDay(int day, int profile) {
        db().execSQL("DELETE FROM time_fixed_clone WHERE day = ?", new Object[]{day});
    }

    public void clearTimeFixedClone(int profile) {
        db().execSQL("DELETE FROM time_fixed_clone");
    }

    /**
     * Writes the schedule in use where the alarm receivers read it: one "t" + slot key per slot
     * with its probability and the fixed times as JSON under CONST_ARG_TIMES_FIXED.
     */
    public void saveScheduleToPreferences(int profile) {
        // The app's named preference file, opened private.
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
        // Reads the schedule in use (time), not the clone; keys run "t0" to "t2015".
        Cursor c = db().rawQuery("SELECT slot, probability FROM time", null);
        try {
            while (c.moveToNext()) editor.putInt("t" + c.getInt(0), c.getInt(1));
        } finally {
            c.close();
        }
        // Fixed times from time_fixed serialised with Gson, so whoever reads them must parse the
        // same TimeBlock shape.
        editor.putString("CONST_ARG_TIMES_FIXED", new Gson().toJson(timeBlocks("time_fixed")));
        // apply updates the in-memory preferences at once and writes the file in the background.
        editor.apply();
    }

    /** Sampling was switched on or off: the alarms read the schedule in use afresh. */
    public void updateSamplingState(int profile) {
        saveScheduleToPreferences(profile);
    }

    /** Runs SQL statements that were queued (AppUtils.appendSql) when they could not run. */
    public void execStatements(String[] statements) {
        for (String sql : statements) {
            // Blank or null entries are skipped. Each statement runs on its own, without a
            // transaction, so a failing one throws and the later ones do not run.
            if (sql != null && !sql.trim().isEmpty()) db().execSQL(sql);
        }
    }

    public void vacuumDatabase() {
        // VACUUM rebuilds the file and cannot run inside a transaction.
        db().execSQL("VACUUM");
    }

    public void analyzeDatabase() {
        // ANALYZE refreshes the statistics the query planner uses.
        db().execSQL("ANALYZE");
    }

    @Override
    public synchronized void close() {
        // After closing, the open field still refers to the closed database; db() reopens because
        // it tests isOpen.
        super.close();
    }

    // ---------------------------------------------------------------- log

    /** One survey with everything recorded for it, or null when there is none. */
    public InsightsData loadEntry(long timestamp, int profile) {
        // timestamp is the survey's yyyyMMddHHmmss key.
        Cursor c = db().rawQuery("SELECT * FROM survey WHERE timestamp = ?", args(timestamp));
        try {
            if (!c.moveToFirst()) return null;
            LocationItem location = null;
            // The location is read through its view so usage and recent are filled; a location
            // removed since leaves null.
            if (!c.isNull(c.getColumnIndex("location"))) {
                List<LocationItem> l = locations("SELECT * FROM location_mostrescent WHERE nr = ?",
                        args(integer(c, "location")));
                if (!l.isEmpty()) location = l.get(0);
            }
            // Actions are looked up by id through action(); NULL columns give null.
            Action primary = c.isNull(c.getColumnIndex("action1")) ? null : action(integer(c, "action1"));
            Action secondary = c.isNull(c.getColumnIndex("action2")) ? null : action(integer(c, "action2"));
            // Company with each person's rank from survey_person.
            List<Person> persons = persons("SELECT p.*, sp.rank FROM survey_person sp "
                    + "JOIN person p ON p.nr = sp.person WHERE sp.timestamp = ?", args(timestamp));
            List<Factor> factors = factors("SELECT f.* FROM survey_factor sf JOIN factor f ON f.nr = sf.factor "
                    + "WHERE sf.timestamp = ?", args(timestamp));
            ArrayList<Scale> scales = new ArrayList<>();
            // All scales are walked so the survey's answered columns can be read by their id.
            Cursor s = db().rawQuery("SELECT nr, id, start, end, color FROM scales ORDER BY nr", null);
            try {
                while (s.moveToNext()) {
                    // Reads the survey column named by the scale id; -1 (unanswered) and NULL are
                    // skipped on the next step.
                    int value = integer(c, s.getString(1));
                    if (c.isNull(c.getColumnIndex(s.getString(1))) || value < 0) continue;
                    Scale scale = new Scale(s.getString(1), s.getString(2), s.getString(3), s.getString(4));
                    scale.setScaleId(s.getInt(0));
                    scale.setValue(value);
                    scales.add(scale);
                }
            } finally {
                s.close();
            }
            int photo = c.getColumnIndex("photo");
            // The full photo blob may be null; the thumbnail is not loaded here.
            return new InsightsData(location, primary, secondary, persons, factors, str(c, "notes"), scales,
                    c.isNull(photo) ? null : c.getBlob(photo), timestamp);
        } finally {
            c.close();
        }
    }

    /** As loadEntry, for the survey dialogs, which know the survey by its time in epoch seconds. */
    public InsightsData loadSurveyEntry(long timestamp, int profile) {
        // Epoch seconds are turned back into the yyyyMMddHHmmss key.
        return loadEntry(AppUtils.epochSecondsToDateTime(timestamp), profile);
    }

    private Action action(int id) {
        // Through the view, so usage and recent are filled; null for a missing id.
        List<Action> list = actions("SELECT * FROM action_mostrescent WHERE nr = ?", args(id));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The surveys in the range (yyyyMMddHHmmss bounds) that were finished or hold answers, newest
     * first, with their photo thumbnails.
     */
    public ArrayList getSurveyThumbnails(app.range.TimeRange range, int profile) {
        ArrayList<ImageRecord> list = new ArrayList<>();
        // Finished surveys and unfinished ones holding answers; the range bounds are bound as
        // yyyyMMddHHmmss numbers.
        Cursor c = db().rawQuery("SELECT timestamp, thumbnail FROM survey WHERE timestamp BETWEEN ? AND ? "
                + "AND (finished = 1 OR " + anyAnswer() + ") ORDER BY timestamp DESC", args(range.getStart(), range.getEnd()));
        try {
            while (c.moveToNext()) {
                ImageRecord record = new ImageRecord(c.getLong(0));
                // Surveys without a photo keep an empty record.
                if (!c.isNull(1)) record.setData(c.getBlob(1));
                list.add(record);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The notes of the surveys between two times (epoch seconds), newest first. */
    public ArrayList getNotesBetween(long startSeconds, long endSeconds, int profile) {
        ArrayList<notes.NoteEntry> list = new ArrayList<>();
        // Empty strings are excluded as well as NULL.
        Cursor c = db().rawQuery("SELECT timestamp, notes FROM survey WHERE timestamp BETWEEN ? AND ? "
                + "AND notes IS NOT NULL AND notes != '' ORDER BY timestamp DESC",
                args(AppUtils.epochSecondsToDateTime(startSeconds), AppUtils.epochSecondsToDateTime(endSeconds)));
        try {
            while (c.moveToNext()) {
                // Each entry carries the key and its epoch seconds.
                list.add(new notes.NoteEntry(c.getLong(0), c.getString(1), AppUtils.dateTimeToEpochSeconds(c.getLong(0))));
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---------------------------------------------------------------- sleep

    private static final String ISO = "yyyy-MM-dd";

    static String isoDate(Date date) {
        // A new formatter per call, as SimpleDateFormat is not thread-safe; Locale.US keeps ASCII
        // digits in the stored ISO date.
        return new java.text.SimpleDateFormat(ISO, java.util.Locale.US).format(date);
    }

    private static Date parseIso(String iso) {
        try {
            // Returns null for text that does not parse.
            return new java.text.SimpleDateFormat(ISO, java.util.Locale.US).parse(iso);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    private static Date nextDay(Date date) {
        // Adding a calendar day keeps the local time of day across daylight-saving changes.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, 1);
        return cal.getTime();
    }

    private static java.sql.Time time(String hhmm) {
        // Time.valueOf needs HH:mm:ss; stored HH:mm texts get ":00", so "23:15" becomes 23:15:00.
        return java.sql.Time.valueOf(hhmm.length() == 5 ? hhmm + ":00" : hhmm);
    }

    List<SleepEntry> sleeps(String where, String[] a) {
        ArrayList<SleepEntry> list = new ArrayList<>();
        // where is appended as given: a WHERE, an ORDER BY or nothing.
        Cursor c = db().rawQuery("SELECT * FROM sleep " + where, a);
        try {
            while (c.moveToNext()) {
                // The last argument false marks a stored night rather than a proposal.
                list.add(new SleepEntry(parseIso(str(c, "date")), time(str(c, "bed")), time(str(c, "start")),
                        time(str(c, "end")), integer(c, "quality"), integer(c, "interrupts"),
                        integer(c, "interrupt_minutes"), false));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * The sleep stored for the wake-up date, or a new entry for it with the times of the latest
     * night (or 23:00, 23:15, 07:00 when none is stored).
     */
    private SleepEntry sleepOrProposal(Date wakeDate) {
        // Nights are stored under the wake-up date.
        List<SleepEntry> stored = sleeps("WHERE date = ?", args(isoDate(wakeDate)));
        if (!stored.isEmpty()) return stored.get(0);
        // The latest night by date; ISO dates sort as text.
        List<SleepEntry> latest = sleeps("ORDER BY date DESC LIMIT 1", null);
        if (!latest.isEmpty()) {
            SleepEntry l = latest.get(0);
            // A proposal keeps the latest night's times and quality, with no interruptions; true
            // marks it as a proposal.
            return new SleepEntry(wakeDate, l.getBedTime(), l.getSleepTime(), l.getWakeTime(), l.getQuality(),
                    0, 0, true);
        }
        // Defaults with quality 50 when nothing is stored.
        return new SleepEntry(wakeDate, time("23:00"), time("23:15"), time("07:00"), 50, 0, 0, true);
    }

    /** A proposal for last night, from the latest night stored. */
    public SleepEntry getLatestSleep(int profile) {
        // Today is the wake-up day of last night.
        return sleepOrProposal(new Date());
    }

    /** The night logged for date, its wake-up day (Home's "last night"). */
    public SleepEntry getSleepForDate(Date date, int profile) {
        return sleepOrProposal(date);
    }

    public SleepEntry getSleepRecord(Date date, int profile) {
        // date is the evening; that night is stored under the next day.
        return sleepOrProposal(nextDay(date));
    }

    /** Whether the night ending on the day of timestamp (yyyyMMddHHmmss) is stored. */
    public boolean hasSleepOnDate(long timestamp, int profile) {
        // The timestamp's day as yyyy-MM-dd.
        return exists("SELECT 1 FROM sleep WHERE date = ?", isoDate(toDate(timestamp)));
    }

    public void insertSleep(long timestamp, String date, int weekday, String bed, String start, String end,
                            int interrupts, int interruptMinutes, int quality, int profile) {
        ContentValues v = new ContentValues();
        v.put("timestamp", timestamp);
        v.put("date", date);
        v.put("weekday", weekday);
        v.put("bed", bed);
        v.put("start", start);
        v.put("end", end);
        v.put("interrupts", interrupts);
        v.put("interrupt_minutes", interruptMinutes);
        v.put("quality", quality);
        // CONFLICT_REPLACE on the date key: saving a night for a date already stored replaces it.
        db().insertWithOnConflict("sleep", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateSleep(String date, String bed, String start, String end, int interrupts,
                            int interruptMinutes, int quality, int profile) {
        // Matched by date; with no stored night nothing changes.
        db().execSQL("UPDATE sleep SET bed = ?, start = ?, end = ?, interrupts = ?, interrupt_minutes = ?, "
                + "quality = ? WHERE date = ?", new Object[]{bed, start, end, interrupts, interruptMinutes, quality, date});
    }

    /** The nights whose wake-up day lies between two times (yyyyMMddHHmmss), oldest first. */
    public ArrayList getSleepEntries(long start, long end, int profile) {
        // ISO dates compare as text in date order, so BETWEEN works on them; the bounds are the
        // days of the two timestamps, inclusive.
        return new ArrayList<>(sleeps("WHERE date BETWEEN ? AND ? ORDER BY date",
                args(isoDate(toDate(start)), isoDate(toDate(end)))));
    }

    public ArrayList getSleepRecords(long start, long end, int profile) {
        return getSleepEntries(start, end, profile);
    }

    /**
     * One row per night whose evening lies in the range (yyyyMMddHHmmss bounds), newest first;
     * nights not stored stay empty. Nights are stored under their wake-up day.
     */
    public ArrayList getSleepTimeline(app.range.TimeRange range) {
        ArrayList<app.log.SleepLogFragment.SleepItem> items = new ArrayList<>();
        HashMap<String, SleepEntry> stored = new HashMap<>();
        // All nights are loaded once into a map keyed by their date text.
        for (SleepEntry e : sleeps("", null)) stored.put(isoDate(e.getDate()), e);
        Calendar day = Calendar.getInstance();
        // The evening of the range's last day belongs to the night stored under the next day, so
        // the walk starts there.
        day.setTime(nextDay(toDate(range.getEnd())));
        Date first = nextDay(toDate(range.getStart()));
        // Walks back one day at a time down to the night that began on the first day; comparing
        // ISO texts works since they sort by date.
        while (isoDate(day.getTime()).compareTo(isoDate(first)) >= 0) {
            SleepEntry e = stored.get(isoDate(day.getTime()));
            if (e != null) {
                // Duration text as h:mm: 445 minutes gives 7:25.
                long minutes = sleepMinutes(e);
                items.add(new app.log.SleepLogFragment.SleepItem(context, e,
                        String.format(java.util.Locale.US, "%d:%02d", minutes / 60, minutes % 60)));
            } else {
                // Days without a stored night still get a row, built from the date only.
                items.add(new app.log.SleepLogFragment.SleepItem(context, day.getTime()));
            }
            day.add(Calendar.DATE, -1);
        }
        return items;
    }

    // ---------------------------------------------------------------- usage

    /** Total app use per day (yyyy-MM-dd) between two times (epoch seconds), newest first. */
    public ArrayList getDailyUsage(long startSeconds, long endSeconds, int profile) {
        ArrayList<DailyUsage2> list = new ArrayList<>();
        // Epoch seconds to local yyyy-MM-dd day texts.
        String from = isoDate(new Date(startSeconds * 1000L));
        String to = isoDate(new Date(endSeconds * 1000L));
        // Total per day, newest first; days without rows are absent.
        Cursor c = db().rawQuery("SELECT day, SUM(duration) FROM usage WHERE day BETWEEN ? AND ? GROUP BY day "
                + "ORDER BY day DESC", args(from, to));
        try {
            while (c.moveToNext()) list.add(new DailyUsage2(c.getString(0), c.getLong(1)));
        } finally {
            c.close();
        }
        return list;
    }

    /** The apps used on a day (yyyy-MM-dd), longest first, with the measured period. */
    public DailyUsage getUsageByDate(String day, int profile) {
        ArrayList<UsageEntry> apps = new ArrayList<>();
        // Grouped by package and name, so a package stored under two names gives two entries.
        Cursor c = db().rawQuery("SELECT name, SUM(duration) FROM usage WHERE day = ? GROUP BY package, name "
                + "ORDER BY SUM(duration) DESC", args(day));
        try {
            while (c.moveToNext()) {
                UsageEntry entry = new UsageEntry();
                entry.setName(c.getString(0));
                entry.setValueMillis(c.getLong(1));
                apps.add(entry);
            }
        } finally {
            c.close();
        }
        // MIN(start) defaults to -1 so a day without rows gives a null start; MAX(end) defaults to
        // 0.
        long start = queryLong("SELECT MIN(start) FROM usage WHERE day = ?", args(day), -1);
        long end = queryLong("SELECT MAX(end) FROM usage WHERE day = ?", args(day), 0);
        return new DailyUsage(day, apps, start < 0 ? null : start, end);
    }

    public void clearUsageData(int profile) {
        db().execSQL("DELETE FROM usage");
    }

    // ---------------------------------------------------------------- start tabs and insights

    /** The selected scales in order, each with "label", "start", "end", "color", "average" and "count". */
    public LinkedHashMap getScaleAverages(int profile) {
        LinkedHashMap<String, HashMap> map = new LinkedHashMap<>();
        Cursor c = db().rawQuery("SELECT id, start, end, color FROM scales WHERE selected = 1 ORDER BY nr", null);
        try {
            while (c.moveToNext()) {
                String id = c.getString(0);
                HashMap<String, Object> info = new HashMap<>();
                info.put("label", c.getString(1) + " \u2013 " + c.getString(2));
                info.put("start", c.getString(1));
                info.put("end", c.getString(2));
                info.put("color", c.getString(3));
                // Averages over every survey row with an answer, finished or not; the id comes
                // from the scales table.
                Cursor a = db().rawQuery("SELECT AVG(" + id + "), COUNT(*) FROM survey WHERE " + id + " >= 0", null);
                try {
                    a.moveToFirst();
                    // AVG is NULL without answers and stays null here; count is then 0.
                    info.put("average", a.isNull(0) ? null : a.getDouble(0));
                    info.put("count", a.getInt(1));
                } finally {
                    a.close();
                }
                map.put(id, info);
            }
        } finally {
            c.close();
        }
        return map;
    }

    /** yyyyMMddHHmmss of the start of the day "days" days ago. */
    static long daysAgo(int days) {
        // Midnight of the day that many days back: days 0 is the start of today.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -days);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // Back to yyyyMMddHHmmss, ending in 000000.
        return AppUtils.dateToLong(cal.getTime());
    }

    /**
     * The answers to one scale over the last days: the answer times (minutes since 1970,
     * increasing) and their values, and the number of days.
     */
    public ReportSummary loadAlarmSeries(String scaleId, int days, int profile) {
        ArrayList<Double> times = new ArrayList<>();
        ArrayList<Double> values = new ArrayList<>();
        // An unknown scale id gives empty lists instead of a query.
        if (isScaleColumn(scaleId)) {
            Cursor c = db().rawQuery("SELECT timestamp, " + scaleId + " FROM survey WHERE " + scaleId
                    + " >= 0 AND timestamp >= ? ORDER BY timestamp", args(daysAgo(days)));
            try {
                while (c.moveToNext()) {
                    // Epoch minutes as doubles, increasing with the timestamp.
                    times.add(AppUtils.dateTimeToEpochSeconds(c.getLong(0)) / 60.0);
                    values.add((double) c.getInt(1));
                }
            } finally {
                c.close();
            }
        }
        ReportSummary summary = new ReportSummary(scaleId, times, values);
        summary.setDays(days);
        return summary;
    }

    private HashMap<Object, String> names(String sql) {
        HashMap<Object, String> map = new HashMap<>();
        Cursor c = db().rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                // Integer keys for the nr columns, text keys for the usage packages, so lookups
                // must use the matching type.
                map.put(c.getType(0) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getInt(0) : c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        return map;
    }

    /** Names by id of the locations, actions, periods and factors, and of the used apps by package. */
    public HistogramSet loadLabels(int profile) {
        // For a package stored with two names, the name read last wins in the map.
        return new HistogramSet(names("SELECT nr, label FROM location"), names("SELECT nr, label FROM action"),
                names("SELECT nr, name FROM period"), names("SELECT nr, label FROM factor"),
                names("SELECT DISTINCT package, name FROM usage"));
    }

    /** Minutes asleep: from falling asleep to waking, less the time awake in between. */
    static long sleepMinutes(SleepEntry e) {
        // The Time values share one date, so a night past midnight gives a negative difference;
        // adding 1440 and taking the remainder wraps it. Example: asleep 23:15, awake 07:00: −975
        // + 1440 = 465 minutes, less 20 interrupted gives 445.
        return ((e.getWakeTime().getTime() - e.getSleepTime().getTime()) / 60000 + 24 * 60) % (24 * 60)
                - e.getInterruptDuration();
    }


    // ---------------------------------------------------------------- export

    /** Documents/<app folder>, where exports are written. */
    private File exportFolder() {
        // Public Documents folder plus the folder name from resources.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                context.getString(R.string.app_name_folder));
        // The result of mkdirs is not checked; a missing folder shows up later as a write failure.
        folder.mkdirs();
        return folder;
    }

    private static String stamp() {
        // Local time to the second, so two exports in the same second share a name.
        return new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(new Date());
    }

    private static String csvField(String value) {
        // null becomes an empty field.
        if (value == null) return "";
        // Fields with a comma, quote or line break are quoted and inner quotes doubled: a"b
        // becomes "a""b".
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /** Writes the query result as CSV (header with the column names, one line per row); returns the path or "". */
    private String writeCsv(String name, String sql) {
        File file = new File(exportFolder(), name + "_" + stamp() + ".csv");
        Cursor c = db().rawQuery(sql, null);
        // UTF-8 writer closed by try-with-resources; the cursor is closed in finally.
        try (java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file),
                java.nio.charset.StandardCharsets.UTF_8)) {
            String[] cols = c.getColumnNames();
            StringBuilder line = new StringBuilder();
            // Header line of the column names, escaped like the data.
            for (int i = 0; i < cols.length; i++) line.append(i == 0 ? "" : ",").append(csvField(cols[i]));
            out.write(line.append("\r\n").toString());
            while (c.moveToNext()) {
                line.setLength(0);
                // getString turns numbers into text; NULL becomes an empty field through csvField.
                // Lines end in CRLF.
                for (int i = 0; i < cols.length; i++) line.append(i == 0 ? "" : ",").append(csvField(c.getString(i)));
                out.write(line.append("\r\n").toString());
            }
            return file.getPath();
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            c.close();
        }
    }

    /** The surveys with the names of their location and actions and their company and factors. */
    public String exportCsv(int profile) {
        // Ids are replaced by names through the joins; company, factors and events are each joined
        // into one field with "; ".
        StringBuilder cols = new StringBuilder("s.timestamp, s.date, s.time, s.weekday, s.type, s.prompt, s.intensity, "
                + "s.backdated, s.finished, s.end_date, s.end_time, s.delayed, s.dismissed, "
                + "l.label AS location, s.latitude, s.longitude, s.location_text, a1.label AS action1, "
                + "s.action1_text, a2.label AS action2, s.action2_text, s.notes, "
                + "(SELECT GROUP_CONCAT(p.name, '; ') FROM survey_person sp JOIN person p ON p.nr = sp.person "
                + "WHERE sp.timestamp = s.timestamp) AS persons, "
                + "(SELECT GROUP_CONCAT(f.label, '; ') FROM survey_factor sf JOIN factor f ON f.nr = sf.factor "
                + "WHERE sf.timestamp = s.timestamp) AS factors, "
                + "(SELECT GROUP_CONCAT(e.label, '; ') FROM event_time et JOIN event e ON e.nr = et.event "
                + "WHERE et.timestamp = s.timestamp) AS events");
        // CASE without ELSE gives NULL for -1, so unanswered scales export as empty fields.
        for (String id : allScaleIds()) cols.append(", CASE WHEN s.").append(id).append(" >= 0 THEN s.").append(id)
                .append(" END AS ").append(id);
        // LEFT JOINs keep surveys without a location or action.
        return writeCsv("surveys", "SELECT " + cols + " FROM survey s LEFT JOIN location l ON l.nr = s.location "
                + "LEFT JOIN action a1 ON a1.nr = s.action1 LEFT JOIN action a2 ON a2.nr = s.action2 ORDER BY s.timestamp");
    }

    public String exportEventsToCsv(int profile) {
        return writeCsv("events", "SELECT et.timestamp, e.label AS event, e.icon, e.color FROM event_time et "
                + "JOIN event e ON e.nr = et.event ORDER BY et.timestamp");
    }

    public String exportPeriods(int profile) {
        // Episode start and end stay epoch seconds in the export.
        return writeCsv("periods", "SELECT p.name AS period, p.icon, p.color, e.start, e.end FROM episode e "
                + "JOIN period p ON p.nr = e.period ORDER BY p.name, e.start");
    }

    public String exportSleep(int profile) {
        return writeCsv("sleep", "SELECT date, weekday, bed, start, end, interrupts, interrupt_minutes, quality "
                + "FROM sleep ORDER BY date");
    }

    public String exportUsageCsv(int profile) {
        return writeCsv("usage", "SELECT day, package, name, duration, start, end FROM usage ORDER BY day, package");
    }

    /** Copies the database into file, encrypted with key ("" for a plain file); returns the path or "". */
    private String exportTo(File file, String key) {
        // An older file of the same name is removed first.
        file.delete();
        SQLiteDatabase db = db();
        try {
            // ATTACH with KEY creates the target encrypted with that key; an empty key gives a
            // plain file.
            db.execSQL("ATTACH DATABASE ? AS export KEY ?", new Object[]{file.getPath(), key});
            try {
                // sqlcipher_export copies schema and data of the main database into the attached
                // one.
                db.rawExecSQL("SELECT sqlcipher_export('export')");
                // The version is written into the backup so a later import can tell which schema
                // it holds.
                db.rawExecSQL("PRAGMA export.user_version = " + DATABASE_VERSION);
            } finally {
                // Detach always, so a failed export does not leave the file attached.
                db.rawExecSQL("DETACH DATABASE export");
            }
            return file.getPath();
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A partial file is removed on failure.
            file.delete();
            return "";
        }
    }

    /** A backup the import reads without a password. */
    public String exportPlainDb() {
        // Empty key: the backup is written unencrypted.
        return exportTo(new File(exportFolder(), "cyvatix_" + stamp() + ".db"), "");
    }

    /** A backup encrypted with the user's password. */
    public String exportEncryptedDb(String password) {
        return exportTo(new File(exportFolder(), "cyvatix_" + stamp() + ".db"), password);
    }

    /** The automatic backup, replaced on every run. */
    public void exportEncrypted(String password) {
        // Fixed file name, so each run replaces the last backup.
        exportTo(new File(exportFolder(), "cyvatix_auto_backup.db"), password);
    }

    /** The misc scales a ranking can group by (location, company, actions, factors, events, periods), id to name. */
    public LinkedHashMap getSelectedMiscScales(int profile) {
        // Names indexed by nr − 1; index 5 (notes) is 0 and never read, since the query skips nr
        // 6.
        int[] names = {R.string.scale_misc_01_location_name, R.string.scale_misc_02_company_name,
                R.string.scale_misc_03_action_primary_name, R.string.scale_misc_04_action_secondary_name,
                R.string.scale_misc_05_factors_name, 0, R.string.scale_misc_07_events_name,
                R.string.scale_misc_08_periods_name};
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Only misc 1 to 8 without notes, the kinds a ranking can group by.
        Cursor c = db().rawQuery("SELECT nr, id FROM scales_misc WHERE selected = 1 AND nr <= 8 AND nr != 6 ORDER BY nr", null);
        try {
            while (c.moveToNext()) map.put(c.getString(1), context.getString(names[c.getInt(0) - 1]));
        } finally {
            c.close();
        }
        return map;
    }


    /** The ISO weeks with finished surveys: week-based year (newest first) to its weeks (newest first). */
    public LinkedHashMap loadWeeklyGroups(int profile) {
        LinkedHashMap<Integer, ArrayList<Integer>> groups = new LinkedHashMap<>();
        // ISO weeks: Monday first and at least four days in the first week.
        java.util.GregorianCalendar cal = new java.util.GregorianCalendar();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setMinimalDaysInFirstWeek(4);
        // timestamp / 1000000 drops the time, leaving yyyyMMdd; DISTINCT gives one row per day,
        // newest first.
        Cursor c = db().rawQuery("SELECT DISTINCT timestamp / 1000000 FROM survey WHERE finished = 1 ORDER BY 1 DESC", null);
        try {
            while (c.moveToNext()) {
                // Multiplying back gives the day's midnight as yyyyMMddHHmmss.
                cal.setTime(toDate(c.getLong(0) * 1000000));
                // getWeekYear is the week-based year, so the first days of January can belong to
                // the previous year's last week.
                int year = cal.getWeekYear();
                int week = cal.get(Calendar.WEEK_OF_YEAR);
                if (!groups.containsKey(year)) groups.put(year, new ArrayList<>());
                // Days arrive newest first, so years and weeks keep that order; the contains check
                // keeps each week once.
                if (!groups.get(year).contains(week)) groups.get(year).add(week);
            }
        } finally {
            c.close();
        }
        return groups;
    }




    /** The selected scales in order, each with its "label" and "color". */
    public LinkedHashMap<String, HashMap<String, String>> getScaleParameters(int profile) {
        LinkedHashMap<String, HashMap<String, String>> map = new LinkedHashMap<>();
        Cursor c = db().rawQuery("SELECT id, start, end, color FROM scales WHERE selected = 1 ORDER BY nr", null);
        try {
            while (c.moveToNext()) {
                HashMap<String, String> info = new HashMap<>();
                // Label joins start and end with an en dash, as getScaleAverages does.
                info.put("label", c.getString(1) + " \u2013 " + c.getString(2));
                info.put("color", c.getString(3));
                map.put(c.getString(0), info);
            }
        } finally {
            c.close();
        }
        return map;
    }

    /** Whether surveys (in the range, when given) recorded a location, company, primary and secondary action. */
    private HashMap<String, Boolean> surveySummary(String where, String[] a) {
        String[] misc = miscScaleIds();
        HashMap<String, Boolean> map = new HashMap<>();
        // misc[0] to misc[3] are location, company, primary and secondary action.
        map.put(misc[0], exists("SELECT 1 FROM survey WHERE location IS NOT NULL" + where, a));
        // WHERE 1 lets the optional range clause start with AND, as in the other queries.
        map.put(misc[1], exists("SELECT 1 FROM survey_person sp JOIN survey ON survey.timestamp = sp.timestamp "
                + "WHERE 1" + where, a));
        map.put(misc[2], exists("SELECT 1 FROM survey WHERE action1 IS NOT NULL" + where, a));
        map.put(misc[3], exists("SELECT 1 FROM survey WHERE action2 IS NOT NULL" + where, a));
        return map;
    }

    public HashMap getSurveySummary(int profile) {
        // Empty arguments, as the where text then has no placeholders.
        return surveySummary("", new String[0]);
    }

    public HashMap getSurveySummaryForRange(Date start, Date end, int profile) {
        // Date bounds become yyyyMMddHHmmss.
        return surveySummary(" AND survey.timestamp BETWEEN ? AND ?",
                args(AppUtils.dateToLong(start), AppUtils.dateToLong(end)));
    }

    private ArrayList<Integer> ids(String sql) {
        ArrayList<Integer> list = new ArrayList<>();
        Cursor c = db().rawQuery(sql, null);
        try {
            while (c.moveToNext()) list.add(c.getInt(0));
        } finally {
            c.close();
        }
        return list;
    }

    /** The ids of all "locations", "persons" and "actions". */
    public HashMap getIdLists(int profile) {
        HashMap<String, ArrayList<Integer>> map = new HashMap<>();
        // Ids of every row, archived or not, in nr order.
        map.put("locations", ids("SELECT nr FROM location ORDER BY nr"));
        map.put("persons", ids("SELECT nr FROM person ORDER BY nr"));
        map.put("actions", ids("SELECT nr FROM action ORDER BY nr"));
        return map;
    }

    /**
     * The answers to a scale between two dates as "times" (minutes since 1970) and "values", only
     * from surveys whose location, company or actions are among the given ids where restricted.
     */
    public HashMap querySurveyValues(String scaleId, ArrayList locations, ArrayList persons, ArrayList actions1,
                                     ArrayList actions2, boolean byLocation, boolean byPerson, boolean byAction1,
                                     boolean byAction2, Date start, Date end, int profile) {
        // An unknown scale id gives null, not empty lists.
        if (!isScaleColumn(scaleId)) return null;
        StringBuilder sql = new StringBuilder("SELECT timestamp, " + scaleId + " FROM survey WHERE " + scaleId
                + " >= 0 AND timestamp BETWEEN ? AND ?");
        // The argument list grows with each restriction, in the same order as the placeholders
        // appended.
        ArrayList<String> a = new ArrayList<>(Arrays.asList(args(AppUtils.dateToLong(start), AppUtils.dateToLong(end))));
        if (byLocation) {
            // An empty id list gives IN (), which matches no survey.
            sql.append(" AND location IN ").append(in(locations.size()));
            a.addAll(Arrays.asList(idArgs(locations)));
        }
        if (byPerson) {
            // Surveys with any of the given persons in their company.
            sql.append(" AND timestamp IN (SELECT timestamp FROM survey_person WHERE person IN ").append(in(persons.size())).append(")");
            a.addAll(Arrays.asList(idArgs(persons)));
        }
        if (byAction1) {
            sql.append(" AND action1 IN ").append(in(actions1.size()));
            a.addAll(Arrays.asList(idArgs(actions1)));
        }
        if (byAction2) {
            sql.append(" AND action2 IN ").append(in(actions2.size()));
            a.addAll(Arrays.asList(idArgs(actions2)));
        }
        ArrayList<Integer> times = new ArrayList<>();
        ArrayList<Integer> values = new ArrayList<>();
        Cursor c = db().rawQuery(sql.append(" ORDER BY timestamp").toString(), a.toArray(new String[0]));
        try {
            while (c.moveToNext()) {
                // Epoch minutes as int.
                times.add((int) (AppUtils.dateTimeToEpochSeconds(c.getLong(0)) / 60));
                values.add(c.getInt(1));
            }
        } finally {
            c.close();
        }
        HashMap<String, List<Integer>> result = new HashMap<>();
        result.put("times", times);
        result.put("values", values);
        return result;
    }

    /** The selected scales as (id, label, color). */
    public ArrayList loadScaleSelections(int profile) {
        ArrayList<ScaleSelection> list = new ArrayList<>();
        for (Map.Entry<String, HashMap<String, String>> e : getScaleParameters(profile).entrySet()) {
            list.add(new ScaleSelection(e.getKey(), e.getValue().get("label"), e.getValue().get("color")));
        }
        return list;
    }

    /** The selected scales answered between two times (epoch seconds), as (id, label, color). */
    public ArrayList loadScalesWithData(long startSeconds, Long endSeconds, int profile) {
        ArrayList<ScaleSelection> list = new ArrayList<>();
        for (Object o : loadScaleSelections(profile)) {
            ScaleSelection scale = (ScaleSelection) o;
            // The keys come from the scales table through getScaleParameters; one query per
            // selected scale.
            if (exists("SELECT 1 FROM survey WHERE " + scale.getKey() + " >= 0 AND timestamp BETWEEN ? AND ?",
                    args(AppUtils.epochSecondsToDateTime(startSeconds), AppUtils.epochSecondsToDateTime(endSeconds)))) {
                list.add(scale);
            }
        }
        return list;
    }

    /** A survey answer with what was recorded with it, for the predictor statistics. */
    private static class Answer {
        /**
         * Survey key, yyyyMMddHHmmss.
         */
        long timestamp;
        double value;
        /**
         * NULL choices stay null and get no indicator.
         */
        Integer location, action1, action2;
        int weekday;
        /**
         * Filled in the second pass of answers().
         */
        ArrayList<Integer> factors = new ArrayList<>();
        ArrayList<Integer> periods = new ArrayList<>();
    }

    private ArrayList<Answer> answers(String scaleId, int days) {
        ArrayList<Answer> list = new ArrayList<>();
        // An unknown scale id gives an empty list.
        if (!isScaleColumn(scaleId)) return list;
        // Answers since the start of the day that many days back, oldest first.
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
        // Second pass: two queries per answer, one for factors and one for periods.
        for (Answer a : list) {
            // factor >= 0 leaves out -1, which saveSurveyFactors allows for "none".
            Cursor f = db().rawQuery("SELECT factor FROM survey_factor WHERE timestamp = ? AND factor >= 0", args(a.timestamp));
            try {
                while (f.moveToNext()) a.factors.add(f.getInt(0));
            } finally {
                f.close();
            }
            // Periods with an episode covering the answer's moment, compared in epoch seconds; a
            // running episode (end NULL) covers any later time.
            Cursor p = db().rawQuery("SELECT DISTINCT period FROM episode WHERE start <= ? AND (end IS NULL OR end >= ?)",
                    args(seconds(a.timestamp), seconds(a.timestamp)));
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
        // First pass collects every id seen; null ids (no location or action) get no list.
        for (Answer a : answers) for (Integer id : ids.apply(a)) if (id != null) map.put(id, new ArrayList<>());
        for (Map.Entry<Integer, ArrayList<Double>> e : map.entrySet()) {
            // Second pass: one 0/1 entry per answer, in answer order. Locations 2, null, 2, 5 give
            // 2 → [1, 0, 1, 0] and 5 → [0, 0, 0, 1].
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
        // The same target list goes to every group, as all indicator lists follow the answer
        // order.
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
        // Weekday indicators use 0 Monday to 6 Sunday.
        data.setWeekdayValues(indicators(answers, a -> Arrays.asList(a.weekday)));
        ArrayList<Double> sleepTargets = new ArrayList<>();
        HashMap<Integer, ArrayList<Double>> sleep = new HashMap<>();
        for (int i = 0; i < 3; i++) sleep.put(i, new ArrayList<>());
        ArrayList<Double> usageTargets = new ArrayList<>();
        ArrayList<HashMap<String, Double>> usageDays = new ArrayList<>();
        java.util.HashSet<String> apps = new java.util.HashSet<>();
        for (Answer a : answers) {
            // The night is looked up under the answer's own day, its wake-up day.
            List<SleepEntry> night = sleeps("WHERE date = ?", args(isoDate(toDate(a.timestamp))));
            if (!night.isEmpty()) {
                SleepEntry e = night.get(0);
                // Targets are added only when a night exists, so the sleep lists stay
                // index-aligned with sleepTargets.
                sleepTargets.add(a.value);
                // Hours slept from sleepMinutes: 445 minutes gives about 7.42.
                sleep.get(0).add(sleepMinutes(e) / 60.0);
                sleep.get(1).add((double) e.getQuality());
                sleep.get(2).add((double) e.getInterrupts());
            }
            HashMap<String, Double> use = new HashMap<>();
            // Minutes per package on the answer's day, summed over that day's rows.
            Cursor c = db().rawQuery("SELECT package, SUM(duration) FROM usage WHERE day = ? GROUP BY package",
                    args(isoDate(toDate(a.timestamp))));
            try {
                while (c.moveToNext()) use.put(c.getString(0), c.getLong(1) / 60000.0);
            } finally {
                c.close();
            }
            // Days without usage rows are left out of the usage lists.
            if (!use.isEmpty()) {
                usageTargets.add(a.value);
                usageDays.add(use);
                apps.addAll(use.keySet());
            }
        }
        HashMap<String, ArrayList<Double>> usage = new HashMap<>();
        for (String app : apps) {
            ArrayList<Double> minutes = new ArrayList<>();
            // An app missing on a day counts 0 minutes there, so every app's list matches
            // usageTargets in length.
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
        // timestamp / 10000 % 100 is the hour: a time part 143005 gives 14.
        data.setHourMap(indicators(answers, a -> Arrays.asList((int) (a.timestamp / 10000 % 100))));
        return data;
    }

    // ---------------------------------------------------------------- insights, reports and alerts

    /** (timestamp yyyyMMddHHmmss, value) of the answers to a scale between two timestamps, oldest first. */
    private ArrayList<long[]> answersBetween(String scaleId, long from, long to) {
        ArrayList<long[]> list = new ArrayList<>();
        if (!isScaleColumn(scaleId)) return list;
        // The id is used as a column only after isScaleColumn; both bounds are inclusive.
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
        // Epoch seconds become yyyyMMddHHmmss for the query and the results go back to epoch
        // seconds.
        for (long[] a : answersBetween(scaleId, dateTime(startSeconds),
                dateTime(endSeconds))) {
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
        // Both bounds inclusive, oldest first.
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
        // Each part stays null when the query does not include it.
        LinkedHashMap<String, HashMap> scaleValues = null;
        if (query.isScalesIncluded() && query.getScales() != null) {
            scaleValues = new LinkedHashMap<>();
            for (Object o : query.getScales()) {
                ScaleSelection s = (ScaleSelection) o;
                // Keyed by the scale's display name; the answers are read by its key.
                scaleValues.put(s.getName(), timeValues(s.getKey(), query.getStartTime(), query.getEndTime()));
            }
        }
        ArrayList sleeps = !query.isSleepIncluded() ? null
                : getSleepEntries(dateTime(query.getStartTime()),
                dateTime(query.getEndTime()), profile);
        ArrayList<ColoredLabel> limits = null;
        if (query.isEventsIncluded() && query.getEvents() != null) {
            limits = new ArrayList<>();
            for (Object o : query.getEvents()) {
                EventItem e = (EventItem) o;
                for (long t : eventTimes(e.getId(), dateTime(query.getStartTime()),
                        dateTime(query.getEndTime()))) {
                    // Event marks carry epoch seconds cast to int.
                    limits.add(new ColoredLabel((int) t, e.getName(), e.getColor()));
                }
            }
        }
        // The alert's own scale is always included.
        return new AlertsHowItHappenedFragment.AlertData(scaleValues, query.getScales(), sleeps, limits,
                timeValues(query.getScaleId(), query.getStartTime(), query.getEndTime()));
    }

    /**
     * (start, end) in epoch seconds, as the episode table keeps them, of the period's episodes
     * starting in the range (yyyyMMddHHmmss); end is null while an episode goes on.
     */
    private ArrayList<Long[]> episodesIn(int periodId, app.range.TimeRange range) {
        ArrayList<Long[]> list = new ArrayList<>();
        // Episodes starting within the range; the bounds go from yyyyMMddHHmmss to epoch seconds.
        Cursor c = db().rawQuery("SELECT start, end FROM episode WHERE period = ? AND start BETWEEN ? AND ? ORDER BY start",
                args(periodId, seconds(range.getStart()), seconds(range.getEnd())));
        try {
            while (c.moveToNext()) list.add(new Long[]{c.getLong(0), c.isNull(1) ? null : c.getLong(1)});
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * yyyyMMddHHmmss to epoch seconds; dateTime below is the inverse.
     */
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
            // Before window: from days × 86400 seconds before the start up to one second before
            // it.
            for (long[] a : answersBetween(scaleId, dateTime(e[0] - days * 86400L), dateTime(e[0] - 1))) {
                DataPoint p = new DataPoint();
                // Order is negative: an answer one hour before the start gives −3600.
                p.setOrder((int) (seconds(a[0]) - e[0]));
                p.setCount((int) a[1]);
                points.add(p);
            }
            // A running episode has no after window.
            if (e[1] == null) continue;
            // After window: from one second after the end up to days later; order counts seconds
            // after the end.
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
            // A running episode is treated as ending now.
            long end = e[1] == null ? System.currentTimeMillis() / 1000 : e[1];
            for (long[] a : answersBetween(scaleId, dateTime(e[0]), dateTime(end))) {
                Ranking r = new Ranking();
                // Score counts seconds since the episode's start.
                r.setScore((int) (seconds(a[0]) - e[0]));
                r.setCount((int) a[1]);
                during.add(r);
            }
            // Only ended episodes contribute a length.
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
        // Range bounds become epoch seconds for timeValues; sleep and events use the
        // yyyyMMddHHmmss bounds directly.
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
                    // Event marks in epoch minutes: t / 60.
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
        // Patterns indexed by the aggregation's ordinal: day, week, month, year; the enum's order
        // must match.
        int[] patterns = {R.string.date, R.string.date_week, R.string.date_month, R.string.date_year};
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                context.getString(patterns[params.getAggregation().ordinal()]), java.util.Locale.getDefault());
        LinkedHashMap<String, ArrayList<Double>> groups = new LinkedHashMap<>();
        for (long[] a : answersBetween(params.getScaleKey(), params.getRange().getStart(), params.getRange().getEnd())) {
            // Answers whose formatted label is equal, such as the same month, fall into one group.
            String label = format.format(new java.util.Date(AppUtils.dateTimeToEpochSeconds(a[0]) * 1000L));
            // Groups keep time order, as answers arrive oldest first.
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
            // Window from days before to days after the occasion; an answer near two occasions
            // appears once for each.
            for (long[] a : answersBetween(scaleId, dateTime(t - days * 86400L),
                    dateTime(t + days * 86400L))) {
                ItemStats item = new ItemStats();
                // Score: seconds from the occasion, negative before it.
                item.setScore((int) (seconds(a[0]) - t));
                item.setTotal((int) a[1]);
                // Enabled only strictly after: an answer at the occasion's second has score 0 and
                // counts as before.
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
            // A kind appears only when its misc scale is selected.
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
        // Columns t, id, icon, color and name plus the range filter w, shared by every kind but
        // company.
        String s = "SELECT s.timestamp AS t, i.nr AS id, i.icon AS icon, i.color AS color, i.label AS name FROM survey s JOIN ";
        String w = " WHERE s.finished = 1 AND s.timestamp BETWEEN ? AND ?";
        if (key.equals(context.getString(R.string.scale_misc_01_location_id))) {
            return s + "location i ON i.nr = s.location" + w;
        } else if (key.equals(context.getString(R.string.scale_misc_02_company_id))) {
            // Persons have no icon or label column: the avatar code, 0 when NULL, fills the icon
            // column and name the name.
            return "SELECT s.timestamp AS t, i.nr AS id, COALESCE(i.code, 0) AS icon, i.color AS color, i.name AS name FROM survey s "
                    + "JOIN survey_person sp ON sp.timestamp = s.timestamp JOIN person i ON i.nr = sp.person" + w;
        } else if (key.equals(context.getString(R.string.scale_misc_03_action_primary_id))) {
            return s + "action i ON i.nr = s.action1" + w;
        } else if (key.equals(context.getString(R.string.scale_misc_04_action_secondary_id))) {
            return s + "action i ON i.nr = s.action2" + w;
        } else if (key.equals(context.getString(R.string.scale_misc_05_factors_id))) {
            return s + "survey_factor sf ON sf.timestamp = s.timestamp JOIN factor i ON i.nr = sf.factor" + w;
        }
        // Other keys give null; the callers then return empty results.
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
        // yyyyMMddHHmmss bounds, bound to the two placeholders both queries use.
        String[] range = args(request.getQuery().getStart(), request.getQuery().getEnd());
        ArrayList<Long> events = eventTimes(request.getEventId(), request.getQuery().getStart(), request.getQuery().getEnd());
        // days as seconds.
        long window = request.getDays() * 86400L;
        java.util.HashSet<Long> near = new java.util.HashSet<>();
        int surveys = 0;
        // Counts the range's finished surveys and collects those within the window after (or
        // before) any occasion.
        Cursor c = db().rawQuery("SELECT timestamp FROM survey WHERE finished = 1 AND timestamp BETWEEN ? AND ?", range);
        try {
            while (c.moveToNext()) {
                surveys++;
                long t = seconds(c.getLong(0));
                for (long e : events) {
                    // d is the gap from occasion to survey, or from survey to occasion when
                    // looking before; it must be positive and within the window, so a survey at
                    // the occasion's second is never near.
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
                    // For persons the icon column holds the avatar code, used as an index into the
                    // avatars array.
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
            // Set of survey keys with the item, so a survey counts once however often the item
            // occurs in it.
            java.util.HashSet<Long> with = (java.util.HashSet<Long>) item[3];
            int a = 0;
            // a: surveys both near an occasion and with the item.
            for (Long t : with) if (near.contains(t)) a++;
            // b: near without the item; cc: with the item but not near; d: neither.
            double b = near.size() - a, cc = with.size() - a, d = surveys - near.size() - cc;
            // Odds ratio with 0.5 added to each cell, so zero cells stay finite. Example: 20
            // surveys, 5 near, item in 6 of which 4 near: a 4, b 1, cc 2, d 13, ratio 4.5 × 13.5 /
            // (1.5 × 2.5) = 16.2.
            double ratio = (a + 0.5) * (d + 0.5) / ((b + 0.5) * (cc + 0.5));
            // Kept only when seen near an occasion and more likely there.
            if (a > 0 && ratio > 1) {
                items.add(new InsightsFragment.InsightItem((String) item[0], (String) item[1], (String) item[2], ratio, a, with.size()));
            }
        }
        // Highest ratio first.
        items.sort((x, y) -> Double.compare(y.getScore(), x.getScore()));
        return new InsightsFragment.LoadResult(items, request.getTitle());
    }

    /** The items recorded more often in the days after the event's occasions. */
    public InsightsFragment.LoadResult queryOddsRatiosAfter(InsightsFragment.ChartRequest request, int profile) {
        return oddsRatios(request, true);
    }

    /** The items recorded more often in the days before the event's occasions. */
    public InsightsFragment.LoadResult queryOddsRatiosBefore(InsightsFragment.ChartRequest request, int profile) {
        return oddsRatios(request, false);
    }

    /** SQL turning a column of epoch seconds into the local yyyyMMddHHmmss number. */
    private static String localDateTime(String column) {
        // Turns epoch seconds into the local yyyyMMddHHmmss integer in SQL, so episodes compare
        // with survey timestamps.
        return "CAST(strftime('%Y%m%d%H%M%S', " + column + ", 'unixepoch', 'localtime') AS INTEGER)";
    }

    /** SQL giving (id, icon, color, name, value) for each answer to scaleId grouped by the misc scale. */
    private String rankSql(String miscId, String scaleId) {
        String[] misc = miscScaleIds();
        // The scale column; getRankings checks it with isScaleColumn first.
        String v = "s." + scaleId;
        String from;
        // Each kind selects (id, icon, color, name, value); persons give the avatar code as icon.
        if (miscId.equals(misc[0])) from = "l.nr, l.icon, l.color, l.label, " + v + " FROM survey s JOIN location l ON l.nr = s.location";
        else if (miscId.equals(misc[1])) from = "p.nr, p.code, p.color, p.name, " + v + " FROM survey s "
                + "JOIN survey_person sp ON sp.timestamp = s.timestamp JOIN person p ON p.nr = sp.person";
        else if (miscId.equals(misc[2])) from = "a.nr, a.icon, a.color, a.label, " + v + " FROM survey s JOIN action a ON a.nr = s.action1";
        else if (miscId.equals(misc[3])) from = "a.nr, a.icon, a.color, a.label, " + v + " FROM survey s JOIN action a ON a.nr = s.action2";
        else if (miscId.equals(misc[4])) from = "f.nr, f.icon, f.color, f.label, " + v + " FROM survey s "
                + "JOIN survey_factor sf ON sf.timestamp = s.timestamp JOIN factor f ON f.nr = sf.factor";
        else if (miscId.equals(misc[6])) from = "e.nr, e.icon, e.color, e.label, " + v + " FROM survey s "
                + "JOIN event_time et ON et.timestamp = s.timestamp JOIN event e ON e.nr = et.event";
        // the episodes keep epoch seconds, the surveys local yyyyMMddHHmmss
        else if (miscId.equals(misc[7])) from = "p.nr, p.icon, p.color, p.name, " + v + " FROM survey s JOIN episode ep "
                + "ON " + localDateTime("ep.start") + " <= s.timestamp AND (ep.end IS NULL OR "
                + localDateTime("ep.end") + " >= s.timestamp) JOIN period p ON p.nr = ep.period";
        else return null;
        // Unanswered values (-1) are left out; range bounds inclusive.
        return "SELECT " + from + " WHERE " + v + " >= 0 AND s.timestamp BETWEEN ? AND ?";
    }

    /**
     * Ranks the items of the misc scale by the answers to the scale in the range: mean, variance
     * or count, highest first when the measure is enabled, lowest first otherwise. The sorted
     * measure keeps the query's text color, the other two are dimmed.
     */
    public ArrayList<FeelRankFragment.RankItem> getRankings(FeelRankFragment.RankQuery query, int profile) {
        ArrayList<FeelRankFragment.RankItem> ranks = new ArrayList<>();
        // An unknown scale or kind gives an empty list.
        String sql = isScaleColumn(query.getScaleId()) ? rankSql(query.getMiscId(), query.getScaleId()) : null;
        if (sql == null) return ranks;
        // misc[1] is company, whose icon is an avatar index.
        boolean avatar = query.getMiscId().equals(miscScaleIds()[1]);
        LinkedHashMap<Integer, Object[]> items = new LinkedHashMap<>();
        Cursor c = db().rawQuery(sql, args(query.getRange().getStart(), query.getRange().getEnd()));
        try {
            while (c.moveToNext()) {
                // Statistics accumulate per item id, in first-seen order.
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
        // Sort key by measure: variance, count (N), or the mean for any other.
        java.util.Comparator<Object[]> order = java.util.Comparator.comparingDouble(o -> {
            SummaryStatistics st = (SummaryStatistics) o[3];
            return measure == FeelRankFragment.Measure.VARIANCE ? st.getVariance()
                    : measure == FeelRankFragment.Measure.N ? st.getN() : st.getMean();
        });
        // Enabled sorts high to low.
        list.sort(query.getMeasure().isEnabled() ? order.reversed() : order);
        int color = query.getTextColor();
        // Keeps the RGB and sets alpha to 0x80, about half opacity: 0xFF212121 becomes 0x80212121.
        int dimmed = (color & 0x00FFFFFF) | 0x80000000;
        for (int i = 0; i < list.size(); i++) {
            Object[] o = list.get(i);
            SummaryStatistics st = (SummaryStatistics) o[3];
            // Ranks count from 1; a single answer reports variance 0.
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
            // weekday() gives 0 Monday to 6 Sunday, the array index.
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
        for (long[] a : answersBetween(request.getKey(), request.getStart(), request.getEnd())) {
            // getDays() is indexed the same way; dateTimeToHours turns the time into hours of the
            // day.
            if (request.getDays()[weekday(a[0])]) points.add(new double[]{AppUtils.dateTimeToHours(a[0]), a[1]});
        }
        return new InsightFeelTimeOfDayFragment.SeriesData(request.getKey(), request.getColor(), points.toArray(new double[0][]));
    }

    /** Values of two scales in the surveys of the range (yyyyMMddHHmmss) that answered both, by x ascending. */
    private double[][] pairs(String x, String y, app.range.TimeRange range) {
        ArrayList<double[]> list = new ArrayList<>();
        // Only surveys answering both scales; ordered by x, then time.
        Cursor c = db().rawQuery("SELECT " + x + ", " + y + " FROM survey WHERE " + x + " >= 0 AND " + y + " >= 0 "
                + "AND timestamp BETWEEN ? AND ? ORDER BY " + x + ", timestamp", args(range.getStart(), range.getEnd()));
        try {
            while (c.moveToNext()) list.add(new double[]{c.getInt(0), c.getInt(1)});
        } finally {
            c.close();
        }
        // Row 0 holds the x values, row 1 the y values.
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
        // The selected scales and labels come from getScaleAverages, which also computes averages
        // not used here.
        LinkedHashMap<String, HashMap> scales = getScaleAverages(profile);
        String[] ids = scales.keySet().toArray(new String[0]);
        String[] names = new String[ids.length];
        double[][] cor = new double[ids.length][ids.length];
        for (int i = 0; i < ids.length; i++) {
            names[i] = (String) scales.get(ids[i]).get("label");
            for (int j = 0; j < ids.length; j++) {
                // One query per pair, each scale with itself included, so n scales cost n × n
                // queries.
                double[][] xy = pairs(ids[i], ids[j], range);
                // Fewer than three pairs give 0.
                double r = xy[0].length < 3 ? 0 : new PearsonsCorrelation().correlation(xy[0], xy[1]);
                // NaN, as for a scale that did not vary, becomes 0.
                cor[i][j] = Double.isNaN(r) ? 0 : r;
            }
        }
        return new InsightFeelCorFragment.CorrelationData(cor, names, ids);
    }

    /** The paired values of the two scales the query names by id (first x, second y), in its range. */
    public InsightFeelCorFragment.SeriesData loadSurveyData(InsightFeelCorFragment.ScoreQuery query, int profile) {
        String x = query.getXSelection().getFirst();
        String y = query.getXSelection().getSecond();
        // Both ids must be scale columns; otherwise two empty arrays.
        double[][] xy = isScaleColumn(x) && isScaleColumn(y) ? pairs(x, y, query.getDateRange()) : new double[2][0];
        // Color of the x scale; null for an unknown id.
        return new InsightFeelCorFragment.SeriesData(xy[0], xy[1],
                queryString("SELECT color FROM scales WHERE id = ?", args(x)), query);
    }

    // ---------------------------------------------------------------- episode and weekly reports

    /** An item's share of the surveys of a report range and of the span of equal length before it. */
    private static class ItemShare {
        int id;
        String icon, color, name;
        /**
         * share: fraction of the range's finished surveys with the item; odds: its odds ratio
         * against the span before.
         */
        double share, odds;
        /**
         * null when the span before had no finished surveys.
         */
        Double baseline;
    }

    /** yyyyMMddHHmmss bounds {start, end, baseline start, baseline end} of a range in epoch seconds (end 0: now). */
    private static long[] reportBounds(long startSeconds, long endSeconds) {
        // endSeconds 0 means up to now.
        long end = endSeconds == 0 ? System.currentTimeMillis() / 1000 : endSeconds;
        // The baseline span has the same length and ends one second before the start: start 1000,
        // end 1600 gives baseline 400 to 999.
        long span = end - startSeconds;
        return new long[]{dateTime(startSeconds), dateTime(end),
                dateTime(startSeconds - span), dateTime(startSeconds - 1)};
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
        // Finished surveys in the range and in the baseline; itemSql also counts finished surveys
        // only, so the shares compare like with like.
        long n1 = countSurveys(b[0], b[1]);
        long n0 = countSurveys(b[2], b[3]);
        // The correlated subquery counts the item's surveys in the baseline; its placeholders come
        // first in the text, so the baseline bounds are bound before the range bounds.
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
                // An item only appears when recorded in the range, so n1 is at least 1 here.
                item.share = a / n1;
                item.baseline = n0 == 0 ? null : o / n0;
                // Odds in the range over odds before, each cell plus 0.5. Example: 6 of 10 now, 2
                // of 10 before: (6.5 / 4.5) / (2.5 / 8.5) ≈ 4.91, with shares 0.6 and 0.2.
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
        // subList is a view backed by the given list.
        return items.subList(0, Math.min(5, items.size()));
    }

    /** Items recorded at least twice as often (odds) in the range as before it, most unusual first. */
    private static ArrayList<ItemShare> unusual(ArrayList<ItemShare> items) {
        ArrayList<ItemShare> list = new ArrayList<>();
        // Needs a baseline and odds of at least 2; the 4.91 example qualifies.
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
            // Top items carry their baseline share, unusual ones their odds.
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
        // The share goes into the peak value.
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
            // Top items carry their baseline share, unusual ones their odds.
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

    public ItemGroups getPrimaryActionStats(long startSeconds, long endSeconds, int profile) {
        return actionStats(R.string.scale_misc_03_action_primary_id, startSeconds, endSeconds);
    }

    public ItemGroups getSecondaryActionStats(long startSeconds, long endSeconds, int profile) {
        return actionStats(R.string.scale_misc_04_action_secondary_id, startSeconds, endSeconds);
    }

    /** The company of the range by share, and the unusual persons. */
    public HistoryGroups getPersonStats(long startSeconds, long endSeconds, int profile) {
        ArrayList<ItemShare> items = itemShares(context.getString(R.string.scale_misc_02_company_id), startSeconds, endSeconds);
        ArrayList<PeriodBreakdown> history = new ArrayList<>();
        ArrayList<PeriodBreakdown> alerts = new ArrayList<>();
        for (ItemShare i : top(items)) {
            // Rank is the place in its own list, from 1.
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
        // For company the icon column holds the avatar code as text, parsed back to int.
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
            // Top items carry their baseline share, unusual ones their odds.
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
            // scale.getName() is used as the survey column; range answers become the primary
            // points, baseline answers the secondary.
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
        // Same bounds as the other report sections.
        sections.getPrimaryItems().addAll(getSleepEntries(b[0], b[1], profile));
        sections.getSecondaryItems().addAll(getSleepEntries(b[2], b[3], profile));
        return sections;
    }

    /** The events that happened between two times (epoch seconds), each with its occasions there (epoch seconds). */
    public ArrayList loadEvents(long startSeconds, long endSeconds, int profile) {
        return getEventsInRange(startSeconds, endSeconds, profile);
    }

    /** App use per package between two days (yyyy-MM-dd): {package, name, total milliseconds}, longest first. */
    private ArrayList<Object[]> usageBetween(String fromDay, String toDay) {
        ArrayList<Object[]> list = new ArrayList<>();
        // Grouped by package; the name comes from one of its rows.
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
        // Range and baseline bounds as yyyy-MM-dd days.
        String[] days = {isoDate(toDate(b[0])), isoDate(toDate(b[1])), isoDate(toDate(b[2])), isoDate(toDate(b[3]))};
        // Days with any usage row; averages divide by these, not by calendar days.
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
        // Average milliseconds per day with data; left unset without such days.
        if (n1 > 0) summary.setAverage((double) total1 / n1);
        if (n0 > 0) summary.setBaseline((double) total0 / n0);
        ArrayList<UsageRecord> values = new ArrayList<>();
        ArrayList<UsageRecord> labels = new ArrayList<>();
        for (Object[] u : current) {
            Long old = before.get(u[0]);
            // Share of the range's total use; current has rows here, so total1 is summed from at
            // least one.
            Double share = (double) (Long) u[2] / total1;
            // Baseline share, 0 for an app unused before; null without baseline days.
            Double baseline = n0 == 0 ? null : (double) (old == null ? 0 : old) / total0;
            // Per day with data; n1 is positive whenever current has rows.
            Long daily = (Long) u[2] / n1;
            Long dailyBefore = n0 == 0 ? null : (old == null ? 0 : old) / n0;
            // current comes longest first, so the first five are the most used.
            if (values.size() < 5) {
                UsageRecord r = usageRecord(u);
                r.setPercentValue(share);
                r.setBaselinePercent(baseline);
                r.setBaselineDurationMillis(daily);
                r.setDurationMillis(dailyBefore);
                values.add(r);
            }
            // Unusual when the share at least doubled; an app with baseline share 0 always
            // qualifies.
            if (baseline != null && share >= 2 * baseline) {
                UsageRecord r = usageRecord(u);
                r.setValue(share);
                r.setBaselinePercent(baseline);
                r.setCurrentDuration(daily);
                r.setDurationMillis(dailyBefore);
                labels.add(r);
            }
        }
        // Largest rise in share first.
        labels.sort((x, y) -> Double.compare(y.getValue() - y.getBaselinePercent(), x.getValue() - x.getBaselinePercent()));
        summary.setTopApps(values);
        summary.setUnusualApps(labels);
        return summary;
    }

    private UsageRecord usageRecord(Object[] u) {
        UsageRecord r = new UsageRecord();
        r.setName((String) u[1]);
        try {
            // Icon from the package manager; a package no longer installed gives null.
            r.setIcon(context.getPackageManager().getApplicationIcon((String) u[0]));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            r.setIcon(null);
        }
        return r;
    }

    /** The periods with episodes between two times (epoch seconds), each with those episodes. */
    public ArrayList getPeriodsInRange(long startSeconds, long endSeconds, int profile) {
        ArrayList<Episode> periods = new ArrayList<>();
        // Periods with an episode overlapping the range: started by its end and not ended before
        // its start; ordered by name.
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
            // Same overlap test per period, oldest episode first.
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
        // Start of the ISO week in epoch seconds, from DateUtils.
        return DateUtils.weekStartSeconds(year, week);
    }

    // The weekly report: the ISO week of the year against the week before.

    public TrendGroups getWeeklyPlaces(int year, int week, int profile) {
        // 604799 is one week of seconds less one, the week's last second; reportBounds then
        // compares it with the week before.
        return getLocationStats(weekStart(year, week), weekStart(year, week) + 604799L, profile);
    }

    public ItemGroups getWeeklyPrimaryActivities(int year, int week, int profile) {
        return getPrimaryActionStats(weekStart(year, week), weekStart(year, week) + 604799L, profile);
    }

    public ItemGroups getWeeklySecondaryActivities(int year, int week, int profile) {
        return getSecondaryActionStats(weekStart(year, week), weekStart(year, week) + 604799L, profile);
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
        // The day text without dashes plus 000000 and 235959 bounds the whole day; callers check
        // the scale id first.
        Cursor c = db().rawQuery("SELECT AVG(" + scaleId + ") FROM survey WHERE " + scaleId + " >= 0 AND timestamp BETWEEN ? AND ?",
                args(day.replace("-", "") + "000000", day.replace("-", "") + "235959"));
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getDouble(0) : null;
        } finally {
            c.close();
        }
    }

    private static SleepRecord sleepRecord(SleepEntry night, double value) {
        // The day's mean is rounded to the nearest int as the scale value.
        return new SleepRecord(night.getBedTime(), night.getSleepTime(), night.getWakeTime(), night.getQuality(),
                night.getInterrupts(), night.getInterruptDuration(), (int) Math.round(value));
    }

    /**
     * The nights whose wake-up day lies between two timestamps (yyyyMMddHHmmss), each with the
     * mean answer to the scale on the day before (the day the night began), lowest answer first.
     */
    public ArrayList getSleepRecords(long start, long end, String scaleId, int profile) {
        ArrayList<SleepRecord> records = new ArrayList<>();
        // An unknown scale id gives an empty list.
        if (!isScaleColumn(scaleId)) return records;
        for (Object o : getSleepEntries(start, end, profile)) {
            SleepEntry night = (SleepEntry) o;
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.setTime(night.getDate());
            // The day before the wake-up date is the day the night began.
            day.add(java.util.Calendar.DATE, -1);
            Double mean = dayMean(scaleId, isoDate(day.getTime()));
            // Nights without answers that day are left out.
            if (mean != null) records.add(sleepRecord(night, mean));
        }
        // Lowest scale value first.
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
                // Here the mean is taken on the wake-up day itself, unlike getSleepRecords.
                Double mean = dayMean(scaleId, isoDate(night.getDate()));
                if (mean != null) records.add(sleepRecord(night, mean));
            }
        }
        return new SleepSeries(color, records);
    }
}
