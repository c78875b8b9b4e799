// Stand-in for SQLCipher's SQLiteDatabase: the native SQLCipher libraries can't load on this host,
// so this wraps Android's own android.database.sqlite.SQLiteDatabase. The key is taken as given and
// not used (files stay plain SQLite); ATTACH ... KEY '...' and sqlcipher_export('schema') are done
// here by plain SQL.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
    public static final int CONFLICT_NONE = android.database.sqlite.SQLiteDatabase.CONFLICT_NONE;
    public static final int CONFLICT_ROLLBACK = android.database.sqlite.SQLiteDatabase.CONFLICT_ROLLBACK;
    public static final int CONFLICT_ABORT = android.database.sqlite.SQLiteDatabase.CONFLICT_ABORT;
    public static final int CONFLICT_FAIL = android.database.sqlite.SQLiteDatabase.CONFLICT_FAIL;
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private static final Pattern ATTACH_KEY = Pattern.compile(
            "(?is)\\s*(ATTACH\\s+(?:DATABASE\\s+)?'(?:[^']|'')*'\\s+AS\\s+\\S+?)\\s+KEY\\s+'(?:[^']|'')*'\\s*;?\\s*");
    private static final Pattern EXPORT = Pattern.compile(
            "(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*");
    private static final Pattern CREATE = Pattern.compile(
            "(?is)^(\\s*CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)");

    /** Factory for cursors; the stand-in always makes Android's plain cursors. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The native libraries are Android's own here: nothing to load. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return openDatabase(path, password, factory, flags, null);
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags,
            SQLiteDatabaseHook hook) {
        android.database.sqlite.SQLiteDatabase d = path == null || path.equals(":memory:")
                ? android.database.sqlite.SQLiteDatabase.create(null)
                : android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags, corrupt -> {
                    // a file that is no database is reported (SQLiteException), not deleted
                });
        SQLiteDatabase database = new SQLiteDatabase(d);
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public static SQLiteDatabase openDatabase(String path, char[] password, CursorFactory factory, int flags) {
        return openDatabase(path, password == null ? null : new String(password), factory, flags, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory,
            SQLiteDatabaseHook hook) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY, hook);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, char[] password, CursorFactory factory) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openOrCreateDatabase(file.getPath(), password, factory);
    }

    public void execSQL(String sql) {
        rawExecSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    /** Runs sql as given; ATTACH with a KEY clause and sqlcipher_export are carried out here. */
    public void rawExecSQL(String sql) {
        Matcher m = ATTACH_KEY.matcher(sql);
        if (m.matches()) {
            db.execSQL(m.group(1));
            return;
        }
        m = EXPORT.matcher(sql);
        if (m.matches()) {
            export(m.group(1));
            return;
        }
        db.execSQL(sql);
    }

    /** Copies schema and rows of main into the attached database named target. */
    private void export(String target) {
        List<String[]> objects = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL"
                + " AND name NOT LIKE 'sqlite_%' ORDER BY CASE type WHEN 'table' THEN 0 WHEN 'index' THEN 1"
                + " WHEN 'view' THEN 2 ELSE 3 END, rowid", null);
        try {
            while (c.moveToNext()) {
                objects.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        } finally {
            c.close();
        }
        String prefix = "\"" + target.replace("\"", "\"\"") + "\".";
        db.beginTransaction();
        try {
            for (String[] o : objects) {
                db.execSQL(CREATE.matcher(o[2]).replaceFirst("$1" + Matcher.quoteReplacement(prefix)));
                if (o[0].equals("table")) {
                    String name = "\"" + o[1].replace("\"", "\"\"") + "\"";
                    db.execSQL("INSERT INTO " + prefix + name + " SELECT * FROM main." + name);
                }
            }
            Cursor seq = db.rawQuery("SELECT 1 FROM main.sqlite_master WHERE name = 'sqlite_sequence'", null);
            boolean hasSequence = seq.moveToFirst();
            seq.close();
            if (hasSequence) {
                db.execSQL("DELETE FROM " + prefix + "sqlite_sequence");
                db.execSQL("INSERT INTO " + prefix + "sqlite_sequence SELECT * FROM main.sqlite_sequence");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.replaceOrThrow(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
            int conflictAlgorithm) {
        return db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void beginTransactionNonExclusive() {
        db.beginTransactionNonExclusive();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public boolean isReadOnly() {
        return db.isReadOnly();
    }

    public String getPath() {
        return db.getPath();
    }

    public void close() {
        db.close();
    }
}
