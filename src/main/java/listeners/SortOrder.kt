package listeners

/** Order of an incident list tab. */
enum class SortOrder {
    Asc,
    Desc;

    /** The ORDER BY direction appended to a column name, e.g. "incident_timestamp DESC". */
    fun getSqlSuffix(): String = if (this == Asc) " ASC" else " DESC"
}
