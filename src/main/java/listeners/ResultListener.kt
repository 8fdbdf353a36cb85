package listeners

/**
 * Receives login progress as a string resource id.
 */
interface ResultListener {
    fun updateProgress(progressMessageResId: Int)
}
