/*
 * Builds incident list tab configs from a map of tab position to team name and stores the config
 * JSON in shared preferences. Position 0 always becomes the ME label and the last position the ALL
 * label, while other positions keep their team names. Merging keeps each tab's stored sort order
 * and state filters by name, and new builds default to descending order with Triggered and
 * Acknowledged filters.
 */
package app.activation

import android.content.Context
import android.content.Context.MODE_PRIVATE
import app.settings.Feature
import app.settings.Feature.TabName
import app.settings.FilterPrefs
import listeners.FilterState
import listeners.SortOrder

object TabConfigStore {

    /**
     * Compares tab count first, then names in order. Example: {0:"a", 1:"Ops", 2:"b"} maps to [ME,
     * "Ops", ALL], which counts as changed if the stored names differ in text or order.
     */
    fun hasTabsChanged(tabsMap: HashMap<Number, String>, storedTabs: IncidentListTabConfig): Boolean {
        val inComingTabSize = tabsMap.values.size
        val storedTabSize = storedTabs.tabs.size

        if(inComingTabSize != storedTabSize)
            return true

        val inComingTabNames = tabsMap.map{
            when(it.key) {
                0 -> TabName.ME.label()
                tabsMap.size - 1 -> TabName.ALL.label()
                else -> it.value
            }
        }

        val storedTabNames = storedTabs.tabs.map{
            it.teamName
        }

        return inComingTabNames != storedTabNames
    }

    /**
     * Stored sort and filters are looked up by each tab's resolved name, so renamed tabs depend on
     * what the stored config returns for an unknown name.
     */
    fun mergeStoredTabs(inComingTabsMap: HashMap<Number, String>, storedTabs: IncidentListTabConfig): IncidentListTabConfig {
        val teamTabs = inComingTabsMap.map {
            val tabName = when (it.key) {
                0 -> TabName.ME.label()
                inComingTabsMap.size - 1 -> TabName.ALL.label()
                else -> it.value
            }

            val configSort = storedTabs.getSortOrder(tabName)
            val configFilters = storedTabs.getStateFilters(tabName)

            IncidentListTab(
                    tabName,
                    sortOrder = configSort,
                    stateFilters = configFilters
            )
        }
        return IncidentListTabConfig(teamTabs)
    }

    fun buildTabs(tabsMap: HashMap<Number, String>): IncidentListTabConfig {
        val teamTabs = tabsMap.map {
            val tabName = when (it.key) {
                0 -> TabName.ME.label()
                tabsMap.size - 1 -> TabName.ALL.label()
                else -> it.value
            }

            IncidentListTab(
                    tabName,
                    sortOrder = SortOrder.Desc,
                    stateFilters = setOf(FilterState.Triggered.label(), FilterState.Acknowledged.label())
            )
        }
        return IncidentListTabConfig(teamTabs)
    }


    fun saveConfigJson(context: Context, configJsonString: String) {
        val preferences = context.getSharedPreferences(Feature.getPrefsFileName(), MODE_PRIVATE)
        val editor = preferences.edit()
        // The key joins the feature prefix and the account key, so each account keeps its own
        // config.
        editor.putString("${Feature.getKeyPrefix()}_${FilterPrefs.getAccountKey()}", configJsonString)
        editor.apply()
    }

    fun getConfigJson(context: Context): String? {
        val preferences = context.getSharedPreferences(Feature.getPrefsFileName(), MODE_PRIVATE)
        // Uses the same key as saveConfigJson, so the same account reads back the string it saved.
        return preferences.getString("${Feature.getKeyPrefix()}_${FilterPrefs.getAccountKey()}", "")
    }

}
