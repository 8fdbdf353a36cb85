/*
 * Shows a searchable list of overrides and lets the user create, take, clear, reassign or delete
 * them. The chosen scope (yours, teams or all) is saved to shared preferences by ordinal.
 * onCreateView restores it, and onResume turns it into a RegistrationFilter and subscribes through
 * viewModel.listenOverrides. Each data push replaces the list adapter and reapplies the search
 * text. Every change to an override goes through a confirmation dialog or a child activity
 * (request codes 9 and 10), then OverrideManager, and on success viewModel.fetchOverlays()
 * refreshes the data. The listener token in pendingRequest is cancelled before each new
 * subscription and in onDestroyView.
 */
package app.teams

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.ActionBottomSheet
import app.activity.TopPopupWindow
import app.activation.OnCallManager
import app.activation.OverrideManager
import app.activation.TeamUserRequests
import app.common.IncidentUiHelper
import app.concurrency.OnCallScope
import app.concurrency.OverrideEntry
import app.concurrency.RegistrationFilter
import app.dialogs.ThemedAlertBuilder
import app.dialogs.ToastHelper
import app.roster.Person
import app.roster.UserPrefs
import adapters.OverridesAdapter
import com.quabero.androidclient.OverrideCreationActivity
import com.quabero.androidclient.PeoplePickerActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.rest.json.calendar.User
import listeners.OverrideActionListener
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.lang.ref.WeakReference

class TeamOverridesFragment : BaseCursorFragment(), OverrideActionListener {
    /**
     * Shared-preferences key under which saveFilter stores the OnCallScope ordinal and
     * onCreateView reads it back.
     */
    private val filterPrefKey: String = "OVERRIDE_DETAILS_FILTER_KEY"

    /**
     * Resolved on first use, so fetchOnCallManager is not called until a load, refresh or cancel
     * needs it.
     */
    private val viewModel by lazy { OnCallManager.fetchOnCallManager() }

    /**
     * Together with selectedOverrideId, this is set in onSelectUserForOverride and read in
     * onActivityResult for request code 10. Both calls must use the same fields for a reassignment
     * to target the right override and policy.
     */
    private var selectedPolicySlug: String? = null
    private var selectedOverrideId: Int? = null

    private var recyclerView: RecyclerView? = null
    /**
     * Assigned in onCreateOptionsMenu; loadOverrides reads its SearchView query so a freshly built
     * adapter keeps the current search. Other classes can read it but not replace it.
     */
    var searchItem: MenuItem? = null
        private set
    private var addOverrideItem: MenuItem? = null
    private var filterToolbarExtension: View? = null
    private var showingTextView: TextView? = null
    private var filterTextView: TextView? = null
    private var noResultsView: LinearLayout? = null
    private var progressBar : ProgressBar? = null
    private var filterPopup: TopPopupWindow? = null
    private var allFilterView: View? = null
    private var teamsFilterView: View? = null
    private var yoursFilterView: View? = null

    /**
     * Set in onCreateView before any other read. onResume, showFilterPopup and the filter click
     * handlers depend on it, so it must not be touched before the view exists.
     */
    private lateinit var currentFilter: OnCallScope

    /**
     * Token returned by listenOverrides. It is non-null only while a subscription is live and is
     * used to cancel that subscription.
     */
    private var pendingRequest: String? = null

    /**
     * Evaluated once when the fragment is constructed, so a later change in admin status does not
     * change this title.
     */
    val overridesTitle =
            if (TeamUserRequests.isAdmin()) {
                QuabeRoApplication.appContext.getString(R.string.overrides)
            } else {
                QuabeRoApplication.appContext.getString(R.string.team_overrides)
            }

    companion object {
        fun newInstance(): TeamOverridesFragment = TeamOverridesFragment()
        private val LOG: Logger = LoggerFactory.getLogger(TeamOverridesFragment::class.java)
    }

    /**
     * Passes the search text to the adapter's filter. It does nothing while no OverridesAdapter is
     * attached, for example before the first data push.
     */
    private fun applyFilterQuery(filterQuery: String) {
        val adapter = recyclerView?.adapter
        if (adapter is OverridesAdapter) {
            adapter.filter.filter(filterQuery)
        }
    }

