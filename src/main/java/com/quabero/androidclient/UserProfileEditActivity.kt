/*
 * Lets someone edit a team user's profile: first and last name, plus role through a spinner. The
 * activity loads the user's stored row through a CursorLoader, fills the form and remembers the
 * loaded names. Text watchers and the spinner listener record which fields differ in
 * changedFields, and the save button is enabled while any of them is set. Saving sends one request
 * per changed field, collects failures and then either shows an error and reloads the form or
 * closes the screen.
 */
package com.quabero.androidclient

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.activation.TeamUserRequests
import app.common.DispatchGroup
import app.common.KeyboardVisibility
import app.dialogs.ProgressDialogFragment
import app.dialogs.ToastHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.rest.Role
import com.quabero.androidclient.networking.rest.VOName
import com.quabero.androidclient.networking.rest.json.VOUser
import com.quabero.androidclient.networking.vomessage.User
import decorations.HomeSnackbar
import decorations.HomeSnackbar.BarType
import java.util.ArrayList
import java.util.EnumSet

class UserProfileEditActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    companion object {
        /**
         * Intent extra keys: the VOUser being edited and whether the signed-in user is editing
         * their own profile.
         */
        private const val VOUSER_ID_KEY = "com.quabero.androidclient.fragments.UserProfileEditActivity.VOUSER_ID_KEY"
        private const val USER_VIEWING_SELF_KEY = "com.quabero.androidclient.fragments.UserProfileEditActivity.USER_VIEWING_SELF_KEY"
        private const val LOADER_ID_SELECTED_USER_PROFILE = 0
        private const val PROFILE_USER_UPDATE_TAG = "USER_UPDATE"

