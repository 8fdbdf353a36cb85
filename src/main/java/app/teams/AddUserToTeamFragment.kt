/*
 * Lets the user choose a team for another user and, unless that user holds the "admin" role, a
 * team role too, then hands the choice back to the host activity. A cursor loader queries the
 * groups table, and its cursor feeds the recycler adapter. Tapping a team stores its name and
 * slug. For an admin user, the activity finishes at once with the team, role and slug as result
 * extras. Otherwise the list hides, the role spinner shows and the activity's save button is
 * enabled.
 */
package app.teams

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quabero.androidclient.AddUserToTeamActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.rest.Role
import com.quabero.androidclient.networking.rest.json.VOUser
import adapters.SimpleTeamAdapter
import listeners.OnCallUserClickListener

class AddUserToTeamFragment : BaseCursorFragment() {

    private lateinit var teamsRecyclerView: RecyclerView
    private lateinit var roleContainer: LinearLayout
    private lateinit var teamRoleTextView: TextView
    private lateinit var roleSpinner: Spinner

    private lateinit var userViewed: VOUser
    private var teamsAdapter: SimpleTeamAdapter? = null
    /**
     * These defaults hold until a team is tapped. The role stays User unless the spinner picks
     * another.
     */
    var teamName = "Everyone"
    var teamSlug = "everyone"
    var role: Role = Role.User

    override fun onStart() {
        super.onStart()
        // The id 4321 must match the check in onLoadFinished. When onStart runs again, initLoader
        // reuses the existing loader instead of starting a new query.
        loaderManager.initLoader(4321, null, this)
    }

    override fun onLoadFinished(loader: Loader<Cursor?>, cursor: Cursor?) {
        if (cursor != null) {
            val id = loader.id
            if (id == 4321) {
                // An empty cursor is swapped in too, so the list never keeps rows from a closed cursor.
                if (cursor.moveToFirst()) {
                    // The adapter is built in onCreateView, which runs before onStart starts the
                    // loader.
                    teamsAdapter!!.swapCursor(cursor)
                } else {
                    teamsAdapter!!.swapCursor(cursor)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_add_user_to_team, container, false)

        teamsRecyclerView = view.findViewById(R.id.teams_rv)
        teamsRecyclerView.layoutManager = LinearLayoutManager(requireActivity())

        roleContainer = view.findViewById(R.id.role_container_ll)
        roleSpinner = view.findViewById(R.id.user_role_spinner)
        teamRoleTextView = view.findViewById(R.id.team_role_tv)
        // The save button stays disabled until a team is picked
        (activity as? AddUserToTeamActivity)?.saveButton?.isEnabled = false
        (activity as? AddUserToTeamActivity)?.saveButton?.alpha = 0.5f

        roleSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                // Only position 1 maps to TeamAdmin, so positions 0 and 2 both give User.
                role = if (position == 1) Role.TeamAdmin else Role.User
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        teamsAdapter = SimpleTeamAdapter(requireActivity())
        teamsRecyclerView.adapter = teamsAdapter
        teamsAdapter?.setListener(object : OnCallUserClickListener {
            override fun onGroupSelected(groupId: String, name: String) {
                // Clearing before adding keeps at most one group selected.
                teamsAdapter?.selectedGroupIds?.clear()
                teamsAdapter?.selectedGroupIds?.add(groupId)

                teamName = name
                teamSlug = groupId

                // This is an exact string match on the viewed user's roles, so userViewed must be
                // set through newInstance before any tap. Otherwise the lateinit read throws.
                if (userViewed.roles.contains("admin")) {
                    // Admins return the chosen team right away without picking a team role
                    val resultIntent = Intent()
                    resultIntent.putExtra("com.quabero.androidclient.fragments.ADD_TO_TEAM_TEAM_KEY", teamName)
                    // The role passed here is whatever the spinner last set, which is User unless
                    // a spinner selection changed it.
                    resultIntent.putExtra("com.quabero.androidclient.fragments.ADD_TO_TEAM_ROLE_KEY", role)
                    resultIntent.putExtra("com.quabero.androidclient.fragments.ADD_TO_TEAM_TEAM_SLUG_KEY", teamSlug)

                    activity?.setResult(Activity.RESULT_OK, resultIntent)
                    activity?.finish()
                } else {
                    (activity as? AddUserToTeamActivity)?.saveButton?.isEnabled = true
                    (activity as? AddUserToTeamActivity)?.saveButton?.alpha = 1f
                    teamsRecyclerView.visibility = View.GONE
                    roleContainer.visibility = View.VISIBLE
                    // The selected team's name fills the placeholder in the prompt string.
                    teamRoleTextView.text = String.format(
                        QuabeRoApplication.getInstance().getString(R.string.select_role_for_user),
                        name
                    )
                }
            }

            // Unselect events are ignored, so the stored team changes only when another team is
            // picked.
            override fun onGroupUnselected(groupId: String) {
            }
        })
        return view
    }

    override fun onCreateLoader(loaderId: Int, args: Bundle?): Loader<Cursor?> {
        // The sort order first tests NOT(is_default) AND group_id 'everyone'. That test is 1 only
        // for a non-default "everyone" row, so ascending order puts such a row last. Default
        // groups come next in priority, then names compared without case. For example, a default
        // "Alpha" group sorts before a non-default "beta" group.
        return CursorLoader(
            QuabeRoApplication.getInstance(),
            DataContract.GroupsColumns.GROUPS_URI,
            null, null, null,
            "(NOT(is_default) AND (group_id == 'everyone')) ASC, is_default DESC, name COLLATE NOCASE ASC"
        )
    }

    companion object {

        /**
         * @return A new instance of fragment AddUserToTeamFragment.
         */
        fun newInstance(user: VOUser): AddUserToTeamFragment {
            val fragment = AddUserToTeamFragment()
            // The user is stored in a field, and onGroupSelected reads it to choose between the
            // admin and role-picking paths.
            fragment.userViewed = user
            return fragment
        }
    }
}
