/*
 * Shows one user's profile: name and role, team memberships, emails, phones and, on one's own
 * profile, linked accounts. Four cursor loaders filtered by userId query local content URIs, and
 * onLoadFinished rebuilds the matching list of inflated rows each time one delivers. onResume
 * first fetches teams from the server and saves them, then fetches the user's details, whose roles
 * set the per-team headers. Email and phone rows carry type and value tags that onClick reads to
 * open a bottom sheet, with test actions on one's own profile and call, SMS or email actions on
 * another user's. onCreateView must run before onResume, because the loaders and the network
 * callbacks read the userId and lateinit views it assigns.
 */
package app.teams

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import app.activation.TeamUserRequests
import app.activation.QuabeRoContacts
import app.common.InputValidator
import app.dialogs.ToastHelper
import app.incidents.TeamSyncHelper
import app.incidents.UserSyncHelper
import app.roster.UserPrefs
import app.settings.FilterPrefs

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.quabero.androidclient.BaseActivity
import com.quabero.androidclient.ContactMethodActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.UserLinkedAccountsEditActivity
import com.quabero.androidclient.UserProfileEditActivity
import com.quabero.androidclient.UserTeamsEditActivity
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract.EmailsColumns
import com.quabero.androidclient.data.DataContract.GroupsUsersColumns
import com.quabero.androidclient.data.DataContract.PhoneNumbersColumns
import com.quabero.androidclient.data.DataContract.UsersColumns
import com.quabero.androidclient.networking.rest.Type
import com.quabero.androidclient.networking.rest.VOLinkedAccounts
import com.quabero.androidclient.networking.rest.json.ContactMethod
import com.quabero.androidclient.networking.rest.json.VOUser
import com.quabero.androidclient.networking.vomessage.User

import java.util.Locale

import org.slf4j.LoggerFactory

import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import com.google.gson.reflect.TypeToken

/**
 * Acts as the click listener only for email and phone rows; team and linked-account rows get no
 * listener.
 */
class UserProfileFragment : BaseCursorFragment(), View.OnClickListener {

    // Views
    private lateinit var userFullNameTextView: TextView
    private lateinit var userRoleTextView: TextView
    private lateinit var teamsLabelTextView: TextView
    private lateinit var editProfileButton: Button
    private lateinit var editContactButton: Button
    private lateinit var editTeamsButton: Button
    private lateinit var accountsContainer: LinearLayout
    private lateinit var accountsLL: LinearLayout
    private lateinit var teamsLL: LinearLayout
    private lateinit var phonesLL: LinearLayout
    private lateinit var emailsLL: LinearLayout

    /**
     * Set only by loadUserRoles from the server response. Until that request succeeds it is null:
     * the edit-profile, contacts and teams buttons do nothing, and team rows are built without
     * touching their header.
     */
    private var voUser: VOUser? = null

    // Params
    private lateinit var userId: String
    /**
     * Replaced in onCreateView by the argument. Bundle.getBoolean yields false when the key is
     * absent, so this true holds only before onCreateView runs.
     */
    private var viewingSelf = true

    /**
     * Kept from onCreateView so that loader and network callbacks, which run later, can inflate
     * rows.
     */
    private lateinit var localInflater: LayoutInflater

