/*
 * Shows a screen of help links. Each link opens a URL from string resources with an ACTION_VIEW
 * intent, and the updates entry goes to the app store page. Leaving through the toolbar's up arrow
 * returns a result that asks the caller to show its settings subscreen.
 */
package com.quabero.androidclient

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.common.IncidentUiHelper

class KnowledgeBaseAndResourcesActivity : VOBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_knowledge_base_resources)

        val toolbar = findViewById<Toolbar>(R.id.title_toolbar)
        toolbar.setTitle(this.getString(R.string.knowledge_base_resources))
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        val knowledgeBase = findViewById<TextView>(R.id.knowledge_base)
        // The URL is read from resources on each tap. Any app that can view it receives the
        // intent.
        knowledgeBase?.setOnClickListener { v ->
            val uri = Uri.parse(this.getString(R.string.vo_knowledgebase_volume_override_URL))
            val appIntent = Intent(Intent.ACTION_VIEW)
            appIntent.setData(uri)
            startActivity(appIntent)
        }
        val statusPage = findViewById<TextView>(R.id.status_page)
        statusPage?.setOnClickListener { v ->
            val uri = Uri.parse(this.getString(R.string.vo_status_page))
            val appIntent = Intent(Intent.ACTION_VIEW)
            appIntent.setData(uri)
            startActivity(appIntent)
        }
        val updates: TextView? = findViewById(R.id.updates)
        updates?.setOnClickListener { v ->
            IncidentUiHelper.openAppStorePage(this)
        }
    }

    /**
     * The home item returns RESULT_OK with the settings subscreen extra and closes. Every other
     * item is also reported as handled, without going to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            val data = Intent()
            data.putExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_SETTINGS")
            setResult(RESULT_OK, data)
            finish()
        }

        return true
    }
}
