/*
 * Shows the paging policies for one user in a hosted list fragment and lets the user open the
 * screen that creates a new policy. The user id comes from the launching intent, where a missing
 * extra becomes an empty string. The list fragment and the floating action button both use that
 * id. The button forwards it to PersonalPagingPolicyCreateActivity under that activity's own extra
 * key. The toolbar's info item opens an explanatory dialog, and the background colour follows the
 * app-wide dark theme flag.
 */
package com.quabero.androidclient

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.activation.BridgeStateCache
import app.activity.PagingPolicyListFragment
import app.dialogs.PagingPoliciesDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton

class PagingPolicyListActivity : VOBaseActivity() {

    private lateinit var fab: FloatingActionButton
    private lateinit var userId: String

    /**
     * Starts the PagingPolicyCreate activity to create a new policy for the
     * given user.
     */
    fun onAddPolicyClick(v: View) {
        val i = Intent(this, PersonalPagingPolicyCreateActivity::class.java)
        // This key differs from the one this activity reads; the create activity reads this exact
        // key when it starts.
        i.putExtra("com.quabero.androidclient.fragments.PersonalPagingPolicyCreateActivity.USER_ID_KEY", userId)
        startActivity(i)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ppp_list)
        val fm: FragmentManager = supportFragmentManager
        val fragment = fm.findFragmentById(R.id.fragment_container)
        // The fragment is added only when the container is empty, because on recreation the
        // FragmentManager restores the old fragment and adding again would stack a second one.
        if (fragment == null) {
            fm.beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .commit()
        }
        val chikitoolbar: Toolbar = findViewById(R.id.ppp_toolbar)
        chikitoolbar.title = getString(R.string.custom_ppp)
        setSupportActionBar(chikitoolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // This must run before the button can be clicked, since onAddPolicyClick reads the
        // lateinit userId.
        userId = intent.getStringExtra("com.quabero.androidclient.fragments.PagingPolicyListActivity.USER_ID_KEY") ?: ""
        // The user id is stored in the shared cache's lastIncidentId field as it stands.
        BridgeStateCache.lastIncidentId = userId
        fab = findViewById(R.id.add_policy_fab)
        fab.setOnClickListener {
            val fab = it
            onAddPolicyClick(fab)
        }

        val darkThemeActive = QuabeRoApplication.getInstance().isDarkThemeActive
        val rootView: LinearLayout = this.findViewById(R.id.root_view)
        rootView.setBackgroundColor(ContextCompat.getColor(this, if (darkThemeActive) R.color.grayDark3 else R.color.grayLighter6))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.vo_menu_paging_policy, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> {
                PagingPoliciesDialogFragment.create().show(
                        supportFragmentManager, "PERSONAL_PAGING_POLICY_INFO")
            }
            else -> super.onOptionsItemSelected(item)
        }
        // The result always comes from the superclass handler, including after the info dialog is
        // shown.
        return super.onOptionsItemSelected(item)
    }

    private fun createFragment(): Fragment {
        // The extra is read again here because createFragment runs before userId is assigned.
        val userId = intent.getStringExtra("com.quabero.androidclient.fragments.PagingPolicyListActivity.USER_ID_KEY")
        return PagingPolicyListFragment.newInstance(userId ?: "")
    }

    companion object
}
