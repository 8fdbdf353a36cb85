package listeners

/**
 * Asks the host to change the selected targets; userSlug is null when no user is given.
 */
interface OnUserSelectionChangeListener {
    fun onUserSelectionChanged(userSlug: String?)
}
