/*
 * Adapts the platform SQLiteDatabase to the SqlDatabase interface, so callers use plain and
 * SQLCipher storage the same way. Each method passes its arguments through unchanged and returns
 * the platform result. Compiled statements come back wrapped in AndroidStatement.
 */
package app.timeline.mapper

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

internal class AndroidDatabase(private val database: SQLiteDatabase) : SqlDatabase {

    override fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int {
        return database.update(table, values, whereClause, whereArgs)
    }

    override fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor {
        return database.rawQuery(sql, selectionArgs)
    }

    override fun insert(
        table: String,
        nullColumnHack: String?,
        initialValues: ContentValues,
        conflictAlgorithm: Int
    ): Long {
        // conflictAlgorithm takes a SQLiteDatabase.CONFLICT_* value; the result is the new row ID,
        // or -1 when the insert failed or was ignored.
        return database.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm)
    }

    override fun query(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        groupBy: String?,
        having: String?,
        orderBy: String?,
        limit: String?
    ): Cursor {
        // limit is the text of a LIMIT clause, such as "20"; null means no limit.
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)
    }

    override fun beginTransaction() {
        // Pair this with endTransaction in a finally block; the work commits only if
        // setTransactionSuccessful ran before that, otherwise it rolls back.
        database.beginTransaction()
    }

    override fun queryWithoutLimit(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        groupBy: String?,
        having: String?,
        orderBy: String?
    ): Cursor {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy)
    }

    override fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int {
        return database.delete(table, whereClause, whereArgs)
    }

    override fun compileStatement(sql: String): SqlStatement {
        // Wrapped so callers bind values and execute through SqlStatement.
        return AndroidStatement(database.compileStatement(sql))
    }

    override fun setTransactionSuccessful() {
        database.setTransactionSuccessful()
    }

    override fun endTransaction() {
        database.endTransaction()
    }
}
