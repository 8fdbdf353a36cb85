/*
 * A single callback that hands the implementer the id of a selected user.
 */
package listeners

interface UserSelectionListener {
    fun onUserSelected(userId: String)
}
