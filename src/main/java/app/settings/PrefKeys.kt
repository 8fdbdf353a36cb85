package app.settings

/**
 * Preference keys of the notification channel settings, the night mode settings, the chaos test
 * screen and the user/team lists.
 *
 * Per notification kind the sound picker writes the ringtone, override and LED keys, and channel
 * creation reads them back as the sound, bypass (Do Not Disturb) and colour keys, so each pair is
 * one key. The ringtone keys are those of NotificationSound.
 */
object PrefKeys {
    /** Preference file of the night mode settings. */
    const val prefsFileName = "QuabeRoNightMode"

    const val nightModeKey = "PREF_KEY_NIGHT_MODE_ENABLED"
    /** Dark theme all day instead of the start-end window. */
    const val overrideKey = "PREF_KEY_NIGHT_MODE_FULL_TIME"
    const val darkThemeStartKey = "PREF_KEY_NIGHT_MODE_START"
    const val darkThemeEndKey = "PREF_KEY_NIGHT_MODE_END"

    // Ringtones (string URI, "" is silent).
    const val ringtoneKeyTriggered = "PREF_KEY_NOTIFICATIONS_ESCALATIONS_RINGTONE"
    const val ringtoneKeyResolve = "PREF_KEY_NOTIFICATIONS_RESOLVED_RINGTONE"
    const val ringtoneKeyMentions = "PREF_KEY_NOTIFICATIONS_MENTION_RINGTONE"
    const val ringtoneKeyOnCall = "PREF_KEY_NOTIFICATIONS_ON_CALL_RINGTONE"
    const val ringtoneKeyOffCall = "PREF_KEY_NOTIFICATIONS_OFF_CALL_RINGTONE"
    const val ringtoneKeyStakeholder = "PREF_KEY_NOTIFICATIONS_STAKEHOLDER_RINGTONE"
    const val triggeredSoundKey = ringtoneKeyTriggered
    const val resolvedSoundKey = ringtoneKeyResolve
    const val mentionsSoundKey = ringtoneKeyMentions
    const val onCallSoundKey = ringtoneKeyOnCall
    const val offCallSoundKey = ringtoneKeyOffCall
    const val stakeholderSoundKey = ringtoneKeyStakeholder

    // Volume override: the notification bypasses Do Not Disturb.
    const val overrideEnabledKeyTriggered = "PREF_KEY_NOTIFICATIONS_ESCALATIONS_OVERRIDE"
    const val overrideEnabledKeyResolve = "PREF_KEY_NOTIFICATIONS_RESOLVED_OVERRIDE"
    const val overrideEnabledKeyMentions = "PREF_KEY_NOTIFICATIONS_MENTION_OVERRIDE"
    const val overrideEnabledKeyOnCall = "PREF_KEY_NOTIFICATIONS_ON_CALL_OVERRIDE"
    const val overrideEnabledKeyOffCall = "PREF_KEY_NOTIFICATIONS_OFF_CALL_OVERRIDE"
    const val overrideEnabledKeyStakeholder = "PREF_KEY_NOTIFICATIONS_STAKEHOLDER_OVERRIDE"
    const val triggeredBypassKey = overrideEnabledKeyTriggered
    const val resolvedBypassKey = overrideEnabledKeyResolve
    const val mentionsBypassKey = overrideEnabledKeyMentions
    const val stakeholderBypassKey = overrideEnabledKeyStakeholder

    // LED colour (int).
    const val ledColorKeyTriggered = "PREF_KEY_NOTIFICATIONS_ESCALATIONS_LED_COLOR"
    const val ledColorKeyResolve = "PREF_KEY_NOTIFICATIONS_RESOLVED_LED_COLOR"
    const val ledColorKeyMentions = "PREF_KEY_NOTIFICATIONS_MENTION_LED_COLOR"
    const val ledColorKeyOnCall = "PREF_KEY_NOTIFICATIONS_ON_CALL_LED_COLOR"
    const val ledColorKeyOffCall = "PREF_KEY_NOTIFICATIONS_OFF_CALL_LED_COLOR"
    const val ledColorKeyStakeholder = "PREF_KEY_NOTIFICATIONS_STAKEHOLDER_LED_COLOR"
    const val triggeredColorKey = ledColorKeyTriggered
    const val resolvedColorKey = ledColorKeyResolve
    const val mentionsColorKey = ledColorKeyMentions
    const val onCallColorKey = ledColorKeyOnCall
    const val offCallColorKey = ledColorKeyOffCall
    const val stakeholderColorKey = ledColorKeyStakeholder

    // Vibration (boolean, default on).
    const val vibrateEnabledKeyTriggered = "PREF_KEY_NOTIFICATIONS_ESCALATIONS_VIBRATE"
    const val vibrateEnabledKeyResolve = "PREF_KEY_NOTIFICATIONS_RESOLVED_VIBRATE"
    const val vibrateEnabledKeyMentions = "PREF_KEY_NOTIFICATIONS_MENTION_VIBRATE"
    const val vibrateEnabledKeyOnCall = "PREF_KEY_NOTIFICATIONS_ON_CALL_VIBRATE"
    const val vibrateEnabledKeyOffCall = "PREF_KEY_NOTIFICATIONS_OFF_CALL_VIBRATE"
    const val vibrateEnabledKeyStakeholder = "PREF_KEY_NOTIFICATIONS_STAKEHOLDER_VIBRATE"

    // Notification kinds that can be switched off (boolean, default on).
    const val mentionsEnabledKey = "PREF_KEY_NOTIFICATIONS_MENTION_ENABLED"
    const val onCallEnabledKey = "PREF_KEY_NOTIFICATIONS_ON_CALL_ENABLED"
    const val offCallEnabledKey = "PREF_KEY_NOTIFICATIONS_OFF_CALL_ENABLED"
    const val stakeholderEnabledKey = "PREF_KEY_NOTIFICATIONS_STAKEHOLDER_ENABLED"

    // Chaos test screen.
    fun chaosEnabledKey(): String = "PREF_KEY_CHAOS_ENABLED"

    fun chaosDelayKey(): String = "PREF_KEY_CHAOS_DELAY"

    fun dropIncomingKey(): String = "PREF_KEY_CHAOS_DROP_INCOMING"

    fun dropOutgoingKey(): String = "PREF_KEY_CHAOS_DROP_OUTGOING"

    fun delayIncomingKey(): String = "PREF_KEY_CHAOS_DELAY_INCOMING"

    fun delayOutgoingKey(): String = "PREF_KEY_CHAOS_DELAY_OUTGOING"

    // User and team lists, ", "-separated.
    fun usersKey(): String = "PREF_KEY_USERS"

    fun teamsKey(): String = "PREF_KEY_TEAMS"
}
