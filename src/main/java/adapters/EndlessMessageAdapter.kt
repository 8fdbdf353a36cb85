/*
 * Wraps a TimelineAdapter in an EndlessAdapter, so the list ends in a pending row that asks for
 * older messages when shown. cacheInBackground finds the room's smallest message sequence and
 * either stops or passes that sequence to the LoadMoreListener. Fetched messages come back through
 * updateMessages, which replaces the wrapped adapter's list and calls onDataReady.
 * isLoadingEnabled, with showFooter and hideFooter, turns appending on or off.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.incidents.SequenceQueries
import com.commonsware.cwac.endless.EndlessAdapter
import com.quabero.androidclient.R
import com.quabero.androidclient.networking.vomessage.TimelineMessage
import listeners.LoadMoreListener
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EndlessMessageAdapter(
    context: Context,
    private val mListener: LoadMoreListener,
    private val roomId: String,
    listener: TimelineAdapter.TimelineListener,
    private val inTimeline: Boolean,
    inIncidentTimeline: Boolean
) : EndlessAdapter(TimelineAdapter(context, listener, inTimeline, inIncidentTimeline)) {

    init {
        // log lives in the companion object, so each new adapter reassigns the one logger that all
        // instances share.
        log = LoggerFactory.getLogger(EndlessMessageAdapter::class.java)
    }

    override fun cacheInBackground(): Boolean {
        log.debug("VOEndlessAdapter :: cacheInBackground() called")

        val sequence = SequenceQueries.getMinMessageSequenceForRoom(roomId)

        // Rooms whose id contains the incident tag never load older messages, though the sequence
        // lookup above still runs for them.
        if (roomId.contains("tag=incident")) {
            return false
        }

        // Nothing older is left to load in the timeline
        if (inTimeline && sequence <= 1) {
            return false
        }

        // For example, a minimum sequence of 40 is handed over as 40, and returning true keeps the
        // pending row waiting.
        mListener.onEndOfListReached(sequence)

        return true
    }

    fun updateMessages(messages: List<TimelineMessage>?) {
        val adapter = wrappedAdapter as TimelineAdapter
        adapter.setMessages(messages)
        onDataReady()
    }

    override fun appendCachedData() {
        log.debug("VOEndlessAdapter :: appendCachedData() called")
    }

    /**
     * Inflated with no parent, so the layout's own root layout params are not applied against the
     * list.
     */
    override fun getPendingView(viewGroup: ViewGroup): View {
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        return if (inTimeline) {
            layoutInflater.inflate(R.layout.list_item_pending_data, null)
        } else {
            layoutInflater.inflate(R.layout.list_item_empty_view, null)
        }
    }

    /**
     * Search for a message id in the TimelineAdapter messages list.
     * @return index of the message.
     */
    fun findPositionForId(generatedId: Long): Int {
        val adapter = wrappedAdapter as TimelineAdapter
        return adapter.findPositionBySequence(generatedId)
    }

    /** Whether the pending row at the end may ask for older messages. */
    var isLoadingEnabled = true
        set(value) { field = value; if (value) restartAppending() else stopAppending() }

    /**
     * Both footer methods go through the isLoadingEnabled setter, which restarts or stops
     * appending.
     */
    fun showFooter() { isLoadingEnabled = true }

    fun hideFooter() { isLoadingEnabled = false }

    companion object {
        private lateinit var log: Logger
    }

}
