package adapters

import android.database.ContentObserver
import android.database.Cursor
import android.database.DataSetObserver
import android.os.Handler
import android.widget.Filter
import android.widget.FilterQueryProvider
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import decorations.CursorFilter

/**
 * A RecyclerView adapter backed by a Cursor. Every cursor must have an _id column, or
 * getColumnIndexOrThrow fails. The item count is zero while no cursor is set or after it is
 * invalidated.
 */
abstract class CursorRecyclerAdapter<VH : RecyclerView.ViewHolder>(c: Cursor?) : RecyclerView.Adapter<VH>(), Filterable,
    CursorFilter.CursorFilterClient {

    /**
     * Cleared on invalidation or a null cursor, so the count drops to zero without reading a dead
     * cursor.
     */
    private var valid = false
    private var rowIdColumn = 0
    override var cursor: Cursor? = c
    private var dataSetObserver: DataSetObserver? = null
    private var changeObserver: CursorContentObserver? = null
    private var filterQueryProvider: FilterQueryProvider? = null
    private var filter: CursorFilter? = null

    init {
        setupCursor(cursor)
    }

    fun setupCursor(c: Cursor?) {
        val cursorPresent = c != null
        cursor = c
        valid = cursorPresent
        rowIdColumn = if (c != null) c.getColumnIndexOrThrow("_id") else -1
        // Observers are created even without a cursor, so swapCursor can register them on a later
        // one.
        this.changeObserver = CursorContentObserver()
        this.dataSetObserver = CursorDataSetObserver()

        if (c != null) {
            this.changeObserver?.let { c.registerContentObserver(it) }
            this.dataSetObserver?.let { c.registerDataSetObserver(it) }
        }
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.  Unlike
     * [.changeCursor], the returned old Cursor is *not*
     * closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance is the previously set
     * Cursor, null is also returned.
     */
    fun swapCursor(newCursor: Cursor?): Cursor? {
        // For the same instance nothing changes and null is returned, so changeCursor never closes
        // the cursor still in use.
        if (newCursor === cursor) {
            return null
        }
        val oldCursor = cursor
        val oldCount = getItemCount()
        // Observers move from the old cursor to the new one, so the old cursor stops notifying
        // this adapter.
        oldCursor?.let {
            changeObserver?.let { changeObs ->
                it.unregisterContentObserver(changeObs)
            }
            dataSetObserver?.let { dso ->
                it.unregisterDataSetObserver(dso)
            }
        }
        cursor = newCursor
        if (newCursor != null) {
            changeObserver?.let { changeObs ->
                newCursor.registerContentObserver(changeObs)
            }

            dataSetObserver?.let { dso ->
                newCursor.registerDataSetObserver(dso)
            }

            rowIdColumn = newCursor.getColumnIndexOrThrow("_id")
            valid = true
            // notify the observers about the new cursor
            notifyDataSetChanged()
        } else {
            // The count shown before the swap is used, since getItemCount() now returns 0.
            rowIdColumn = -1
            valid = false
            // notify the observers about the lack of a data set
            notifyItemRangeRemoved(0, oldCount)
        }
        return oldCursor
    }

    /**
     * <p>Change the underlying cursor to a new cursor. If there is an existing cursor it will be
     * closed.</p>
     *
     * @param cursor The new cursor to be used
     */
    override fun changeCursor(cursor: Cursor) {
        // Only a different previous cursor is closed; passing the current one closes nothing.
        val old = swapCursor(cursor)
        old?.let {
            it.close()
        }
    }

    /**
     * <p>Converts the cursor into a CharSequence. Subclasses should override this
     * method to convert their results. The default implementation returns
     * the default String representation of the cursor.</p>
     *
     * @param cursor the cursor to convert to a CharSequence
     * @return a CharSequence representing the value
     */
    override fun convertToString(cursor: Cursor): CharSequence {
        return cursor.toString()
    }

    /**
     * Runs a query with the specified constraint. This query is requested
     * by the filter attached to this adapter.
     *
     * The query is provided by a
     * [FilterQueryProvider].
     * If no provider is specified, the current cursor is not filtered and returned.
     *
     * @param constraint the constraint with which the query must be filtered
     * @return a Cursor representing the results of the new query
     * @see .getFilter
     */
    override fun runFilterQuery(constraint: CharSequence): Cursor? {
        val provider = filterQueryProvider
        // Without a provider the current cursor is returned unfiltered.
        return if (provider != null) provider.runQuery(constraint) else cursor
    }

    /**
     * Returns a [Filter] that can be used to constrain data with a partial
     * string pattern.
     *
     * @return a [Filter] used to constrain content from the data set
     */
    override fun getFilter(): Filter {
        // Created once on first request and then reused.
        if (filter == null) {
            filter = CursorFilter(this)
        }
        return filter!!
    }

    override fun getItemCount(): Int {
        if (valid && cursor != null) {
            return cursor!!.count
        } else {
            return 0
        }
    }

    override fun getItemId(position: Int): Long {
        // Returns 0 when invalid or the position is out of range; moveToPosition moves the shared
        // cursor as a side effect.
        return if (valid && cursor != null && cursor!!.moveToPosition(position)) {
            cursor!!.getLong(rowIdColumn)
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // bindItem reads the current row, so the cursor must be valid and positioned at this row
        // first.
        if (!valid) {
            throw IllegalStateException("this should only be called when the cursor is valid")
        }
        if (!cursor!!.moveToPosition(position)) {
            throw IllegalStateException("couldn't move cursor to position $position")
        }
        val c = cursor
        bindItem(holder, c!!)
    }

    abstract fun bindItem(holder: VH, c: Cursor)

    protected fun onContentChanged() {}

    /**
     * Handler() binds to the creating thread's Looper, so setupCursor must run on a thread that
     * has one.
     */
    private inner class CursorContentObserver : ContentObserver(Handler()) {

        /**
         * Changes made through this cursor are reported too.
         */
        override fun deliverSelfNotifications(): Boolean {
            return true
        }

        override fun onChange(selfChange: Boolean) {
            // Content changes only reach onContentChanged, which is empty; list refreshes come
            // from the DataSetObserver.
            onContentChanged()
        }
    }

    private inner class CursorDataSetObserver : DataSetObserver() {
        override fun onChanged() {
            // The cursor has data again, so the count is read from it once more.
            valid = true
            notifyDataSetChanged()
        }

        override fun onInvalidated() {
            // The count is read before valid is cleared, after which getItemCount() returns 0.
            val count = getItemCount()
            valid = false
            // notify the observers about the lack of a data set
            notifyItemRangeRemoved(0, count)
        }
    }
}
