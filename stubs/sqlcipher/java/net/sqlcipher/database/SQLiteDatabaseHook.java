/*
 * Stand-in for the SQLCipher interface net.sqlcipher.database.SQLiteDatabaseHook (stubs/sqlcipher).
 * SQLiteOpenHelper of this stand-in calls preKey and postKey around opening, as SQLCipher does around
 * keying; there is no key here, because the stand-in CANNOT ENCRYPT (see SQLiteDatabase).
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
