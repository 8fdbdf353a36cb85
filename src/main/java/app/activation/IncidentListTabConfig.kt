/*
 * Looks up incident list tabs by team name and falls back to defaults when no tab matches.
 */
package app.activation

import listeners.FilterState
import listeners.SortOrder

data class IncidentListTabConfig(val tabs: List<IncidentListTab>) {

	fun getStateFilters(name: String): Set<String> {
		var filter = findTab(name)
		return filter?.stateFilters ?: setOf(FilterState.Triggered.apiValue, FilterState.Acknowledged.apiValue)
	}

	fun getSortOrder(name: String): SortOrder {
		val s = findTab(name)
		return s?.sortOrder ?: SortOrder.Desc
	}

	/**
	 * Returns the first tab whose team name equals the argument exactly, or null; any later tab
	 * with the same name is ignored.
	 */
	fun findTab(name: String): IncidentListTab? {
		var tab: IncidentListTab? = null
		for (currentTab in tabs) {
			if (currentTab.teamName == name) {
				tab = currentTab
				break
			}
		}

		return tab
	}

}
