package app.sorting

import app.settings.FilterPrefs

object PeopleSortOrder {
    /** ORDER BY terms that sort people by name. */
    fun defaultSortKey(): String = FilterPrefs.defaultSortKey
}
