/*
 * Supplies suggestion rows for an autocomplete field: person and team mentions, tags, pages, and
 * their section headers. The constructor's list is ArrayAdapter's live backing list, while
 * allItems keeps a copy taken once at construction. NameFilter matches typed text against that
 * copy off the UI thread, then publishResults swaps the matches into the backing list with clear
 * and addAll. getView reads the backing list by position and styles each row by its item type.
 */
package adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView
import com.quabero.androidclient.R
import app.common.Coroutine
import util.StringUtils
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers

class AutoCompleteAdapter(passedContext: Context, private val items: ArrayList<AutoCompleteItem>) :
    ArrayAdapter<AutoCompleteItem>(passedContext, R.layout.autocomplete_list_item, items) {

    /**
     * Shallow copy made once. Every filter run searches it rather than the list currently shown,
     * so widening a query brings earlier items back.
     */
    private var allItems: ArrayList<AutoCompleteItem> = items.clone() as ArrayList<AutoCompleteItem>
    private var nameFilter: Filter

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row: View?
        val viewHolder: ViewHolder
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        row = inflater.inflate(R.layout.autocomplete_list_item, parent, false)
        viewHolder = ViewHolder(row)
        row.tag = viewHolder
        // After a filter run the backing list holds only the published matches, so position
        // follows the filtered order.
        val item: AutoCompleteItem = items[position]
        var slug = ""
        var firstName = ""
        var lastName = ""
        if(!TextUtils.isEmpty(item.slug)){
            slug = item.slug
        }
        if(!TextUtils.isEmpty(item.firstName)) {
            // Upper-cases only the first character, and the emptiness check guarantees index 0
            // exists: "alice" becomes "Alice", and "o'neil" becomes "O'neil".
            val buf = StringBuilder(item.firstName ?: "")
            buf.setCharAt(0, buf.get(0).uppercaseChar())
            firstName = buf.toString()
        }

        if(!TextUtils.isEmpty(item.lastName)){
            val buf = StringBuilder(item.lastName ?: "")
            buf.setCharAt(0, buf.get(0).uppercaseChar())
            lastName = buf.toString()
        }
        // Header rows show header text carried in firstName. Other rows show the slug with the
        // full name beneath it.
        when(item?.itemType){
            AutoCompleteItemType.MENTION_PERSON_HEADER, AutoCompleteItemType.MENTION_TEAM_HEADER,
            AutoCompleteItemType.PAGE_PERSON_HEADER, AutoCompleteItemType.PAGE_TEAM_HEADER, AutoCompleteItemType.TAG_HEADER -> {
                row.setBackgroundResource(R.color.quabero_med_gray)
                viewHolder.slugView.isFocusable = true
                viewHolder.slugView.text = firstName
                viewHolder.slugView.setTextColor(context.resources.getColor(R.color.quabero_white))
                viewHolder.nameView.visibility = View.GONE
            }
            AutoCompleteItemType.TAG, AutoCompleteItemType.MENTION_PERSON, AutoCompleteItemType.PAGE_PERSON -> {
                row.setBackgroundResource(R.color.quabero_transparent)
                viewHolder.slugView.isFocusable = false
                viewHolder.slugView.text = slug
                viewHolder.nameView.visibility = View.VISIBLE
                viewHolder.nameView.text = firstName + " " + lastName
                // The icon is hidden only when onCall equals "off". Any other value leaves it as
                // the layout inflated it.
                if(StringUtils.areEqual(item?.onCall, "off")) viewHolder.onCallIcon.visibility = View.GONE
            }
            AutoCompleteItemType.MENTION_TEAM, AutoCompleteItemType.PAGE_TEAM -> {
                row.setBackgroundResource(R.color.quabero_transparent)
                viewHolder.nameView.visibility = View.VISIBLE
                // An empty lastName leaves a trailing space, as in "Ops ".
                viewHolder.nameView.text = firstName + " " + lastName
                viewHolder.slugView.visibility = View.GONE
                viewHolder.onCallIcon.visibility = View.GONE
            }
            else -> {}
        }
        return row
    }

    override fun getFilter(): Filter {
        return nameFilter
    }

    inner class ViewHolder(view: View) {
        var slugView: TextView = view.findViewById(R.id.slug_tv)
            private set
        var nameView: TextView = view.findViewById(R.id.name_tv)
            private set
        var onCallIcon: ImageView = view.findViewById(R.id.is_on_call_iv)
            private set
    }

    private inner class NameFilter: Filter(){
        /**
         * A chosen suggestion is written into the text field as its slug.
         */
        override fun convertResultToString(resultValue: Any): String {
            val item = resultValue as AutoCompleteItem
            return item.slug
        }

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            // Null constraint gives zero-count results, which publishResults ignores, keeping the
            // current list.
            if (constraint == null)
                return filterResults
            // Blocks the filtering thread until matching finishes, so a completed FilterResults
            // can be returned.
            return runBlocking { filterOnBackground(constraint) }
        }

        private suspend fun filterOnBackground(constraint: CharSequence) : FilterResults {
            return Coroutine.runAsync(Dispatchers.IO) { matchItems(constraint) }
        }

        // Matches on the slug, or on the type prefix followed by the first or last name
        private fun matchItems(constraint: CharSequence): FilterResults {
            // Each run builds its own list, so a later run cannot change rows still being published.
            val matches = arrayListOf<AutoCompleteItem>()
            val results = FilterResults()
            for(item in allItems){
                // Case-insensitive substring match on the slug, using Locale.US. If the slug does
                // not match, the names are tried with the type label in front. For example, "@al"
                // misses slug "asmith", but for a MENTION_PERSON named "alice" the check below
                // tests "@alice" and matches.
                if(!item.slug.lowercase(Locale.US).contains(constraint.toString().lowercase(Locale.US))) {
                    if(!TextUtils.isEmpty(item.firstName)) {
                        // itemType must be non-null whenever the slug misses and a name is
                        // present.
                        var stringToCheck: String = item.itemType!!.label + item.firstName
                        if(stringToCheck.lowercase(Locale.US).contains(constraint.toString().lowercase(Locale.US))){
                            matches.add(item)
                            // Skips the lastName check, so an item whose first and last names both
                            // match is added only once.
                            continue
                        }
                    }

                    if(!TextUtils.isEmpty(item.lastName)) {
                        val stringToCheck: String = item.itemType!!.label + item.lastName
                        if (stringToCheck.lowercase(Locale.US).contains(constraint.toString().lowercase(Locale.US))) {
                            matches.add(item)
                        }
                    }
                } else {
                    matches.add(item)
                }
            }
            results.values = matches
            results.count = matches.size
            return results
        }

        override fun publishResults(sequence: CharSequence?, results: FilterResults?) {
            // A run with no matches leaves the previous suggestions displayed rather than emptying
            // the list.
            if (results != null && results.count > 0) {
                clear();
                addAll((results.values as ArrayList<AutoCompleteItem>))
                notifyDataSetChanged();
            }

        }
    }

    init {
        // nameFilter has no initializer, so it must be assigned here before construction
        // completes.
        nameFilter = NameFilter()
    }
}