    /**
     * Cancelling first keeps at most one listener active. Without it, switching filters would
     * leave older listeners replacing the adapter with data for the wrong scope.
     */
    private fun loadOverrides(filter: RegistrationFilter) {
        cancelPendingRequest()
        // The callback may run off the main thread, so all view work is posted with runOnUiThread.
        // If the fragment has no activity, the update is dropped.
        pendingRequest = viewModel.listenOverrides(filter) { overrideInfo ->
            activity?.runOnUiThread {
                // A new adapter is built on every push. The weak references let the adapter reach
                // the fragment and activity without holding them alive.
                recyclerView?.adapter = OverridesAdapter(overrideInfo, WeakReference(this), WeakReference(activity))
                // Reapplies whatever is in the search box. For example, typing "ops" and then
                // switching scope still shows only matching rows in the new data.
                val query = (searchItem?.actionView as? SearchView)?.query
                query?.let { applyFilterQuery(it.toString()) }

                progressBar?.visibility = View.GONE
                recyclerView?.visibility = View.VISIBLE

                // For admins, an empty or null list swaps the list for noResultsView. This
                // overrides the VISIBLE set just above.
                if (TeamUserRequests.isAdmin()) {
                    noResultsView?.visibility = if (overrideInfo.userOverrides.isNullOrEmpty()) View.VISIBLE else View.GONE
                    recyclerView?.visibility = if (!overrideInfo.userOverrides.isNullOrEmpty()) View.VISIBLE else View.GONE
                } else {
                    // Non-admins have no empty state: with no overrides, the host activity is
                    // closed.
                    if (overrideInfo.userOverrides.isNullOrEmpty()) activity?.finish()
                }
            }
        }
    }

