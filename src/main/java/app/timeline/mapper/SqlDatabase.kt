/*
 * Defines the database operations the mapper code uses. AndroidDatabase implements them for plain
 * SQLite and SqlCipherDatabase for SQLCipher, so callers touch neither library directly.
 */
package app.timeline.mapper

import android.content.ContentValues
import android.database.Cursor

internal interface SqlDatabase {

    fun update(
        table: String,
        values: ContentValues,
        whereClause: String?,
        whereArgs: Array<String>?
    ): Int

    /**
     * Returns an open cursor, and the caller must close it.
     */
    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor

    fun insert(
        table: String,
        nullColumnHack: String?,
        initialValues: ContentValues,
        conflictAlgorithm: Int
    ): Long

    fun query(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        groupBy: String?,
        having: String?,
        orderBy: String?,
        limit: String?
    ): Cursor

    /**
     * Must be paired with endTransaction; whether setTransactionSuccessful runs in between decides
     * commit or rollback.
     */
    fun beginTransaction()

    //query without limit as the method argument
    fun queryWithoutLimit(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        groupBy: String?,
        having: String?,
        orderBy: String?
    ): Cursor

    fun delete(
        table: String, whereClause: String?, whereArgs: Array<String>?
    ): Int

    /**
     * Both implementations wrap their library's compiled statement.
     */
    fun compileStatement(sql: String): SqlStatement

    fun setTransactionSuccessful()

    fun endTransaction()
}
