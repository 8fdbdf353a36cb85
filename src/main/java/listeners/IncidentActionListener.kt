package listeners

import com.quabero.androidclient.QuabeRoActivity

/**
 * A page shown in the content area of the main screen. The activity reads its title, tabs and FAB
 * state when the page is shown, and forwards tab selections and FAB clicks to it.
 */
interface IncidentActionListener {
    fun getPageType(): QuabeRoActivity.Page2?

    /** Title for the action bar; null keeps the current one. */
    fun getTitle(): String? = null

    /** Tab titles by tab key; null means the page has no tabs. */
    fun getTabTitles(): HashMap<Number, String>? = null

    /** Index of the tab to select when the tabs are built. */
    fun getTabIndex(): Int = 0

    /** Index of the page's first tab. */
    fun getDefaultTab(): Int = 0

    fun getPageId(): Int = 0

    fun shouldShowFab(): Boolean = false

    fun onFabClick() {}

    fun onTabSelected(position: Int) {}

    fun onPageHidden() {}
}