        /**
         * Keys of changedFields. Each one maps to a separate update request in saveProfile.
         */
        enum class ProfileField {
            Name,
            Role
        }
    }

    private lateinit var layoutInflater: LayoutInflater
    private var snackbarLayout: LinearLayout? = null
    private var snackbarHelper: HomeSnackbar? = null
    private lateinit var saveButton: Button
    private var progressDialog: ProgressDialogFragment? = null
    private lateinit var userViewed: VOUser
    private var viewingSelf: Boolean = false
    private lateinit var firstNameEditText: EditText
    private lateinit var lastNameEditText: EditText
    private lateinit var userRoleSpinner: Spinner
    private var pendingRequest: DispatchGroup<Unit>? = null
    private var savedFirstName = ""
    private var savedLastName = ""
    /**
     * Tracks per field whether the form holds an edit worth saving. updateSaveButton turns this
     * map into the enabled state of the save button.
     */
    private val changedFields = mutableMapOf(
        ProfileField.Name to false,
        ProfileField.Role to false
    )

    private val firstNameTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // no-op
        }

        override fun afterTextChanged(s: Editable) {
            // no-op
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            validateNameFields()
        }
    }

    private val lastNameTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // no-op

        }

        override fun afterTextChanged(s: Editable) {
            // no-op
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            validateNameFields()
        }
    }

    /**
     * Sets the Name flag only when the form differs from the saved names and neither field is
     * blank. For example, with saved names "Ann"/"Lee", typing "Anna" sets it to true, and
     * clearing the last name sets it to false. Typing "Ann" again also sets it to false, so the
     * button switches off when the edit is undone.
     */
    private fun validateNameFields() {
        // If the name hasn't changed from what was saved, then don't save it. Also, we would like
        // to restore the button if they reset the name fields back to what they were originally.
        if (savedLastName == lastNameEditText.text.toString() && savedFirstName == firstNameEditText.text.toString()) {
            changedFields[ProfileField.Name] = false
            updateSaveButton()
            return
        }

        changedFields[ProfileField.Name] = lastNameEditText.text.isNotBlank() && firstNameEditText.text.isNotBlank()
        updateSaveButton()
    }

    /**
     * Spinner positions 0, 1 and any other position map to Admin, AlertAdmin and User. This is the
     * same order that onLoadFinished uses to pick the initial selection, so the two must change
     * together.
     */
    private fun getSelectedRole(): Role {
        return if (userRoleSpinner.selectedItemPosition == 0) {
            Role.Admin
        } else {
            if (userRoleSpinner.selectedItemPosition == 1) {
                Role.AlertAdmin
            } else {
                Role.User
            }
        }
    }

    private fun initLoader() {
        if (isFinishing && isDestroyed) return

        supportLoaderManager.initLoader(LOADER_ID_SELECTED_USER_PROFILE, null, this)
    }

    private fun updateSaveButton() {
        saveButton.isEnabled = changedFields.containsValue(true)
    }

    /**
     * Own profile as admin: names are editable, but the admin cannot change their own role.
     * Another user's profile as admin: only the role is editable. Non-admin: only the names are
     * editable.
     */
    private fun updateFieldsEnabled() {
        if (viewingSelf && TeamUserRequests.isAdmin()) {
            firstNameEditText.isEnabled = true
            lastNameEditText.isEnabled = true
            userRoleSpinner.isEnabled = false
        } else if (!viewingSelf && TeamUserRequests.isAdmin()) {
            firstNameEditText.isEnabled = false
            lastNameEditText.isEnabled = false
            userRoleSpinner.isEnabled = true
        } else {
            // Not an admin
            firstNameEditText.isEnabled = true
            lastNameEditText.isEnabled = true
            userRoleSpinner.isEnabled = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile_edit)
        onCallSetupHook()
        setSupportActionBar(findViewById<View>(R.id.user_profile_edit_toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.edit_user_profile))
        layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        saveButton = findViewById(R.id.save_profile_btn)
        saveButton.isEnabled = false
        saveButton.setOnClickListener { saveProfile() }

        // The intent must carry a VOUser under VOUSER_ID_KEY, otherwise this throws a
        // NullPointerException. userViewed must be set before initLoader, because onCreateLoader
        // reads its username.
        userViewed = (intent.getParcelableExtra<Parcelable>(VOUSER_ID_KEY) as? VOUser)!!
        viewingSelf = intent.getBooleanExtra(USER_VIEWING_SELF_KEY, false)

        firstNameEditText = findViewById(R.id.user_first_name_et)
        firstNameEditText.addTextChangedListener(firstNameTextWatcher)
        lastNameEditText = findViewById(R.id.user_last_name_et)
        lastNameEditText.addTextChangedListener(lastNameTextWatcher)
        userRoleSpinner = findViewById(R.id.user_role_spinner)
        userRoleSpinner.onItemSelectedListener = roleSelectionListener

        // Starts loading the stored profile. The form stays empty, and the save button disabled,
        // until onLoadFinished fills it.
        initLoader()

        snackbarLayout = findViewById<View>(R.id.snackbarplaceholder) as LinearLayout
        snackbarHelper = HomeSnackbar.FACTORY.create(snackbarLayout!!, EnumSet.of(BarType.DEBUG_BAR, BarType.CONNECTIVITY_BAR, BarType.CONTROL_CALL_BAR, BarType.MAINTENANCE_MODE_BAR, BarType.KILL_SWITCH_BAR), this)
        snackbarHelper?.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        hideMenuItems()
        return true
    }

    /**
     * Clearing pendingRequest makes any request callback that arrives later skip its
     * pendingRequest?.leave() call, because the reference is null.
     */
    override fun onDestroy() {
        super.onDestroy()
        progressDialog?.dismiss()
        pendingRequest = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Hides the keyboard before leaving so it does not stay open over the previous
                // screen.
                KeyboardVisibility.hideKeyboard(this)
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Field enabling depends on the current admin check, so it is applied again on every
        // resume and not only once in onCreate.
        updateFieldsEnabled()
        snackbarHelper = HomeSnackbar.FACTORY.create(snackbarLayout!!, EnumSet.of(BarType.DEBUG_BAR, BarType.CONNECTIVITY_BAR, BarType.CONTROL_CALL_BAR, BarType.MAINTENANCE_MODE_BAR, BarType.KILL_SWITCH_BAR), this)
        snackbarHelper?.show()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Queries the users table for the row whose user_id equals the viewed user's username.
        return CursorLoader(applicationContext, DataContract.UsersColumns.CONTENT_URI, null,
                "user_id = ? ",
                arrayOf(userViewed.username), null)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        if (cursor != null && cursor.moveToFirst()) {
            when (loader.id) {
                LOADER_ID_SELECTED_USER_PROFILE -> {
                    // Missing name columns become empty strings, so the saved names and the edit
                    // texts never hold null.
                    val firstName = cursor.getString(cursor.getColumnIndex("first_name"))
                            ?: ""
                    val lastName = cursor.getString(cursor.getColumnIndex("last_name"))
                            ?: ""
                    val rolesJson = cursor.getString(cursor.getColumnIndex("roles"))
                            ?: ""
                    val gson = Gson()
                    // The roles column stores a JSON array of User.UserRole objects. Only their
                    // names are kept for choosing the spinner position.
                    val rolesList: ArrayList<User.UserRole> = gson.fromJson(rolesJson, object : TypeToken<ArrayList<User.UserRole>>() {}.type)
                    val transformedRoles = mutableListOf<String>()
                    rolesList.forEach {
                        transformedRoles.add(it.name!!)
                    }

                    // The saved names are assigned before setText. The text watchers that setText
                    // fires then see the form equal to the saved names, so the Name flag stays
                    // false.
                    savedFirstName = firstName
                    savedLastName = lastName
                    firstNameEditText.setText(firstName)
                    lastNameEditText.setText(lastName)
                    // When several roles are present, the first match wins, checked in the order
                    // admin, then alert_admin. For example, ["alert_admin", "admin"] selects
                    // position 0, and an empty list selects 2 (User).
                    val roleSelection = when {
                        transformedRoles.contains("admin") -> 0
                        transformedRoles.contains("alert_admin") -> 1
                        else -> 2
                    }
                    userRoleSpinner.setSelection(roleSelection, false)
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // no-op
    }

    /**
     * The progress dialog is kept in progressDialog so that both the completion block and
     * onDestroy can dismiss it.
     */
    private fun saveProfile() {
        val progressMessage = getString(R.string.updating_profile_info)
        val dialog = ProgressDialogFragment(progressMessage)
        progressDialog = dialog
        dialog.show(supportFragmentManager, PROFILE_USER_UPDATE_TAG)

        // Filled from both the response callback (unsuccessful response) and the failure callback.
        // The completion block checks it to decide between showing an error and finishing.
        val failedFields = arrayListOf<ProfileField>()
        pendingRequest = DispatchGroup()



        // Only fields flagged as changed send requests. A form with no changes sends nothing.
        val filteredFields = changedFields.filter {
            it.value
        }
        filteredFields.onEach {
            when (it.key) {
                ProfileField.Name -> {
                    if (!viewingSelf) return
                    // Every request is bracketed by enter here and by a leave call in both of its
                    // callbacks.
                    pendingRequest?.enter()
                    val firstName = firstNameEditText.text.toString()
                    val lastName = lastNameEditText.text.toString()
                    TeamUserRequests.updateName2(VOName(firstName, lastName), this@UserProfileEditActivity, { _, response ->
                        pendingRequest?.leave()
                        if (!response.isSuccessful) failedFields.add(ProfileField.Name)
                    }, { _, _ ->
                        failedFields.add(ProfileField.Name)
                        pendingRequest?.leave()
                    })

                }
                ProfileField.Role -> {
                    pendingRequest?.enter()
                    // The role update targets the viewed user by username and sends the role read
                    // from the spinner at save time.
                    TeamUserRequests.updateRole(userViewed.username, getSelectedRole(), this@UserProfileEditActivity, { _, response ->
                        pendingRequest?.leave()
                        if (!response.isSuccessful) failedFields.add(ProfileField.Role)
                    }, { _, _ ->
                        failedFields.add(ProfileField.Role)
                        pendingRequest?.leave()
                    })

                }
            }

        }

        // Clears every changed flag and disables the button whatever the outcome. On failure it
        // shows a toast and reloads the stored profile, which overwrites the form. On success it
        // hides the keyboard and closes the activity.
        pendingRequest?.schedule {

            progressDialog?.dismiss()
            changedFields[ProfileField.Name] = false
            changedFields[ProfileField.Role] = false
            saveButton.isEnabled = false
            if (failedFields.isNotEmpty()) {
                val errorMessage = getString(R.string.error_updating_user_info)
                ToastHelper.makeToast(this@UserProfileEditActivity, errorMessage, Toast.LENGTH_SHORT)
                        .show()
                initLoader()
            } else {
                // Hide the keyboard and finish the activity
                KeyboardVisibility.hideKeyboard(this)
                finish()
            }
        }
    }

    /**
     * Marks Role as changed only when the selected role's type is not already in userViewed.roles.
     * Selecting the user's current role again clears the flag.
     */
    private val roleSelectionListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            changedFields[ProfileField.Role] = !userViewed.roles.contains(getSelectedRole().type)
            updateSaveButton()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            // no-op
        }

    }
}
