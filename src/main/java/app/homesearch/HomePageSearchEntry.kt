/*
 * Holds one home-search entry. titleWords is split from title on single spaces at construction and
 * can only be reassigned inside the class.
 */
package app.homesearch

import androidx.fragment.app.FragmentActivity

data class HomePageSearchEntry(
    val pushActivity: (FragmentActivity) -> Unit,
    val icon: () -> Int,
    val keywords: List<String>,
    val title: String,
    val navText: String
) {
    var titleWords = title.split(" ")
    get() = field
    private set
}
