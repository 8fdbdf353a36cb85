/*
 * Renders one alert, given as JSON, into an AlertViewHolder. It picks the level label and colour,
 * the description, the message and optional URL and room-ID rows from fields that vary by monitor
 * type. Callers use the shared instance from getRenderer and call show. A node already in the LRU
 * cache is bound at once; otherwise the raw string is parsed on an AsyncTask, cached by cacheAlert
 * and bound on completion. The holder's alertDescription tag under R.id.alert_key_tv records which
 * task, if any, may still bind into that holder, so a recycled holder is not filled by an older
 * parse.
 */
package adapters

import android.content.Context
import android.os.AsyncTask
import android.text.Html
import android.text.util.Linkify
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.broadcast.RequestFactory
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.quabero.androidclient.R
import app.common.TimelineRenderer
import app.common.TimelineRenderer.AlertState
import app.common.TimelineRenderer.MonitorType
import app.incidents.ui.AlertViewHolder
import app.settings.ServerConfig
import java.io.IOException
import java.util.Locale

/**
 * The constructor is private; the single instance comes from getRenderer through the lazily loaded
 * Holder object.
 */
class AlertRenderer private constructor() {

    /**
     * Sets the companion's lateinit mapper, so the mapper is ready once the instance exists,
     * before any parse task can use it.
     */
    init {
        mapper = RequestFactory.getMapper()
    }

    private object Holder {
        val INSTANCE = AlertRenderer()
    }

    /**
     * Writes every displayed field from the node on the UI thread, called either directly from
     * show or from onPostExecute.
     */
    private fun bindAlert(context: Context, holder: AlertViewHolder, alert: JsonNode) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        var color: Int
        var alertLevel = alert[ALERT_TYPE_KEY].textValue().lowercase(Locale.US)
        // Problem states are red; a NOTIFICATIONTYPE of ACKNOWLEDGEMENT in any case shows the
        // acked label, any other value the critical label.
        if (AlertState.problemStates.contains(alertLevel)) {
            color = ContextCompat.getColor(context, R.color.redDark)

            val ackValue = alert[NOTIFICATION_TYPE_KEY].textValue().lowercase(Locale.US)
            if (ackValue.equals("ACKNOWLEDGEMENT", ignoreCase = true)) {
                holder.alertLevel.text = context.getString(R.string.alert_acked)
            } else {
                holder.alertLevel.text = context.getString(R.string.alert_critical)
            }
        } else if (AlertState.warning.name == alertLevel) {
            color = ContextCompat.getColor(context, R.color.accentGold)
            holder.alertLevel.text = context.getString(R.string.alert_warning)
        } else if (AlertState.info.name == alertLevel) {
            color = ContextCompat.getColor(context, R.color.grayLighter)
            holder.alertLevel.text = context.getString(R.string.alert_info)
        } else if (AlertState.healthyStates.contains(alertLevel)) {
            // Healthy states are green; only "recovery" gets the recovery label, and every other
            // healthy value shows resolved.
            color = ContextCompat.getColor(context, R.color.greenDark)
            if (alertLevel == "recovery") {
                holder.alertLevel.text = context.getString(R.string.alert_recovery)
            } else {
                holder.alertLevel.text = context.getString(R.string.alert_resolved)
            }
        } else {
            // An unrecognised alert type is coloured green but leaves the level text as the holder
            // already had it.
            color = ContextCompat.getColor(context, R.color.greenDark)
        }
        holder.alertLevel.setTextColor(color)

        var topLineText: String
        val monitorType = alert["MONITOR_TYPE"].textValue()
        if (monitorType.equals(MonitorType.salesforce.name, ignoreCase = true)) {
            holder.alertMessage.maxLines = 5
        }

