package decorations

import android.database.Cursor
import android.widget.Filter

/**
 * Filters a cursor-backed adapter: the query runs in the background through the client's
 * runFilterQuery, and the resulting cursor replaces the client's one on the main thread.
 */
class CursorFilter(private val client: CursorFilterClient) : Filter() {

    interface CursorFilterClient {
        var cursor: Cursor?

        fun convertToString(cursor: Cursor): CharSequence

        fun runFilterQuery(constraint: CharSequence): Cursor?

        fun changeCursor(cursor: Cursor)
    }

    override fun convertResultToString(resultValue: Any?): CharSequence {
        return client.convertToString(resultValue as Cursor)
    }

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val cursor = client.runFilterQuery(constraint ?: "")
        val results = FilterResults()
        if (cursor != null) {
            results.count = cursor.count
            results.values = cursor
        } else {
            results.count = 0
            results.values = null
        }
        return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        val oldCursor = client.cursor
        val newCursor = results.values as Cursor?
        if (newCursor != null && newCursor !== oldCursor) {
            client.changeCursor(newCursor)
        }
    }
}
