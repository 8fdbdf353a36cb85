/*
 * Displays and edits one personal paging policy, identified by the slug passed in the launching
 * intent. On creation loadPolicy fetches the policy, and only after that succeeds does
 * loadContactMethods fetch the user's phone and email methods and build a read adapter and an edit
 * adapter from the same step list. The toolbar edit action switches the RecyclerView between those
 * adapters; a second tap saves the name and steps, then reloads. Step changes made on the step
 * sub-screen come back through onActivityResult and are applied to the edit adapter's list. The
 * adapters are lateinit and stay unset until both fetches succeed.
 */
package com.quabero.androidclient

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.dialogs.PagingPoliciesDialogFragment
import app.dialogs.ThemedAlertBuilder
import app.dialogs.ToastHelper
import app.settings.Feature
import settings.UserSession

import adapters.PagingPolicyAdapter
import adapters.PagingPolicyAdapter2

import com.quabero.androidclient.networking.rest.json.ContactMethod
import com.quabero.androidclient.networking.rest.json.Policy
import com.quabero.androidclient.networking.rest.json.Step

import app.activation.BridgeStateCache
import app.activation.PersonalPagingPolicies
import app.activation.QuabeRoContacts

import retrofit2.Call
import retrofit2.Response

import kotlin.UninitializedPropertyAccessException

class PagingPolicyConfigActivity : VOBaseActivity() {

    lateinit var policy_name_container: LinearLayout

    lateinit var policy_name_et: EditText

    lateinit var progressBar: ProgressBar

    lateinit var paging_policy_rv: RecyclerView

    lateinit var readAdapter: PagingPolicyAdapter2

    lateinit var editAdapter: PagingPolicyAdapter

    lateinit var errorTV: TextView

    /**
     * Last fetched policy; stays null until a fetch succeeds, and becomes null if the response has
     * no body.
     */
    private var policy: Policy? = null

    /**
     * Keeps its previous value when a fetched policy has null steps, because loadPolicy assigns it
     * only inside let.
     */
    private var steps: Array<Step>? = null

    private var infoItem: MenuItem? = null

    private var editItem: MenuItem? = null

    /**
     * Read from the intent (default true) and applied only when the menu is created; loadPolicy
     * later overrides the info item's visibility.
     */
    private var shouldShowInfo: Boolean = true

    /**
     * Controls the delete menu item, whether the name field is enabled while editing, and is
     * passed into the extra trailing Step.
     */
    private var canDelete: Boolean = false

    private lateinit var userId: String

    /**
     * Empty when the intent carries no slug extra.
     */
    private var policySlug: String = ""

    private val handler: Handler = Handler()

