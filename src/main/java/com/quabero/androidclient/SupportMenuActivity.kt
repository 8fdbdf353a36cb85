/*
 * Shows a support menu: the app version, an underlined link to the app store page, and rows that
 * open the status page and documentation URLs from string resources, start SupportTicketActivity,
 * or dial the support number through callPhone. onCreateOptionsMenu hides the inherited menu
 * items. The up arrow returns RESULT_OK with a SUBSCREEN extra that names the settings subscreen
 * for the caller.
 */
package com.quabero.androidclient

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import app.common.IncidentUiHelper

class SupportMenuActivity : BaseActivity() {

    /**
     * All six views are bound in onCreate; using them earlier throws because they are lateinit.
     */
    private lateinit var versionNumberTv : TextView
    private lateinit var updatesTv : TextView
    private lateinit var statusPageLayout : RelativeLayout
    private lateinit var documentationLayout : RelativeLayout
    private lateinit var supportTicketLayout : RelativeLayout
    private lateinit var callSupportLayout : RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_support)
        onCallSetupHook()

        val toolbar: Toolbar = findViewById(R.id.title_toolbar)
        toolbar.title = getString(R.string.support)

        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        versionNumberTv = findViewById(R.id.version_number_tv)
        updatesTv = findViewById(R.id.updates_tv)
        statusPageLayout = findViewById(R.id.status_page_rl)
        documentationLayout = findViewById(R.id.documentation_rl)
        supportTicketLayout = findViewById(R.id.support_ticket_rl)
        callSupportLayout = findViewById(R.id.call_support_rl)

        val version = IncidentUiHelper.buildVersion
        versionNumberTv.text = version

        // The OR adds the underline flag and keeps the flags the view already had.
        updatesTv.paintFlags = updatesTv.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        updatesTv.setOnClickListener {
            IncidentUiHelper.openAppStorePage(this)
        }

        statusPageLayout.setOnClickListener {
            val url = getString(R.string.vo_status_page)
            // ACTION_VIEW with the parsed URI lets the system pick a handler; startActivity throws
            // ActivityNotFoundException if no app can open it.
            val openUrl = Intent(Intent.ACTION_VIEW)
            openUrl.data = Uri.parse(url)
            startActivity(openUrl)
        }

        documentationLayout.setOnClickListener {
            val url = getString(R.string.vo_knowledgebase_volume_override_URL)
            val openUrl = Intent(Intent.ACTION_VIEW)
            openUrl.data = Uri.parse(url)
            startActivity(openUrl)
        }

        supportTicketLayout.setOnClickListener {
            // The application context is enough here, because the intent only needs it to name the
            // target activity.
            startActivity(Intent(QuabeRoApplication.appContext, SupportTicketActivity::class.java))
        }

        callSupportLayout.setOnClickListener {
            callPhone(getString(R.string.vo_support_phone_number))
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Returning true keeps the menu displayed after the inherited items are hidden.
        hideMenuItems()

        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
         // Only the up arrow finishes with the settings subscreen extra; other items are consumed
         // without action, because the method returns true without calling super.
         if (item.itemId == android.R.id.home) {
            val goBack = Intent()
            goBack.putExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_SETTINGS")
            setResult(Activity.RESULT_OK, goBack)
            finish()
        }
        return true
    }
}
