/*
 * Holds one team's incident list tab: its sort order and the incident states it shows.
 */
package app.activation

import listeners.SortOrder

data class IncidentListTab(val teamName: String, var sortOrder: SortOrder, var stateFilters: Set<String>)