        // The top line's field depends on the monitor type: SERVICEDISPLAYNAME for nagios, icinga
        // and unlisted types, details.entity_id for cloudwatch, and details.entity_display_name
        // for newrelic, jira and api; the listed types treat a missing field as empty.
        if (monitorType.equals(MonitorType.nagios.name, ignoreCase = true) || monitorType.equals(MonitorType.icinga.name, ignoreCase = true)) {
            val node = alert[SERVICEDISPLAYNAME_KEY]
            topLineText = if (node != null) node.textValue() else ""

        } else if (monitorType.equals(MonitorType.cloudwatch.name, ignoreCase = true)) {
            val node = alert[ENTITY_ID_KEY]
            topLineText = if (node != null) node.textValue() else ""
        } else if (monitorType.equals(MonitorType.newrelic.name, ignoreCase = true) || monitorType.equals(MonitorType.jira.name, ignoreCase = true) || monitorType.equals(MonitorType.api.name, ignoreCase = true)) {
            val node = alert[ENTITY_DISPLAY_NAME_KEY]
            topLineText = if (node != null) node.textValue() else ""
        } else {
            topLineText = alert[SERVICEDISPLAYNAME_KEY]!!.textValue()
        }

        // If our long line is empty, we should not show that text, so we'll instead setup the short line as the long line
        if (topLineText.equals("", ignoreCase = true)) {
            topLineText = alert[SERVICE_OUTPUT_KEY]?.textValue() ?: ""
        }
        // The description goes through stripHtml as plain text, while the message below is
        // rendered as HTML.
        holder.alertDescription.text = TimelineRenderer.stripHtml(topLineText)

        val outputNode = alert[SERVICE_OUTPUT_KEY]
        // The message prefers SERVICEOUTPUT and falls back to SERVICEDISPLAYNAME; an empty result
        // hides the message view.
        val shortPluginLine: String = if (outputNode != null)
            outputNode.textValue()
        else
            alert[SERVICEDISPLAYNAME_KEY]?.textValue() ?: ""
        if (shortPluginLine.equals("", ignoreCase = true)) {
            holder.alertMessage.visibility = View.GONE
        } else {
            holder.alertMessage.visibility = View.VISIBLE
        }
        holder.alertMessage.text = Html.fromHtml(shortPluginLine)

        // additional long description fields which may exist in some alerts
        val urlDescription = alert["details.alert_url"];
        // Only datadog and newrelic get an extra long text, from details.state_message or
        // details.long_description. When non-empty, it replaces the HTML message as plain text.
        // Only these two types show the URL row.
        if (monitorType.equals(MonitorType.newrelic.name, ignoreCase = true) || monitorType.equals(MonitorType.datadog.name, ignoreCase = true)) {

            if (monitorType.equals(MonitorType.datadog.name, ignoreCase = true)) {
                val node = alert["details.state_message"]
                val longText = if (node != null) node.textValue() else ""
                if (!longText.equals("", ignoreCase = true)) {
                    holder.alertMessage.text = longText;
                }
            } else if (monitorType.equals(MonitorType.newrelic.name, ignoreCase = true)) {
                val node = alert["details.long_description"]
                val longText = if (node != null) node.textValue() else ""
                if (!longText.equals("", ignoreCase = true)) {
                    holder.alertMessage.text = longText;
                }
            }
            if (urlDescription != null) {
                val urlText = urlDescription.textValue()
                holder.extraUrlContainer.visibility = View.VISIBLE
                // The mask makes web, email and map addresses in the URL text clickable.
                holder.extraUrlText.autoLinkMask = Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.MAP_ADDRESSES
                holder.extraUrlText.text = urlText
            }
        }
        // Hide the URL section when the alert has no URL
        if (urlDescription == null) {
            holder.extraUrlContainer.visibility = View.GONE
        }

