/*
 * Stand-in for the SQLCipher class net.sqlcipher.database.SQLiteOpenHelper (stubs/sqlcipher).
 * It is a plain android.database.sqlite.SQLiteOpenHelper underneath; the password passed to
 * getWritableDatabase/getReadableDatabase is ignored, so the file it opens is NOT ENCRYPTED.
 * The hook's preKey and postKey run on each open, where SQLCipher would run them around keying.
 * Only the members the app calls are here.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final String name;
    private final SQLiteDatabaseHook hook;
    private final Helper helper;
    private SQLiteDatabase wrapped;
    private android.database.sqlite.SQLiteDatabase wrappedFrom;

    /** The factory argument exists for SQLCipher's signature; this stand-in takes null only. */
    public SQLiteOpenHelper(Context context, String name, Object factory, int version, SQLiteDatabaseHook hook) {
        this.name = name;
        this.hook = hook;
        this.helper = new Helper(context, name, version);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return wrap(helper.getWritableDatabase());
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return wrap(helper.getReadableDatabase());
    }

    public String getDatabaseName() {
        return name;
    }

    public synchronized void close() {
        helper.close();
        wrapped = null;
        wrappedFrom = null;
    }

    private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrappedFrom != db) {
            wrapped = new SQLiteDatabase(db);
            wrappedFrom = db;
        }
        return wrapped;
    }

    private final class Helper extends android.database.sqlite.SQLiteOpenHelper {
        Helper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
            if (hook != null) {
                SQLiteDatabase database = wrap(db);
                hook.preKey(database);
                hook.postKey(database);
            }
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }
    }
}
