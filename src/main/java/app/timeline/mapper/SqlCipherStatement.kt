/*
 * Wraps a SQLCipher compiled SQLiteStatement behind SqlStatement and passes each call through
 * unchanged. Statement code therefore does not depend on whether the database is encrypted. Bind
 * indices start at 1.
 */
package app.timeline.mapper

import net.sqlcipher.database.SQLiteStatement

internal class SqlCipherStatement(private val statement: SQLiteStatement) : SqlStatement {

    override fun clearBindings() {
        statement.clearBindings()
    }

    override fun execute() {
        statement.execute()
    }

    override fun bindString(index: Int, value: String) {
        statement.bindString(index, value)
    }

    override fun bindLong(index: Int, value: Long) {
        statement.bindLong(index, value)
    }

    override fun bindNull(index: Int) {
        statement.bindNull(index)
    }
}
