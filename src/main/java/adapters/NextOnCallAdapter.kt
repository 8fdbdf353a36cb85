/*
 * Lists upcoming on-call entries grouped by user, with a search filter. The constructor flattens
 * each user's entries into Triples of (header flag, user, entry) and fills both allItems and
 * visibleItems. onBindViewHolder draws visibleItems and shows the user name and schedule button
 * only where the flag is true. The Filter rebuilds visibleItems from allItems, recomputing flags
 * so each group's first surviving row carries the header, then refreshes the whole list.
 */
package adapters

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.common.IncidentUiHelper
import app.concurrency.NextOnCallInfo
import app.concurrency.NextOnCallInfo2
import app.roster.UserPrefs
import calendar.DateFormatter
import com.quabero.androidclient.R
import com.quabero.androidclient.UserProfileActivity
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.rest.json.calendar.User
import java.lang.ref.WeakReference

class NextOnCallAdapter(private val usersNextOnCallInfo: NextOnCallInfo2, private val activity: WeakReference<FragmentActivity>)
    : RecyclerView.Adapter<UserNextOnCallViewHolder>(), Filterable {

    /**
     * What the RecyclerView shows; publishResults replaces it wholesale, while allItems stays the
     * unfiltered source.
     */
    var visibleItems = ArrayList<Triple<Boolean, User, NextOnCallInfo>>()
        private set
    var allItems = ArrayList<Triple<Boolean, User, NextOnCallInfo>>()
        private set
    private val usersInfo = usersNextOnCallInfo

    init {
        for (it in usersNextOnCallInfo.userInfos) {
            // Reset per user so only each user's first entry gets the header flag; a null user or
            // an empty entry list adds no rows.
            var first = true
            it.user?.let { user ->
                it.nextOnCalls.forEach { nextOnCall ->
                    visibleItems.add(Triple(first, user, nextOnCall))
                    allItems.add(Triple(first, user, nextOnCall))
                    first = false
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserNextOnCallViewHolder {
        val v = parent.inflate2(R.layout.item_home_screen_detail_next_on_call, false) as RelativeLayout
        return UserNextOnCallViewHolder(v)
    }

    override fun getItemCount() = visibleItems.size


    /**
     * Does nothing if the activity has been collected; otherwise opens the profile on its schedule
     * tab, naming the user by username.
     */
    private fun openUserProfile(user: User) {
        activity.get()?.let {activity ->
            var intent = Intent(activity, UserProfileActivity::class.java)
            intent.putExtra(UserProfileActivity.selectedTabKey, UserProfileActivity.scheduleTabKey)
            intent.putExtra(UserProfileActivity.userIdKey, user.username)
            activity.startActivity(intent)
        }
    }

    override fun onBindViewHolder(holder: UserNextOnCallViewHolder, pos: Int) {
        visibleItems.getOrNull(pos)?.let {
            val (isFirst, user, nextOnCallInfo) = it
            if (isFirst) {
                holder.usernameView.visibility = View.VISIBLE
                holder.scheduleButton.visibility = View.VISIBLE
                // The signed-in user's name gets the oncall_you string appended after a space.
                holder.usernameView.text = if (user.username == UserPrefs.username)
                    user.firstname + ' ' + user.lastname + ' '+ QuabeRoApplication.appContext.getString(R.string.oncall_you)
                 else user.firstname + ' ' + user.lastname
            } else {
                holder.usernameView.visibility = View.GONE
                holder.scheduleButton.visibility = View.GONE
            }
            holder.teamView.text = "${nextOnCallInfo.team?.name ?: ""} : "
            holder.policyView.text = nextOnCallInfo.policy?.name ?: ""
            holder.extraInfoView.text = "On-Call ${IncidentUiHelper.formatRelativeTime(nextOnCallInfo.time ?: 0L)}"
            holder.scheduleButton.setOnClickListener {
                openUserProfile(user)
            }
        }
    }


    private val filter = object : Filter() {
        // Runs on a worker thread under Filter's contract, so it only reads allItems and returns a
        // new list rather than touching visibleItems.
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val list = ArrayList<Triple<Boolean, User, NextOnCallInfo>>()
            if (constraint.isEmpty()) {
                list.addAll(allItems)
            } else {
                // Emptiness is checked before trimming, so an all-space query trims to "", which
                // every field contains, and every row comes back.
                val query = constraint.toString().trim().toString()
                var firstWasAdded = true
                allItems.forEach { item ->
                    val (isFirst, user, nextOnCallInfo) = item

                    if (isFirst) {
                        firstWasAdded =  true
                    }

                    // The flag is true for the first matching entry after a user's group starts:
                    // if a user's entries are e1 (team X) and e2 (team Y), the query "Y" keeps
                    // only e2, and e2 gets the header.
                    val returnedItem = Triple(firstWasAdded,user, nextOnCallInfo)
                    val fullNameOfUser = user.firstname.orEmpty() + " " + user.lastname.orEmpty()
                    val time = DateFormatter.monthAliases(nextOnCallInfo.time)
                    val teamName = nextOnCallInfo.team?.name ?: ""
                    val policyName = nextOnCallInfo.policy?.name ?: ""
                    // Matches case-insensitively on full name, team name, policy name or the text
                    // DateFormatter.monthAliases builds from the time.
                    if (fullNameOfUser.contains(query, true) || teamName.contains(query, true) || policyName.contains(query, true) || time.contains(query,true)) {
                        firstWasAdded = false
                        list.add(returnedItem)
                    }
                }
            }
            val results = FilterResults()
            results.values = list
            return results
        }

        // Runs on the main thread; the cast relies on performFiltering always storing an ArrayList
        // in values.
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            visibleItems.clear()
            visibleItems.addAll(results.values as ArrayList<Triple<Boolean, User, NextOnCallInfo>>)
            notifyDataSetChanged()
        }
    }

    override fun getFilter(): Filter {
        return filter
    }


}
