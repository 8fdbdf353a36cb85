package app.activity

import androidx.annotation.StringRes
import com.quabero.androidclient.R

/**
 * Keys do not always match the constant names. For example, OVERRIDE_ASSIGNED maps to
 * "NS_OVERRIDE_ASSIGN" and QUABERO_STATUS_UPDATE maps to "NS_STATUS_UPDATE". Look up by key, not
 * by name.
 */
enum class NotificationStatus(@StringRes val resourceId: Int, val key: String) {
    ACK(R.string.ns_ack, "NS_ACK"),
    SNOOZE(R.string.ns_snooze, "NS_SNOOZE"),
    RESOLVE(R.string.ns_resolve, "NS_RESOLVE"),
    ON_CALL(R.string.ns_oncall, "NS_ON_CALL"),
    OFF_CALL(R.string.ns_offcall, "NS_OFF_CALL"),
    ON_CALL_TAKEN(R.string.ns_oncall_taken, "NS_ON_CALL_TAKEN"),
    OVERRIDE_ASSIGNED(R.string.ns_override_assigned, "NS_OVERRIDE_ASSIGN"),
    OVERRIDE_TAKEN(R.string.ns_override_taken, "NS_OVERRIDE_TAKE"),
    OVERRIDE_UNASSIGNED(R.string.ns_override_unassigned, "NS_OVERRIDE_UNASSIGN"),
    TIMELINE_MENTION_USER(R.string.ns_timeline_mention_user, "NS_TIMELINE_MENTION_USER"),
    TIMELINE_MENTION_TEAM(R.string.ns_timeline_mention_team, "NS_TIMELINE_MENTION_TEAM"),
    MAINTENANCE_MODE_START(R.string.ns_maintenance_mode_start, "NS_MAINTENANCE_MODE_START"),
    MAINTENANCE_MODE_END(R.string.ns_maintenance_mode_end, "NS_MAINTENANCE_MODE_END"),
    QUABERO_STATUS_UPDATE(R.string.ns_status_update, "NS_STATUS_UPDATE")
}
