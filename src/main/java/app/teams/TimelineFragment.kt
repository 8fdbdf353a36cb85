/*
 * Shows one room's timeline as a list fed by a CursorLoader that reads the messages table filtered
 * by room id, while network requests fetch the newest page and, as the user reaches the end of the
 * list, older pages from a reference sequence. The room key kept in the arguments is shared by the
 * loader query, every request and the filter logic: applyTimelineFilter rebuilds it from the
 * chat-only flag, the delivery-insights-only flag or the saved tag filter, then clears the list
 * and restarts the loader. Two more loaders read users and groups and hand them to the chat input
 * view for mentions. Each finished message load refills the adapter, restores the old scroll
 * position or a target sequence, and, when a pending sequence is set, schedules a delayed scroll
 * and background flash on that message. Menu items switch between the two filters, which are never
 * both on after a toggle; a long press copies some item types, and a horizontal fling can finish
 * the activity.
 */
package app.teams

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AbsListView.OnScrollListener
import android.widget.AdapterView
import android.widget.AdapterView.OnItemLongClickListener
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.quabero.androidclient.IncidentDetailActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.TimelineActivity
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.vomessage.Chat
import com.quabero.androidclient.networking.vomessage.ChatActionVOMessage
import com.quabero.androidclient.networking.vomessage.TimelineMessage
import com.quabero.androidclient.networking.vomessage.VOChatActionRequest
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VORequest
import com.quabero.androidclient.widgets.ChatInputView
import com.quabero.androidclient.widgets.ChatInputView.ChatInputListener
import adapters.EndlessMessageAdapter
import adapters.TimelineAdapter.TimelineListener
import app.broadcast.RequestFactory
import app.common.IncidentTags
import app.dialogs.ProgressDialogFragment
import app.dialogs.ToastHelper
import app.settings.TagFilters
import app.settings.FilterPrefs
import app.timeline.mapper.CursorMessageMapper
import listeners.LoadMoreListener
import org.slf4j.LoggerFactory
import kotlin.math.abs

/**
 * Thresholds for FlingListener, in pixels and pixels per second as reported by GestureDetector: a
 * fling that drifts vertically by more than MaxFlingYOffset is ignored, and a horizontal one must
 * cover more than MinSwipeDistance at more than MinSwipeVelocity to close the activity.
 */
private const val MaxFlingYOffset = 250
private const val MinSwipeDistance = 120
private const val MinSwipeVelocity = 200

/**
 * Acts as its own listener for long clicks, chat input events, touches, end-of-list paging, layout
 * changes and adapter callbacks, so the adapter and the chat input view call straight back into
 * this instance.
 */
