/*
 * Defines fifteen notification sound kinds. Each pairs a string resource id with a distinct
 * preference key string; the id is public as resourceId and the key is private to the enum.
 */
package app.settings

import com.quabero.androidclient.R

/**
 * Only code inside the enum can read preferenceKey, while resourceId is readable everywhere.
 * values() returns the constants in the order listed here.
 */
enum class NotificationSound(val resourceId: Int, private val preferenceKey: String) {
    TRIGGERED(R.string.ns_sound_trigger, "PREF_KEY_NOTIFICATIONS_ESCALATIONS_RINGTONE"),
    ACK(R.string.ns_sound_ack, "PREF_KEY_NOTIFICATIONS_ACK_RINGTONE"),
    SNOOZE(R.string.ns_sound_snooze, "PREF_KEY_NOTIFICATIONS_SNOOZE_RINGTONE"),
    RESOLVE(R.string.ns_sound_resolve, "PREF_KEY_NOTIFICATIONS_RESOLVED_RINGTONE"),
    ON_CALL(R.string.ns_sound_oncall, "PREF_KEY_NOTIFICATIONS_ON_CALL_RINGTONE"),
    OFF_CALL(R.string.ns_sound_offcall, "PREF_KEY_NOTIFICATIONS_OFF_CALL_RINGTONE"),
    ON_CALL_TAKEN(R.string.ns_sound_oncall_taken, "PREF_KEY_NOTIFICATIONS_ON_CALL_TAKEN_RINGTONE"),
    OVERRIDE(R.string.ns_sound_overrides, "PREF_KEY_NOTIFICATIONS_OVERRIDE_RINGTONE"),
    TIMELINE_MENTION_USER(R.string.ns_sound_timeline_mention_user, "PREF_KEY_NOTIFICATIONS_MENTION_USER_RINGTONE"),
    TIMELINE_MENTION_TEAM(R.string.ns_sound_timeline_mention_team, "PREF_KEY_NOTIFICATIONS_MENTION_TEAM_RINGTONE"),
    MAINTENANCE_MODE_START(R.string.ns_sound_maintenance_mode_start, "PREF_KEY_NOTIFICATIONS_MAINTENANCE_MODE_START_RINGTONE"),
    MAINTENANCE_MODE_END(R.string.ns_sound_maintenance_mode_end, "PREF_KEY_NOTIFICATIONS_MAINTENANCE_MODE_END_RINGTONE"),
    QUABERO_STATUS_UPDATE(R.string.ns_sound_status_update, "PREF_KEY_NOTIFICATIONS_STATUS_UPDATE_RINGTONE"),
    /**
     * MENTIONS has its own key, separate from the keys of TIMELINE_MENTION_USER and
     * TIMELINE_MENTION_TEAM, so each of the three keeps a separate stored value.
     */
    MENTIONS(R.string.ns_sound_mentions, "PREF_KEY_NOTIFICATIONS_MENTION_RINGTONE"),
    STAKEHOLDER(R.string.ns_sound_stakeholder, "PREF_KEY_NOTIFICATIONS_STAKEHOLDER_RINGTONE")
}