    /**
     * Results other than RESULT_OK are ignored, so a cancelled step screen leaves the list
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQ_EDIT_STEP -> {
                // Intent from PagingPolicyStepConfigActivity with targeted step
                val step = intent?.getSerializableExtra("com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_EXTRA") as Step?
                val position = intent!!.getIntExtra("com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_POSITION_EXTRA", -1)
                // A returned step replaces the entry at its position. A missing step with a valid
                // position removes that entry. A position of -1 is ignored either way.
                if (null != step) {
                    if (-1 < position) {
                        // A position past the end replaces nothing and only refreshes the list;
                        // for example, with 3 steps a position of 3 leads here.
                        if (position >= editAdapter.steps.size) {
                            editAdapter.notifyDataSetChanged()
                        } else {
                            editAdapter.steps[position] = step
                            editAdapter.notifyItemChanged(position)
                        }
                    }
                } else if (-1 < position) {
                    // A missing step with a valid position is treated as a deletion of that step.
                    editAdapter.steps.removeAt(position)
                    editAdapter.notifyDataSetChanged()
                }
            }
            REQ_ADD_STEP -> {
                // Intent from PagingPolicyStepConfigActivity with new step
                val step = intent?.getSerializableExtra("com.quabero.androidclient.PagingPolicyStepConfigActivity.STEP_EXTRA") as Step
                // When the list ends with the trailing isLast entry, the new step goes before it. For
                // example, 3 entries means it is inserted at index 2. Otherwise it is appended.
                val position = editAdapter.steps.size - (if (editAdapter.steps.lastOrNull()?.isLast == true) 1 else 0)
                editAdapter.steps.add(position, step)
                editAdapter.notifyItemInserted(position)
                // The entry before the insertion point is rebound as well; at position 0 there is
                // none.
                if (0 < position) {
                    editAdapter.notifyItemChanged(position - 1)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_paging_policy)

        // The slug, name and user id extras fall back to an empty string or null when absent; the
        // booleans use the defaults shown.
        policySlug = intent.getStringExtra(POLICY_SLUG_KEY) ?: ""
        val title = intent.getStringExtra(POLICY_NAME_KEY)
        shouldShowInfo = intent.getBooleanExtra(SHOULD_SHOW_INFO_KEY, true)
        canDelete = intent.getBooleanExtra(CAN_DELETE_KEY, false)
        userId = intent.getStringExtra(USER_ID_KEY) ?: ""

        // The user id extra is also stored in BridgeStateCache.lastIncidentId.
        BridgeStateCache.lastIncidentId = userId
        findViewById<Toolbar>(R.id.title_toolbar).let {
            it.title = title
            setSupportActionBar(it)
        }
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }

        policy_name_container = findViewById(R.id.policy_name_container)
        policy_name_et = findViewById(R.id.policy_name_et)
        // The name field starts with the title from the intent, so unsaved edits are compared
        // against nothing and are simply replaced on reload.
        policy_name_et.setText(title, TextView.BufferType.EDITABLE)

        paging_policy_rv = findViewById(R.id.paging_policy_rv)
        progressBar = findViewById(R.id.progressBar)
        errorTV = findViewById(R.id.error_tv)

        // Starts the asynchronous load; the progress bar stays visible until one of the callbacks
        // hides it.
        loadPolicy(policySlug)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.vo_menu_paging_policy, menu)
        infoItem = menu?.findItem(R.id.action_info)
        infoItem?.isVisible = shouldShowInfo
        editItem = menu?.findItem(R.id.action_edit_policy)
        // Edit stays hidden until loadContactMethods has built the adapters from a non-empty step
        // list.
        editItem?.isVisible = false
        val deleteItem = menu?.findItem(R.id.action_delete_policy)
        deleteItem?.isVisible = canDelete
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // A visible name container means edit mode is active, so leaving asks before
                // discarding the edits.
                if (View.VISIBLE == policy_name_container.visibility) {
                    val theme = if (QuabeRoApplication.getInstance().isDarkThemeActive) R.style.MainDialogThemeDark
                            else R.style.MainDialogTheme

                    ThemedAlertBuilder(this, theme)
                            .setMessage(getString(R.string.loose_changes))
                            .setTitle(getString(R.string.discard_changes))
                            .setPositiveButton(android.R.string.yes) { _, _ ->
                                finish()
                            }
                            .setNegativeButton(android.R.string.no) { _, _ ->
                                // doNothing
                            }
                            .create()
                            .show()
                } else {
                    return super.onOptionsItemSelected(item)
                }
                return true
            }
            R.id.action_edit_policy -> {
                // The attached adapter type decides whether this tap saves (edit adapter shown) or
                // starts editing (read adapter shown).
                if (paging_policy_rv.adapter is PagingPolicyAdapter) {
                    // save edits
                    val currentPolicy = editAdapter.policy
                    currentPolicy.name = policy_name_et.text.toString()
                    // Entries with isLast set are dropped, so the extra trailing entry added in
                    // loadContactMethods is not sent as a step.
                    editAdapter.steps
                            .filter {
                                !it.isLast
                            }.toTypedArray().let {
                                currentPolicy.steps = it
                            }
                    // The update is asynchronous. Success and failure both reload the policy, so
                    // the list shows the server's state either way.
                    PersonalPagingPolicies.updatePolicy(policySlug, currentPolicy, this@PagingPolicyConfigActivity, userId,
                            success = { _: Call<Policy>, _: Response<Policy> ->
                                // refresh
                                loadPolicy(policySlug)
                            },
                            failure = { _: Call<Policy>, _: Throwable ->
                                ToastHelper.makeToast(this@PagingPolicyConfigActivity, "Failed To Update Policy", Toast.LENGTH_SHORT).show()
                                loadPolicy(policySlug)
                            }
                    )
                    // The screen returns to read mode at once, before the update completes; the
                    // reload then rebuilds both adapters.
                    item.icon = null
                    paging_policy_rv.adapter = readAdapter
                    policy_name_container.visibility = View.GONE
                } else {
                    // begin editing
                    try {
                        item.icon = ContextCompat.getDrawable(applicationContext, R.drawable.check_blue)
                        paging_policy_rv.adapter = editAdapter
                        policy_name_container.visibility = View.VISIBLE
                        // Renaming is only allowed when the policy may be deleted.
                        policy_name_et.isEnabled = canDelete
                    } catch (e: UninitializedPropertyAccessException) {
                    }
                }
            }
            R.id.action_info -> {
                PagingPoliciesDialogFragment.create().show(supportFragmentManager, "PERSONAL_PAGING_POLICY_INFO")
            }
            // Deletion runs only after confirmation; success closes the screen, and failure shows
            // a toast and stays.
            R.id.action_delete_policy -> {
                val theme = if (QuabeRoApplication.getInstance().isDarkThemeActive) R.style.MainDialogThemeDark
                else R.style.MainDialogTheme

                ThemedAlertBuilder(this, theme)
                        .setMessage(getString(R.string.delete_policy_message))
                        .setTitle(getString(R.string.delete_policy))
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            PersonalPagingPolicies.deletePolicy(policySlug, this, userId,
                                    { _: Call<Array<Policy>>, _: Response<Array<Policy>> ->
                                        // finish activity
                                        finish()
                                    },
                                    { _: Call<Array<Policy>>, _: Throwable ->
                                        ToastHelper.makeToast(this, getString(R.string.failed_to_delete_policy), Toast.LENGTH_SHORT).show()
                                    })
                        }
                        .setNegativeButton(android.R.string.no) { _, _ ->
                            // nothing
                        }
                        .create()
                        .show()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

        // The edit, info and delete cases fall through to here, so their result is whatever the
        // superclass returns.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds id-to-value maps for phone and email methods, then configures the adapters from the
     * steps fetched by loadPolicy.
     */
    private fun loadContactMethods() {
        QuabeRoContacts.getContactMethods2(this, userId,
                { _: Call<Array<ContactMethod>>, response: Response<Array<ContactMethod>> ->

                    // Build map of contact methods
                    val phoneMap: MutableMap<Int, String> = LinkedHashMap()
                    val emailMap: MutableMap<Int, String> = LinkedHashMap()
                    // Methods of any other type are skipped. Matching is case-insensitive, and a
                    // matched method with a null value throws.
                    response.body()?.forEach { contactMethod ->
                        val type: String? = contactMethod.type
                        if (type.equals("phone", ignoreCase = true)) {
                            phoneMap.put(contactMethod.id, contactMethod.value!!)
                        } else if (type.equals("email", ignoreCase = true)) {
                            emailMap.put(contactMethod.id, contactMethod.value!!)
                        }
                    }
                    // If no steps have ever been fetched, no adapter is built and only the
                    // progress bar is hidden.
                    steps?.let {
                        // configure adapter
                        if (it.isEmpty()) {
                            showNoSteps()
                            editItem?.isVisible = false
                        } else {
                            steps?.let { currentSteps ->
                                val editSteps = currentSteps.toCollection(ArrayList())
                                // Only when the time-based paging feature flag is on and the
                                // policy is not the primary one is an extra Step(true, canDelete)
                                // entry appended.
                                if (UserSession.isFeatureEnabled(Feature.FeatureFlag.timebasedpagingpolicies.name)) {
                                    // String?.equals returns false for a null slug, so a policy
                                    // without a slug counts as non-primary.
                                    if (!policy?.slug.equals(getString(R.string.primary_paging_policy_slug), ignoreCase = true)) {
                                        editSteps.add(Step(true, canDelete))
                                    }
                                }
                                // Both adapters get the same editSteps list and the same maps;
                                // policy!! throws if the fetched body was null.
                                readAdapter = PagingPolicyAdapter2(this@PagingPolicyConfigActivity, editSteps, policy!!, phoneMap, emailMap, policy?.slug.equals(getString(R.string.primary_paging_policy_slug), ignoreCase = true))
                                editAdapter = PagingPolicyAdapter(this@PagingPolicyConfigActivity, userId, editSteps, policy!!, phoneMap, emailMap, policy?.slug.equals(getString(R.string.primary_paging_policy_slug), ignoreCase = true))

                                paging_policy_rv.adapter = readAdapter
                                editItem?.isVisible = true
                            }
                        }
                    }
                    progressBar.visibility = View.GONE
                },
                { _: Call<Array<ContactMethod>>, _: Throwable ->
                    progressBar.visibility = View.GONE
                    errorTV.visibility = View.VISIBLE
                    errorTV.text = getString(R.string.failed_get_contact_methods)
                })
    }

