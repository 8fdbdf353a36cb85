/*
 * Hosts AdvancedSettingsFragment under a titled toolbar with an up arrow, styled dark or light
 * from the application's theme flag. Leaving through the up arrow returns RESULT_OK with a
 * SUBSCREEN extra naming the settings subscreen.
 */
package com.quabero.androidclient

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.settings.AdvancedSettingsFragment

/**
 * Activity wrapper for advanced settings fragment. Sets toolbar etc
 */
class AdvancedNotificationsActivity : VOBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advanced_prefs)

        val app = QuabeRoApplication.getInstance()
        // Picks the dark preferences style when the application reports the dark theme as active.
        setTheme(if (app.isDarkThemeActive) R.style.VOPreferencesScreenStyleDark else R.style.VOPreferencesScreenStyle)

        val toolbar = findViewById<Toolbar>(R.id.title_toolbar)
        toolbar.title = getString(R.string.pref_header_advanced)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val fragment = AdvancedSettingsFragment()

        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Only the up arrow finishes; every other item is consumed by the return true below and
        // never reaches the superclass.
        if (id == android.R.id.home) {
            val result = Intent()
            result.putExtra("com.quabero.androidclient.QuabeRoActivity.SUBSCREEN",
                "com.quabero.androidclient.QuabeRoActivity.SUBSCREEN_SETTINGS")
            setResult(Activity.RESULT_OK, result)
            finish()
        }
        return true
    }
}
