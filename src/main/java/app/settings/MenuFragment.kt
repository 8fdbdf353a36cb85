/*
 * Builds the Menu page's view in code as a vertical stack: a resume-onboarding row, a search box,
 * a list and a logout row. Every query change goes through showResults, which switches the list
 * between an adapter of top-level entries and one of all entries, then filters it. Both adapters
 * get clearSearch as their callback. setShowFinishSettingUp may run before or after onCreateView,
 * because the flag is stored and applied once the row exists. Logout may post a device-unregister
 * request first, then logs the socket session out, and both login callbacks restart at the splash
 * screen.
 */
package app.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.SearchResultsAdapter
import app.activation.PushRegistrationManager
import app.session.SocketManager
import app.homesearch.HomePageSearchEntry
import app.homesearch.getTabs
import com.quabero.androidclient.QuabeRoActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.SplashActivity
import com.quabero.androidclient.activation.ActivationActivity
import com.quabero.androidclient.networking.vomessage.VODeviceUnregisterRequest
import com.quabero.androidclient.networking.vomessage.VOLoginErrorProperties
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VORequest
import listeners.IncidentActionListener
import java.lang.ref.WeakReference

/**
 * The Menu page: the top-level settings entries of SettingsTabs, a search over all entries, a row
 * that logs out and, while onboarding is unfinished, a row that resumes it.
 */
class MenuFragment : Fragment(), IncidentActionListener {

    /**
     * Read by onCreateView, so a value set before the view exists still decides the row's first
     * visibility.
     */
    private var showFinishSettingUp = false
    /**
     * Null before onCreateView and after onDestroyView; in those windows setShowFinishSettingUp
     * only stores the flag.
     */
    private var finishSetupView: TextView? = null
    private var listView: RecyclerView? = null
    private var menuAdapter: SearchResultsAdapter? = null
    private var searchAdapter: SearchResultsAdapter? = null
    private var searchView: SearchView? = null

    override fun getPageType(): QuabeRoActivity.Page2 {
        return QuabeRoActivity.Page2.PAGE_SETTINGS
    }

    override fun getTitle(): String {
        return getString(R.string.menu)
    }

    /** Shows or hides the row that resumes an unfinished onboarding. */
    fun setShowFinishSettingUp(show: Boolean) {
        showFinishSettingUp = show
        finishSetupView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL

        val finishSetup = TextView(context)
        // Converts 16 dp to pixels for the padding of both text rows; at density 2.0 this gives 32
        // px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        finishSetup.setPadding(padding, padding, padding, padding)
        finishSetup.setText(R.string.finish_setting_up)
        finishSetup.setOnClickListener { resumeOnboarding() }
        finishSetup.visibility = if (showFinishSettingUp) View.VISIBLE else View.GONE
        root.addView(finishSetup, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        finishSetupView = finishSetup

        val search = SearchView(context)
        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                showResults(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                showResults(newText)
                return true
            }
        })
        root.addView(search, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        searchView = search

        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        // A height of 0 with weight 1 gives the list all the height left between the search box
        // and the logout row.
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        listView = list

        val logout = TextView(context)
        logout.setPadding(padding, padding, padding, padding)
        logout.setText(R.string.btn_logout)
        logout.setOnClickListener { logout() }
        root.addView(logout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val activityRef = WeakReference(requireActivity())
        // Only entries with an empty navText become top-level menu rows, while the search adapter
        // below gets every entry from getTabs.
        val topLevel = ArrayList<HomePageSearchEntry>(getTabs().filter { it.navText.isEmpty() })
        menuAdapter = SearchResultsAdapter(topLevel, activityRef) { clearSearch() }
        searchAdapter = SearchResultsAdapter(getTabs(), activityRef) { clearSearch() }
        // Shows the top-level menu straight away, before any text is typed.
        showResults("")
        return root
    }

    /** The menu entries for an empty query, otherwise the entries matching it. */
    private fun showResults(query: String) {
        // A query of only spaces counts as blank and picks the menu adapter. The method returns
        // early if the adapters have not been built yet.
        val adapter = (if (query.isBlank()) menuAdapter else searchAdapter) ?: return
        // The adapter is set only when it changes, so consecutive keystrokes in the same mode keep
        // the current adapter.
        if (listView?.adapter !== adapter) listView?.adapter = adapter
        adapter.filter.filter(if (query.isBlank()) "" else query)
    }

    private fun clearSearch() {
        searchView?.setQuery("", false)
        searchView?.clearFocus()
    }

    private fun resumeOnboarding() {
        val intent = Intent(requireContext(), ActivationActivity::class.java)
        intent.putExtra("com.quabero.androidclient.activation.IS_ACTIVATION_REACTIVATION", true)
        startActivity(intent)
    }

    /**
     * Unregisters this device from push (unless "Stop notifications on logout" is off), ends the
     * session, and starts over at the splash screen, which leads to the login.
     */
    private fun logout() {
        // Uses the application context because the callbacks may run after this fragment has left
        // its activity, when requireContext would throw.
        val context = requireContext().applicationContext
        val restart = object : SocketManager.LoginCallback {
            override fun onLoginSuccess() = startSplash(context)
            override fun onLoginError(errorProps: VOLoginErrorProperties) = startSplash(context)
        }
        // Unregistration is on by default when the preference has never been written.
        val unregister = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Feature.getUnregisterDeviceKey(), true)
        if (!unregister) {
            SocketManager.getInstance().logout(restart)
            return
        }
        // Success and error go on the same way, so logout never depends on the unregister result.
        VODeviceUnregisterRequest(PushRegistrationManager.getRegistrationId(context), object : VORequest.Callback {
            override fun onSuccess(message: VOMessage?, extraData: Any?) = SocketManager.getInstance().logout(restart)
            override fun onError(errorCode: Int, message: String, relatedMessage: VOMessage?, extraData: Any?) = SocketManager.getInstance().logout(restart)
            override fun onEvent(id: Int, message: String, relatedMessage: VOMessage, extraData: Any) {}
        }).post()
    }

    private fun startSplash(context: android.content.Context) {
        val intent = Intent(context, SplashActivity::class.java)
        // NEW_TASK is needed to start an activity from an application context. CLEAR_TASK removes
        // the existing activities, so Back cannot return to screens of the ended session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        // Resets the selected page so that the next session opens on Home rather than on this
        // menu.
        QuabeRoActivity.setSelectedPage(QuabeRoActivity.Page2.PAGE_HOME)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the destroyed views are not held. The adapters are rebuilt
        // by the next onCreateView.
        finishSetupView = null
        listView = null
        searchView = null
    }

    companion object {
        /** Request code of the screens the menu starts for a result. */
        const val requestCode = 3000

        fun newInstance(): MenuFragment {
            return MenuFragment()
        }
    }
}
