package listeners

/**
 * Receives progress text.
 */
interface LogListener {
    fun updateMessage(message: String)
}
