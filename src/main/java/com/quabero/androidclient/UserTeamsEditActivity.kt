/*
 * Lets someone edit which teams a user belongs to and their role in each, holding every edit
 * locally until save sends them all together. The user comes in as a VOUser intent extra. A
 * CursorLoader reads the user's current groups, and onLoadFinished rebuilds the list from that
 * cursor plus the teams queued in newTeams. Adding a team, changing a role and removing a
 * membership each go through another activity or dialog, whose result lands in newTeams,
 * roleChanges or pendingUserAdds and updates the save button. Saving sends one request per pending
 * entry, tracks them with a DispatchGroup, and after the last reply either finishes or reloads and
 * shows an error toast.
 */
package com.quabero.androidclient

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.activation.TeamUserRequests
import app.common.DispatchGroup
import app.common.IncidentUiHelper
import app.dialogs.ChangeTeamRoleDialogFragment
import app.dialogs.ProgressDialogFragment
import app.dialogs.ToastHelper
import app.roster.Person
import com.quabero.androidclient.data.DataContract
import decorations.HomeSnackbar
import decorations.HomeSnackbar.BarType
import com.quabero.androidclient.networking.rest.Role
import com.quabero.androidclient.networking.rest.UsersAddedResponse
import com.quabero.androidclient.networking.rest.UsersToAdd
import com.quabero.androidclient.networking.rest.json.VOUser
import java.util.EnumSet

class UserTeamsEditActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    private lateinit var userViewed: VOUser
    /**
     * Read from the intent; it only feeds updateTeamsVisibility, where both branches that show the
     * list also require isAdmin.
     */
    private var user_viewing_self:Boolean = false
    private lateinit var teamsLL: LinearLayout
    private lateinit var localInflater: LayoutInflater
    private var homeSnackbar : HomeSnackbar? = null
    private var progressDialog: ProgressDialogFragment? = null
    /**
     * The group that counts outstanding save requests; onDestroy nulls it, so any later callback's
     * pendingRequst?.leave() does nothing.
     */
    private var pendingRequst : DispatchGroup<Unit>? = null
    private lateinit var no_teams_lbl: TextView
    private lateinit var teamsHolder:LinearLayout
    private lateinit var addTeamButton:TextView
    private lateinit var saveButton:Button
    private var snackbarplaceholder: LinearLayout? = null
    /**
     * Holds the team picked in AddUserToTeamActivity until the next load turns it into a NewTeam.
     * An empty name means nothing was picked.
     */
    private var selectedTeamName = ""
    private var selectedRole = Role.User
    private var selectedTeamSlug = ""
    companion object {
        private val LOADER_ID = 1
    }

    /**
     * Teams the user will be added to on save. They are not in the cursor yet, so addNewTeamViews
     * appends them after each reload.
     */
    private var newTeams:ArrayList<NewTeam> = ArrayList()
    /**
     * Keyed by team slug (the cursor's group_id). It holds only roles that differ from the role
     * shown when the list loaded.
     */
    private var roleChanges:MutableMap<String, Role> = mutableMapOf()
    /**
     * Maps a group id to the key of the person chosen in the people picker. These groups are left
     * out of the loader query so their rows disappear before save.
     */
    private var pendingUserAdds:MutableMap<String, String> = mutableMapOf()
    /**
     * Group id of the row whose remove button was confirmed, kept until the people picker returns
     * with request code 18.
     */
    private var pendingPersonId = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_teams_edit)

        this.onCallSetupHook()

        val toolbar = findViewById<Toolbar>(R.id.user_teams_edit_toolbar)
        this.setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.edit_teams))
        no_teams_lbl = this.findViewById(R.id.no_teams_lbl)
        localInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        saveButton = findViewById(R.id.save_teams_btn)
        saveButton.isEnabled = false
        saveButton.setOnClickListener(View.OnClickListener(fun(it: View) {
            onSaveClicked(it)
        }))

        // The cast and !! require a VOUser under this key, so the activity cannot start without
        // one.
        userViewed = (intent.getParcelableExtra<Parcelable>("com.quabero.androidclient.fragments.UserTeamsEditActivity.VOUSER_ID_KEY") as? VOUser)!!
        user_viewing_self = intent.getBooleanExtra("com.quabero.androidclient.fragments.UserTeamsEditActivity.USER_VIEWING_SELF_KEY",false)
        teamsLL = findViewById(R.id.teams_ll)
        addTeamButton = this.findViewById(R.id.add_team_tv)
        addTeamButton.setOnClickListener(View.OnClickListener(fun(it) {
            startAddTeam(it)
        }))
        teamsHolder = this.findViewById(R.id.teams_holder_ll)
        snackbarplaceholder = findViewById(R.id.snackbarplaceholder)
        homeSnackbar = HomeSnackbar.create(snackbarplaceholder!!,
                EnumSet.of(BarType.DEBUG_BAR,
                BarType.CONNECTIVITY_BAR,
                BarType.CONTROL_CALL_BAR,
                BarType.MAINTENANCE_MODE_BAR,
                BarType.KILL_SWITCH_BAR), this)
        // The bar set here is built again in onResume, which also runs right after onCreate.
        homeSnackbar?.refreshBars()

    }


    override fun onCreateOptionsMenu(menu: Menu) : Boolean {
        super.onCreateOptionsMenu(menu)

        hideMenuItems()

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nulled before dismissing the dialog, so save callbacks that arrive after destruction do
        // not touch the group.
        pendingRequst = null
        progressDialog?.dismiss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
                return true
            }
            else -> {}
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // When returning from a picker, onActivityResult runs before onResume, so this reload
        // already sees the new selection or pending removal.
        loadTeams()
        updateTeamsVisibility()
        homeSnackbar = HomeSnackbar.create(snackbarplaceholder!!,
                EnumSet.of(BarType.DEBUG_BAR,
                        BarType.CONNECTIVITY_BAR,
                        BarType.CONTROL_CALL_BAR,
                        BarType.MAINTENANCE_MODE_BAR,
                        BarType.KILL_SWITCH_BAR), this)
        homeSnackbar?.refreshBars()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Builds a query with one placeholder per excluded group. For keys {g1, g2} the selection
        // becomes "user_id = ? AND group_id NOT IN (?,?)" with args [username, g1, g2]. With no
        // keys only the user filter applies.
        val selection = StringBuilder("user_id = ?")
        val args = arrayListOf(userViewed.username)

        if(pendingUserAdds.keys.isNotEmpty()){
            val pending = pendingUserAdds.keys.joinToString(",") { "?" }
            selection.append(" AND group_id NOT IN ("+pending+")")
            args.addAll(pendingUserAdds.keys)
        }
        return CursorLoader(applicationContext,
                DataContract.GroupsUsersColumns.GROUPS_USERS_URI,
                null,
                selection.toString(),
                args.toTypedArray(),
                null)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        cursor?.let {
            cursor.moveToFirst()
            // The list is cleared and fully rebuilt on every load. Queued new teams are added back
            // by addNewTeamViews further down.
            this.teamsLL.removeAllViews()
            while (cursor.isAfterLast == false){
                val team_item: LinearLayout = localInflater.inflate(R.layout.user_profile_item_edit, null, false) as LinearLayout
                val header_tv = team_item.findViewById<TextView>(R.id.header_tv)
                val detail_tv = team_item.findViewById<TextView>(R.id.detail_tv)
                val remove_btn = team_item.findViewById<ImageButton>(R.id.remove_btn)
                detail_tv.text = cursor.getString(cursor.getColumnIndex("group_name"))
                // If the team just picked is already a loaded membership, the selection is cleared
                // so it is not queued again as a new team.
                if(detail_tv.text == selectedTeamName){
                    selectedTeamSlug = ""
                    selectedTeamName = ""
                }
                val group_id = cursor.getString(cursor.getColumnIndex("group_id"))
                // The group id is stored as the tag on both the row and the remove button.
                // showRemoveUserDialog reads it back from the button's tag.
                team_item.tag = group_id
                remove_btn.tag = group_id
                // For users with the admin role, no role label and no click handler are set, so
                // their per-team role cannot be changed here.
                if(userViewed.roles.contains("admin")){
                    header_tv.visibility = View.GONE
                }
                else {
                    header_tv.visibility = View.VISIBLE
                    var role_details = userViewed.roleDetails
                    // A team listed in the user's role details is one the user administers
                    val current_role = if(role_details.none { it.teamSlug == group_id }) "User" else "Team Admin"
                    header_tv.text = current_role

                    // current_role is captured at load time, so the dialog compares the new choice
                    // with the role shown when the list loaded, not with a change already queued.
                    team_item.setOnClickListener(fun(it:View){
                        showRoleDialog(current_role, group_id, header_tv, it)
                    })
                }
                remove_btn.setOnClickListener(View.OnClickListener(fun (it) {
                    showRemoveUserDialog(it)
                }))
                teamsLL.addView(team_item)
                cursor.moveToNext()
            }
            // Queues the picked team once, matched by name. Because the selection stays set, later
            // reloads find it in newTeams and do not add it again.
            val newTeamInList = newTeams.any { it.name ==  selectedTeamName}
            if(newTeamInList == false && selectedTeamName.length > 0){
                this.newTeams.add(NewTeam(selectedTeamName, selectedTeamSlug, selectedRole))
            }

            addNewTeamViews(newTeams)

            // Counts loaded rows and queued new-team rows together.
            no_teams_lbl.visibility = if (teamsLL.childCount == 0) View.VISIBLE else View.GONE

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Result of startAddTeam. With no data the selection stays empty, because startAddTeam
            // cleared it.
            17 -> {
                data?.let {
                    this.selectedTeamName = data.getStringExtra("com.quabero.androidclient.fragments.ADD_TO_TEAM_TEAM_KEY") ?: ""
                    // The cast requires the role extra to be present whenever data is returned.
                    this.selectedRole = data.getSerializableExtra("com.quabero.androidclient.fragments.ADD_TO_TEAM_ROLE_KEY") as Role
                    this.selectedTeamSlug = data.getStringExtra("com.quabero.androidclient.fragments.ADD_TO_TEAM_TEAM_SLUG_KEY") ?: ""
                }
            }
            // Result of the people picker started from showRemoveUserDialog. Only the first
            // selected person is used, and an empty selection queues nothing.
            18 -> {
                val selectedPeople = data?.getSerializableExtra("com.quabero.androidclient.PeoplePickerActivity.SELECTED_PEOPLE") as ArrayList<Person>?
                if (selectedPeople != null) {
                    if(!selectedPeople.isEmpty()) {
                        this.pendingUserAdds[pendingPersonId] = selectedPeople.first().key
                        // Cleared so a later picker result cannot be linked to this group.
                        pendingPersonId = ""
                        updateSaveButton()
                    }
                }

            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}

    private fun onSaveClicked(it: View){
        saveTeamChanges()
    }

    private fun startAddTeam(it: View) {
        // Resets the previous selection so a cancelled picker cannot re-queue an earlier team on
        // the next load.
        this.selectedTeamName = ""
        this.selectedRole = Role.User
        this.selectedTeamSlug = ""
        val intent = Intent(this, AddUserToTeamActivity::class.java)
        intent.putExtra("com.quabero.androidclient.fragments.AddUserToTeamActivity.VOUSER_ID_KEY",userViewed)
        this.startActivityForResult(intent, 17)
    }

    private fun loadTeams() {
        // restartLoader replaces any existing loader with this id, so every call runs
        // onCreateLoader with the current selection.
        supportLoaderManager.restartLoader(UserTeamsEditActivity.LOADER_ID, null, this)
    }

    private fun updateSaveButton(){
        // The button stays enabled while at least one of the three pending collections has an
        // entry.
        saveButton.isEnabled = newTeams.isNotEmpty() || roleChanges.values.isNotEmpty() || pendingUserAdds.isNotEmpty()
    }

    private fun saveTeamChanges(){
        progressDialog = ProgressDialogFragment(getString(R.string.updating_team_info))
        progressDialog!!.show(supportFragmentManager, "TEAMS_UPDATE")
        // A fresh group is created for each save. Every request below calls enter before it is
        // sent and leave in both its success and failure callbacks.
        pendingRequst = DispatchGroup()
        // Captured by the callback lambdas, so a failure in any of them is visible when the
        // scheduled block runs.
        var encounteredError = false

        for((key,value) in roleChanges){
            pendingRequst?.enter()
            // A TeamAdmin entry promotes the user; any other role removes team-admin rights in
            // that team.
            when(value){
                Role.TeamAdmin ->
                    TeamUserRequests.promoteToTeamAdmin2(UsersToAdd(arrayListOf(userViewed.username)),
                            key,
                            this,
                            { _, response ->
                                if (response.code() != 200) encounteredError = true
                                pendingRequst?.leave()
                            },
                            { _, _ ->
                                encounteredError = true
                                pendingRequst?.leave()
                            })
                else ->
                    TeamUserRequests.removeTeamAdmin(userViewed.username,
                            key,
                            this,
                            { _, response ->
                                if (response.code() != 200) encounteredError = true
                                pendingRequst?.leave()
                            },
                            { _, _ ->
                                encounteredError = true
                                pendingRequst?.leave()
                            })
                }
            }

        // Each queued team is added first. Promotion to team admin can only follow the add.
        for(newTeam in newTeams){
            pendingRequst?.enter()
            TeamUserRequests.addUsersToTeam(newTeam.slug,
                    userViewed.username,
                    this,
                    {_,response: retrofit2.Response<UsersAddedResponse> ->
                if(newTeam.role == Role.TeamAdmin){
                    // This enter runs before the outer leave below, so the group still has an open
                    // entry while the promotion is pending. The promotion is sent whenever the add
                    // callback fires, before the add's status code is checked.
                    pendingRequst?.enter()
                    TeamUserRequests.promoteToTeamAdmin2(
                            UsersToAdd(arrayListOf(userViewed.username)),
                            newTeam.slug,
                            this,
                            { _, response ->
                                if (response.code() != 200) encounteredError = true
                                pendingRequst?.leave()
                            },
                            { _, _ ->
                                encounteredError = true
                                pendingRequst?.leave()
                            })
                }
                if (response.code() != 200) encounteredError = true
                pendingRequst?.leave()
            }, { _, _ ->
                encounteredError = true

                pendingRequst?.leave()
            })
        }

        // Sends the group id, the viewed user's username and the picked person's key for each
        // removal queued through the people picker.
        for((key,value) in pendingUserAdds){
            pendingRequst?.enter()
            TeamUserRequests.removeUserFromTeam2(
                    key,
                    userViewed.username,
                    value,
                    this,
                    {_,response ->
                if (response.code() != 200) encounteredError = true
                pendingRequst?.leave()
            }, { _, _ ->
                encounteredError = true
                pendingRequst?.leave()
            })
        }


            // Runs once every request has left the group. Only newTeams is cleared: after an
            // error, roleChanges and pendingUserAdds stay queued, the reload still hides groups
            // with pending removals, and the loaded rows and save button show the same edits as
            // before.
            pendingRequst?.schedule {
                progressDialog?.dismiss()
                newTeams.clear()
                if(encounteredError){
                    loadTeams()
                    ToastHelper.makeToast(this,
                    this.getString(R.string.failed_updating_team_info), Toast.LENGTH_SHORT).show()
                }
                else{
                    finish()
                }
            }
    }

    private fun addNewTeamViews(newTeamList:ArrayList<NewTeam>){
        for(newTeam in newTeamList){
            val team_item: LinearLayout = localInflater.inflate(R.layout.user_profile_item_edit, null, false) as LinearLayout
            val header_tv = team_item.findViewById<TextView>(R.id.header_tv)
            val detail_tv = team_item.findViewById<TextView>(R.id.detail_tv)
            val remove_btn = team_item.findViewById<ImageButton>(R.id.remove_btn)
            detail_tv.text = newTeam.name
            // Follows the same admin rule as loaded rows. New-team rows get no click handler, so
            // their role is fixed when the team is picked.
            if (userViewed.roles.contains("admin")) {
                header_tv.visibility = View.GONE
            } else {
                header_tv.visibility = View.VISIBLE
                var current_role = if (newTeam.role == Role.TeamAdmin) "Team Admin" else "User"
                header_tv.text = current_role
            }
            remove_btn.tag = newTeam.name
            remove_btn.setOnClickListener(View.OnClickListener(fun(it: View){
                // The captured newTeam and view let the click drop exactly this entry.
                removeNewTeam(this, newTeam, team_item, it)
            }))
            teamsLL.addView(team_item)
        }
        updateSaveButton()
    }

    private fun removeNewTeam(thisActivity: UserTeamsEditActivity, nteam: NewTeam, team_item: LinearLayout, it: View){
        // Clears the selection so the next onLoadFinished does not queue this team again.
        this.selectedTeamSlug = ""
        this.selectedTeamName = ""
        newTeams.remove(nteam)
        teamsLL.removeView(team_item)
        no_teams_lbl.visibility = if (teamsLL.childCount == 0) View.VISIBLE else View.GONE
        updateSaveButton()
    }

    private fun updateTeamsVisibility() {
        // The list is visible whenever TeamUserRequests.isAdmin() is true and hidden otherwise,
        // whether or not the user is viewing themself.
        if(this.user_viewing_self && TeamUserRequests.isAdmin()){
            teamsHolder.visibility = View.VISIBLE
        }
        else if(!this.user_viewing_self && TeamUserRequests.isAdmin()){
            teamsHolder.visibility = View.VISIBLE
        }
        else{
            teamsHolder.visibility = View.GONE
        }
    }


    private fun showRoleDialog(currentRole: String, slug:String, tv: TextView, it:View) {
        val frag = ChangeTeamRoleDialogFragment.create(
                this.userViewed) { role ->
            val roleName = if (role == Role.User) "User" else "Team Admin"
            // Records only real changes. If a team loaded as "User" is set to TeamAdmin, the entry
            // is stored; setting it back to User removes the entry, so nothing is sent for that
            // team.
            if (roleName != currentRole) {
                roleChanges[slug] = role
            } else {
                roleChanges.remove(slug)
            }
            // The label changes right away even though nothing is saved until save is pressed.
            tv.text = roleName
            updateSaveButton()
        }

        frag.show(this.supportFragmentManager, "ChangeTeamRoleDialogFragment_TAG")
    }


    /**
     * A team queued for adding; slug is the identifier sent to the server, and name is used for
     * display and duplicate checks.
     */
    data class NewTeam(val name:String, val slug:String, val role: Role)

    private fun showRemoveUserDialog(it: View) {
        IncidentUiHelper.showConfirmDialog(this,
            String.format(getString(R.string.remove_user_title), userViewed.username),
            String.format(getString(R.string.remove_user_msg), userViewed.username),
            okFun = {
                pendingPersonId = it.tag as String
                val addUserIntent = Intent(this, PeoplePickerActivity::class.java)
                addUserIntent.putExtra("com.quabero.androidclient.PeoplePickerActivity.PEOPLE_PICKER_SINGLE_SELECTION_MODE",true)
                this@UserTeamsEditActivity.startActivityForResult(addUserIntent, 18)

            } ,
            cancelFun = {  }
        )
    }
}