    /**
     * Called from onCreate and again after every save attempt; each successful fetch rebuilds the
     * adapters through loadContactMethods.
     */
    private fun loadPolicy(policySlug: String) {
        PersonalPagingPolicies.fetchPolicy(policySlug, userId, this, { _: Call<Policy>, response: Response<Policy> ->
            policy = response.body()

            policy?.steps?.let {
                steps = it
            }

            // Once a fetch succeeds, the info action is shown only for the primary policy,
            // whatever the intent's flag said.
            infoItem?.isVisible = policy?.slug.equals(getString(R.string.primary_paging_policy_slug), ignoreCase = true)

            // Contact methods are fetched only after the policy, so policy and steps are set when
            // the adapters are built.
            loadContactMethods()
        }) { _: Call<Policy>, _: Throwable ->
            showLoadFailure()
        }
    }

    /**
     * Replaces the spinner with red error text when the policy itself cannot be fetched.
     */
    private fun showLoadFailure() {
        progressBar.visibility = View.GONE
        errorTV.visibility = View.VISIBLE
        errorTV.setTextColor(ContextCompat.getColor(applicationContext, R.color.redDark))
        errorTV.text = getString(R.string.failed_get_policy_steps)
    }

    /**
     * Shown when the fetched policy has an empty step array; the edit action is hidden alongside
     * it.
     */
    private fun showNoSteps() {
        progressBar.visibility = View.GONE
        errorTV.visibility = View.VISIBLE
        errorTV.text = getString(R.string.policy_no_steps)
    }

    /**
     * Intent extra keys that callers use to launch this screen, plus the request codes for
     * step-screen results.
     */
    companion object {
        const val POLICY_SLUG_KEY = "com.quabero.androidclient.PagingPolicyConfigActivity.POLICY_SLUG"
        const val POLICY_NAME_KEY = "com.quabero.androidclient.PagingPolicyConfigActivity.POLICY_NAME"
        const val SHOULD_SHOW_INFO_KEY = "com.quabero.androidclient.PagingPolicyConfigActivity.SHOULD_SHOW_INFO"
        const val CAN_DELETE_KEY = "com.quabero.androidclient.PagingPolicyConfigActivity.CAN_DELETE_POLCIY"

        const val USER_ID_KEY = "com.quabero.androidclient.fragments.PagingPolicyConfigActivity.USER_ID_KEY"

        /**
         * Distinguish edit-step from add-step results in onActivityResult.
         */
        private const val REQ_EDIT_STEP = 13
        private const val REQ_ADD_STEP = 12
    }
}
