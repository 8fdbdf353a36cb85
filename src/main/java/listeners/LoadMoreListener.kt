package listeners

/**
 * Asks for the page of messages before the given sequence number.
 */
interface LoadMoreListener {
    fun onEndOfListReached(sequence: Long)
}
