/*
 * Flattens the user rows of an OnCallInfo2 into triples of (show user name, user, on-call), one
 * per on-call, and shows them in a RecyclerView that can be filtered by text. allOnCalls keeps the
 * full list, and filteredOnCalls is what the adapter actually displays. The Filter rebuilds the
 * display list from allOnCalls and swaps it in on publish. Binding fills each row's text and hands
 * the covering/until text and every take confirmation to the OnCallManager. Each take button's
 * inflated look is captured when its holder is created, so a recycled row can be put back into the
 * plain take state.
 */
package adapters

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.concurrency.OnCallInfo
import app.concurrency.OnCallInfo2
import app.roster.UserPrefs
import calendar.DateFormatter
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.rest.json.calendar.User
import app.activation.OnCallManager
import app.activation.OnCallManager.OnCallItem

class OnCallListAdapter(

    private val usersOnCallInfo: OnCallInfo2,

    private val manualTakeHelper: OnCallManager,

    ) : RecyclerView.Adapter<OnCallViewHolder>(), Filterable {

    // Unfiltered source of On Calls
    private val sourceOnCallInfo = usersOnCallInfo

    // Filtered list of On Calls to be displayed
    val filteredOnCalls = ArrayList<Triple<Boolean, User, OnCallInfo>>()
    /**
     * Built once in init and only read after that, so every filter pass starts from the complete
     * list. The Boolean is true exactly on the first on-call of each user whose user is non-null.
     */
    val allOnCalls = ArrayList<Triple<Boolean, User, OnCallInfo>>()

    // Label, background and text colour of each take button as inflated from the layout
    private val takeButtonDefaults = HashMap<OnCallViewHolder, Triple<CharSequence, Drawable?, ColorStateList>>()

    /**
     * Android runs performFiltering on a worker thread and publishResults on the main thread, so
     * only publishResults touches the list the adapter reads.
     */
    private val filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filteredList = ArrayList<Triple<Boolean, User, OnCallInfo>>()
            // An empty query restores every row with its original first-of-user flags.
            if (constraint.isEmpty()) {
                filteredList.addAll(allOnCalls)
            } else {
                // Only the query is trimmed, so a query of only spaces becomes empty and matches
                // every row, since contains("") is always true.
                val filterPattern = constraint.toString().trim() // Trim to remove spaces
                // The user row is drawn on the first matching On Call of each user
                var drawUser = true
                allOnCalls.forEach {
                    val onCall = it.third
                    val user = it.second
                    // A true flag marks the start of a new user, so the name is re-armed for that
                    // user. Example: user A has on-calls X (team Alpha) and Y (team Beta), and the
                    // query is "beta". X is skipped, drawUser is still true, and Y is kept with
                    // its name shown.
                    if (it.first) {
                        drawUser = true
                    }
                    // A fresh triple is built because the flag can differ from the one stored in
                    // allOnCalls.
                    val onCallTriple = Triple(drawUser, user, onCall)

                    val firstName = user.firstname ?: ""
                    val lastName = user.lastname ?: ""
                    // Joining both names lets a query such as "Ann Lee" match across first and
                    // last name.
                    val fullName = "$firstName $lastName"

                    // The text DateFormatter gives for the end time is searchable too, so a query
                    // matching that text keeps the row.
                    val oncallTimeDescription =
                        DateFormatter.monthAliases(onCall.endTime)

                    val teamName = onCall.team?.name ?: ""

                    val policyName = onCall.policy?.name ?: ""

                    // A case-insensitive substring hit on any of the four fields keeps the row.
                    if (fullName.contains(filterPattern, ignoreCase = true)
                        || teamName.contains(filterPattern, ignoreCase = true)
                        || policyName.contains(filterPattern, ignoreCase = true)
                        || oncallTimeDescription.contains(filterPattern, ignoreCase = true)) {
                        filteredList.add(onCallTriple)
                        // Later kept rows of the same user hide the name until the next user's
                        // first on-call re-arms it.
                        drawUser = false
                    }
                }
            }

            val results = Filter.FilterResults()
            results.values = filteredList
            return results

        }

        // The list is cleared and refilled in place rather than replaced, so filteredOnCalls stays
        // the same object. notifyDataSetChanged is used because any number of rows may appear or
        // vanish.
        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            // Clear the current filtered list
            filteredOnCalls.clear()
            // Add the new filtered results to the filteredList
            filteredOnCalls.addAll(results.values as ArrayList<Triple<Boolean, User, OnCallInfo>>)
            // Notify the adapter that the data set has changed
            notifyDataSetChanged()
        }
    }


    init {
        // Initial population of the filtered and unfiltered lists
        sourceOnCallInfo.userRows.forEach { userRow ->
            val user = userRow.user
            // A row with a null user is dropped together with all its on-calls, and a user with no
            // on-calls adds nothing.
            if (user != null) {
                userRow.onCalls.forEachIndexed { index, onCall ->
                    val onCallTriple = Triple(index == 0, user, onCall)
                    filteredOnCalls.add(onCallTriple)
                    allOnCalls.add(onCallTriple)
                }
            }
        }
    }

    override fun getFilter(): Filter {
        return filter
    }

    override fun getItemCount(): Int {
        return filteredOnCalls.size
    }

    /**
     * getOrNull leaves the holder untouched when the position is outside the current filtered
     * list.
     */
    override fun onBindViewHolder(holder: OnCallViewHolder, position: Int) {
        filteredOnCalls.getOrNull(position)?.let {
            val drawRow = it.first
            val onCall = it.third
            val user = it.second

            // GONE rather than INVISIBLE collapses the name row, so follow-on on-calls of a user
            // sit directly under the first.
            if (drawRow == false) {
                holder.usernameView.visibility = View.GONE

            } else {
                holder.usernameView.visibility = View.VISIBLE

                holder.usernameView.text = buildString {
                    // The current user's own row gets the R.string.oncall_you suffix after the
                    // name.
                    if (user.username == UserPrefs.username) {
                        // Append first name, then space, then last name, then space, then "(You)"
                        append(user.firstname)
                        append(' ')
                        append(user.lastname)
                        append(' ')
                        append(QuabeRoApplication.getInstance().getString(R.string.oncall_you))
                    } else {
                        // Append first name, then space, then last name
                        append(user.firstname)
                        append(' ')
                        append(user.lastname)
                    }
                }
            }

            // A missing team still shows the " : " separator before the policy name.
            holder.teamView.text = "${onCall.team?.name ?: ""} : "
            holder.policyView.text = onCall.policy?.name ?: ""

            // Reset on every bind so a recycled row does not keep a covering line. Only rows with
            // an end time pass the view on to onCoveringText.
            holder.coveringView.visibility = View.GONE
            // A null end time means the on-call has no end, so the fixed forever subtitle replaces
            // the covering text.
            if (onCall.endTime == null) {
                holder.untilView.text =
                    QuabeRoApplication.getInstance().getString(R.string.on_call_forever_subtitle)
            } else {
                manualTakeHelper.onCoveringText(
                    holder.coveringView,
                    holder.untilView,
                    user,
                    onCall
                )
            }

            // A non-null takeUserId means a take already exists. The button reads take_back when
            // the current user holds the take and clear_take otherwise.
            if (onCall.takeUserId != null) {
                holder.takeButton.visibility = View.VISIBLE
                if (onCall.takeUserId == UserPrefs.username) {
                    holder.takeButton.text =
                        QuabeRoApplication.getInstance().getString(R.string.take_back)
                } else {

                    holder.takeButton.text =
                        QuabeRoApplication.getInstance().getString(R.string.clear_take)
                }

                // The outline background and text colour follow the app's dark-theme flag. They
                // overwrite the inflated look, which the plain take branch restores later.
                val isDarkTheme = QuabeRoApplication.getInstance().isDarkThemeActive

                holder.takeButton.background = ContextCompat.getDrawable(QuabeRoApplication.appContext,
                    (if (isDarkTheme) R.drawable.white_rounded_stroke_no_fill_home_page else R.drawable.gray_dark_2_rounded_stroke_no_fill))

                holder.takeButton.setTextColor(
                    ContextCompat.getColor(QuabeRoApplication.appContext,
                        (if (isDarkTheme) R.color.whiteMain else R.color.grayDark2))
                )

                holder.takeButton.setOnClickListener {
                    val onCallItem = OnCallItem(teamId = onCall.team?.slug ?: "",
                        teamName = onCall.team?.name ?: "",
                        policyId = onCall.policy?.slug ?: "",
                        policyName = onCall.policy?.name ?: "",
                        onCallUserId = user.username ?: "")
                    // Copying takeUserId lets the confirmation know which existing take it acts
                    // on.
                    onCallItem.takeUserId = onCall.takeUserId
                    manualTakeHelper.showTakeConfirmation(onCallItem)

                }
            } else if (user.username == UserPrefs.username) {
                // The current user cannot take their own on-call, so the button is hidden.
                holder.takeButton.visibility = View.GONE
            } else {

                holder.takeButton.visibility = View.VISIBLE
                // Restores the inflated label, background and colour, since this holder may last
                // have been bound as a take-back or clear-take row.
                takeButtonDefaults[holder]?.let { (text, background, colors) ->
                    holder.takeButton.text = text
                    holder.takeButton.background = background
                    holder.takeButton.setTextColor(colors)
                }
                holder.takeButton.setOnClickListener {
                    val onCallItem = OnCallItem(
                        teamId = onCall.team?.slug ?: "",
                        teamName = onCall.team?.name ?: "",
                        policyId = onCall.policy?.slug ?: "",
                        policyName = onCall.policy?.name ?: "",
                        onCallUserId = user.username ?: "")
                    // No takeUserId is set here, so the item describes a fresh take of another
                    // user's on-call.
                    manualTakeHelper.showTakeConfirmation(onCallItem)

                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnCallViewHolder {
        val view = parent.inflate2(R.layout.item_home_screen_detail_on_call, false)
        val holder = OnCallViewHolder(view as RelativeLayout)
        // Captured before any bind changes the button, so the stored values are the layout's
        // originals.
        takeButtonDefaults[holder] = Triple(holder.takeButton.text, holder.takeButton.background, holder.takeButton.textColors)
        return holder
    }

}
