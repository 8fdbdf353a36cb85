/*
 * Shows a contact-support screen. Its submit button opens a fixed help-center web page through an
 * ACTION_VIEW intent and sends no form data. Leaving with the toolbar Up arrow returns RESULT_OK
 * to the caller, with an extra whose key and value name a settings subscreen.
 */
package com.quabero.androidclient

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar

class SupportTicketActivity : VOBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contact_support_form)
        val myToolbar: Toolbar = findViewById(R.id.title_toolbar)
        myToolbar.title = getString(R.string.contact_vo_support)
        setSupportActionBar(myToolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        supportNotifTv = findViewById(R.id.support_notif_tv)
        // LinkMovementMethod makes links in the notice text tappable; without it they would
        // display but not respond to taps.
        supportNotifTv.movementMethod = LinkMovementMethod.getInstance()
        submit = findViewById(R.id.submit_btn)
        submit.setOnClickListener(View.OnClickListener {
            val i: Intent = Intent(Intent.ACTION_VIEW)
            val url ="https://helpcenter.example/customers/home/home.jsp"
            i.setData(Uri.parse(url))
            startActivity(i)
        })
    }

    /**
     * Returns true for every item, so no item reaches the superclass; only Up does anything.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                val it: Intent = Intent()
                it.putExtra(
                    "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                    "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_SETTINGS"
                )
                setResult(RESULT_OK, it)
                finish()

            }
        }
        return true
    }

    /**
     * Both views are assigned in onCreate, and reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var supportNotifTv: TextView
    lateinit var submit: Button
}
