package listeners

/**
 * Incident states an incident list tab can show. filterName is the value stored in the tab
 * configuration and the state value of the incident rows.
 */
enum class FilterState(val filterName: String) {
    Triggered("UNACKED"),
    Acknowledged("ACKED"),
    Resolved("RESOLVED");

    val apiValue: String
        get() = filterName

    fun label(): String = filterName
}