        // show the room ID for builds other than the orange and blue themes
        if ( ServerConfig.getThemeForBuild() !== ServerConfig.ThemeColor.ORANGE && ServerConfig.getThemeForBuild() !== ServerConfig.ThemeColor.BLUE) {
            // A fresh key/value row is inflated and replaces any earlier one in debugRoomSection,
            // so rebinding a recycled holder never stacks rows.
            val container = inflater.inflate(R.layout.alert_item_key_value_template, null) as LinearLayout
            val roomId = alert["ROOM_ID"].textValue()

            val roomKey = container.findViewById<View>(R.id.alert_key_tv) as TextView
            val roomValue = container.findViewById<View>(R.id.alert_value_tv) as TextView
            roomKey.text = "ROOM_ID"
            roomValue.text = Html.fromHtml(buildRoomLabel(roomId))
            container.visibility = View.VISIBLE

            holder.debugRoomSection.removeAllViews()
            holder.debugRoomSection.addView(container)
        }
    }

    /**
     * Reads under the cache lock because cacheAlert also writes from the parse task's background
     * thread.
     */
    private fun getCachedAlert(id: String): JsonNode? {
        synchronized(cache) {
            return cache[id]
        }
    }

    /**
     * The key is the ROOM_ID text followed by SEQUENCING.SEQUENCE; for example, room "r7" with
     * sequence 42 gives "r742", and a missing sequence counts as 0. show finds a node only when
     * its id is built the same way. The first node for a key is kept, and later duplicates are
     * ignored.
     */
    fun cacheAlert(alertNode: JsonNode) {
        val sequence = alertNode.path("SEQUENCING").path("SEQUENCE").asLong()
        val cacheKey = alertNode.path("ROOM_ID").textValue() + sequence
        synchronized(cache) {
            if (null == cache[cacheKey]) {
                cache.put(cacheKey, alertNode)
            }
        }
    }

    /**
     * On a cache hit the tag is cleared, so a parse still running for this holder will not
     * overwrite the new binding. On a miss the new task becomes the tag and supersedes earlier
     * ones.
     */
    fun show(context: Context, holder: AlertViewHolder, id: String, rawAlert: String) {
        val node = getCachedAlert(id)
        if (null != node) {
            holder.alertDescription.setTag(R.id.alert_key_tv, null)
            bindAlert(context, holder, node)
        } else {
            val task = AlertParseTask(context, holder)
            holder.alertDescription.setTag(R.id.alert_key_tv, task)
            task.execute(rawAlert)
        }
    }

    /**
     * An inner class, so it can reach mapper, cacheAlert and bindAlert of the shared renderer.
     */
    private inner class AlertParseTask(
            private val context: Context, private val holder: AlertViewHolder) : AsyncTask<String, Void, JsonNode?>() {

        override fun doInBackground(vararg params: String): JsonNode? {
            // Lowers the worker thread's priority so parsing competes less with the UI thread.
            Thread.currentThread().priority = Thread.MIN_PRIORITY
            try {
                val node = mapper.readTree(params[0])
                cacheAlert(node)
                return node
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(node: JsonNode?) {
            // Binds only if this task is still the holder's tag, since a later show call on the
            // same holder replaces or clears it.
            if (null != node && holder.alertDescription.getTag(R.id.alert_key_tv) === this) {
                bindAlert(context, holder, node)
            }
        }
    }

    companion object {
        /**
         * The cache holds at most this many parsed alerts and evicts the least recently used.
         */
        private val CACHE_SIZE = 100

        // be sure to interact with this on synchronized
        private val cache = LruCache<String, JsonNode>(CACHE_SIZE)

        /**
         * Assigned in the init block of the single instance.
         */
        private lateinit var mapper: ObjectMapper

        private val TIMESTAMP_KEY = "TIMESTAMP2"
        private val SERVICE_OUTPUT_KEY = "SERVICEOUTPUT"
        private val ALERT_TYPE_KEY = "VO_DISPLAY_ALERT_TYPE"
        private val SERVICEDISPLAYNAME_KEY = "SERVICEDISPLAYNAME"
        private val HOST_DISPLAY_NAME_KEY = "HOSTDISPLAYNAME"
        private val ENTITY_ID_KEY = "details.entity_id"
        private val ENTITY_DISPLAY_NAME_KEY = "details.entity_display_name"
        private val NOTIFICATION_TYPE_KEY = "NOTIFICATIONTYPE"

        /**
         * Cuts IDs to 45 characters and appends "..." when cut: a 50-character ID shows its first
         * 45 characters plus "...", and a 10-character ID shows unchanged. Returns an empty string
         * for ORANGE and BLUE themes. The result is HTML for Html.fromHtml.
         */
        private fun buildRoomLabel(roomId: String) : String
        {
            if ( ServerConfig.getThemeForBuild() === ServerConfig.ThemeColor.ORANGE || ServerConfig.getThemeForBuild() === ServerConfig.ThemeColor.BLUE )
                return ""

            // truncate long room IDs
            val idSnippet = roomId.substring(0, Math.min(roomId.length, 45))
            val tailEllipsis = if (roomId.length != idSnippet.length) "..." else ""
            return "<font color='blue'>$idSnippet$tailEllipsis</font></small>"
        }

        fun getRenderer(): AlertRenderer
        {
            return Holder.INSTANCE
        }
    }
}
