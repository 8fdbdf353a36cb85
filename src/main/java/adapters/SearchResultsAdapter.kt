/*
 * Shows a filterable list of home-page search entries in a RecyclerView. Searching goes through
 * getFilter: the filter matches the query against all entries, then publishResults refills
 * visibleItems and refreshes the list. visibleItems starts empty, so no rows show until a filter
 * has run. When nothing matches, a placeholder entry marked by a sentinel navText reports the
 * query. Tapping an entry collapses the search and opens the entry's target, provided the activity
 * still exists.
 */
package adapters

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.homesearch.HomePageSearchEntry
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import java.lang.ref.WeakReference

class SearchResultsAdapter(
  private val searchItems: ArrayList<HomePageSearchEntry>,
  private val activityRef: WeakReference<FragmentActivity>,
  private val collapseSearchAction: () -> Unit,
) : RecyclerView.Adapter<TitleSubtitleViewHolder>(), Filterable
{
  // Only publishResults changes the contents; rows are bound from it by position.
  var visibleItems : ArrayList<HomePageSearchEntry> = ArrayList()
    private set

  // The same list object as searchItems; filtering reads it and never changes it.
  private val allItems = searchItems
  // Sentinel navText marking the no-results placeholder; binding shows it as a blank subtitle.
  private val emptySearchText = "EMPTY_SEARCH_STRING"

  // Computed once on first use from the theme active at that moment: redMain in dark theme,
  // redDark otherwise.
  private val accentColor by lazy {
    if (QuabeRoApplication.getInstance().isDarkThemeActive)
      ContextCompat.getColor(QuabeRoApplication.appContext, R.color.redMain)
    else
      ContextCompat.getColor(QuabeRoApplication.appContext, R.color.redDark)
  }

  private fun onSearchItemClick(selectedSearch: HomePageSearchEntry)
  {
    // If the activity is gone, the tap does nothing; otherwise the search collapses before the
    // entry's activity is pushed.
    activityRef.get()?.let { activity ->
      collapseSearchAction()
      selectedSearch.pushActivity(activity)
    }
  }

  override fun onBindViewHolder(holder: TitleSubtitleViewHolder, position: Int)
  {
    // A position outside visibleItems binds nothing.
    visibleItems.getOrNull(position)?.let { searchItem ->

      holder.titleView.text = searchItem.title
      holder.subtitleView.text = if (searchItem.navText == emptySearchText) "" else searchItem.navText

      activityRef.get()?.let { activity ->

        // get icon resource from search entry item
        val typedValue = TypedValue()
        // Resolves the theme attribute returned by icon() to the drawable resource it points to.
        activity.getTheme().resolveAttribute(searchItem.icon(), typedValue, true)
        holder.iconView.setImageResource(typedValue.resourceId)
        holder.iconView.visibility = View.VISIBLE

        val menuTitleColor: Int = run {
          val typedValue = TypedValue()
          activity.theme.resolveAttribute(R.attr.TileDetailTextColor, typedValue, true)
          // The placeholder title uses accentColor, and real entries use the colour resolved from
          // TileDetailTextColor.
          if (searchItem.navText == emptySearchText) accentColor
          else ContextCompat.getColor(QuabeRoApplication.appContext, typedValue.resourceId)
        }

        holder.titleView.setTextColor(menuTitleColor)
      }

      holder.itemView.setOnClickListener { onSearchItemClick(searchItem) }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleSubtitleViewHolder
  {
    val view = parent.inflate2(R.layout.item_menu_search, false)

    return TitleSubtitleViewHolder(view as RelativeLayout)
  }

  override fun getItemCount(): Int = visibleItems.size

  private val filter = object : Filter() {
    // An empty constraint returns every entry. Otherwise the trimmed text is matched
    // case-insensitively as a substring of the title, any title word or any keyword; for example,
    // "net" matches the title "Network".
    override fun performFiltering(constraint: CharSequence) : FilterResults {
      val results = ArrayList<HomePageSearchEntry>()
      if (constraint.isEmpty()) {
        results.addAll(allItems)
      } else {
        val constraintDirty = constraint.toString().trim()
        allItems.forEach {
          if (it.title.contains(constraintDirty, ignoreCase = true)
            || it.titleWords.any { s -> s.contains(constraintDirty, ignoreCase = true) }
            || it.keywords.any { s -> s.contains(constraintDirty, ignoreCase = true) }) {
            results.add(it)
          }
        }
      }
      return FilterResults().apply { values = results }
    }

    override fun publishResults(constraint: CharSequence, results: FilterResults)
    {
      // Refills the existing list in place rather than assigning a new one.
      visibleItems.clear()
      visibleItems.addAll(results.values as ArrayList<HomePageSearchEntry>)

      // if no results, add the search term as the only entry
      if (visibleItems.isEmpty()) {

        // The format receives the untrimmed constraint; the built-in text is used when the
        // activity or its resources are gone.
        val searchStr = activityRef.get()?.resources?.getString(R.string.no_menu_search_result) ?: "No results found for \\\"%s\\\""
        // The placeholder has icon 0 and a no-op pushActivity, so tapping it only collapses the
        // search.
        visibleItems.add(HomePageSearchEntry(
          pushActivity = {},
          icon = {0},
          keywords = listOf(),
          title = String.format(searchStr, constraint),
          navText = emptySearchText
        ))
      }

      // A full refresh, since any number of rows may have changed.
      notifyDataSetChanged()
    }
  }

  override fun getFilter() : Filter = this.filter
}