class TimelineFragment : BaseCursorFragment(),
    OnItemLongClickListener,
    ChatInputListener,
    OnTouchListener,
    LoadMoreListener,
    OnLayoutChangeListener,
    TimelineListener {

    /**
     * Handler on the looper of the thread that builds the fragment; it carries the delayed filter
     * reload, the scroll runnable and the flash animation runnables.
     */
    private val handler = Handler()
    /**
     * Selection argument for the messages loader and the key sent in every timeline request; read
     * from the arguments in onCreateView and onResume, with "*" when absent, and replaced by a tag
     * filter string in applyTimelineFilter.
     */
    private lateinit var roomId: String
    private var emptyWarning: TextView? = null
    private var progressLayout: LinearLayout? = null
    private var timelineList: ListView? = null
    private var adapter: EndlessMessageAdapter? = null
    private var chatInputView: ChatInputView? = null
    private var progressDialog: ProgressDialogFragment? = null
    private var showFilter = false
    private var devInsightsItem: MenuItem? = null
    private var chatFilterItem: MenuItem? = null
    private var filterItem: MenuItem? = null
    /**
     * Sequence of a message to scroll to and flash after the next finished message load; cleared
     * after the flash, when the message is not in the load, when its row is not visible, or by
     * updateEmptyState while the delivery-insights filter is on.
     */
    private var pendingSequence: Long? = null
    /**
     * Sequence to keep in view across reloads; -1 means none, and any fling of the list resets it
     * to -1.
     */
    private var targetSequence = -1L
    /**
     * Passed to the adapter; true whenever the filter button is shown, otherwise only when the
     * fragment has tags.
     */
    private var hasTags = true
    private var includeChatBar = true
    /**
     * True when the host is IncidentDetailActivity; passed to the adapter.
     */
    private var isIncident = false
    /**
     * Cached copies of the two TagFilters flags; applyTimelineFilter reads them to choose the room
     * key, and the toggles keep at most one of them true.
     */
    private var chatFilterOn = false
    private var devFilterOn = false
    private var chatInputListener: ChatInputListener? = null
    private var rootView: View? = null
    /**
     * The single outstanding timeline request; sendRequest abandons the previous one before
     * storing a new one, and onStop abandons it.
     */
    private var currentRequest: VORequest? = null
    /**
     * Paging state for onEndOfListReached: the reference sequence of the last older-page request
     * and whether that same sequence was requested twice, which stops further paging from it.
     */
    private var lastSequence = -1L
    private var endReached = false
    /**
     * Compared case-insensitively with the user's on_call_state column in sendChatMessage.
     */
    private val ON_CALL_VALUE = "ON"
    private var gestureDetector: GestureDetector? = null
    /**
     * Last scheduled scroll runnable, kept so that a newer message load can remove it before
     * scheduling its own.
     */
    private var scrollRunnable: Runnable? = null

    companion object {
        private val LOG = LoggerFactory.getLogger(TimelineFragment::class.java)
        /**
         * Loader ids: messages for this room, users for person mentions, groups for team mentions.
         */
        private const val MESSAGES_LOADER_ID = 100
        private const val CHAT_LOADER_ID = 101
        private const val DEV_LOADER_ID = 104
        /**
         * Argument keys; ROOM_ID_KEY is also rewritten at runtime by applyTimelineFilter so that
         * the current filter survives recreation.
         */
        private const val ROOM_ID_KEY = "com.quabero.androidclient.fragments.MessagesFragment.ROOM_ID_KEY"
        private const val TAGS_KEY = "com.quabero.androidclient.fragments.MessagesFragment.TAGS_KEY"
        private const val SHOW_FILTER_BTN_KEY = "com.quabero.androidclient.fragments.MessagesFragment.SHOW_FILTER_BTN_KEY"
        private const val IS_TOP_FEED_LIST_KEY = "com.quabero.androidclient.fragments.MessagesFragment.IS_TOP_FEED_LIST_KEY"
        private const val DOES_SWIPE_TO_CLOSE_KEY = "com.quabero.androidclient.fragments.MessagesFragment.DOES_SWIPE_TO_CLOSE_KEY"
        private const val INCLUDE_CHAT_BAR_KEY = "com.quabero.androidclient.fragments.MessagesFragment.INCLUDE_CHAT_BAR"

        /**
         * Stores every option in the arguments bundle, which the fragment reads again in onCreate,
         * onCreateView, onResume and the fling listener; the tags always go in as an array,
         * possibly empty.
         */
        fun newInstance(
            name: String,
            showFilterBtn: Boolean,
            isTopFeedList: Boolean,
            doesSwipeToClose: Boolean,
            roomId: String,
            includeChatBar: Boolean,
            vararg tags: String
        ) = TimelineFragment().apply {
            arguments = Bundle().apply {
                // if fragment name is empty, default to room id
                val fragmentName = if (TextUtils.isEmpty(name)) roomId else name
                putString(IncidentTags.fragmentNameKey, fragmentName)
                putString(ROOM_ID_KEY, roomId)
                putStringArray(TAGS_KEY, tags)
                putBoolean(SHOW_FILTER_BTN_KEY, showFilterBtn)
                putBoolean(IS_TOP_FEED_LIST_KEY, isTopFeedList)
                putBoolean(DOES_SWIPE_TO_CLOSE_KEY, doesSwipeToClose)
                putBoolean(INCLUDE_CHAT_BAR_KEY, includeChatBar)
            }
        }
    }

    /**
     * Takes effect on the next finished message load; null cancels a scroll that is not yet
     * scheduled, but not one already posted.
     */
    fun setPendingSequence(sequence: Long?) {
        pendingSequence = sequence
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The label comes from the fragment name stored by newInstance.
        setLabel(requireArguments().getString(IncidentTags.fragmentNameKey))
        // Built here but fed only from onTouch, and only when swipe-to-close was requested.
        gestureDetector = GestureDetector(activity, FlingListener())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        rootView = inflater.inflate(R.layout.fragment_timeline_list, container, false)
        // Each layout change stores the root view width through FilterPrefs.setSavedPosition.
        rootView!!.addOnLayoutChangeListener(this)
        progressLayout = rootView!!.findViewById<View>(R.id.progress_ll) as LinearLayout
        emptyWarning = rootView?.findViewById<View>(R.id.no_timeline_warning_tv) as TextView
        timelineList = rootView?.findViewById<View>(R.id.timeline_list) as ListView
        timelineList?.setOnScrollListener(object : OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                when (scrollState) {
                    // A fling means the user is moving on, so the target sequence is dropped and
                    // later reloads stop jumping back to it.
                    OnScrollListener.SCROLL_STATE_FLING -> setTargetSequence(-1L)
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}
        })
        ViewCompat.setNestedScrollingEnabled(timelineList!!, true)
        timelineList?.dividerHeight = 0
        timelineList?.isLongClickable = true
        timelineList?.setOnItemLongClickListener(this)
        roomId = arguments?.getString(ROOM_ID_KEY) ?: "*"
        // With the filter button shown the adapter is always told there are tags; otherwise it
        // depends on the tags array. Example: filter button off and tags [] gives false.
        hasTags = if (!requireArguments().getBoolean(SHOW_FILTER_BTN_KEY)) {
            requireArguments().getStringArray(TAGS_KEY)!!.isNotEmpty()
        } else {
            true
        }
        includeChatBar = requireArguments().getBoolean(INCLUDE_CHAT_BAR_KEY)
        isIncident = activity is IncidentDetailActivity
        adapter = EndlessMessageAdapter(
            requireContext(),
            this, roomId, this,
            hasTags, isIncident
        )
        // Loading starts switched off; the footer is shown later only through setAdapterLoading
        // once a load has enough messages.
        adapter!!.isLoadingEnabled = false
        timelineList!!.adapter = adapter
        // Rooms whose key contains the incident tag never show the paging footer, here or in
        // onLoadFinished.
        if (roomId.contains("tag=incident")) {
            setAdapterLoading(false)
        }
        // is timeline list?
        if (!requireArguments().getBoolean(IS_TOP_FEED_LIST_KEY)) {
            // Non-top-feed lists are sorted oldest first by the loader, so they stack from the
            // bottom and, in normal transcript mode, follow new items only when the last row is
            // already visible.
            setAdapterLoading(false)
            timelineList!!.transcriptMode = ListView.TRANSCRIPT_MODE_NORMAL
            timelineList!!.isStackFromBottom = true
        }
        // The chat input view belongs to the host activity's snackbar, not to this fragment; with
        // any other host it stays null and every chatInputView call below does nothing.
        if (includeChatBar) {
            val activity: FragmentActivity? = activity
            if (activity is TimelineActivity) {
                chatInputView = activity.getSnackbar()!!.chatInputView
            } else if (activity is IncidentDetailActivity) {
                chatInputView = activity.homeSnackbar.chatInputView
            }
            chatInputView?.chatInputListener = this
            showFilter = requireArguments().getBoolean(SHOW_FILTER_BTN_KEY, false)
            chatInputView?.setShowFilter(showFilter)
        }
        // Only fragments created with at least one tag request the timeline here.
        if (!requireArguments().getStringArray(TAGS_KEY).isNullOrEmpty()) {
            loadTimelineFromEnd(roomId)
        }
        return rootView
    }

    override fun onPause() {
        super.onPause()
        LOG.debug("onPause()")
        // The progress dialog and the expanded input are not carried across a pause.
        dismissProgressDialog()
        hideChatInput()
    }

    override fun onResume() {
        super.onResume()
        // Read again because applyTimelineFilter may have rewritten the stored key since
        // onCreateView.
        roomId = requireArguments().getString(ROOM_ID_KEY) ?: "*"
        // Refreshed from the stored TagFilters before applyTimelineFilter reads these flags.
        chatFilterOn = TagFilters.getInstance(QuabeRoApplication.appContext)!!.isChatsOnlyFilterEnabled
        devFilterOn = TagFilters.getInstance(QuabeRoApplication.appContext)!!.isDeliveryInsightsOnlyFilterEnabled()
        val tags = requireArguments().getStringArray(TAGS_KEY)!!
        val showFilterBtn = requireArguments().getBoolean(SHOW_FILTER_BTN_KEY)
        // Screen name for logging and analytics; the filter button wins over tags. Example: filter
        // button off with tags ["x"] gives IncidentTimeline.
        val type = when {
            showFilterBtn -> "MainTimeline"
            tags.isNotEmpty() -> "IncidentTimeline"
            else -> TimelineFragment::class.java.simpleName
        }
        LOG.debug("onResume(): ${type} roomId = $roomId; tags = ${tags.contentToString()}")
        if (showFilterBtn) {
            applyTimelineFilter()
        }
        // All three loaders are started or restarted on every resume, so users, groups and
        // messages are queried again after returning to the screen.
        initLoader(MESSAGES_LOADER_ID)
        initLoader(CHAT_LOADER_ID)
        initLoader(DEV_LOADER_ID)
        // Recreating the menu runs onCreateOptionsMenu again, which refreshes the icons and cached
        // flags from TagFilters.
        requireActivity().invalidateOptionsMenu()
        analytics.trackScreen(type)
    }

    override fun onStop() {
        super.onStop()
        // Abandons the outstanding request and forgets it, so its callback no longer has to
        // dismiss a dialog for a stopped screen.
        currentRequest?.abandon()
        currentRequest = null
        LOG.debug("onStop()")
    }

    /**
     * The user and group loaders read whole tables with no selection; every other id builds the
     * messages query for the current roomId.
     */
    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Cursor> {
        when (id) {
            CHAT_LOADER_ID -> {
                return CursorLoader(QuabeRoApplication.appContext, DataContract.UsersColumns.CONTENT_URI, null, null, null, null)
            }
            DEV_LOADER_ID -> {
                return CursorLoader(QuabeRoApplication.appContext, DataContract.GroupsColumns.GROUPS_URI, null, null, null, null)
            }
            else -> {
                LOG.debug("LOADER_ID_MESSAGES create: roomId = $roomId")
                // Top feed lists show newest first; other timelines show oldest first, matching
                // their stack-from-bottom layout.
                val listOrder = if (requireArguments().getBoolean(IS_TOP_FEED_LIST_KEY)) {
                    "message_sequence DESC, sub_sequence DESC"
                } else {
                    "message_sequence ASC, sub_sequence ASC"
                }
                return CursorLoader(
                    QuabeRoApplication.appContext, DataContract.MessagesColumns.MESSAGES_URI,
                    null,
                    "room_id = ?",
                    arrayOf(roomId),
                    listOrder
                )
            }
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        when (loader.id) {
            MESSAGES_LOADER_ID -> {
                // An empty or missing cursor hides the footer, clears the list and, by passing
                // false, shows the no-timeline text.
                if (cursor == null || cursor.count < 1) {
                    setAdapterLoading(false)
                    adapter?.updateMessages(null)
                    updateEmptyState(false)
                } else {
                    val count = cursor.count
                    LOG.debug("LOADER_ID_MESSAGES finished: roomId = $roomId; count = $count")
                    // The first visible row's id and its pixel offset are taken before the adapter
                    // is refilled, so that position can be restored afterwards.
                    val view = timelineList!!.getChildAt(0)
                    val top = view?.top ?: 0
                    var itemId: Long = -1
                    if (adapter != null && !adapter!!.isEmpty) {
                        itemId = adapter!!.getItemId(timelineList!!.firstVisiblePosition)
                    }
                    // The main feed, which shows the filter button, skips rows that fail to map;
                    // other timelines use the plain reader.
                    val messages: List<TimelineMessage> = if (requireArguments().getBoolean(SHOW_FILTER_BTN_KEY)) {
                        CursorMessageMapper().readMessagesSkippingErrors(cursor)
                    } else {
                        CursorMessageMapper().readMessages(cursor)
                    }
                    adapter!!.updateMessages(messages)
                    if (!roomId.contains("tag=incident")) {
                        // The paging footer shows only for non-incident rooms with at least two
                        // messages that have not hit the end. Example: one message, or endReached
                        // set, hides it.
                        if (messages.size >= 2 && !endReached) {
                            setAdapterLoading(true)
                        } else {
                            setAdapterLoading(false)
                        }
                    } else {
                        setAdapterLoading(false)
                    }
                    if (adapter != null && !adapter!!.isEmpty) {
                        var targetFound = false
                        // The first message whose sequence equals the target is selected at the
                        // old row's offset, which takes priority over restoring the old row.
                        if (targetSequence >= 0L) {
                            val size = messages.size
                            for (i in 0 until size) {
                                if (messages[i].SEQUENCING.SEQUENCE == targetSequence) {
                                    timelineList!!.setSelectionFromTop(i, top)
                                    targetFound = true
                                    break
                                }
                            }
                        }
                        // fall back to the previously first visible item
                        if (!targetFound && itemId > -1L) {
                            // Restores only when the list was scrolled past its first row; at
                            // position 0 nothing is restored and the list stays at its top.
                            val position = adapter!!.findPositionForId(itemId)
                            if (timelineList!!.firstVisiblePosition > 0) {
                                timelineList!!.setSelectionFromTop(position, top)
                            }
                        }
                    }
                    // Messages can be empty here when every row was skipped by the mapper, which
                    // shows the no-timeline text.
                    updateEmptyState(!messages.isEmpty())
                    dismissProgressDialog()
                    if (pendingSequence != null) {
                        val seq = pendingSequence!!
                        // Any earlier scroll is removed; indexOfFirst gives -1 when the pending
                        // sequence is not in this load, which scheduleScrollTo reports with a
                        // toast.
                        scrollRunnable?.let { handler.removeCallbacks(it) }
                        val listPos = messages.indexOfFirst { it.SEQUENCING.SEQUENCE == seq }
                        scheduleScrollTo(listPos)
                    }
                }
            }
            CHAT_LOADER_ID -> {
                // moveToFirst is false for an empty cursor, so mentions are loaded only when there
                // are rows.
                if (cursor != null && cursor.moveToFirst()) {
                    chatInputView?.loadPersonMentions(cursor)
                }
            }
            DEV_LOADER_ID -> {
                if (cursor != null && cursor.moveToFirst()) {
                    chatInputView?.loadTeamMentions(cursor)
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Only the messages loader fills the adapter, so only its reset clears the list.
        if (loader.id == MESSAGES_LOADER_ID) {
            adapter?.updateMessages(null)
        }
    }

    /**
     * Chooses the room key from the active filter and switches the timeline only when it differs,
     * ignoring case, from the stored key. On a change the old subscription is dropped unless it
     * was "*", the new key goes into the arguments and roomId, paging state is reset, the list is
     * emptied and the messages loader restarts with the new key; the server request follows after
     * delay ms behind a progress dialog, which the request callbacks or the next load dismiss.
     */
    override fun applyTimelineFilter(delay: Long) {
        chatInputListener?.applyTimelineFilter()
        val context = activity?.applicationContext
        val oldName = arguments?.getString(ROOM_ID_KEY) ?: "*"
        if (context == null) {
            return
        }
        // Chat-only wins over delivery-insights-only. Example: both flags false gives the user's
        // saved tag filter.
        val tag: String = when {
            chatFilterOn -> "*&tag=typechathumannotify"
            devFilterOn -> "*&tag=typedevtimelinemessage"
            else -> FilterPrefs.buildTagFilter(context)  // normal user set filter
        }
        if (tag.equals(oldName, ignoreCase = true) == false) {
            handler.postDelayed({
                // Checked again inside the delayed block because the activity may have gone away
                // during the delay.
                if (activity == null || requireActivity().isFinishing || requireActivity().isDestroyed) {
                    return@postDelayed
                }
                progressDialog = ProgressDialogFragment("Applying Timeline Filter...")
                progressDialog!!.show(requireActivity().supportFragmentManager, "PROGRESS_DIALOG_MESSAGES_FRAGMENT")
                loadTimelineFromEnd(tag)
            }, delay)
            if (oldName != "*") {
                RequestFactory.sendTimelineUnsubscribe(oldName)
            }
            arguments?.putString(ROOM_ID_KEY, tag)
            roomId = tag
            lastSequence = -1L
            setAdapterLoading(false)
            adapter!!.updateMessages(null)
            adapter!!.isLoadingEnabled = false
            // Setting the adapter again makes the list lay out from its first row.
            timelineList!!.adapter = adapter
            endReached = false
            initLoader(MESSAGES_LOADER_ID)
        }
        // Runs whether or not the key changed, so the list redraws even when the filter is the
        // same.
        adapter!!.notifyDataSetChanged()
    }

    override fun onMessageSent(message: String) {
        chatInputListener?.onMessageSent(message)
        // The message goes out after the listener is told, and only if it and the saved username
        // are non-empty.
        sendChatMessage(message)
    }

    override fun onInputCollapsed() {
        // On the incident detail screen the details pane is shown while the input is collapsed and
        // hidden while it is expanded.
        chatInputListener?.onInputCollapsed()
        val activity: FragmentActivity? = activity
        if (activity is IncidentDetailActivity) {
            activity.showDetailsFragment()
        }
    }

    override fun onInputExpanded() {
        chatInputListener?.onInputExpanded()
        val activity: FragmentActivity? = activity
        if (activity is IncidentDetailActivity) {
            activity.hideDetailsFragment()
        }
    }

    override fun onLinkClicked(userId: String) {
        chatInputView?.mentionUser(userId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 7 reapplies the filter after 100 ms.
        if (requestCode == 7) {
            applyTimelineFilter(100)
        }
    }

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        FilterPrefs.setSavedPosition(QuabeRoApplication.appContext, rootView!!.width)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Both filter toggles update TagFilters, the cached flags and the icons first, then
            // ask the chat input view to apply the filter.
            R.id.action_chat_filter -> {
                toggleChatFilter()
                chatInputView?.applyFilter()
                true
            }
            R.id.action_dev_insights_filter -> {
                toggleDevFilter()
                chatInputView?.applyFilter()
                true
            }
            R.id.action_filter -> {
                chatInputView?.openTimelineFilter()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.vo_menu_scroll_to_top, menu)
        devInsightsItem = menu.findItem(R.id.action_dev_insights_filter)
        chatFilterItem = menu.findItem(R.id.action_chat_filter)
        filterItem = menu.findItem(R.id.action_filter)
        // Incident detail screens hide all three filter items; elsewhere icons and cached flags
        // are refreshed from TagFilters.
        if (activity is IncidentDetailActivity) {
            devInsightsItem!!.isVisible = false
            chatFilterItem!!.isVisible = false
            filterItem!!.isVisible = false
        } else {
            updateChatMenuIcon()
            updateDevMenuIcon()
        }
    }

    fun scrollToTop() {
        // Position 0 is the newest message in top-feed order and the oldest in the other order.
        timelineList?.setSelection(0)
    }

    /**
     * Copies only chat, alert, page, incident and on-call items, using each item's copy string;
     * other types do nothing. Returning false leaves the long click unconsumed.
     */
    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        if (adapter != null) {
            val item = adapter!!.getItem(position) as TimelineMessage
            val type = item.type
            val copyText = when (IncidentTags.FeedItemType.fromName(type)) {
                IncidentTags.FeedItemType.CHAT,
                IncidentTags.FeedItemType.ALERT,
                IncidentTags.FeedItemType.PAGE,
                IncidentTags.FeedItemType.INCIDENT,
                IncidentTags.FeedItemType.ONCALL -> item.toCopyString()
                else -> null
            }
            if (copyText != null) {
                val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(getString(R.string.menu_action_title_clip_message), copyText)
                clipboard.setPrimaryClip(clip)
                ToastHelper.makeToast(
                    requireActivity(),
                    getString(R.string.message_copied_to_clipboard), Toast.LENGTH_SHORT
                ).show()
                analytics.trackEvent("copied_timeline_item")
            }
        }
        return false
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // Events reach the fling detector only when swipe-to-close was requested; returning false
        // lets the touched view still handle them.
        if (requireArguments().getBoolean(DOES_SWIPE_TO_CLOSE_KEY)) {
            gestureDetector!!.onTouchEvent(motionEvent)
        }
        return false
    }

    /**
     * Pages back from the given sequence. A new sequence sends a request; the same sequence a
     * second time sends once more and marks the end; any further repeat only hides the footer.
     * Example: calls with 50, 50, 50 send two requests, the second setting endReached, and the
     * third hides the footer. Sequences of 1 or less never page.
     */
    override fun onEndOfListReached(sequence: Long) {
        LOG.debug("VOEndlessAdapter::onEndOfListReached() sequence: $sequence")
        if (sequence > 1 && (lastSequence != sequence || !endReached)) {
            if (lastSequence == sequence) {
                endReached = true
            }
            lastSequence = sequence
            setAdapterLoading(true)
            val request = RequestFactory.createTimelineFromReference(roomId, sequence)
            sendRequest(request)
        } else {
            setAdapterLoading(false)
        }
    }

    /**
     * Needs the adapter, so it only works after onCreateView has built it.
     */
    private fun setAdapterLoading(show: Boolean) {
        if (show) adapter!!.showFooter() else adapter!!.hideFooter()
    }

    /**
     * Turns delivery-insights off first so that only one filter is on, then flips chat-only in
     * TagFilters and the cached flag. isChatOnly holds the old value: old false gives the on icon,
     * old true gives the off icon for the current theme.
     */
    private fun toggleChatFilter() {
        val isDarkTheme = QuabeRoApplication.getInstance().isDarkThemeActive
        if (devFilterOn) {
            TagFilters.getInstance(QuabeRoApplication.appContext)!!.setDeliveryInsightsOnlyFilterEnabled(false)
            val drawableId = if (isDarkTheme) R.drawable.ic_code_off_dark_24dp else R.drawable.ic_code_off_light_24dp
            val drawable = ContextCompat.getDrawable(requireContext(), drawableId)
            devInsightsItem!!.icon = drawable
            devFilterOn = false
        }
        val isChatOnly = TagFilters
            .getInstance(QuabeRoApplication.appContext)!!
            .isChatsOnlyFilterEnabled
        TagFilters.getInstance(QuabeRoApplication.appContext)!!.setChatsOnlyFilterEnabled(!isChatOnly)
        chatFilterOn = !isChatOnly
        val offIconId = if (isDarkTheme) R.drawable.ic_chat_filter_off_dark_24dp else R.drawable.ic_chat_filter_off_light_24dp
        val iconId = if (isChatOnly) offIconId else R.drawable.ic_chat_filter_on
        val chatIcon = ContextCompat.getDrawable(requireContext(), iconId)
        chatFilterItem!!.icon = chatIcon
    }

    /**
     * Mirrors toggleChatFilter: chat-only is switched off first, then delivery-insights is
     * flipped. Example: old state false gives the on icon, which is the same in both themes.
     */
    private fun toggleDevFilter() {
        val isDarkTheme = QuabeRoApplication.getInstance().isDarkThemeActive
        if (chatFilterOn) { // Only one filter allowed at a time
            TagFilters
                .getInstance(QuabeRoApplication.appContext)!!
                .setChatsOnlyFilterEnabled(false)
            val drawableId = if (isDarkTheme) R.drawable.ic_chat_filter_off_dark_24dp else R.drawable.ic_chat_filter_off_light_24dp
            val drawable = ContextCompat.getDrawable(requireContext(), drawableId)
            chatFilterItem!!.icon = drawable
            chatFilterOn = false
        }
        val isDevOnly = TagFilters
            .getInstance(QuabeRoApplication.appContext)!!
            .isDeliveryInsightsOnlyFilterEnabled()
        TagFilters
            .getInstance(QuabeRoApplication.appContext)!!
            .setDeliveryInsightsOnlyFilterEnabled(!isDevOnly)
        devFilterOn = !isDevOnly
        val drawableId = if (isDarkTheme) {
            if (!isDevOnly) R.drawable.ic_code_on else R.drawable.ic_code_off_dark_24dp
        } else {
            if (!isDevOnly) R.drawable.ic_code_on else R.drawable.ic_code_off_light_24dp
        }
        val drawable = ContextCompat.getDrawable(requireContext(), drawableId)
        devInsightsItem!!.icon = drawable
    }

    /**
     * Syncs the cached flag and the icon with the stored setting without changing it; needs the
     * menu to have been created.
     */
    private fun updateDevMenuIcon() {
        val isDarkTheme = QuabeRoApplication.getInstance().isDarkThemeActive
        val isDevFilterOn = TagFilters
            .getInstance(QuabeRoApplication.appContext)!!
            .isDeliveryInsightsOnlyFilterEnabled()
        devFilterOn = isDevFilterOn
        val drawableId = if (isDarkTheme) {
            if (isDevFilterOn) R.drawable.ic_code_on else R.drawable.ic_code_off_dark_24dp
        } else {
            if (isDevFilterOn) R.drawable.ic_code_on else R.drawable.ic_code_off_light_24dp
        }
        val drawable = ContextCompat.getDrawable(requireContext(), drawableId)
        devInsightsItem!!.icon = drawable
    }

    /**
     * Same as updateDevMenuIcon for the chat-only setting.
     */
    private fun updateChatMenuIcon() {
        val isDarkTheme = QuabeRoApplication.getInstance().isDarkThemeActive
        val isChatFilterOn = TagFilters.getInstance(QuabeRoApplication.appContext)!!.isChatsOnlyFilterEnabled
        chatFilterOn = isChatFilterOn
        val chatIconId = if (isDarkTheme) {
            if (isChatFilterOn) R.drawable.ic_chat_filter_on else R.drawable.ic_chat_filter_off_dark_24dp
        } else {
            if (isChatFilterOn) R.drawable.ic_chat_filter_on else R.drawable.ic_chat_filter_off_light_24dp
        }
        val chatDrawable = ContextCompat.getDrawable(requireContext(), chatIconId)
        chatFilterItem!!.icon = chatDrawable
    }

    /**
     * Does nothing when no dialog was created or it is not showing.
     */
    private fun dismissProgressDialog() {
        if (null == progressDialog) {
            return
        }
        if (progressDialog!!.isShowing()) {
            progressDialog?.dismiss()
        }
    }

    /**
     * true shows the list and false shows the no-timeline text; the progress layout is hidden
     * either way. With the delivery-insights filter on, a pending sequence is reported as filtered
     * out and dropped here, and since onLoadFinished calls this first, no scroll is then
     * scheduled.
     */
    private fun updateEmptyState(isAdapterEmpty: Boolean) {
        progressLayout!!.visibility = View.GONE
        if (isAdapterEmpty) {
            emptyWarning!!.visibility = View.GONE
            timelineList!!.visibility = View.VISIBLE
        } else {
            timelineList!!.visibility = View.GONE
            emptyWarning!!.visibility = View.VISIBLE
            emptyWarning!!.text = this.emptyText
        }
        if (pendingSequence != null && devFilterOn) {
            val context = context
            if (context != null) {
                val toastMsg = context.getString(R.string.sequence_filtered_out)
                ToastHelper.makeToast(context, toastMsg, Toast.LENGTH_LONG).show()
            }
            pendingSequence = null
        }
    }

    private fun hideChatInput() {
        chatInputView?.collapseInput()
    }

    /**
     * Creates the loader if absent, else restarts it, so that it queries the current room id.
     */
    private fun initLoader(id: Int) {
        if (loaderManager.getLoader<Cursor>(id) == null) {
            loaderManager.initLoader(id, null, this)
        } else {
            loaderManager.restartLoader(id, null, this)
        }
    }

    /**
     * The messages loader is initialised only for a non-negative sequence when isAdded also holds.
     */
    private fun setTargetSequence(sequence: Long) {
        // Stored even when the fragment is not added, so the next load still uses it.
        targetSequence = sequence
        if (sequence >= 0L && isAdded) {
            initLoader(MESSAGES_LOADER_ID)
        }
    }

    /**
     * Keeps one outstanding request: the previous one is abandoned before the new one is stored.
     * Success and error both close any progress dialog. A null request just clears currentRequest.
     */
    private fun sendRequest(request: VORequest?) {
        currentRequest?.abandon()
        currentRequest = request
        request?.setTransience(VORequest.Transience.RESENDPERSISTENT)
        currentRequest?.mCallback = object : VORequest.Callback {
            override fun onSuccess(request: VOMessage?, context: Any?) {
                dismissProgressDialog()
            }

            override fun onError(errCode: Int, errMsg: String, request: VOMessage?, context: Any?) {
                dismissProgressDialog()
            }

            override fun onEvent(code: Int, reason: String, request: VOMessage, context: Any) {}
        }
        currentRequest?.post()
    }

    /**
     * Replaces any paging request through the single slot in sendRequest.
     */
    private fun loadTimelineFromEnd(roomId: String) {
        val request = RequestFactory.createTimelineRequestForRoom(roomId)
        sendRequest(request)
    }

    /**
     * Timing from a finished load: the scroll runs after 1000 ms and selects the row 400 px from
     * the top. The flash follows 500 ms later, around 1500 ms in total. The view to flash is looked
     * up among the visible children once the selection has moved.
     */
    private fun scheduleScrollTo(position: Int) {
        // Stored so that the next message load can remove it before it runs.
        scrollRunnable = Runnable {
            val offset = 400

            // if the sequence didn't load, bail from
            // flashing the message and remove the pending sequence
            if (position == -1) {
                val context = context
                if (context != null) {
                    val toastMsg = context.getString(R.string.sequence_filtered_out)
                    ToastHelper.makeToast(context, toastMsg, Toast.LENGTH_LONG)
                        .show()
                }
                pendingSequence = null
            } else {
                timelineList?.setSelectionFromTop(position, offset)
                val runnable = Runnable {
                    val list = timelineList
                    // The child index is the adapter position minus the first visible position.
                    // Example: position 30 with 28 first visible gives child 2; a row outside the
                    // visible range gives null.
                    val view: View? = list?.getChildAt(position - list.firstVisiblePosition)
                    // without a view there is nothing to flash,
                    // so remove the pending sequence and skip the flash
                    if (null != view) {
                        // the timeline message may be wrapped in a container
                        // so try to find the text container first
                        val messageTextContainer: RelativeLayout? = view.findViewById(R.id.text_container_rl)
                        // if we found a text container, we need
                        // to flash the text container rather than the
                        // entire view (timeline chip and text container)
                        if (null != messageTextContainer) {
                            handler.post(makeFlashRunnable<View>(messageTextContainer))
                        } else {
                            handler.post(makeFlashRunnable(view))
                        }
                    } else {
                        pendingSequence = null
                    }
                }
                handler.postDelayed(runnable, 500)
            }

            // ensure that the snackbar is visible
            val activity = activity
            // Runs on both branches, after either the toast or the scroll.
            if (activity is TimelineActivity) {
                activity.postEnsureSnackbar(1000)
            }
        }.also { handler.postDelayed(it, 1000) }
    }

    /**
     * Animates backgroundColor from grayLighter to the theme's cardBackground over 2000 ms.
     * cardBackground must resolve to a color resource, since its resourceId is passed to getColor.
     * Without a context nothing runs and the pending sequence is kept.
     */
    private fun <T : View> makeFlashRunnable(view: T): Runnable {
        return Runnable {
            val context = context
            if (context != null) {
                val theme = context.theme
                val typedValue = TypedValue()
                theme.resolveAttribute(R.attr.cardBackground, typedValue, true)
                val anim = ObjectAnimator.ofObject(
                    view,
                    "backgroundColor",
                    ArgbEvaluator(),
                    ContextCompat.getColor(context, R.color.grayLighter),
                    ContextCompat.getColor(context, typedValue.resourceId)
                )
                anim.setDuration(2000)
                anim.start()

                // remove the pending sequence after the flash
                // to ensure the onLoadFinished callback doesn't try
                // set the sequence again
                pendingSequence = null
            }
        }
    }

    private val emptyText: String
        get() = getString(R.string.no_timeline)

    /**
     * Empty text or no saved username sends nothing. The on-call flag comes from the users row for
     * that username; a missing row or value means not on call. Every tag of this fragment is
     * appended as a hashtag. Example: "hi" with tags [a, b] becomes "hi #a #b".
     */
    private fun sendChatMessage(message: String) {
        var message = message
        val username = FilterPrefs.getUsername()
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(username)) {
            return
        }
        val contentResolver = requireActivity().contentResolver
        val result = contentResolver.query(DataContract.UsersColumns.buildUserUri(username), null, null, null, null)
        var isOnCall = false
        if (null != result && result.moveToFirst()) {
            val onCopyState = result.getString(result.getColumnIndex("on_call_state"))
            // Only ON, in any case, counts as on call.
            isOnCall = if (onCopyState != null) {
                if (onCopyState.equals(ON_CALL_VALUE, ignoreCase = true)) {
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }
        result?.close()
        val tags = requireArguments().getStringArray(TAGS_KEY)!!
        for (tag in tags) {
            message = "$message #$tag"
        }
        val request: VORequest = VOChatActionRequest(message, isOnCall, roomId)
        val chat = Chat()
        val response = request.mOutgoingMessage as ChatActionVOMessage
        chat.IS_UPDATING = 1
        chat.SEQUENCING.SERVICE_TIME = 0L
        chat.SEQUENCING.SEQUENCE = 900000L
        chat.SEQUENCING.SUB_SEQUENCE = 900000L
        chat.USER_ID = username
        chat.TEXT = response.PAYLOAD.CHAT.TEXT
        chat.IS_ROBOT = false
        chat.IS_ONCALL = response.PAYLOAD.CHAT.IS_ONCALL
        chat.IMAGE_URL = null
        chat.ROOM_ID = response.PAYLOAD.CHAT.ROOM_ID
        // Success and error both restart the messages loader; any exception from that restart is
        // ignored.
        request.mCallback = object : VORequest.Callback {
            override fun onSuccess(request: VOMessage?, context: Any?) {
                try {
                    initLoader(MESSAGES_LOADER_ID)
                } catch (e: Exception) {
                }
            }

            override fun onError(errCode: Int, errMsg: String, request: VOMessage?, context: Any?) {
                try {
                    initLoader(MESSAGES_LOADER_ID)
                } catch (e: Exception) {
                }
            }

            override fun onEvent(code: Int, reason: String, request: VOMessage, context: Any) {}
        }
        request.post()
    }

    /**
     * Vertical drift above 250 px cancels. With tags, only a left-to-right swipe closes; without
     * tags, only a right-to-left swipe does. Example: tags present and x going from 100 to 300 at
     * 500 px/s finishes the activity, while the same swipe from right to left is consumed without
     * closing.
     */
    inner class FlingListener : SimpleOnGestureListener() {
        override fun onFling(event1: MotionEvent, event2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (abs(event1.y - event2.y) > MaxFlingYOffset) {
                return false
            }
            if (arguments!!.getStringArray(TAGS_KEY) != null) {
                val tags = arguments!!.getStringArray(TAGS_KEY)
                if (tags!!.size >= 1) {
                    if (event2.x - event1.x > MinSwipeDistance && abs(velocityX) > MinSwipeVelocity) {
                        activity!!.finish()
                        activity!!.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                    }
                    return true
                }
            }
            if (event1.x - event2.x > MinSwipeDistance && abs(velocityX) > MinSwipeVelocity) {
                activity!!.finish()
                activity!!.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
            }
            return true
        }
    }
}