    /**
     * Every loader filters by user_id = userId, so userId must already be assigned in onCreateView, or the
     * lateinit read throws.
     */
    override fun onCreateLoader(loaderId: Int, args: Bundle?): Loader<Cursor> {

        // Teams loader
        if (loaderId == TEAMS_LOADER_ID) {
            val selectionArgs: Array<String> = arrayOf(userId)
            return CursorLoader(
                requireActivity().applicationContext,
                GroupsUsersColumns.GROUPS_USERS_URI,
                null,
                "user_id = ?",
                selectionArgs,
                null
            )
        }

        // Emails Loader
        if (loaderId == EMAILS_LOADER_ID) {
            val selectionArgs: Array<String> = arrayOf(userId)
            return CursorLoader(
                requireActivity().applicationContext,
                EmailsColumns.CONTENT_URI,
                null,
                "user_id = ?",
                selectionArgs,
                null
            )
        }

        // Phone Loader
        if (loaderId == PHONES_LOADER_ID) {
            val selectionArgs: Array<String> = arrayOf(userId)
            return CursorLoader(
                requireActivity().applicationContext,
                PhoneNumbersColumns.CONTENT_URI,
                null,
                "user_id = ?",
                selectionArgs,
                null
            )
        }

        // Default to the User loader
        val selectionArgs: Array<String> = arrayOf(userId)
        // Any id other than 1, 2 or 3 lands here, so USER_LOADER_ID (0) needs no explicit test.
        return CursorLoader(
            requireActivity().applicationContext,
            UsersColumns.CONTENT_URI,
            null,
            "user_id = ? ",
            selectionArgs,
            null
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        // A null cursor, or an empty one for the user query, returns here before any list is
        // cleared, so the rows and labels already on screen stay as they were.
        if (cursor == null || (!cursor.moveToFirst() && loader.id !in TEAMS_LOADER_ID..PHONES_LOADER_ID)) {
            return
        }
        // The range test above relies on teams, emails and phones being the consecutive ids 1 to
        // 3, so an empty cursor for them still gets past the return and their lists are cleared.
        // moveToFirst has already put the cursor on row 0, which is where the loops below start.
        val loaderId = loader.id

        // Teams Loader
        if (loaderId == TEAMS_LOADER_ID) {
            teamsLL.removeAllViews()
            teamsLabelTextView.text = getString(R.string.teams)

            // With no rows the loop body never runs, so teamsLL stays empty and the label below
            // switches to no_teams_assigned.
            while (!cursor.isAfterLast) {
                val inflatedView = localInflater.inflate(R.layout.user_profile_item, null, false)
                val contactHolderLayout = inflatedView as FrameLayout
                val headerTV = contactHolderLayout.findViewById<View>(R.id.header_tv) as TextView
                val detailTV = contactHolderLayout.findViewById<View>(R.id.detail_tv) as TextView
                detailTV.text = cursor.getString(cursor.getColumnIndex("group_name"))
                val teamUuid = cursor.getString(cursor.getColumnIndex("group_id"))
                // The tag holds group_id so that loadUserRoles can later match each row to its
                // team without the cursor.
                contactHolderLayout.tag = teamUuid
                // Local data can arrive before the user-details request finishes; voUser is then
                // null and the header keeps whatever the layout gives it.
                val user = voUser
                if (user != null) {
                    // A global admin gets no per-team header. For everyone else, the header
                    // follows the matching roleDetail's role, as in loadUserRoles.
                    if (user.roles.contains("admin")) {
                        headerTV.visibility = View.GONE
                    } else {
                        headerTV.visibility = View.VISIBLE
                        // Example: a user with global roles ["user"] whose roleDetails include
                        // teamSlug "ABC" named "team_admin" gets "Team Admin" on the row tagged
                        // "abc". With no roleDetail for that team, the header reads "User".
                        headerTV.text = teamRoleHeader(user, teamUuid)
                    }
                }
                teamsLL.addView(contactHolderLayout)
                cursor.moveToNext()
            }
            if (teamsLL.childCount == 0) {
                teamsLabelTextView.text = getString(R.string.no_teams_assigned)
            }

            // Emails Loader
        } else if (loaderId == EMAILS_LOADER_ID) {
            emailsLL.removeAllViews()
            while (!cursor.isAfterLast) {
                val inflatedView = localInflater.inflate(R.layout.user_profile_item, null, false)
                val contactHolderLayout = inflatedView as FrameLayout
                val headerTV = contactHolderLayout.findViewById<View>(R.id.header_tv) as TextView
                val detailTV = contactHolderLayout.findViewById<View>(R.id.detail_tv) as TextView
                // Only email and phone rows get this fragment as their listener; onClick reads the
                // two tags set just below.
                contactHolderLayout.setOnClickListener(this)
                headerTV.text = cursor.getString(cursor.getColumnIndex("email_label"))
                detailTV.text = cursor.getString(cursor.getColumnIndex("email"))
                // Stores the enum name "Email", which onClick compares with ContactType.Email.name
                // to choose the sheet buttons.
                contactHolderLayout.setTag(R.id.USER_PROFILE_TYPE_TAG_KEY, ContactType.Email.name)
                contactHolderLayout.setTag(
                    R.id.USER_PROFILE_VALUE_TAG_KEY,
                    cursor.getString(cursor.getColumnIndex("email"))
                )
                emailsLL.addView(contactHolderLayout)
                cursor.moveToNext()
            }

            // Phones loader
        } else if (loaderId == PHONES_LOADER_ID) {
            phonesLL.removeAllViews()
            while (!cursor.isAfterLast) {
                val inflatedView = localInflater.inflate(R.layout.user_profile_item, null, false)
                val contactHolderLayout = inflatedView as FrameLayout
                val headerTV = contactHolderLayout.findViewById<View>(R.id.header_tv) as TextView
                val detailTV = contactHolderLayout.findViewById<View>(R.id.detail_tv) as TextView
                contactHolderLayout.setOnClickListener(this)
                headerTV.text = cursor.getString(cursor.getColumnIndex("phone_number_label"))
                detailTV.text = cursor.getString(cursor.getColumnIndex("phone_number"))
                // onClick treats any type tag other than "Email" as a phone.
                contactHolderLayout.setTag(R.id.USER_PROFILE_TYPE_TAG_KEY, ContactType.Phone.name)
                contactHolderLayout.setTag(
                    R.id.USER_PROFILE_VALUE_TAG_KEY,
                    cursor.getString(cursor.getColumnIndex("phone_number"))
                )
                phonesLL.addView(contactHolderLayout)
                cursor.moveToNext()
            }

            // Default to the User loader
        } else {
            // A missing name becomes an empty string, so a user with only a first name "Ann"
            // yields "Ann " with a trailing space before HTML parsing.
            val firstName = cursor.getString(cursor.getColumnIndex("first_name")) ?: ""
            val lastName = cursor.getString(cursor.getColumnIndex("last_name")) ?: ""

            // The TypeToken keeps the generic ArrayList<User.UserRole> type for Gson, which type
            // erasure would otherwise lose.
            val rolesTypeToken = object : TypeToken<ArrayList<User.UserRole>>() {}.type
            // Gson returns null for an empty string, as when the roles column is null, and the
            // elvis turns that into an empty list, which gives the role "User".
            val roles: List<User.UserRole> = Gson().fromJson<Any>(
                cursor.getString(cursor.getColumnIndex("roles")) ?: "",
                rolesTypeToken
            ) as ArrayList<User.UserRole>? ?: emptyList()

            val roleNames: MutableList<String?> = ArrayList()
            for (role in roles) {
                roleNames.add(role.name)
            }
            val roleString: String
            // alert_admin is checked first, so a user holding both alert_admin and admin shows
            // "Alert Admin".
            if (roleNames.contains("alert_admin")) {
                roleString = "Alert Admin"
            } else if (roleNames.contains("admin")) {
                roleString = "Global Admin"
            } else {
                roleString = "User"
            }


            // Html.fromHtml parses the joined name as HTML, so entities or tags inside a name are
            // rendered rather than shown literally.
            userFullNameTextView.text = Html.fromHtml("$firstName $lastName")
            userRoleTextView.text = roleString
        }
    }

    /**
     * Takes the first roleDetail whose teamSlug equals the team id, ignoring case. A detail named
     * team_admin or admin maps to "Team Admin", alert_admin maps to "Alert Admin", and anything
     * else maps to "User". Without a matching detail, a user whose global roles contain "admin"
     * gets "Team Admin" and everyone else gets "User".
     */
    private fun teamRoleHeader(user: VOUser, teamId: String): String {
        val roleDetail = user.roleDetails.firstOrNull {
            it.teamSlug != null && it.teamSlug.equals(teamId, ignoreCase = true)
        } ?: return if (user.roles.contains("admin")) "Team Admin" else "User"
        return if (roleDetail.name.equals("team_admin", ignoreCase = true) ||
            roleDetail.name.equals("admin", ignoreCase = true)
        ) {
            "Team Admin"
        } else if (roleDetail.name.equals("alert_admin", ignoreCase = true)) {
            "Alert Admin"
        } else {
            "User"
        }
    }

    /**
     * Returns quietly when the fragment has no context. When neither Wi-Fi nor mobile reports a
     * connection, it shows a toast and stops before any intent is built.
     */
    private fun sendSms(number: String) {
        val context: Context = context ?: return
        if (!InputValidator.isWifiConnected(context.applicationContext) && !InputValidator.isMobileConnected(
                context.applicationContext
            )
        ) {
            ToastHelper.makeToast(requireContext(), context.getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val sendIntent = Intent(Intent.ACTION_VIEW)
            // The number is passed twice: in the smsto: URI and in the address extra.
            sendIntent.data = Uri.parse("smsto:$number")
            sendIntent.putExtra("address", number)
            sendIntent.putExtra("exit_on_sent", true)
            // canResolveIntent is checked first so that a device without an SMS app gets a toast;
            // an ActivityNotFoundException thrown on launch is only logged.
            if (InputValidator.canResolveIntent(context, sendIntent)) {
                context.startActivity(sendIntent)
            } else {
                ToastHelper.makeToast(requireContext(), context.getString(R.string.sms_app_not_installed), Toast.LENGTH_SHORT)
                    .show()
            }
        } catch (e: ActivityNotFoundException) {
            LOG.error(e.toString())
        }
    }

    /**
     * Uses the same network check as sendSms. ACTION_SENDTO with a mailto: URI asks an email app
     * to compose a message to this single address.
     */
    private fun sendEmail(email: String) {
        val context: Context = context ?: return
        if (!InputValidator.isWifiConnected(context.applicationContext) && !InputValidator.isMobileConnected(
                context.applicationContext
            )
        ) {
            ToastHelper.makeToast(context, context.getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:$email")
        if (InputValidator.canResolveIntent(context, intent)) {
            context.startActivity(intent)
        } else {
            ToastHelper.makeToast(context, context.getString(R.string.email_app_not_installed), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * The value from activity must be a BaseActivity. The cast throws otherwise, including when it is
     * null.
     */
    private fun onCallClick(phoneNumberValue: String, dlg: BottomSheetDialog, view: View?) {
        (activity as BaseActivity).callPhone(phoneNumberValue)
        // The sheet is dismissed after the call request regardless of whether the call started.
        dlg.dismiss()
    }

    private fun onSmsClick(phoneNumberValue: String, dlg: BottomSheetDialog, view: View?) {
        sendSms(phoneNumberValue)
        dlg.dismiss()
    }

    private fun onEmailClick(emailValue: String, dialog: BottomSheetDialog, view: View?) {
        sendEmail(emailValue)
        dialog.dismiss()
    }

    /**
     * The contact sheet and the user sheet each have their own cancel handler, and both only
     * dismiss the dialog.
     */
    private fun onCancelContactSheetClick(dialog: BottomSheetDialog, view: View?) {
        dialog.dismiss()
    }

    private fun onCancelUserSheetClick(dialog: BottomSheetDialog, view: View?) {
        dialog.dismiss()
    }

    /**
     * Fetches every contact method of userId from the server and compares each one's value exactly
     * with the row's text. Each match calls sendTestMessage, so duplicate values send several
     * tests. If nothing matches, for example because the stored number is formatted differently,
     * the overlay is hidden here.
     */
    private fun loadContactMethods(phoneNumber: String, progressOverlay: ProgressBar, type: String?) {
        progressOverlay.visibility = View.VISIBLE
        QuabeRoContacts.getContactMethods2(
            activity = activity,
            userId = userId,
            success = { _, response ->
                val allContacts: Array<ContactMethod>? = response.body()
                var testSent = false

                if (allContacts != null) {
                    for (contact in allContacts) {
                        if (phoneNumber == contact.value) {
                            // contact.type must be non-null; otherwise the !! throws inside the
                            // callback.
                            sendTestMessage(contact.type!!, contact.id, progressOverlay, type)
                            testSent = true
                        }
                    }
                }
                if (!testSent) {
                    // The overlay is hidden here only when no test started; otherwise
                    // sendTestMessage's callbacks hide it.
                    progressOverlay.visibility = View.GONE
                }
            },
            failure = { _, _ ->
                progressOverlay.visibility = View.GONE
                ToastHelper.makeToast(QuabeRoApplication.appContext, "Failed to get Contact Methods", Toast.LENGTH_SHORT).show()
            }
        )
    }

    /**
     * The path type is always the contact's own type in lowercase, while the body type is the
     * override when one is given. Example: a contact of type "Phone" tested by SMS posts path
     * "phone" with body type "sms"; tested by call, the body type is "phone".
     */
    private fun sendTestMessage(
        originalType: String,
        contactId: Int,
        progressOverlay: ProgressBar,
        type: String?
    ) {
        QuabeRoContacts.testContactMethod2(
            forUserID = userId,
            type = originalType.lowercase(Locale.getDefault()),
            id = contactId,
            typeBody = Type(type ?: originalType.lowercase(Locale.getDefault())),
            activity = activity,
            success = { _, response ->
                if (response.errorBody() != null) {
                    // A response with an error body counts as a failure even though the success
                    // callback ran.
                    progressOverlay.visibility = View.GONE
                    ToastHelper.makeToast(QuabeRoApplication.appContext, "Failed to send test", Toast.LENGTH_LONG)
                        .show()
                } else {
                    progressOverlay.visibility = View.GONE
                    ToastHelper.makeToast(QuabeRoApplication.appContext, "Test sent", Toast.LENGTH_LONG).show()
                }
            },
            failure = { _, _ ->
                progressOverlay.visibility = View.GONE
                ToastHelper.makeToast(QuabeRoApplication.appContext, "Failed to send test", Toast.LENGTH_LONG).show()
            }
        )
    }

    /**
     * Passes no type override, so the test body uses the contact's own type.
     */
    private fun onTestCallClick(phoneNumberValue: String, progressOverlay: ProgressBar, dialog: BottomSheetDialog, view: View?) {
        loadContactMethods(phoneNumberValue, progressOverlay, null)
        dialog.dismiss()
    }

    /**
     * "sms" overrides the body type, so a phone contact is tested by text message instead of by
     * call.
     */
    private fun onTestSmsClick(phoneNumberValue: String, progressOverlay: ProgressBar, dialog: BottomSheetDialog, view: View?) {
        loadContactMethods(phoneNumberValue, progressOverlay, "sms")
        dialog.dismiss()
    }

    /**
     * The sheet closes as soon as the lookup starts; the outcome arrives later as a toast.
     */
    private fun onTestEmailClick(emailValue: String, progressOverlay: ProgressBar, dialog: BottomSheetDialog, view: View?) {
        loadContactMethods(emailValue, progressOverlay, null)
        dialog.dismiss()
    }

    /**
     * Only views with the id user_profile_item_ll are handled. The two casts below throw if either
     * tag is missing.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.user_profile_item_ll) {
            val itemType: String = view.getTag(R.id.USER_PROFILE_TYPE_TAG_KEY) as String
            val itemValue: String = view.getTag(R.id.USER_PROFILE_VALUE_TAG_KEY) as String
            // One's own profile gets server-side test actions, while another user's profile gets
            // call, SMS and email actions.
            if (viewingSelf) {
                val dialog = BottomSheetDialog(requireActivity())
                val sheetView: View = requireActivity().layoutInflater.inflate(R.layout.bottom_sheet_contact_method, null)
                dialog.setContentView(sheetView)
                val cancelBtn = sheetView.findViewById<LinearLayout>(R.id.cancel_btn)
                val testPushBtn = sheetView.findViewById<LinearLayout>(R.id.test_push_btn)
                val testSmsBtn = sheetView.findViewById<LinearLayout>(R.id.test_sms_btn)
                val testEmailBtn = sheetView.findViewById<LinearLayout>(R.id.test_email_btn)
                val callBtn = sheetView.findViewById<LinearLayout>(R.id.test_call_btn)
                val deleteBtn = sheetView.findViewById<LinearLayout>(R.id.delete_btn)

                // Delete and push-test are hidden for both contact types.
                if (itemType == ContactType.Email.name) {
                    deleteBtn.visibility = View.GONE
                    callBtn.visibility = View.GONE
                    testEmailBtn.visibility = View.VISIBLE
                    testSmsBtn.visibility = View.GONE
                    testPushBtn.visibility = View.GONE
                } else {
                    deleteBtn.visibility = View.GONE
                    callBtn.visibility = View.VISIBLE
                    testEmailBtn.visibility = View.GONE
                    testSmsBtn.visibility = View.VISIBLE
                    testPushBtn.visibility = View.GONE
                }

                // The overlay belongs to the tapped row, so progress shows on that row while the
                // test request runs.
                val progressOverlay = view.findViewById<ProgressBar>(R.id.progress_overlay)

                callBtn.setOnClickListener { v: View? -> onTestCallClick(itemValue, progressOverlay, dialog, v) }
                testSmsBtn.setOnClickListener { v: View? -> onTestSmsClick(itemValue, progressOverlay, dialog, v) }
                testEmailBtn.setOnClickListener { v: View? ->
                    onTestEmailClick(
                        itemValue,
                        progressOverlay,
                        dialog,
                        v
                    )
                }

                cancelBtn.setOnClickListener { v: View? -> onCancelContactSheetClick(dialog, v) }
                dialog.show()
            } else {
                // This sheet only launches apps on the device and never calls the server.
                val dialog = BottomSheetDialog(requireActivity())
                val sheetView: View = requireActivity().layoutInflater.inflate(R.layout.bottom_sheet_contact_user, null)
                dialog.setContentView(sheetView)
                val cancelBtn = sheetView.findViewById<LinearLayout>(R.id.cancel_btn)
                val callBtn = sheetView.findViewById<LinearLayout>(R.id.call_btn)
                val emailBtn = sheetView.findViewById<LinearLayout>(R.id.email_btn)
                val smsBtn = sheetView.findViewById<LinearLayout>(R.id.sms_btn)

                if (itemType == ContactType.Email.name) {
                    callBtn.visibility = View.GONE
                    emailBtn.visibility = View.VISIBLE
                    smsBtn.visibility = View.GONE
                } else {
                    callBtn.visibility = View.VISIBLE
                    emailBtn.visibility = View.GONE
                    smsBtn.visibility = View.VISIBLE
                }

                callBtn.setOnClickListener { v: View? -> onCallClick(itemValue, dialog, v) }
                smsBtn.setOnClickListener { v: View? -> onSmsClick(itemValue, dialog, v) }
                emailBtn.setOnClickListener { v: View? -> onEmailClick(itemValue, dialog, v) }
                cancelBtn.setOnClickListener { v: View? -> onCancelUserSheetClick(dialog, v) }
                dialog.show()

            }
        }
    }

    /**
     * Assigns userId, viewingSelf and every lateinit view that onCreateLoader, onLoadFinished and
     * the network callbacks read.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Set local inflater to the one we get for these views
        localInflater = inflater

        val mainView = inflater.inflate(R.layout.fragment_user_profile, container, false)

        // Without a USER_ID_KEY argument, the profile shown is UserPrefs.username.
        userId = requireArguments().getString(USER_ID_KEY) ?: UserPrefs.username
        viewingSelf = requireArguments().getBoolean(USER_VIEWING_SELF_KEY)

        accountsContainer = mainView.findViewById<LinearLayout>(R.id.accounts_holder_ll)
        accountsLL = mainView.findViewById<LinearLayout>(R.id.accounts_ll)
        teamsLL = mainView.findViewById<LinearLayout>(R.id.teams_ll)
        phonesLL = mainView.findViewById<LinearLayout>(R.id.phones_ll)
        emailsLL = mainView.findViewById<LinearLayout>(R.id.emails_ll)

        teamsLabelTextView = mainView.findViewById<View>(R.id.teams_label) as TextView
        userFullNameTextView = mainView.findViewById<TextView>(R.id.user_full_name)
        userRoleTextView = mainView.findViewById<TextView>(R.id.user_role)
        editProfileButton = mainView.findViewById<Button>(R.id.edit_profile_btn)

        // When viewing a different user than yourself, only admins can edit
        editProfileButton.visibility = if (!viewingSelf && !TeamUserRequests.isAdmin()) View.GONE else View.VISIBLE
        editProfileButton.setOnClickListener { v -> onEditProfileClick(v) }

        editContactButton = mainView.findViewById<Button>(R.id.edit_contacts_btn)
        // Follows the same rule as edit profile: hidden only when viewing someone else without
        // admin rights.
        editContactButton.visibility = if (!viewingSelf && !TeamUserRequests.isAdmin()) View.GONE else View.VISIBLE
        editContactButton.setOnClickListener { v -> onEditContactsClick(v) }

        // Show the edit button if we are an Admin
        editTeamsButton = mainView.findViewById<Button>(R.id.edit_teams_btn)
        // Team editing depends on admin status alone, even on one's own profile.
        editTeamsButton.visibility = if (TeamUserRequests.isAdmin()) View.VISIBLE else View.GONE
        editTeamsButton.setOnClickListener { v -> onEditTeamsClick(v) }

        // findViewById returns null if the container has no such button, and the safe call then
        // skips setting the listener.
        accountsContainer.findViewById<Button>(R.id.edit_linked_accounts_btn)
            ?.setOnClickListener { v -> onEditLinkedAccountsClick(v) }
        return mainView
    }

    /**
     * Fetches teams, saves them through TeamSyncHelper and only then calls loadUserRoles, so role
     * headers follow a fresh team sync. The local loaders restart in the meantime without waiting
     * for either request.
     */
    override fun onResume() {
        super.onResume()

        //  Get Teams for the Orgs and save to DB
        TeamUserRequests.fetchUserTeams(
            activity,
            success = { _, response ->
                val userTeams = response.body() ?: arrayListOf()
                val context = context
                if (context != null) {
                    // context is checked again because the fragment may have detached while the
                    // request ran.
                    val dbHelper = TeamSyncHelper(context)
                    dbHelper.saveTeams(userTeams)
                    loadUserRoles()
                }
            },
            failure = { _, _ ->
                if (activity != null) {
                    // requireContext is reached only when activity is non-null.
                    ToastHelper.makeToast(requireContext(), "Failed to Get Orgs Teams", Toast.LENGTH_SHORT).show()
                }
            }
        )


        // Get linked accounts
        if (viewingSelf) {
            loadLinkedAccounts()
            // Linked accounts are fetched only for one's own profile; otherwise the container
            // stays hidden.
            accountsContainer.visibility = View.VISIBLE
        } else {
            accountsContainer.visibility = View.GONE
        }

        initLoaders()
    }

    /**
     * Stores the fetched VOUser and caches it locally through UserSyncHelper. It then rewrites the
     * headers of team rows already on screen and initialises the teams loader again, so rows
     * rebuilt from the cursor read the same user.
     */
    private fun loadUserRoles() {
        TeamUserRequests.fetchUserDetails(
            userId = userId,
            activity = activity,
            success = { _, response ->
                voUser = response.body()

                val user = voUser
                if (user != null) {
                    val context = context
                    if (context != null) {
                        val dbHelper = UserSyncHelper(context)
                        dbHelper.saveVoUser(user)
                    }

                    // Update views
                    val teamCount = teamsLL.childCount
                    // Each row's tag holds the group_id set in onLoadFinished; the cast throws for
                    // a row without a tag.
                    for (i in 0 until teamCount) {
                        val inflatedView = teamsLL.getChildAt(i)
                        val contactHolderLayout = inflatedView as FrameLayout
                        val headerTV = contactHolderLayout.findViewById<View>(R.id.header_tv) as TextView
                        val teamId = contactHolderLayout.tag as String
                        // The team's matching roleDetail gives the header; a global admin falls
                        // back to Team Admin on any team without one.
                        headerTV.text = teamRoleHeader(user, teamId)
                    }


                    // isAdded is checked before using loaderManager, which needs the fragment to
                    // be attached.
                    if (isAdded) {
                        // Re-initialize loader to update teams with the loaded user
                        loaderManager.initLoader(TEAMS_LOADER_ID, null, this)
                    }
                }

                teamsLL.visibility = View.VISIBLE
            },
            failure = { _, _ ->
                val activity = activity
                if (activity != null) {
                    ToastHelper.makeToast(activity, "Failed to Get User Roles", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    /**
     * Asks the server for the company's linkable services and lists those with a non-empty linked
     * username. A non-200 code, a null body, a failed request or an empty result all show the
     * no-accounts label and hide the edit button.
     */
    private fun loadLinkedAccounts() {
        TeamUserRequests.fetchLinkedAccounts(
            activity = activity,
            orgId = FilterPrefs.companyId,
            success = { _, response ->
                if (response.code() == 200) {
                    val voLinkedAccounts: VOLinkedAccounts? = response.body()
                    if (voLinkedAccounts != null) {
                        accountsLL.removeAllViews()

                        if (voLinkedAccounts.linkableServices.size > 0) {
                            for (linkedAccount in voLinkedAccounts.linkableServices) {
                                val inflatedView = localInflater.inflate(R.layout.user_profile_item, null, false)
                                val contactHolderLayout = inflatedView as FrameLayout
                                val headerTV = contactHolderLayout.findViewById<View>(R.id.header_tv) as TextView
                                val detailTV = contactHolderLayout.findViewById<View>(R.id.detail_tv) as TextView
                                headerTV.text = linkedAccount.serviceName

                                if (linkedAccount.serviceName.contains("Apple")) {
                                    // Example: the linked username "user9876" gives accountId
                                    // "9876", so only the last four characters reach the screen.
                                    val accountId: String = linkedAccount.linkedUsername.takeLast(4)
                                    val raw =
                                        getStringOr(R.string.apple_linked_account_username, "*******$accountId")

                                    // format fills accountId into any placeholder in raw; a string
                                    // without one is shown unchanged.
                                    detailTV.text = raw.format(accountId)
                                } else {
                                    detailTV.text = linkedAccount.linkedUsername
                                }

                                // Every service gets an inflated row, but only rows with a linked
                                // username are added, so the childCount check below counts linked
                                // accounts only.
                                if (linkedAccount.linkedUsername.isNotEmpty()) {
                                    accountsLL.addView(contactHolderLayout)
                                }
                            }
                        }

                        if (accountsLL.childCount > 0) {
                            accountsContainer.findViewById<TextView>(R.id.no_linked_accounts_label)?.visibility =
                                View.GONE
                            accountsContainer.findViewById<Button>(R.id.edit_linked_accounts_btn)?.visibility =
                                View.VISIBLE
                        } else {
                            accountsContainer.findViewById<TextView>(R.id.no_linked_accounts_label)?.visibility =
                                View.VISIBLE
                            accountsContainer.findViewById<Button>(R.id.edit_linked_accounts_btn)?.visibility =
                                View.GONE
                        }
                    } else {
                        accountsContainer.findViewById<TextView>(R.id.no_linked_accounts_label)?.visibility =
                            View.VISIBLE
                        accountsContainer.findViewById<Button>(R.id.edit_linked_accounts_btn)?.visibility = View.GONE
                    }
                } else {
                    accountsContainer.findViewById<TextView>(R.id.no_linked_accounts_label)?.visibility =
                        View.VISIBLE
                    accountsContainer.findViewById<Button>(R.id.edit_linked_accounts_btn)?.visibility = View.GONE
                }
            },
            failure = { _, _ ->
                accountsContainer.findViewById<TextView>(R.id.no_linked_accounts_label)?.visibility =
                    View.VISIBLE
                accountsContainer.findViewById<Button>(R.id.edit_linked_accounts_btn)?.visibility = View.GONE
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * restartLoader discards any earlier query for the id and runs it again, so each onResume
     * re-reads the user, teams, emails and phones from the provider.
     */
    private fun initLoaders() {
        loaderManager.restartLoader(USER_LOADER_ID, null, this)
        loaderManager.restartLoader(TEAMS_LOADER_ID, null, this)
        loaderManager.restartLoader(EMAILS_LOADER_ID, null, this)
        loaderManager.restartLoader(PHONES_LOADER_ID, null, this)
    }

    private fun onEditProfileClick(view: View?) {
        // voUser is set only after loadUserRoles succeeds, so taps before that do nothing.
        if (voUser != null) {
            val intent = Intent(activity, UserProfileEditActivity::class.java)
            intent.putExtra("com.quabero.androidclient.fragments.UserProfileEditActivity.VOUSER_ID_KEY", voUser)
            intent.putExtra(
                "com.quabero.androidclient.fragments.UserProfileEditActivity.USER_VIEWING_SELF_KEY",
                viewingSelf
            )
            // Started on the activity, so the result for request code 16 goes to the activity's
            // onActivityResult, not to this fragment's.
            activity?.startActivityForResult(intent, 16)
        }
    }

    private fun onEditContactsClick(view: View?) {
        if (voUser != null) {
            val intent = Intent(context, ContactMethodActivity::class.java)
            // Only the user id is passed, although voUser must still be loaded for the tap to act.
            intent.putExtra("com.quabero.androidclient.ContactMethodActivity.USER_ID_KEY", userId)
            startActivity(intent)
        }
    }

    private fun onEditTeamsClick(view: View?) {
        if (voUser != null) {
            val intent = Intent(activity, UserTeamsEditActivity::class.java)
            intent.putExtra("com.quabero.androidclient.fragments.UserTeamsEditActivity.VOUSER_ID_KEY", voUser)
            intent.putExtra(
                "com.quabero.androidclient.fragments.UserTeamsEditActivity.USER_VIEWING_SELF_KEY",
                viewingSelf
            )
            activity?.startActivityForResult(intent, 16)
        }
    }

    private fun onEditLinkedAccountsClick(view: View?) {
        // Unlike the other edit actions, this one does not wait for voUser.
        activity?.startActivity(Intent(activity, UserLinkedAccountsEditActivity::class.java))
    }

    companion object {
        /**
         * onLoadFinished's range TEAMS_LOADER_ID..PHONES_LOADER_ID assumes these three ids stay
         * consecutive and USER_LOADER_ID stays outside them.
         */
        private const val USER_LOADER_ID = 0
        private const val TEAMS_LOADER_ID = 1
        private const val EMAILS_LOADER_ID = 2
        private const val PHONES_LOADER_ID = 3
        private val LOG = LoggerFactory.getLogger(UserProfileFragment::class.java)

        private const val USER_ID_KEY = "com.quabero.androidclient.fragments.UserProfileFragment.USER_ID_KEY"
        private const val USER_VIEWING_SELF_KEY =
            "com.quabero.androidclient.fragments.UserProfileFragment.USER_VIEWING_SELF_KEY"

        /**
         * The keys written here are the ones onCreateView reads. isViewingSelf decides which bottom sheet,
         * which edit buttons and whether linked accounts appear.
         */
        fun newInstance(userId: String, isViewingSelf: Boolean): UserProfileFragment {
            val instance = UserProfileFragment()
            val b = Bundle()
            b.putString(USER_ID_KEY, userId)
            b.putBoolean(USER_VIEWING_SELF_KEY, isViewingSelf)
            instance.setArguments(b)
            return instance
        }

        /**
         * The names of these constants are stored as view tags on contact rows and compared in
         * onClick.
         */
        enum class ContactType {
            Phone,
            Email
        }
    }
}
