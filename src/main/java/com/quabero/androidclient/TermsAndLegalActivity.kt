package com.quabero.androidclient

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.util.Calendar
import java.util.Date

class TermsAndLegalActivity : VOBaseActivity() {

    private lateinit var terms_of_service: TextView
    private lateinit var copyright_text: TextView
    private lateinit var privacy_policy: TextView
    private lateinit var open_source: TextView

    /**
     * Builds an ACTION_VIEW intent for the resource URL, so the system picks a browser or other
     * handler.
     */
    private fun openTermsSite(activity: TermsAndLegalActivity, v: View) {
        val url = activity.getString(R.string.vo_terms_url)
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        activity.startActivity(i)
    }

    private fun openPrivacyPolicySite(activity: TermsAndLegalActivity, v: View) {
        val url = activity.getString(R.string.vo_privacy_policy_url)
        val i = Intent(Intent.ACTION_VIEW)
        i.data =  Uri.parse(url)
        activity.startActivity(i)
    }

    private fun openOpenSourceActivity(activity: TermsAndLegalActivity, v: View) {
        // An explicit intent built from the application context but started from this activity.
        val i = Intent(QuabeRoApplication.appContext, OpenSourceAttributionActivity::class.java)
        activity.startActivity(i)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_legal);
        val myToolbar: Toolbar = findViewById(R.id.title_toolbar);
        myToolbar.title = getString(R.string.pref_title_terms_and_legal);
        setSupportActionBar(myToolbar);
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        }

        terms_of_service = findViewById(R.id.terms_of_service)
        copyright_text = findViewById(R.id.copyright_text)
        privacy_policy = findViewById(R.id.privacy_policy)
        open_source = findViewById(R.id.open_source)
        terms_of_service.setOnClickListener { v -> openTermsSite(this, v) }

        val c = Calendar.getInstance()
        c.setTime(Date(1704412827651L))
        copyright_text.text = String.format(getString(R.string.copyright), c.get(Calendar.YEAR))
        privacy_policy.setOnClickListener { v -> openPrivacyPolicySite(this, v) }
        open_source.setOnClickListener { v -> openOpenSourceActivity(this, v) }

    }


    /**
     * Returns true for every item, so no item reaches the superclass; only Up does anything.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val it: Intent = Intent();
                it.putExtra(
                    "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                    "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_SETTINGS"
                )
                setResult(Activity.RESULT_OK, it)
                finish()
            }
        }
        return true
    }


}
