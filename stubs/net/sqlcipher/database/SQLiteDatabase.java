// Stand-in for SQLCipher's SQLiteDatabase: the native SQLCipher libraries can't load on this host,
// so this wraps Android's own android.database.sqlite.SQLiteDatabase. A database is worked on as
// plain SQLite; a database attached with a KEY is stored encrypted with that key (AES over the
// whole file) once it is detached, and opening an encrypted file with a key decrypts it in place,
// or fails as SQLCipher does ("file is not a database") when the key is wrong.
// ATTACH ... KEY (path and key quoted or bound) and sqlcipher_export('schema') are done here by plain SQL.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private static final Pattern ATTACH_KEY = Pattern.compile(
            "(?is)\\s*ATTACH\\s+(?:DATABASE\\s+)?('(?:[^']|'')*'|\\?)\\s+AS\\s+(\\S+?)\\s+KEY\\s+('(?:[^']|'')*'|\\?)\\s*;?\\s*");
    private static final Pattern DETACH = Pattern.compile("(?is)\\s*DETACH\\s+(?:DATABASE\\s+)?(\\S+?)\\s*;?\\s*");
    private static final byte[] HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern EXPORT = Pattern.compile(
            "(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*");
    private static final Pattern CREATE = Pattern.compile(
            "(?is)^(\\s*CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)");

    /** Factory for cursors; the stand-in always makes Android's plain cursors. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;
    /** Databases attached with a key: alias to {path, key}. */
    private final Map<String, String[]> keyed = new HashMap<>();

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The native libraries are Android's own here: nothing to load. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        if (path != null && password != null && !password.isEmpty()) decryptFile(new File(path), password);
        return new SQLiteDatabase(path == null || path.equals(":memory:")
                ? android.database.sqlite.SQLiteDatabase.create(null)
                : android.database.sqlite.SQLiteDatabase.openDatabase(path, null,
                        android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, corrupt -> {
                    // a file that is no database is reported (SQLiteException), not deleted
                }));
    }

    public void execSQL(String sql) {
        rawExecSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        Matcher m = ATTACH_KEY.matcher(sql);
        if (m.matches()) {
            attach(m, bindArgs);
            return;
        }
        db.execSQL(sql, bindArgs);
    }

    /** Runs sql as given; ATTACH with a KEY clause and sqlcipher_export are carried out here. */
    public void rawExecSQL(String sql) {
        Matcher m = ATTACH_KEY.matcher(sql);
        if (m.matches()) {
            attach(m, new Object[0]);
            return;
        }
        m = DETACH.matcher(sql);
        if (m.matches()) {
            db.execSQL(sql);
            String[] file = keyed.remove(m.group(1));
            if (file != null) encryptFile(new File(file[0]), file[1]);
            return;
        }
        m = EXPORT.matcher(sql);
        if (m.matches()) {
            export(m.group(1));
            return;
        }
        db.execSQL(sql);
    }

    /** ATTACH path AS alias KEY key, each of path and key quoted or bound (?); a keyed file is decrypted while attached. */
    private void attach(Matcher m, Object[] bindArgs) {
        int next = 0;
        String path = m.group(1).equals("?") ? (String) bindArgs[next++] : unquote(m.group(1));
        String key = m.group(3).equals("?") ? (String) bindArgs[next] : unquote(m.group(3));
        if (!key.isEmpty()) {
            decryptFile(new File(path), key);
            keyed.put(m.group(2), new String[]{path, key});
        }
        db.execSQL("ATTACH DATABASE ? AS " + m.group(2), new Object[]{path});
    }

    private static String unquote(String literal) {
        return literal.substring(1, literal.length() - 1).replace("''", "'");
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        return c;
    }

    /** Stores a plain database file encrypted with key: a random IV, then the whole file. */
    private static void encryptFile(File file, String key) {
        try {
            byte[] plain = Files.readAllBytes(file.toPath());
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] out = Arrays.copyOf(iv, 16 + plain.length);
            System.arraycopy(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain), 0, out, 16, plain.length);
            Files.write(file.toPath(), out);
        } catch (IOException | GeneralSecurityException e) {
            throw new SQLiteException("can't encrypt " + file, e);
        }
    }

    /** Decrypts an encrypted database file in place; a wrong key leaves it as it was and fails. */
    private static void decryptFile(File file, String key) {
        try {
            if (!file.exists() || file.length() == 0) return;
            byte[] data = Files.readAllBytes(file.toPath());
            if (data.length >= HEADER.length && Arrays.equals(Arrays.copyOf(data, HEADER.length), HEADER)) return;
            if (data.length < 16 + HEADER.length) throw new SQLiteException("file is not a database");
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
            if (!Arrays.equals(Arrays.copyOf(plain, HEADER.length), HEADER)) throw new SQLiteException("file is not a database");
            Files.write(file.toPath(), plain);
        } catch (IOException | GeneralSecurityException e) {
            throw new SQLiteException("can't decrypt " + file, e);
        }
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

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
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

    public void close() {
        db.close();
    }
}
