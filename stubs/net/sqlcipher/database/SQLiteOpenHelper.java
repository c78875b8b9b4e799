// Stand-in for SQLCipher's SQLiteOpenHelper: opens (creating or upgrading) the named database in the
// app's database folder through the SQLiteDatabase stand-in, with the password as given.
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;

public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int version;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.version = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) return database;
        String path = name == null ? null : context.getDatabasePath(name).getPath();
        if (path != null) context.getDatabasePath(name).getParentFile().mkdirs();
        // The factory is handed on, but the stub's openOrCreateDatabase ignores it, so Android's
        // plain cursors are used where SQLCipher would let a factory make them.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, password, factory);
        try {
            int current = db.getVersion();
            if (current != version) {
                db.beginTransaction();
                try {
                    if (current == 0) {
                        onCreate(db);
                    } else if (current > version) {
                        throw new SQLiteException("Can't downgrade database from version " + current + " to " + version);
                    } else {
                        onUpgrade(db, current, version);
                    }
                    db.setVersion(version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        // Unlike SQLCipher's helper, no onOpen hook is called after the create or upgrade step.
        database = db;
        return db;
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) database.close();
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
