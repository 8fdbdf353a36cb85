/*
 * Shows the team's users who are on call now, or who are next on call, as a searchable list fed by
 * the shared OnCallManager. newInstance fixes the mode. onResume subscribes a listener for that
 * mode and starts a cursor loader whose results are pushed into the manager, and onPause cancels
 * both. Listener callbacks swap the adapter and toggle the list, the empty text and the progress
 * bar. In current mode the manager can also call back to show a take-on-call warning dialog, which
 * replaces any earlier one shown under the same tag.
 */
package app.teams

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.NextOnCallAdapter
import adapters.OnCallListAdapter
import app.activation.OnCallManager
import app.common.IncidentUiHelper
import app.concurrency.RegistrationFilter
import app.dialogs.TakeOnCallWarningDialogFragment
import app.home.tiles.OnCallTile
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import org.slf4j.LoggerFactory
import java.lang.ref.WeakReference

class OnCallDetailsFragment : BaseCursorFragment() {
    private var descLabel: TextView? = null
    private var progressBar: ProgressBar? = null
    private var emptyView: TextView? = null
    private var showNextOnCall = false
    private var title: String = QuabeRoApplication.appContext.getString(R.string.current_oncall)
    /**
     * Keys returned by the manager's listen calls, kept so unsubscribeFromData can cancel exactly
     * the listener that was registered; each is nulled once cancelled.
     */
    private var onCallResultKey: String? = null
    private var nextOnCallResultKey: String? = null
    private var searchItem: MenuItem? = null
    private var dataList: RecyclerView? = null
    private val dialogTag = "VOTakeOnCallWarningDialogFragment"
    /**
     * Fetched lazily on first use and then reused for the fragment's lifetime.
     */
    private val viewModel by lazy { OnCallManager.fetchOnCallManager() }

    companion object {
        private val log = LoggerFactory.getLogger(OnCallDetailsFragment::class.java)
        fun newInstance(showNextOnCall: Boolean): OnCallDetailsFragment {
            val fragment = OnCallDetailsFragment()
            // Mode and title go into fields, not the arguments bundle, so a fragment built without
            // newInstance shows current on-call users under the current title.
            fragment.showNextOnCall = showNextOnCall
            fragment.title = if (showNextOnCall)
                QuabeRoApplication.appContext.getString(R.string.next_oncall)
            else
                QuabeRoApplication.appContext.getString(R.string.current_oncall)
            return fragment
        }
    }

    fun getTitle(): String {
        return title
    }

    private fun applyFilter(text: String) {
        // With no adapter yet, before the first listener result, the text is dropped; otherwise
        // the filter of whichever adapter the current mode installed is used.
        dataList?.adapter?.let {
            val adapter = dataList?.adapter
            val onCallAdapter = adapter as? OnCallListAdapter
            if (onCallAdapter != null) {
                onCallAdapter.filter.filter(text)
            } else {
                (adapter as? NextOnCallAdapter?)?.filter?.filter(text)
            }
        }
    }

    private fun subscribeToData() {
        // Cancels any earlier registration first, so repeated calls never leave two listeners
        // running.
        unsubscribeFromData()
        if (showNextOnCall) {
            nextOnCallResultKey = viewModel.listenNextOnCalls(RegistrationFilter.ByUserFilter()) { nextOnCallInfo ->
                context?.let {
                    if (nextOnCallInfo.userInfos.isEmpty()) {
                        emptyView?.visibility = View.VISIBLE
                        dataList?.visibility = View.GONE
                    } else {
                        emptyView?.visibility = View.GONE
                        dataList?.visibility = View.VISIBLE
                        descLabel?.visibility = View.VISIBLE
                        // A new adapter is built on every update instead of refreshing the old
                        // one, and the activity is held only weakly.
                        dataList?.adapter = NextOnCallAdapter(nextOnCallInfo, WeakReference(activity))
                    }
                    progressBar?.visibility = View.GONE
                }
            }
        } else {
            onCallResultKey = viewModel.listenOnCalls(RegistrationFilter.ByUserFilter()) { onCallInfo ->
                context?.let {
                    if (onCallInfo.userRows.isEmpty()) {
                        emptyView?.visibility = View.VISIBLE
                        dataList?.visibility = View.GONE
                    } else {
                        emptyView?.visibility = View.GONE
                        dataList?.visibility = View.VISIBLE
                        dataList?.adapter = OnCallListAdapter(onCallInfo, viewModel)
                    }
                    progressBar?.visibility = View.GONE
                }
            }
            viewModel.activity = activity // the take's reply shows its confirmation over this screen
            // Only current mode wires the warning callback; unsubscribeFromData clears it again by
            // passing null.
            viewModel.setCallback { title, message, dismissBtnTitle, acceptBtnTitle, item ->
                showTakeOnCallWarning(title, message, dismissBtnTitle, acceptBtnTitle, item)
            }
        }
    }

