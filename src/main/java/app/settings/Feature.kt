package app.settings

import java.io.Serializable

/**
 * Feature flags and the preference keys and files of the app's settings.
 *
 * Server flags (FeatureFlag, Flag) are the lower-case names the login reply lists in
 * ENABLED_FEATURES; FilterPrefs.isFeatureEnabled(flag.name) tells whether the account has one.
 */
class Feature {

    /** Flags the server turns on per account. */
    enum class FeatureFlag {
        additionalresponders,
        androidalternatepush,
        conferencebridges,
        correlatedincidents,
        disableincidentallactions,
        granularmaintenancemode,
        mobilereportstartuptimeouts,
        multiresponders,
        organizedalertpayload,
        protectresolveall,
        similarincidents,
        snoozeincidents,
        statuspageio,
        suggestedresponders,
        timebasedpagingpolicies
    }

    /** Server flags of the on-device encryption setting. */
    enum class Flag {
        mobileencryptionavailable,
        mobileencryptionrequired
    }

    /**
     * The fixed tabs of the incident list. filterName is the stored view filter and the tab's
     * name in the tab configuration; team tabs use the team name instead.
     */
    enum class IncidentListFilter(val filterName: String) {
        ME("My Incidents"),
        ALL("All")
    }

    /** Names of the first and last tab of the incident list configuration. */
    enum class TabName(private val filter: IncidentListFilter) {
        ME(IncidentListFilter.ME),
        ALL(IncidentListFilter.ALL);

        fun label(): String = filter.filterName
    }

    /** Kinds of push notification that have their own preview settings. */
    enum class PNPreviewType : Serializable {
        INCIDENT,
        SCHEDULE,
        CHAT
    }

    /** The preview settings of one PNPreviewType. */
    enum class PreviewPreference {
        PREVIEW_ENABLED,
        QUICK_ACTIONS_ENABLED
    }

    companion object {
        // Preference files.
        private const val APP_PREFS_FILE = "QuabeRoPreferences"
        private const val TAB_CONFIG_PREFS_FILE = "IncidentListTabConfig"

        /** Chaos menu shown on the login screen (toggled by a hidden keyword). */
        const val chaosEnabledKey = "PREF_KEY_CHAOS_MENU_ENABLED"

        /** Unregister the device from push when logging out; default on. */
        const val logoutSwitchKey = "PREF_KEY_UNREGISTER_DEVICE_ON_LOGOUT"

        /** Show a notification when an action from a notification succeeded; default off. */
        const val actionSuccessKey = "PREF_KEY_NOTIFICATIONS_SHOW_ACTION_SUCCESS"

        const val soundsCopiedKey = "PREF_KEY_NOTIFICATIONS_SOUNDS_COPIED"

        /** Key of one preview setting of one notification kind. */
        fun preferenceKey(type: PNPreviewType, preference: PreviewPreference): String =
            "PREF_KEY_NOTIFICATIONS_PREVIEW_${type.name}_${preference.name}"

        fun getUnregisterDeviceKey(): String = logoutSwitchKey

        // Push settings; the keys are also those of res/xml/pref_advanced.xml.
        fun getAlternatePushKey(): String = "PREF_KEY_NOTIFICATIONS_USE_ALT_PUSH_TOGGLE"

        /** Alternate push is Pushy, so the provider follows the alternate push switch. */
        fun pushyEnabledKey(): String = getAlternatePushKey()

        fun getKeepAliveSwitchKey(): String = "keep_alive_switch"

        fun getKeepAliveToggleKey(): String = "keep_alive_toggle"

        fun getHeartbeatIntervalKey(): String = "heartbeat_interval"

        fun getResetPushIdKey(): String = "reset_push_id"

        // Chaos testing of the websocket: the chaos endpoint is used when the chaos menu is
        // unlocked and chaos mode is switched on; the drop/delay settings are those the chaos
        // screen writes.
        fun getMockEnabledKey(): String = chaosEnabledKey

        fun getMockDelayEnabledKey(): String = PrefKeys.chaosEnabledKey()

        fun getDropIncomingTypeKey(): String = PrefKeys.dropIncomingKey()

        fun getDropOutgoingTypeKey(): String = PrefKeys.dropOutgoingKey()

        fun getDelayIncomingTypeKey(): String = PrefKeys.delayIncomingKey()

        fun getDelayOutgoingTypeKey(): String = PrefKeys.delayOutgoingKey()

        fun getDelayKey(): String = PrefKeys.chaosDelayKey()

        /** True (or absent) until the incident list has run once. */
        fun getFirstRunKey(): String = "PREF_KEY_FIRST_RUN"

        /** The incident list tab configuration, one entry per account. */
        fun getPrefsFileName(): String = TAB_CONFIG_PREFS_FILE

        fun getKeyPrefix(): String = "PREF_KEY_INCIDENT_LIST_TAB_CONFIG"

        // Maintenance mode flags, in the app preference file.
        fun prefsName(): String = APP_PREFS_FILE

        fun maintenanceEnabledKey(): String = "PREF_KEY_MAINTENANCE_MODE_ENABLED"

        fun maintenanceActiveKey(): String = "PREF_KEY_MAINTENANCE_MODE_ACTIVE"

        /** The activation state, in the app preference file. */
        fun sharedPrefsName(): String = APP_PREFS_FILE

        /** Keep the app's screens out of screenshots (FLAG_SECURE). */
        fun securityPrefKey(): String = "PREF_KEY_SECURE_SCREENS"

        // Automatic bug reports: when the last one went and how many went in the current period.
        fun lastSentKey(): String = "PREF_KEY_BUG_REPORT_LAST_SENT"

        fun sentCountKey(): String = "PREF_KEY_BUG_REPORT_SENT_COUNT"
    }
}
