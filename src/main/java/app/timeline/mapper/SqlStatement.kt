/*
 * Lists the compiled-statement operations shared by AndroidStatement and SqlCipherStatement; bind
 * indices start at 1.
 */
package app.timeline.mapper

internal interface SqlStatement {

    fun clearBindings()

    fun execute()

    fun bindString(index: Int, value: String)

    fun bindLong(index: Int, value: Long)

    fun bindNull(index: Int)

}
