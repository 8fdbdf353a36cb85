package settings

object FeatureKeys {
    /** Whether the on-call list is shown on the schedule (default on). */
    fun onCallPreferenceKey(): String = "PREF_KEY_SHOW_ON_CALL_LAYOUT"
}
