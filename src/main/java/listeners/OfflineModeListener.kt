package listeners

/**
 * Continue button of the offline mode dialog.
 */
fun interface OfflineModeListener {
    fun onContinue()
}
