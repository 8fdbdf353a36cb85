/*
 * Lets the user mark linked accounts for removal and then unlinks them on the server. Each resume
 * fetches the linkable services and rebuilds one row per account, skipping accounts already queued
 * in accountsToUnlink. Tapping a row's remove button queues that Account and enables Save. Save
 * sends one unlink request per queued account; each request enters pendingWork and leaves it in
 * either callback, and the block given to schedule clears the queue and then either closes the
 * screen or reloads the list and shows an error toast.
 */
package com.quabero.androidclient

import app.activation.TeamUserRequests
import android.content.Context
import android.os.Bundle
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
import com.quabero.androidclient.networking.rest.Account
import com.quabero.androidclient.networking.rest.VOLinkedAccounts
import app.common.DispatchGroup
import decorations.HomeSnackbar
import app.dialogs.ProgressDialogFragment
import app.dialogs.ToastHelper
import app.roster.UserPrefs
import app.settings.FilterPrefs
import app.common.IncidentUiHelper.getStringOrDefault
import java.util.EnumSet

class UserLinkedAccountsEditActivity : BaseActivity() {
    /**
     * Progress dialog shown during unlinking; dismissed by the completion block and again in
     * onDestroy.
     */
    private var unlinkDialog: ProgressDialogFragment? = null
    /**
     * Tracks in-flight unlink requests; set to null on completion and in onDestroy, so a callback
     * arriving afterwards makes its leave() call a no-op through the safe call.
     */
    private var pendingWork: DispatchGroup<Unit>? = null
    private lateinit var accountsLL: LinearLayout
    /**
     * Accounts removed on screen but not yet unlinked. Reloads compare fetched accounts against
     * this list by serviceSlug and linkedUsername to keep them hidden, and it is cleared only when
     * a save attempt completes.
     */
    private val accountsToUnlink: ArrayList<Account> = ArrayList()
    private lateinit var saveButton: Button
    private lateinit var localInflater: LayoutInflater
    private lateinit var accountsHolder: LinearLayout
    private var snackbarHolder: LinearLayout? = null
    private var snackbar: HomeSnackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_linked_accounts_edit)
        onCallSetupHook()

        val toolbar: Toolbar = findViewById(R.id.user_linked_accounts_edit_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.edit_linked_accounts)

        localInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        saveButton = findViewById(R.id.save_linked_accounts_btn)
        // Save stays disabled until a remove tap enables it; the completion block disables it
        // again.
        saveButton.isEnabled = false
        saveButton.setOnClickListener { unlinkAccounts() }
        accountsLL = findViewById(R.id.accounts_ll)
        accountsHolder = findViewById(R.id.accounts_holder_ll)
        snackbarHolder = findViewById(R.id.snackbarplaceholder)

        snackbar = HomeSnackbar.FACTORY.create(snackbarHolder!!, EnumSet.of(
            HomeSnackbar.BarType.DEBUG_BAR, HomeSnackbar.BarType.CONNECTIVITY_BAR,
            HomeSnackbar.BarType.CONTROL_CALL_BAR, HomeSnackbar.BarType.MAINTENANCE_MODE_BAR,
            HomeSnackbar.BarType.KILL_SWITCH_BAR
        ), this)
        snackbar?.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        hideMenuItems()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the dialog and drops the group so requests still running cannot touch them
        // after destroy.
        unlinkDialog?.dismiss()
        pendingWork = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow acts as back; every other item goes to the base class.
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the rows are rebuilt each time while queued accounts stay
        // filtered out.
        loadLinkableAccounts()
        snackbar = HomeSnackbar.FACTORY.create(snackbarHolder!!, EnumSet.of(
            HomeSnackbar.BarType.DEBUG_BAR, HomeSnackbar.BarType.CONNECTIVITY_BAR,
            HomeSnackbar.BarType.CONTROL_CALL_BAR, HomeSnackbar.BarType.MAINTENANCE_MODE_BAR,
            HomeSnackbar.BarType.KILL_SWITCH_BAR
        ), this)
        snackbar?.show()
    }

    /**
     * Fetches linkable services for the company from FilterPrefs. Only a 200 response with a
     * non-empty list rebuilds the rows. Other codes hide the holder without changing the empty
     * label, and the failure callback does nothing, leaving the current views as they are.
     */
    private fun loadLinkableAccounts() {
        TeamUserRequests.fetchLinkedAccounts(
            this,
            FilterPrefs.getCompanyId(),
            { call, response ->
                if (response.code() == 200) {
                    val linkedAccounts: VOLinkedAccounts? = response.body()
                    if (linkedAccounts != null && linkedAccounts.linkableServices.size > 0) {
                        // Clears old rows first, since this runs on each resume and after a failed
                        // save; without it rows would be duplicated.
                        accountsLL.removeAllViews()
                        for (account: Account in linkedAccounts.linkableServices) {
                            val accountLayout = (localInflater.inflate(
                                R.layout.user_profile_item_edit,
                                null,
                                false
                            ) as LinearLayout)
                            val headerTV: TextView =
                                accountLayout.findViewById(R.id.header_tv)
                            val detailTV: TextView =
                                accountLayout.findViewById(R.id.detail_tv)
                            val deleteBtn: ImageButton =
                                accountLayout.findViewById(R.id.remove_btn)

                            deleteBtn.tag = account
                            // The click handler uses the captured account and layout, not the
                            // button tag.
                            deleteBtn.setOnClickListener {
                                accountsToUnlink.add(account)
                                accountsLL.removeView(accountLayout)
                                saveButton.isEnabled = true
                                // When the last row is removed, the empty label replaces the
                                // holder.
                                if (accountsLL.childCount == 0) {
                                    findViewById<TextView>(R.id.no_linked_accounts_label)?.visibility = View.VISIBLE
                                    accountsHolder.visibility = View.GONE
                                }
                            }

                            headerTV.text = account.serviceName
                            // Apple accounts show only the username's last four characters through
                            // the format string, e.g. "abc12345" gives "2345"; takeLast returns
                            // the whole string if it is shorter than four.
                            if (account.serviceName.contains("Apple")) {
                                val last4 = account.linkedUsername.takeLast(4)
                                detailTV.text =
                                    String.format(
                                        getStringOrDefault(this, R.string.apple_linked_account_username, "*******$last4"),
                                        last4
                                    )
                            } else {
                                detailTV.text = account.linkedUsername
                            }

                            // A row is built for every service, but only accounts with a non-empty
                            // username that are not already queued for unlinking are added, so the
                            // rest are neither shown nor able to be queued again.
                            if (account.linkedUsername.length > 0 && accountsToUnlink.none {
                                    it.serviceSlug == account.serviceSlug && it.linkedUsername == account.linkedUsername
                                }) {
                                accountsLL.addView(accountLayout)
                            }
                        }

                        // Visibility follows the rows actually added. For example, with three
                        // services where two have empty usernames and one is queued, no row is
                        // added, so the empty label is shown.
                        if (accountsLL.childCount > 0) {
                            accountsHolder.visibility = View.VISIBLE
                            findViewById<TextView>(R.id.no_linked_accounts_label)?.visibility = View.GONE
                        } else {
                            accountsHolder.visibility = View.GONE
                            findViewById<TextView>(R.id.no_linked_accounts_label)?.visibility = View.VISIBLE
                        }
                    } else {
                        // An empty or missing list hides the accounts and shows the empty label.
                        accountsHolder.visibility = View.GONE
                        findViewById<TextView>(R.id.no_linked_accounts_label)?.visibility = View.VISIBLE
                    }
                } else {
                    // A non-200 response hides the accounts but leaves the empty label in its
                    // previous state.
                    accountsHolder.visibility = View.GONE
                }
            },
            { _, _ -> /* ignore */ }
        )
    }

    /**
     * Sends every queued unlink at once and collects the outcome in one flag for the completion
     * block.
     */
    private fun unlinkAccounts() {
        val msg = getString(R.string.unlinking_accounts)
        unlinkDialog = ProgressDialogFragment(msg)
        unlinkDialog?.show(supportFragmentManager, "UNLINK_DIALOG")

        pendingWork = DispatchGroup()
        // Any non-200 code or request failure sets the flag, and it never goes back to false.
        var error = false
        for (account in accountsToUnlink) {
            pendingWork?.enter()
            TeamUserRequests.unlinkAccount2(account.serviceSlug, UserPrefs.companyId, account.linkedUsername, this,
                { _, response ->
                    error = error || !(response.code() == 200)
                    pendingWork?.leave()
                },
                { _, _ ->
                    error = true
                    pendingWork?.leave()
                }
            )
        }

        pendingWork?.schedule {
            // The queue is cleared even after an error, so the reload shows every account the
            // server still returns, including ones whose unlink failed.
            accountsToUnlink.clear()
            saveButton.isEnabled = false
            pendingWork = null
            unlinkDialog?.dismiss()
            if (error) {
                // After a failure the list is refetched so the screen matches the server before
                // the toast appears.
                loadLinkableAccounts()
                val errorMsg = getString(R.string.error_unlinking)
                val toast = ToastHelper.makeToast(this, errorMsg, Toast.LENGTH_SHORT)
                toast.show()
            } else {
                // Only when every request succeeded does the screen close.
                finish()
            }
        }
    }
}
