package storage

import android.content.Context
import app.settings.Feature

/**
 * Keeps the feature flags the server enabled for this account (the login reply's
 * ENABLED_FEATURES), in the app's feature preferences. A flag is on when its name is in the set.
 */
class FeatureStore(private val context: Context) {

    private val preferences
        get() = context.getSharedPreferences(Feature.prefsName(), Context.MODE_PRIVATE)

    /** Replaces the stored set with the given flag names. */
    fun saveFeatures(features: List<String>) {
        preferences.edit().putStringSet(ENABLED_FEATURES_KEY, HashSet(features)).apply()
    }

    fun isFeatureEnabled(flag: String): Boolean {
        return preferences.getStringSet(ENABLED_FEATURES_KEY, emptySet())?.contains(flag) ?: false
    }

    private companion object {
        const val ENABLED_FEATURES_KEY = "ENABLED_FEATURES"
    }
}
