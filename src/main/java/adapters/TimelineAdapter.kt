/*
 * Supplies a BaseAdapter with timeline messages of mixed kinds, picking a layout and holder by
 * FeedItemType and leaving the binding to TimelineRenderer. setMessages replaces the list. getView
 * inflates a holder on first use or takes it back from the view's tag, works out whether a date
 * header is due and how many sequence numbers are missing above the row, and passes both to the
 * renderer. The adapter is also the click listener for alert and incident rows: it reads ids from
 * view tags and starts the matching detail activity.
 */
package adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.quabero.androidclient.AlertDetailActivity
import com.quabero.androidclient.IncidentDetailActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.networking.vomessage.Alert
import com.quabero.androidclient.networking.vomessage.Chat
import com.quabero.androidclient.networking.vomessage.ConfCall
import com.quabero.androidclient.networking.vomessage.DevEndpointMessage
import com.quabero.androidclient.networking.vomessage.Incident
import com.quabero.androidclient.networking.vomessage.OnCall
import com.quabero.androidclient.networking.vomessage.Page
import com.quabero.androidclient.networking.vomessage.Stakeholder
import com.quabero.androidclient.networking.vomessage.StatusPageMessage
import com.quabero.androidclient.networking.vomessage.SystemMessage
import com.quabero.androidclient.networking.vomessage.TimelineMessage

import app.common.IncidentTags.FeedItemType
import app.common.IncidentUiHelper
import app.common.TimelineRenderer
import app.incidents.SequenceQueries
import app.incidents.ui.AlertViewHolder
import app.incidents.ui.BaseViewHolder
import app.incidents.ui.ChatImageViewHolder
import app.incidents.ui.ChatTextViewHolder
import app.incidents.ui.CompactIncidentViewHolder
import app.incidents.ui.DetailedMessageViewHolder
import app.incidents.ui.ImageMessageViewHolder
import app.incidents.ui.IntegrationViewHolder
import app.incidents.ui.TimelineViewHolder

/**
 * A list adapter for the timeline that includes both chat messages and system messages.
 */
