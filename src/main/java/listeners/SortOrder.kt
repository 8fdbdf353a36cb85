package listeners

/** Order of an incident list tab. */
enum class SortOrder {
    Asc,
    Desc
}
