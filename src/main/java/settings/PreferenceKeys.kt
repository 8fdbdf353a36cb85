package settings

/**
 * Keys of the timeline message filter, the notification options and the feature intro.
 * The filter keys get a company suffix (or the account key for the default room id).
 */
object PreferenceKeys {
    fun filteredMessageTypesKey(): String = "PREF_KEY_TIMELINE_FILTERED_MESSAGE_TYPES"

    fun isFilterEnabledKey(): String = "PREF_KEY_TIMELINE_FILTER_ENABLED"

    fun filterChangedKey(): String = "PREF_KEY_TIMELINE_FILTER_CHANGED"

    fun chatsOnlyFilterKey(): String = "PREF_KEY_TIMELINE_CHATS_ONLY"

    fun deliveryInsightsOnlyFilterKey(): String = "PREF_KEY_TIMELINE_DELIVERY_INSIGHTS_ONLY"

    /** The route key part of the timeline room id ("*" when not filtered by route key). */
    fun defaultRoomIdKey(): String = "PREF_KEY_TIMELINE_DEFAULT_ROOM_ID"

    fun newFeatureIntroSeenKey(): String = "PREF_KEY_NEW_FEATURE_INTRO_SEEN"

    /** The same switch as Feature.actionSuccessKey. */
    fun getShowSuccessNotificationsKey(): String = app.settings.Feature.actionSuccessKey

    fun getVibrateKey(): String = "PREF_KEY_NOTIFICATIONS_VIBRATE"
}
