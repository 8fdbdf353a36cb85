package app.collections

/**
 * Returns an iterator over the elements of this object.
 */
operator fun <T> TagFilters<T>.iterator(): Iterator<T> = object : Iterator<T> {
    private var index = 0
    override fun hasNext(): Boolean {
        return index < size
    }
    override fun next(): T {
        // Post-increment: get reads the current index, then the cursor advances for the next call.
        return get(index++)
    }
}
