package app.incidents

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import app.broadcast.BroadcastSender
import app.settings.Feature
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.vomessage.StateNotifyVOMessage
import listeners.SessionService
import storage.FeatureStore

/**
 * Applies one STATE_NOTIFY message (one tag per message: groups, on-call list, user versions,
 * user status, incident state, account features, maintenance mode) to the local tables.
 */
class TagFilters(private val context: Context) {

    fun onStateNotify(message: StateNotifyVOMessage, listener: SessionService?) {
        val payload = message.PAYLOAD
        payload.GROUP_LIST?.let { GroupListProcessor(context).saveGroups(it) }
        payload.ONCALL_LIST?.let { MessageStore(context).updateOnCallState(it) }
        payload.USER_VERSION_LIST?.let { if (listener != null) UserSyncHelper(context).syncUserVersions(it, listener) }
        payload.USER_STATUS_LIST?.let { UserSyncHelper(context).updateEngagements(it) }
        payload.SYSTEM_ALERT_STATE_LIST?.let { IncidentSync(context).replaceEntities(it, false) }
        payload.SYSTEM_INCIDENT_STATE?.let { IncidentSync(context).replaceIncidentState(it) }
        payload.ACCOUNT_STATE?.let { FeatureStore(context).saveFeatures(it.FEATURE_LIST) }
        payload.MAINTENANCE_MODE_STATE?.let { state ->
            // The state lists every active instance: the stored ones are replaced.
            val resolver = context.contentResolver
            resolver.delete(DataContract.ActiveMaintenanceModeInstanceTargetsColumns.CONTENT_URI, null, null)
            resolver.delete(DataContract.ActiveMaintenanceModeInstancesColumns.CONTENT_URI, null, null)
            for (instance in state.ACTIVE_INSTANCES) {
                for (target in instance.TARGETS) {
                    resolver.insert(DataContract.ActiveMaintenanceModeInstanceTargetsColumns.CONTENT_URI, ContentValues().apply {
                        put("active_instance_target_type", target.TYPE)
                        put("active_instance_target_names", TextUtils.join(",", target.NAMES))
                        put("active_instance_id", instance.INSTANCE_ID)
                    })
                }
                // The list reads instances joined to their targets and watches the instances: the targets go in first.
                resolver.insert(DataContract.ActiveMaintenanceModeInstancesColumns.CONTENT_URI, ContentValues().apply {
                    put("active_instance_id", instance.INSTANCE_ID)
                    put("active_instance_started_by", instance.STARTED_BY)
                    put("active_instance_purpose", instance.PURPOSE)
                    put("active_instance_started_at", instance.STARTED_AT)
                    put("active_instance_is_global", instance.IS_GLOBAL)
                })
            }
            // The same flags as a suspend/resume notice (SystemAlertNotifier): enabled when the
            // whole company is in maintenance, active when any instance runs.
            context.getSharedPreferences(Feature.prefsName(), 0).edit()
                .putBoolean(Feature.maintenanceEnabledKey(), state.ACTIVE_INSTANCES.any { it.IS_GLOBAL })
                .putBoolean(Feature.maintenanceActiveKey(), state.ACTIVE_INSTANCES.isNotEmpty())
                .apply()
            BroadcastSender.sendMaintenanceMode(context)
        }
    }
}
