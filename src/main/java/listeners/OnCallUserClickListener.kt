package listeners

/**
 * Clicks from the team lists. Each list reports only its own kind of click.
 */
interface OnCallUserClickListener {
    fun onOnCallUserClick(user: String?, name: String?) {}

    fun onTeamClick(groupId: String) {}

    fun onGroupSelected(groupId: String, name: String) {}

    fun onGroupUnselected(groupId: String) {}
}
