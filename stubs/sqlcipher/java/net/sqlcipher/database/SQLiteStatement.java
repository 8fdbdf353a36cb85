/*
 * Stand-in for the SQLCipher class net.sqlcipher.database.SQLiteStatement (stubs/sqlcipher).
 * Hands every call on to android.database.sqlite.SQLiteStatement; like the rest of this stand-in
 * it CANNOT ENCRYPT (see SQLiteDatabase). Only the members the app calls are here.
 */
package net.sqlcipher.database;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void execute() {
        statement.execute();
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }
}
