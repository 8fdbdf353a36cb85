package listeners

/**
 * Lets a fragment switch the Save option of its host activity.
 */
interface ConfigureOptionItemListener {
    fun setSaveEnabled(visible: Boolean)
}
