/*
 * Hosts AddUserToTeamFragment for the VOUser passed in the launching intent and hands the chosen
 * team back to the caller. onCreate reads the user, builds the fragment and wires the save button.
 * A save click copies the fragment's current teamName, teamSlug and role into a result intent with
 * RESULT_OK and finishes. Leaving through the up arrow finishes without setting a result.
 */
package com.quabero.androidclient

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import app.teams.AddUserToTeamFragment
import com.quabero.androidclient.networking.rest.json.VOUser

class AddUserToTeamActivity : BaseActivity() {

    /**
     * Set once in onCreate; while it is null, a save click does nothing.
     */
    private var fragment: AddUserToTeamFragment? = null
    private lateinit var userViewed: VOUser
    lateinit var saveButton: AppCompatImageButton
    private lateinit var toolbar: Toolbar

    /**
     * Reads the fragment's fields at click time, so the result carries whatever the user picked
     * last.
     */
    private fun returnTeamResult(v: View) {
        fragment?.let {
            val intent = Intent()
            intent.putExtra("com.quabero.androidclient.fragments.ADD_TO_TEAM_TEAM_KEY", it.teamName)
            intent.putExtra("com.quabero.androidclient.fragments.ADD_TO_TEAM_TEAM_SLUG_KEY", it.teamSlug)
            intent.putExtra("com.quabero.androidclient.fragments.ADD_TO_TEAM_ROLE_KEY", it.role)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_user_to_team)

        super.onCallSetupHook()

        toolbar = findViewById(R.id.add_user_toolbar)
        setSupportActionBar(toolbar)

        // add back arrow to toolbar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.add_team)

        // The caller must put a VOUser parcelable under VOUSER_ID_KEY; a missing or differently
        // typed extra makes as? yield null and the !! throw here.
        userViewed = (intent.getParcelableExtra<Parcelable>(VOUSER_ID_KEY) as? VOUser)!!
        saveButton = findViewById(R.id.save_btn)
        fragment = AddUserToTeamFragment.newInstance(userViewed)
        val fragmentContainer = R.id.fragment_container

        supportFragmentManager.beginTransaction().replace(fragmentContainer, fragment!!).commit()

        saveButton.setOnClickListener {
            returnTeamResult(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        super.onCreateOptionsMenu(menu)

        hideMenuItems()

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                // The up arrow behaves like Back, so no result is set and the caller receives
                // RESULT_CANCELED.
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Intent extra key under which callers pass the user to add to a team.
         */
        const val VOUSER_ID_KEY = "com.quabero.androidclient.fragments.AddUserToTeamActivity.VOUSER_ID_KEY"
    }
}
