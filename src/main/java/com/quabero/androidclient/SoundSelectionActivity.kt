/*
 * Hosts SoundSelectionPreferenceFragment for the notification sound type passed in the intent, and
 * titles the toolbar with the passed title and an up arrow. Callers build the intent with the keys
 * returned by getTitleExtra and getSoundTypeExtra. The fragment is added only on first creation,
 * because after a configuration change the fragment manager restores the one it had.
 */
package com.quabero.androidclient

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import app.settings.SoundSelectionPreferenceFragment
import app.settings.NotificationSound as SoundType

/**
 * Activity to handle customizable notification sounds
 */
class SoundSelectionActivity : VOBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sound_selection)

        val title: String = intent.getStringExtra(TITLE_EXTRA) ?: ""
        // The cast throws if the sound type extra is missing or of another type; unlike the title,
        // it has no default.
        val soundType: SoundType = intent.getSerializableExtra(SOUND_TYPE_EXTRA) as SoundType

        val toolbar: Toolbar = findViewById(R.id.title_toolbar)
        toolbar.title = title
        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        if (savedInstanceState == null) {
            val fragment: SoundSelectionPreferenceFragment =
                SoundSelectionPreferenceFragment.newInstance(title, soundType)

            supportFragmentManager
                .beginTransaction()
                .add(R.id.sound_selection_fragment_container, fragment)
                .commit()
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow behaves exactly like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()

            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The extra keys are private constants, exposed only through the getters so callers and this
     * activity use the same strings.
     */
    companion object {
        private val TITLE_EXTRA: String = "com.quabero.androidclient.fragments.SoundSelectionActivity.TITLE"

         fun getTitleExtra(): String {
            return TITLE_EXTRA
        }

        private val SOUND_TYPE_EXTRA: String = "com.quabero.androidclient.fragments.SoundSelectionActivity.SOUND_TYPE"

         fun getSoundTypeExtra(): String {
            return SOUND_TYPE_EXTRA
        }
    }
}