class TimelineAdapter(
        private val context: Context,
        private val listener: TimelineAdapter.TimelineListener,
        private val inTimeline: Boolean,
        private val inIncidentTimeline: Boolean) : BaseAdapter(), View.OnClickListener {
    /**
     * Replaced as a whole by setMessages. The header and gap calculations compare each row with
     * the one above it, so the order the caller passes decides their results.
     */
    private var messages: List<TimelineMessage> = ArrayList<TimelineMessage>()
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            as LayoutInflater
    /**
     * Obtained once per adapter and handed to bindAlert for every alert row.
     */
    private val sequencer: AlertRenderer = AlertRenderer.getRenderer()

    override fun getCount() = messages.size

    override fun getItem(position: Int): Any {
        return messages[position]
    }

    /**
     * A null list is stored as an empty one, so getCount and the position lookups never see null.
     * notifyDataSetChanged makes the list view redraw from the new data.
     */
    fun setMessages(messages: List<TimelineMessage>?) {
        this.messages = messages ?: ArrayList()
        this.notifyDataSetChanged()
    }

    /**
     * Scans the rows in order for the one with this sequence number. Both -1 and a missing
     * sequence give 0, the first row. For example, with sequences [42, 40, 39], 40 gives 1 and 41
     * gives 0.
     */
    fun findPositionBySequence(sequenceNum: Long): Int {
        if (sequenceNum != -1L) {
            for (i in 0 until messages.size) {
                if (messages!![i].SEQUENCING.SEQUENCE == sequenceNum)
                    return i
            }
        }
        return 0
    }

    /**
     * The message's sequence number serves as the row id; a position at or past the end gives -1
     * instead of throwing.
     */
    override fun getItemId(position: Int): Long {
        return if (messages.size > position && !messages.isEmpty())
            messages!![position].SEQUENCING.SEQUENCE
        else -1
    }

    private fun findNextChat(position: Int): Chat? {
        // Returns the first chat message after the given position, or null if there is none.
        for (next in position + 1 until count) {
            val nextMessage = messages[next]
            if (FeedItemType.fromName(nextMessage.type) === FeedItemType.CHAT) {
                return nextMessage as Chat
            }
        }
        return null
    }

    /**
     * The first row shows a header only when its time is not today. Every later row shows one when
     * its day differs from the row above, so rows at 23:50 one day and 00:10 the next put a header
     * on the second.
     */
    private fun needsDateHeader(position: Int): Boolean {
        val currentTime = messages[position].SEQUENCING.SERVICE_TIME
        return if (position == 0) {
            !IncidentUiHelper.isToday(currentTime)
        } else {
            val previousTime = messages[position - 1].SEQUENCING.SERVICE_TIME
            !IncidentUiHelper.isSameDay(currentTime, previousTime)
        }
    }

    private fun getSequenceGap(position: Int): Long {
        // Position 0 holds the highest sequence number in the list.
        // The gap counts the sequence numbers missing above this message.
        if (inIncidentTimeline) return 0

        val thisSeq = messages[position].SEQUENCING.SEQUENCE
        var gap = 0L

        // For the top row, the gap is how far it lags the highest sequence that SequenceQueries
        // reports: a maximum of 50 and a row at 47 give 3.
        if (position == 0) {
            gap = SequenceQueries.getMaxMessageSequence() - thisSeq
        } else {
            val previousMessageSeq = messages[position - 1].SEQUENCING.SEQUENCE
            // A difference of 1, or of 0 or less, leaves the gap at 0. Otherwise the gap counts
            // the numbers strictly between the two rows: 47 above 44 gives 47 - 1 - 44 = 2, for 45
            // and 46.
            val diff = previousMessageSeq - thisSeq
            if (diff > 1)
                gap = previousMessageSeq - 1 - thisSeq
        }
        return gap
    }

    /**
     * One view type for each template id in TemplateIdIndex, so the list view keeps separate
     * recycle pools for each template.
     */
    override fun getViewTypeCount() = TemplateIdIndex.count

    override fun getItemViewType(position: Int): Int {
        // The type index comes from the message's displayTemplateID, and a template id the index
        // does not know fails the !! assertion.
        return if (messages.size >= position) TemplateIdIndex.indexOf(messages[position].displayTemplateID)!! else 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val message = getItem(position) as TimelineMessage
        val itemType = FeedItemType.fromName(message.type)
        var view = convertView
        var holder: BaseViewHolder? = null

        // On first use the layout for the message's kind is inflated and its holder stored in the
        // view tag; a reused view gives its holder back from that tag. Kinds not listed inflate
        // nothing.
        if (view == null) {
            when (itemType) {
                // In the main timeline, chats use the mention-aware text layout; elsewhere they
                // use the combined balloon layout with an image holder.
                FeedItemType.CHAT -> if (inTimeline) {
                    view = inflater.inflate(R.layout.list_item_message_chat, parent, false)
                    holder = ChatTextViewHolder(view)
                } else {
                    view = inflater.inflate(R.layout.item_chat_balloon_me_and_you_combined, parent, false)
                    holder = ChatImageViewHolder(view)
                }
                FeedItemType.STAKEHOLDER -> {
                    view = inflater.inflate(R.layout.list_item_message_stakeholder, parent, false)
                    holder = ImageMessageViewHolder(view)
                }
                FeedItemType.ALERT -> {
                    view = inflater.inflate(R.layout.list_item_message_alert, parent, false)
                    holder = AlertViewHolder(view)
                }
                FeedItemType.INCIDENT -> {
                    view = inflater.inflate(R.layout.list_item_message_incident, parent, false)
                    holder = CompactIncidentViewHolder(view)
                }
                // These four kinds share one layout and one holder class and differ only in their
                // bind call below.
                FeedItemType.ONCALL, FeedItemType.PAGE, FeedItemType.SYSTEM_MESSAGE, FeedItemType.CONTROL_CALL -> {
                    view = inflater.inflate(R.layout.list_item_system_action, parent, false)
                    holder = TimelineViewHolder(view)
                }
                FeedItemType.STATUSPAGE_MESSAGE -> {
                    view = inflater.inflate(R.layout.list_item_message_statuspage_message, parent, false)
                    holder = DetailedMessageViewHolder(view)
                }
                FeedItemType.DEVENDPOINT_MESSAGE -> {
                    view = inflater.inflate(R.layout.list_item_message_devendpoint, parent, false)
                    holder = IntegrationViewHolder(view)
                }
                else -> {}
            }
            view?.tag = holder
        } else {
            holder = view.tag as BaseViewHolder
        }

        // Both values depend on the neighbouring rows, so they are worked out again on every call
        // instead of being kept in the reused holder.
        val needsDateHeader = needsDateHeader(position)
        val gap = getSequenceGap(position)

        when (itemType) {
            FeedItemType.CHAT -> {
                val chat = message as Chat
                if (inTimeline) {
                    TimelineRenderer.bindChatWithMentions(holder as ChatTextViewHolder, chat, listener, needsDateHeader, gap)
                } else {
                    // Balloon chats also get the next chat after this row, or null when there is
                    // none, so the renderer can take the following chat into account.
                    TimelineRenderer.bindChat(holder as ChatImageViewHolder, chat, findNextChat(position))
                }
            }
            FeedItemType.STAKEHOLDER -> TimelineRenderer.bindStakeholder(holder as ImageMessageViewHolder, message as Stakeholder, listener, needsDateHeader, gap)
            // This adapter is passed on as a View.OnClickListener, and its onClick handles the
            // alert and incident container ids.
            FeedItemType.ALERT -> TimelineRenderer.bindAlert(holder as AlertViewHolder, message as Alert, sequencer, this, needsDateHeader, gap)
            FeedItemType.INCIDENT -> TimelineRenderer.bindIncident(holder as CompactIncidentViewHolder, message as Incident, this, needsDateHeader, gap)
            FeedItemType.ONCALL -> TimelineRenderer.bindOnCall(holder as TimelineViewHolder, message as OnCall, needsDateHeader, gap)
            FeedItemType.PAGE -> TimelineRenderer.bindPage(holder as TimelineViewHolder, message as Page, needsDateHeader, gap)
            FeedItemType.SYSTEM_MESSAGE -> TimelineRenderer.bindSystemMessage(holder as TimelineViewHolder, message as SystemMessage, needsDateHeader, gap)
            FeedItemType.CONTROL_CALL -> TimelineRenderer.bindConfCall(holder as TimelineViewHolder, message as ConfCall, needsDateHeader, gap)
            FeedItemType.STATUSPAGE_MESSAGE -> TimelineRenderer.bindStatusPage(holder as DetailedMessageViewHolder, message as StatusPageMessage, needsDateHeader, gap)
            FeedItemType.DEVENDPOINT_MESSAGE -> TimelineRenderer.bindDevEndpoint(holder as IntegrationViewHolder, message as DevEndpointMessage, needsDateHeader, gap)
            else -> {}
        }

        return view!!
    }

    /**
     * Handles clicks of various elements in the view
     *
     * @param view clicked view
     */
    override fun onClick(view: View) {

        // Each branch reads ids that were stored as tags on the clicked view; the casts to String
        // need those tags to be present.
        when (view.id) {
            R.id.text_container_ll -> {
                // Incident taps are ignored inside an incident timeline.
                if (!inIncidentTimeline) {
                    val incidentIntent = Intent(context, IncidentDetailActivity::class.java)
                    incidentIntent.putExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_NAME_ID", view.getTag(R.id.incident_title_tv) as String)
                    // Service and host are tagged under the fixed keys -9999 and -9998
                    incidentIntent.putExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_SERVICE_ID", view.getTag(-9999) as String)
                    incidentIntent.putExtra("com.quabero.androidclient.IncidentDetailActivity.INCIDENT_HOST_ID", view.getTag(-9998) as String)
                    context.startActivity(incidentIntent)
                }
            }
            // Alert taps open AlertDetailActivity with the alert's uuid and template tag, read
            // from tags keyed by the alert_incident_number_tv and anno_detail ids.
            R.id.text_container_rl -> {
                val alertIntent = Intent(context, AlertDetailActivity::class.java)
                alertIntent.putExtra(AlertDetailActivity.getAlertUuidKey(), view.getTag(R.id.alert_incident_number_tv) as String)
                alertIntent.putExtra(AlertDetailActivity.getAlertTemplateTagKey(), view.getTag(R.id.anno_detail) as String)
                context.startActivity(alertIntent)
            }
        }
    }

    /**
     * Passed to the renderer for mention-aware chats and stakeholder rows, so the host can act on
     * tapped links.
     */
    interface TimelineListener {
        fun onLinkClicked(link: String)
    }

    companion object
}