    /**
     * Stores only the ordinal, so reordering OnCallScope's constants would change what a saved
     * value restores to.
     */
    private fun saveFilter(filter: OnCallScope) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
        val editor = prefs.edit()
        editor.putInt(filterPrefKey, filter.ordinal)
        editor.apply()
    }

    /**
     * Returns null and shows nothing when the fragment has no context. The theme follows the app's
     * dark-theme flag.
     */
    private fun showConfirmDialog(
            title: String,
            negativeText: String,
            confirmText: String,
            tappedOk: () -> Unit
    ) = context?.let { ctx ->
        val style = if (QuabeRoApplication.getInstance().isDarkThemeActive) R.style.MainDialogThemeDark else R.style.MainDialogTheme
        // Cancel runs onDialogCancelClick, which does nothing. Confirm runs the caller's tappedOk
        // through onDialogConfirmClick.
        ThemedAlertBuilder(ctx, style)
                .setTitle(title)
                .setNegativeButton(negativeText, ::onDialogCancelClick)
                .setPositiveButton(confirmText) { f, i ->
                    onDialogConfirmClick(tappedOk, f, i)
                }
                .show()
    }

    /**
     * Hides the list behind the spinner until loadOverrides' callback makes the list (or the empty
     * view) visible again.
     */
    private fun setLoadingVisible() {
        progressBar?.visibility = View.VISIBLE
        recyclerView?.visibility = View.GONE
    }

    /**
     * Builds a fresh popup and three rows on every call. Each row's check mark is derived from
     * currentFilter, so exactly one is ticked when currentFilter is one of the three scopes.
     */
    private fun showFilterPopup() {
        context?.let { ctx ->
            filterPopup = TopPopupWindow.Factory.create(ctx)
            val actionBottomSheetFactory = ActionBottomSheet.Factory
            val yoursLabel = String.format(ctx.getString(R.string.yours_overrides))
            // The three views are kept in fields so each click handler can untick the other two
            // rows.
            yoursFilterView = actionBottomSheetFactory.createStateAction(
                    context = ctx,
                    title = yoursLabel,
                    isChecked = currentFilter == OnCallScope.CURRENT_USER)
            val teamsLabel = String.format(ctx.getString(R.string.teams_overrides))
            teamsFilterView = actionBottomSheetFactory.createStateAction(
                    context = ctx,
                    title = teamsLabel,
                    isChecked = currentFilter == OnCallScope.CURRENT_USER_TEAMS)
            val allLabel = String.format(ctx.getString(R.string.all_overrides))
            allFilterView = actionBottomSheetFactory.createStateAction(
                    context = ctx,
                    title = allLabel,
                    isChecked = currentFilter == OnCallScope.ALL)

            // Each handler receives the tapped row and reads that row's own check_box.
            yoursFilterView?.setOnClickListener { onYoursFilterClick(ctx, it) }
            teamsFilterView?.setOnClickListener { onTeamsFilterClick(ctx, it) }
            allFilterView?.setOnClickListener { onAllFilterClick(ctx, it) }

            // The non-null assertions hold because all three fields were assigned just above.
            filterPopup?.addActionView(yoursFilterView!!)
            filterPopup?.addActionView(teamsFilterView!!)
            filterPopup?.addActionView(allFilterView!!)

            when {
                // On API 24 the drop-down position is computed by hand: the window y of the
                // toolbar extension plus its height. For example, y = 200 and height = 48 put the
                // popup at y = 248.
                android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.N -> {
                    // On API 24 the popup is placed manually right below the filter toolbar extension
                    val location = IntArray(2)
                    filterToolbarExtension?.getLocationInWindow(location)
                    val offsetY = location[1] + (filterToolbarExtension?.height ?: 0)
                    filterPopup?.showAtLocation(requireActivity().window.decorView, Gravity.NO_GRAVITY, 0, offsetY)
                }
                else -> filterPopup?.showAsDropDown(filterToolbarExtension, 0, 0)
            }

            // The popup's dismiss callback calls dismiss on the popup again.
            filterPopup?.onDismiss = {
                filterPopup?.dismiss()
            }
        }
    }

    /**
     * Acts only when the row is not already ticked, so tapping the active scope does not reload.
     * The following handlers repeat this pattern with their own scope and filter.
     */
    private fun onYoursFilterClick(ctx: Context, v: View) {
        v.findViewById<CheckBox>(R.id.check_box)?.let { checkbox ->
            if (!checkbox.isChecked) {
                checkbox.isChecked = !checkbox.isChecked
                teamsFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked = false
                allFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked = false

                // Saved before reloading so the scope survives the next onCreateView.
                currentFilter = OnCallScope.CURRENT_USER
                saveFilter(currentFilter)

                showingTextView?.let {
                    val scopeLabel = ctx.getString(R.string.showing_your_overrides)
                    it.text = String.format(ctx.getString(R.string.showing_filter), scopeLabel)
                }
                // The "yours" scope maps to ByEventFilter, the same mapping onResume uses.
                loadOverrides(RegistrationFilter.ByEventFilter())
                recyclerView?.adapter?.notifyDataSetChanged()
                filterPopup?.dismiss()
            }
        }
    }

    /**
     * Same steps as onYoursFilterClick, for the teams scope.
     */
    private fun onTeamsFilterClick(ctx: Context, v: View) {
        v.findViewById<CheckBox>(R.id.check_box)?.let { checkbox ->
            if (!checkbox.isChecked) {
                checkbox.isChecked = !checkbox.isChecked
                allFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked = false
                yoursFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked = false

                currentFilter = OnCallScope.CURRENT_USER_TEAMS
                saveFilter(currentFilter)

                showingTextView?.let {
                    val scopeLabel = ctx.getString(R.string.showing_all_teams)
                    it.text = String.format(ctx.getString(R.string.showing_filter), scopeLabel)
                }
                // The teams scope maps to ByUserFilter, matching onResume.
                loadOverrides(RegistrationFilter.ByUserFilter())
                recyclerView?.adapter?.notifyDataSetChanged()
                filterPopup?.dismiss()
            }
        }
    }

    /**
     * Same steps as onYoursFilterClick, for the all scope.
     */
    private fun onAllFilterClick(ctx: Context, v: View) {
        v.findViewById<CheckBox>(R.id.check_box)?.let { checkbox ->
            if (!checkbox.isChecked) {
                checkbox.isChecked = !checkbox.isChecked
                teamsFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked = false
                yoursFilterView?.findViewById<CheckBox>(R.id.check_box)?.isChecked = false

                currentFilter = OnCallScope.ALL
                saveFilter(currentFilter)

                showingTextView?.let {
                    val scopeLabel = ctx.getString(R.string.showing_all)
                    it.text = String.format(ctx.getString(R.string.showing_filter), scopeLabel)
                }
                // The all scope subscribes with no registration filter.
                loadOverrides(RegistrationFilter.UnfilteredRegistration)
                recyclerView?.adapter?.notifyDataSetChanged()
                filterPopup?.dismiss()
            }
        }
    }

    /**
     * Safe to call when nothing is pending. Clearing the field afterwards keeps the same token
     * from being cancelled twice.
     */
    private fun cancelPendingRequest(){
        pendingRequest?.let { viewModel.cancelListener(it)}
        pendingRequest = null
    }

    /* region Lifecycle overrides */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Binds every view field. The view refs stay null if an id is missing, and the optional
        // calls then turn their updates into no-ops.
        val view = inflater.inflate(R.layout.team_overrides_frament, container, false)

        recyclerView = view.findViewById<RecyclerView>(R.id.overrides_list)?.apply {
            layoutManager = LinearLayoutManager(this@TeamOverridesFragment.context)
        }
        // Registering the list is what routes long presses to onContextItemSelected.
        recyclerView?.let { registerForContextMenu(it) }

        // Handle the filter label and launch pop up button
        filterToolbarExtension = view.findViewById<View>(R.id.filter_toolbar_extension)
        // The filter bar is shown only to admins; non-admins cannot change scope from here.
        filterToolbarExtension?.visibility = if (TeamUserRequests.isAdmin()) View.VISIBLE
        else View.GONE
        filterTextView = view.findViewById<TextView>(R.id.filter_tv)
        showingTextView = view.findViewById<TextView>(R.id.showing_tv)
        val prefs = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
        // The default of 2 is used when nothing is saved; which scope that is depends on
        // OnCallScope's declaration order.
        val savedFilterIndex = prefs.getInt(filterPrefKey,2)
        // The stored int must be a valid ordinal, as written by saveFilter, to index values().
        currentFilter = OnCallScope.values()[savedFilterIndex]
        // Sets the "showing" label from the restored scope, using the same wording as the popup
        // handlers.
        when (currentFilter) {
            OnCallScope.CURRENT_USER -> {
                showingTextView?.let {
                    val scopeLabel = getString(R.string.showing_your_overrides)
                    it.text = String.format(getString(R.string.showing_filter), scopeLabel)
                }
            }
            OnCallScope.CURRENT_USER_TEAMS -> {
                showingTextView?.let {
                    val scopeLabel = getString(R.string.showing_all_teams)
                    it.text = String.format(getString(R.string.showing_filter), scopeLabel)
                }
            }
            OnCallScope.ALL -> {
                showingTextView?.let {
                    val scopeLabel = getString(R.string.showing_all)
                    it.text = String.format(getString(R.string.showing_filter), scopeLabel)
                }
            }
            else -> {
                // Any other scope value gets the teams label, matching onResume's fallback to
                // ByUserFilter.
                showingTextView?.let {
                    val scopeLabel = getString(R.string.showing_all_teams)
                    it.text = String.format(getString(R.string.showing_filter), scopeLabel)
                }
            }
        }

        // Tapping the filter text opens the scope popup.
        filterTextView?.setOnClickListener { onFilterTextClick(it) }

        noResultsView = view.findViewById<LinearLayout>(R.id.no_results_view)
        progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        return view
    }

    /**
     * Acts only on RESULT_OK. Code 9 is the create screen started from the options menu; code 10
     * is the people picker started by onSelectUserForOverride.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // After an override is created, the data is refreshed so the listener pushes the new
            // list.
            if (requestCode == 9) {
                viewModel.fetchOverlays()
            } else if (requestCode == 10) {
                // The picker returns an ArrayList of Person under this key. A null or empty list
                // means nothing is reassigned.
                val selectedPeople = data?.getSerializableExtra("com.quabero.androidclient.PeoplePickerActivity.SELECTED_PEOPLE") as ArrayList<Person>?

                if (!selectedPeople.isNullOrEmpty()) {
                    // Single-selection mode is requested, so only the first person's key is used
                    // as the new user id.
                    val userID = selectedPeople.first().key
                    // The override id and policy slug come from the fields saved before the picker
                    // was launched.
                    OverrideManager.updateOverrideForUser(
                            overrideID = selectedOverrideId,
                            policySlug = selectedPolicySlug,
                            userID = userID,
                            onSuccess = { userName ->
                                context?.let {
                                    ToastHelper.makeToast(it,
                                            String.format(it.getString(R.string.override_taken_successfully), userName) , Toast.LENGTH_SHORT)
                                            .show()
                                }

                                viewModel.fetchOverlays()
                            },
                            onFailure = { errorMessage ->
                                context?.let {
                                    ToastHelper.makeToast(it,
                                            errorMessage ?: it.getString(R.string.unknown_error) , Toast.LENGTH_SHORT)
                                            .show()
                                }
                            }
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the overrides subscription so no later push targets views that are being torn
        // down.
        cancelPendingRequest()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Starts the create screen with the current username and request code 9; onActivityResult
        // refreshes on success.
        if (item.itemId == R.id.add_override) {
            activity?.let { activity ->
                val intent = Intent(requireContext(), OverrideCreationActivity::class.java)
                intent.putExtra("USER_FOR_OVERRIDE_INTENT_NAME", UserPrefs.username)
                activity?.startActivityForResult(intent, 9)
            }
        }

        // The base result is always returned, even when the add item was handled.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Every context-menu item leads to the delete confirmation for the row the adapter marks as
     * selected.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val adapter = recyclerView?.adapter

        if (adapter is OverridesAdapter) {
            val selectedItemPosition = adapter.selectedPosition

            // Only the upper bound of the position is checked before indexing.
            if (selectedItemPosition < adapter.items.size) {
                val overrideInfo = adapter.items[selectedItemPosition]
                // Each adapter item holds the user in its second slot and the override entry in
                // its third; both casts assume those types.
                val overrideEntry = overrideInfo.third as OverrideEntry
                val userEntry = overrideInfo.second as User
                var confirmationMessage = ""

                // start and end must be non-null here. The pattern renders, for example, "Mar 05 @
                // 3 PM".
                val startTime = IncidentUiHelper.formatDate(overrideEntry.start!!, "MMM dd @ h a")
                val endTime = IncidentUiHelper.formatDate(overrideEntry.end!!, "MMM dd @ h a")

                // Assignments without a user are left out of the message, though the username is
                // still force-read below.
                val assignments = overrideEntry.assignments.filter { it.user != null }

                // Status 0 gives the shorter message with no assignment list.
                if (overrideEntry.status == 0) {
                    confirmationMessage = String.format(
                            QuabeRoApplication.appContext.getString(R.string.delete_override_confirmation_with_time_and_user),
                            userEntry.username,
                            startTime,
                            endTime)
                } else {
                    // For example, two assignments produce "@u1 for T1:P1, @u2 for T2:P2".
                    val assignmentString = assignments.joinToString(", ") {
                        "@${it.user?.username!!} for ${it.team?.name}:${it.policy?.name}"
                    }

                    confirmationMessage = String.format(
                            QuabeRoApplication.appContext.getString(R.string.delete_override_confirmation_with_time_and_user_and_assignments),
                            userEntry.username,
                            startTime,
                            endTime,
                            assignmentString
                    )
                }

                // Shows the confirmation; nothing is deleted until the user confirms.
                onDeleteOverride(overrideEntry.id, confirmationMessage)
            }
        }

        return super.onContextItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.vo_menu_home_screen_details, menu)

        addOverrideItem = menu.findItem(R.id.add_override)

        searchItem = menu.findItem(R.id.search_overrides)

        val searchView = searchItem?.actionView as? SearchView
        // The keyboard's action key shows Done instead of a search action.
        searchView?.imeOptions = EditorInfo.IME_ACTION_DONE
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView; filtering already happened
            // as the user typed.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Filters on each keystroke, so clearing the box restores the full list.
            override fun onQueryTextChange(newText: String): Boolean {
                applyFilterQuery(newText)
                return false
            }
        })

        IncidentUiHelper.styleSearchView(searchView)
    }

    /**
     * Runs on every return to the fragment. currentFilter is already set by onCreateView at this
     * point.
     */
    override fun onResume() {
        super.onResume()
        // The spinner stays up until the new subscription delivers data.
        showLoadingOnUiThread()
        // Maps the scope to the same RegistrationFilter each popup handler uses. Any other value
        // falls back to ByUserFilter.
        when (currentFilter) {
            OnCallScope.CURRENT_USER -> {
                loadOverrides(RegistrationFilter.ByEventFilter())
            }
            OnCallScope.CURRENT_USER_TEAMS -> {
                loadOverrides(RegistrationFilter.ByUserFilter())
            }
            OnCallScope.ALL -> {
                loadOverrides(RegistrationFilter.UnfilteredRegistration)
            }
            else -> loadOverrides(RegistrationFilter.ByUserFilter())
        }
    }
    /* endregion Lifecycle overrides */
    /* region Dialog Click Handlers */
    private fun onDialogCancelClick(f: DialogInterface, i: Int) = Unit
    /**
     * Runs the caller's action only after the positive button is tapped.
     */
    private fun onDialogConfirmClick(
            tappedOk: () -> Unit,
            f: DialogInterface,
            i: Int
    ) {
        tappedOk()
    }
    /* endregion */
    /* region OverrideActionListener implementation */
    override fun onSelectUserForOverride(user: User, override: OverrideEntry, position: Int) {
        // Opens the picker in single-selection mode, so the result in onActivityResult carries one
        // person.
        val intent = Intent(context, PeoplePickerActivity::class.java)
        intent.putExtra("com.quabero.androidclient.PeoplePickerActivity.PEOPLE_PICKER_SINGLE_SELECTION_MODE", true)

        selectedOverrideId = override.id
        // position indexes the override's assignments and must be within range. The slug is null
        // if that assignment has no policy.
        selectedPolicySlug = override.assignments[position].policy?.slug

        activity?.startActivityForResult(intent, 10)
    }

    /**
     * Returns without a dialog when detached. The callbacks re-read this.context because they may
     * run after the fragment has left its activity.
     */
    override fun onDeleteOverride(overrideId: Int?, dialogTitle: String) {
        val context = context ?: return
        showConfirmDialog(dialogTitle,
                context.getString(R.string.dialog_negative_cancel),
                context.getString(R.string.delete)) {
            // On success it shows a toast and refreshes. On failure the server message is shown,
            // or unknown_error when that message is null.
            OverrideManager.deleteOverride2(overrideId,
                    { this.context?.let {
                        ToastHelper.makeToast(it,
                            it.getString(R.string.override_deleted_success), Toast.LENGTH_SHORT)
                            .show()
                    }
                        viewModel.fetchOverlays()
                    },
                    { errorMessage ->
                        this.context?.let {
                            ToastHelper.makeToast(it,
                                    errorMessage ?: it.getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                                    .show()
                        }
                    }
            )
        }
    }

    /**
     * The confirmation names the override's current user, but on confirm the override is
     * reassigned to the signed-in user (UserPrefs.username).
     */
    override fun onTakeOverride(
            user: User,
            override: OverrideEntry,
            policySlug: String,
            startString: String,
            endString: String
    ) {
        val context = context ?: return

        val takeString = String.format(
                context.getString(R.string.take_override_confirmation_with_time_and_user),
                user.username.toString(),
                startString,
                endString)
        showConfirmDialog(takeString,
                context.getString(R.string.dialog_negative_cancel),
                context.getString(R.string.take)) {
            // On success the toast shows the userName passed to onSuccess, then the data is
            // refreshed.
            OverrideManager.updateOverrideForUser(
                    overrideID = override.id,
                    policySlug = policySlug,
                    userID = UserPrefs.username,
                    onSuccess = { userName ->
                        this.context?.let {
                            ToastHelper.makeToast(requireContext(),
                                    String.format(it.getString(R.string.override_taken_successfully), userName) , Toast.LENGTH_SHORT)
                                    .show()
                        }

                        viewModel.fetchOverlays()
                    },
                    onFailure = { errorMessage ->
                        this.context?.let {
                            ToastHelper.makeToast(requireContext(),
                                    errorMessage ?: it.getString(R.string.unknown_error) , Toast.LENGTH_SHORT)
                                    .show()
                        }
                    }
            )
        }
    }

    /**
     * Clears the given policy from the override after confirmation. Unlike take, no user id is
     * sent.
     */
    override fun onClearOverride(
            user: User,
            override: OverrideEntry,
            policySlug: String,
            startString: String,
            endString: String
    ) {
        val context = context ?: return

        val clearString = String.format(
                context.getString(R.string.clear_override_confirmation_with_time_and_user),
                user.username,
                startString,
                endString)
        showConfirmDialog(clearString,
                context.getString(R.string.dialog_negative_cancel),
                context.getString(R.string.clear)) {
            // Success shows the cleared toast and refreshes. Failure falls back to unknown_error
            // when no message is given.
            OverrideManager.updateOverridePolicy(
                    overrideID = override.id,
                    policySlug = policySlug,
                    onSuccess = {
                        this.context?.let {
                            ToastHelper.makeToast(it,
                                    it.getString(R.string.override_cleared_successfully) , Toast.LENGTH_SHORT)
                                    .show()
                        }
                        viewModel.fetchOverlays()
                    },
                    onFailure = { errorMessage ->
                        this.context?.let {
                            ToastHelper.makeToast(it,
                                    errorMessage ?: it.getString(R.string.unknown_error) , Toast.LENGTH_SHORT)
                                    .show()
                        }
                    }
            )
        }
    }
    /* endregion */
    /* region Click Handlers */
    private fun onFilterTextClick(view: View) {
        showFilterPopup()
    }
    /* endregion */
    /* region UI Helpers */
    private fun showLoadingOnUiThread() {
        // If there is no host activity, nothing is posted and the spinner is not shown.
        val activity = activity
        activity?.runOnUiThread { setLoadingVisible() }
    }
    /* endregion */
}
