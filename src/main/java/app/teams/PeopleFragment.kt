/*
 * Shows the members of one team as a list, read through a cursor loader from the users-and-groups
 * content URI and filtered by the team slug that the host activity supplies. The slug is read in
 * onAttach, before onCreate starts the loader, so it is already set when the first query is built.
 * onResume and setSearchText restart the loader, which makes onCreateLoader build the query again
 * from the current search text. Each finished cursor is handed to the adapter, and tapping a row
 * opens that user's profile screen.
 */
package app.teams

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.roster.UserPrefs
import app.sorting.PeopleSortOrder
import adapters.UserListAdapter
import com.quabero.androidclient.R
import com.quabero.androidclient.UserProfileActivity
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.data.SqliteDatabase
import listeners.UserSelectionListener

class PeopleFragment : BaseCursorFragment() {
    private var sortOrder: UserPrefs? = null

    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: UserListAdapter? = null

    private var listener: PeopleListener? = null

    /**
     * Set once in onAttach and bound as the first selection argument of every filtered query.
     */
    private var teamSlug = ""
    /**
     * An empty value means no name filter. Any other value is used as a prefix match.
     */
    private var searchText = ""

    interface PeopleListener {
        fun getTeamSlug2(): String
    }

    fun setSearchText(text: String) {
        searchText = text

        // Restarting discards the old loader, so onCreateLoader runs again and picks up the new
        // text.
        loaderManager.restartLoader(PERSONNEL_LOADER_ID, null, this)
    }

    override fun onResume() {
        super.onResume()

        loaderManager.restartLoader(PERSONNEL_LOADER_ID, null, this)
        analytics.trackScreen(PeopleFragment::class.java.simpleName)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        // Skips the swap once the fragment has no context, that is, after it has been detached.
        if (context != null) {
            val id = loader.id
            when (id) {
                PERSONNEL_LOADER_ID -> {
                    // The safe call does nothing if the view, and with it the adapter, has not
                    // been created yet.
                    adapter?.swapCursor(cursor)
                }

                else -> Unit
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is Activity) {
            try {
                // The host must implement PeopleListener. A host that does not raises
                // ClassCastException with a clearer message.
                listener = context as PeopleListener
            } catch (e: ClassCastException) {
                throw ClassCastException(
                    "$context must implement PeopleListener"
                )
            }

        }
        teamSlug = listener!!.getTeamSlug2()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sortOrder = UserPrefs
        loaderManager.initLoader(PERSONNEL_LOADER_ID, null, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val loader: Loader<Cursor> = when (id) {
            PERSONNEL_LOADER_ID -> {
                if (searchText.isNotEmpty()) {
                    // The trailing % turns LIKE into a prefix match. For example, "jo" becomes
                    // "jo%" and matches a user id, first name or last name that starts with "jo".
                    val searchString = "$searchText%"
                    val usersTableUserId =
                        SqliteDatabase.Tables.instance.users + ".user_id"
                    val filter =
                        "(groups.group_id = ? )" +
                                " AND ((" + usersTableUserId + " like ?" +
                                " OR first_name like ?" +
                                " OR last_name like ?)" +
                                " AND $usersTableUserId Not Like 'invited_%'" +
                                ")"
                    CursorLoader(
                        context!!,
                        DataContract.GroupsUsersColumns.USERS_GROUPS_URI,
                        null, filter, arrayOf(teamSlug, searchString, searchString, searchString),
                        "on_call_state DESC," +
                                " name ASC," + " ${PeopleSortOrder.defaultSortKey()}"
                    )
                } else {
                    // Without search text, the only filter is team membership.
                    CursorLoader(
                        context!!,
                        DataContract.GroupsUsersColumns.USERS_GROUPS_URI,
                        null, "groups.group_id = ? ",
                        arrayOf(teamSlug), "on_call_state DESC," + " name ASC," + " ${PeopleSortOrder.defaultSortKey()}"
                    )
                }

            }
            else -> {
                // Any other loader id queries the URI with no filter at all. In this code only
                // PERSONNEL_LOADER_ID is ever requested.
                CursorLoader(
                    context!!, DataContract.GroupsUsersColumns.USERS_GROUPS_URI,
                    null, null, null, "on_call_state DESC,"+" name ASC,"+ " ${PeopleSortOrder.defaultSortKey()}"
                )
            }
        }

        return loader
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        val view = inflater.inflate(R.layout.fragment_team_people, container, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.people_list_rv)
        layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager

        adapter =
            UserListAdapter(context!!)
        recyclerView?.adapter = adapter

        adapter?.setListener(object : UserSelectionListener{
            override fun onUserSelected(userId: String) {
                // Passes the selected user's id under UserProfileActivity.userIdKey so the profile
                // screen knows which user to show.
                val intent = Intent(activity, UserProfileActivity::class.java);
                intent.putExtra(UserProfileActivity.userIdKey, userId)
                startActivity(intent)
            }

        })

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        val id = loader.id
        when (id) {
            PERSONNEL_LOADER_ID -> {
            }
            else -> Unit
        }
    }

    companion object {
        /**
         * Id 0 keys this fragment's loader in its loaderManager.
         */
        private const val PERSONNEL_LOADER_ID = 0


        fun newInstance(): PeopleFragment {
            val fragment = PeopleFragment()
            fragment.arguments = Bundle()

            return fragment
        }
    }
}