    private fun unsubscribeFromData() {
        viewModel.setCallback(null)
        // Does nothing for null keys, so it can run before anything was ever subscribed.
        onCallResultKey?.let { viewModel.cancelListener(it) }
        onCallResultKey = null
        nextOnCallResultKey?.let { viewModel.cancelListener(it) }
        nextOnCallResultKey = null
    }

    private fun dismissDialog() {
        val ft = fragmentManager!!.beginTransaction()
        // Looks up an earlier warning dialog by the shared tag and dismisses it before a new one
        // is shown.
        val previousDialog = fragmentManager!!.findFragmentByTag(dialogTag) as DialogFragment?
        if (previousDialog != null) {
            previousDialog.dismiss()
            ft.remove(previousDialog)
        }
        ft.addToBackStack(null)
    }

    fun showTakeOnCallWarning(title: String,
                              message: String,
                              dismissBtnTitle: String,
                              acceptBtnTitle: String,
                              item: OnCallManager.OnCallItem) {
        // Runs before the new dialog is created, so an earlier warning does not stay open
        // underneath it.
        dismissDialog()

        val dialogFragment = TakeOnCallWarningDialogFragment.create(
                title, message, item,
                dismissBtnTitle,
                acceptBtnTitle,
                viewModel
        )
        val ft = fragmentManager!!.beginTransaction()
        dialogFragment.show(ft, dialogTag)
    }

    override fun onPause() {
        super.onPause()
        // Loader and subscription both stop here and restart in onResume, so data flows only while
        // the fragment is resumed.
        loaderManager.destroyLoader(8946245)
        unsubscribeFromData()
    }

    override fun onResume() {
        super.onResume()
        subscribeToData()
        // The same id is checked in onLoadFinished; subscribing first means the listener is
        // registered before the loader's results reach the manager.
        loaderManager.initLoader(8946245, null, this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.vo_menu_on_call_details, menu)

        searchItem = menu.findItem(R.id.search_on_calls)
        val searchView = searchItem?.actionView as? SearchView
        // Uses the Done keyboard action; filtering runs on every text change, and both listeners
        // return false so SearchView keeps its default handling.
        searchView?.imeOptions = EditorInfo.IME_ACTION_DONE
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                applyFilter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean = false
        })
        IncidentUiHelper.styleSearchView(searchView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.on_call_details_fragment, container, false)
        dataList = rootView?.findViewById(R.id.data_list)
        dataList?.layoutManager = LinearLayoutManager(context)
        descLabel = rootView?.findViewById(R.id.desc_label)
        progressBar = rootView?.findViewById(R.id.progressBarOnCall)
        emptyView = rootView?.findViewById(R.id.empty_view)
        emptyView?.text = if (showNextOnCall)
            QuabeRoApplication.appContext.getString(R.string.no_on_call_users_for_next_60_days)
        else
            QuabeRoApplication.appContext.getString(R.string.no_team_members_are_currently_on_call)
        // Without this the options menu, and with it the search field, is never created.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Ignores id and args, so every loader this fragment starts uses the on-call tile's
        // cursor.
        return OnCallTile.buildLoader()
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        when (loader.id) {
            8946245 -> {
                data?.let {
                    // Null cursors are skipped; the next on-call request is issued before the
                    // cursor is loaded into the manager.
                    viewModel.requestNextOnCalls()
                    viewModel.loadFromCursor(it)
                }
            }
        }
    }
}
