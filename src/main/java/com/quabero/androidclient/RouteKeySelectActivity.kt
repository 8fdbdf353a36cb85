/*
 * Lets the user pick several route keys from a searchable list and returns the chosen set to the
 * calling activity. Each time the screen resumes, it restores the current selection, shows a
 * progress bar and posts a route key request. When the request succeeds or fails, the key names
 * are read from FilterPrefs and bound to a new RouteKeyAdapter. The search field narrows the list
 * by case-insensitive substring. The home button hands the adapter's selected keys back through
 * setResult once the list has been shown.
 */
package com.quabero.androidclient

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.IncidentUiHelper
import app.settings.FilterPrefs
import adapters.RouteKeyAdapter
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VORequest
import com.quabero.androidclient.networking.vomessage.VORouteKeysRequest
import androidx.recyclerview.widget.DividerItemDecoration

/**
 * A route key select activity for multi-select of route keys
 */
class RouteKeySelectActivity : BaseActivity() {
    private lateinit var routeKeysView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private var adapter: RouteKeyAdapter? = null
    private var searchMenuItem: MenuItem? = null
    /**
     * Unfiltered key names from the last load; filtering always starts from this array, so
     * clearing the query restores every key.
     */
    private var allRouteKeys: Array<String> = emptyArray()
    /**
     * Selection handed to each new adapter; onResume refills it before the keys are loaded.
     */
    private var selectedRouteKeys: MutableSet<String> = HashSet()

    /**
     * Replaces the adapter's items rather than building a new adapter, so only the visible rows
     * change. Nothing happens while no adapter exists yet.
     */
    private fun filterRouteKeys(query: String) {
        if (query.isEmpty()) {
            adapter?.items = allRouteKeys
            adapter?.notifyDataSetChanged()
            return
        }

        // Case-insensitive substring match: the query "ops" keeps "Net-OPS" and "ops" but drops
        // "op-s".
        val filtered = allRouteKeys.filter { key ->
            key.contains(query, ignoreCase = true)
        }
        adapter?.items = filtered.toTypedArray()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Called from both request callbacks, so the list is built from stored names whether or not
     * the request succeeded.
     */
    fun showRouteKeys() {
        allRouteKeys = FilterPrefs.getRouteKeyNames().toTypedArray()
        // A new adapter is created on every load, seeded with the selection restored in onResume.
        adapter = RouteKeyAdapter(allRouteKeys, selectedRouteKeys)

        routeKeysView.adapter = adapter
        routeKeysView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_route_key_select)

        setSupportActionBar(findViewById(R.id.mm_routing_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.select_routing_keys)

        routeKeysView = findViewById(R.id.route_keys_rv)
        progressBar = findViewById(R.id.progressBar)
        // The list stays hidden behind the progress bar until showRouteKeys runs after the request
        // finishes.
        routeKeysView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE

        routeKeysView.layoutManager = LinearLayoutManager(this)
        routeKeysView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        hideMenuItems()
        menuInflater.inflate(R.menu.vo_menu_mm_route_keys, menu)

        searchMenuItem = menu.findItem(R.id.action_search)
        val searchView = searchMenuItem?.actionView as SearchView?
        searchView?.apply {
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens on each text change.
                override fun onQueryTextSubmit(query: String): Boolean = false
                override fun onQueryTextChange(newText: String): Boolean {
                    filterRouteKeys(newText)
                    return true
                }
            })

            // Opening the search field and losing its focus both reset the list to every key.
            setOnSearchClickListener {
                filterRouteKeys("")
            }

            setOnQueryTextFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    filterRouteKeys("")
                }
            }
        }
        IncidentUiHelper.styleSearchView(searchView)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                adapter?.let {
                    // More than 99 selected keys blocks the return with a warning dialog and keeps
                    // the activity open: 99 keys pass, 100 do not. Before the keys are shown no
                    // adapter exists, and the press does nothing.
                    if (it.selectedKeys.size > 99) {
                        val errorTitle = getString(R.string.error)
                        val message = getString(R.string.route_keys_warn)
                        IncidentUiHelper.showOkDialog(this, errorTitle, message)
                    } else {
                        val intent = Intent().apply {
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            putExtra("SELECTED_ROUTE_KEYS_MM_KEY", it.selectedKeys)
                        }
                        // The caller reads the result under code 14 and the extra
                        // "SELECTED_ROUTE_KEYS_MM_KEY".
                        setResult(14, intent)
                        finish()
                    }
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Replaces the field with a new empty set; onResume rebuilds it from the adapter or the
     * intent.
     */
    public override fun onPause() {
        selectedRouteKeys = HashSet()
        super.onPause()
    }

    /**
     * Every resume reloads the list, so returning to the screen triggers a new request.
     */
    override fun onResume() {
        super.onResume()
        // preserve selections on pause event
        selectedRouteKeys = intent.getSerializableExtra("PRESELECTED_ROUTE_KEYS_MM_KEY") as HashSet<String>
        // An existing adapter's selection takes priority over the intent's preselection. On the
        // first resume the intent's set is used, or a new empty set if it has no entries.
        selectedRouteKeys = adapter?.selectedKeys ?: if (selectedRouteKeys.isNotEmpty()) {
            selectedRouteKeys
        } else {
            HashSet()
        }
        //on resume - reset loading to default state, set loading bar to show, reload request
        routeKeysView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE

        val callback = object : VORequest.Callback {
            override fun onSuccess(message: VOMessage?, extraData: Any?) {
                showRouteKeys()
            }

            // On error the stored key names are shown and the error message is reported to the
            // user.
            override fun onError(
                errorCode: Int,
                message: String,
                relatedMessage: VOMessage?,
                extraData: Any?,
            ) {
                showRouteKeys()
                IncidentUiHelper.showOkDialog(this@RouteKeySelectActivity, getString(R.string.error), message)
            }

            override fun onEvent(id: Int, message: String, relatedMessage: VOMessage, extraData: Any) {}
        }

        // Posted with a timeout value of 10_000. Both callback paths end in showRouteKeys, which
        // hides the progress bar again.
        val request = VORouteKeysRequest(callback).apply {
            timeoutIn(10_000)
            post()
        }
    }

    companion object
}
