/*
 * A chat input that switches between two states: a collapsed button that shows a hint or a preview
 * of the draft, and an expanded auto-complete field with send, post, clear and cancel buttons plus
 * @, @@ and # shortcut buttons. Mention suggestions are gathered into three lists, from string
 * resources and from cursors passed in by the caller. refreshSuggestions merges them into
 * visibleMentions and gives the field a fresh adapter each time. Pressing, sending and collapsing
 * are reported to the ChatInputListener. Both states are children of one ViewSwitcher and are
 * changed only with showNext, so each expand must be followed by exactly one collapse.
 */
package com.quabero.androidclient.widgets

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.text.InputType
import android.text.TextUtils
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.fragment.app.Fragment

import com.quabero.androidclient.R
import com.quabero.androidclient.TimelineFilterActivity

import settings.UserSession

import adapters.AutoCompleteAdapter
import adapters.AutoCompleteItem
import adapters.AutoCompleteItemType

import java.util.Comparator

/**
 * The views are bound only by the two-argument constructor. With the one-argument constructor
 * every lateinit view stays unset, and only mentionUser checks for that.
 */
class ChatInputView : ViewSwitcher, VOAutoCompleteTextView.ImeBackListener, View.OnClickListener,
        TextView.OnEditorActionListener, View.OnFocusChangeListener {
    /**
     * View.inflate with a non-null root returns that root, so this holds this view itself, and
     * switcher.showNext() switches this view's own children.
     */
    private lateinit var switcher: ViewSwitcher
    private lateinit var expandButton: Button
    private lateinit var expandedContainer: RelativeLayout
    private lateinit var inputView: VOAutoCompleteTextView
    private lateinit var footerLayout: LinearLayout
    private lateinit var sendButton: Button
    private lateinit var postButton: ImageButton
    private lateinit var clearButton: ImageButton
    private lateinit var cancelButton: Button
    private lateinit var atButton: Button
    private lateinit var atAtButton: Button
    private lateinit var slashButton: Button
    /**
     * Picks which hint the collapsed button shows, and when true it makes the cursor loaders
     * return without changing the mention lists.
     */
    private var postMode: Boolean = false
    private val personMentions = arrayListOf<AutoCompleteItem>()
    private val teamMentions = arrayListOf<AutoCompleteItem>()
    private val tagMentions = arrayListOf<AutoCompleteItem>()
    /**
     * Built from index 0 of the resource arrays. loadPersonMentions appends it after each reload,
     * so loadMentionItems must have run before any cursor arrives.
     */
    private var fallbackPerson: AutoCompleteItem? = null
    // List containing contents of personMentions, teamMentions, and tagMentions -- depending on whether
    // the input has any filters.
    private val visibleMentions = arrayListOf<AutoCompleteItem>()
    private var listener: ChatInputListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        switcher = View.inflate(context, R.layout.chat_input, this) as ViewSwitcher

        expandButton = switcher.findViewById(R.id.et_chat_input) as Button
        expandButton.setOnClickListener(this)
        expandedContainer = switcher.findViewById(R.id.viewContainerExpanded) as RelativeLayout

        inputView = switcher.findViewById(R.id.act_chat_input) as VOAutoCompleteTextView

        // Drop the auto-complete flag from the input type.
        inputView.setRawInputType(inputView.inputType and InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE.inv())

        // Add the mention strings.
        val adapter = AutoCompleteAdapter(getContext(), visibleMentions)
        // The layout preview runs without resources or session data, so mentions are loaded only
        // at runtime.
        if (!isInEditMode) {
            loadMentionItems()
        }
        adapter.setNotifyOnChange(true)
        inputView.setAdapter(adapter)
        // A threshold of 1 opens the drop-down as soon as one character is typed.
        inputView.setThreshold(1)
        inputView.setOnEditTextImeBackListener(this)
        inputView.setOnClickListener(this)
        inputView.setOnEditorActionListener(this)

        footerLayout = switcher.findViewById(R.id.chat_footer123) as LinearLayout

        sendButton = switcher.findViewById(R.id.btn_send) as Button
        sendButton.setOnClickListener(this)

        postButton = switcher.findViewById(R.id.btn_post) as ImageButton
        postButton.setOnClickListener(this)

        clearButton = switcher.findViewById(R.id.btn_clear) as ImageButton
        clearButton.setOnClickListener(this)

        cancelButton = switcher.findViewById(R.id.btn_cancel) as Button
        cancelButton.setOnClickListener(this)

        atButton = switcher.findViewById(R.id.btn_at) as Button
        atButton.setOnClickListener(this)

        atAtButton = switcher.findViewById(R.id.btn_at_at) as Button
        atAtButton.setOnClickListener(this)

        slashButton = switcher.findViewById(R.id.btn_slash) as Button
        slashButton.setOnClickListener(this)
    }

    /**
     * Reads three parallel resource arrays by the same index, so the name arrays must be at least
     * as long as the slug array. Index 0 becomes the fallback person marked "ON". Every later
     * index becomes a tag marked "OFF". Team mentions are left as they are.
     */
    private fun loadMentionItems() {
        personMentions.clear()
        tagMentions.clear()
        val slugs = resources.getStringArray(R.array.auto_complete_slugs)
        val firstNames = resources.getStringArray(R.array.auto_complete_first_names)
        val lastNames = resources.getStringArray(R.array.auto_complete_last_names)
        for (i in slugs.indices) {
            if (i == 0) {
                fallbackPerson = AutoCompleteItem(slugs[i], firstNames[i], lastNames[i],
                        AutoCompleteItemType.MENTION_PERSON, "ON")
                personMentions.add(fallbackPerson!!)
            } else {
                tagMentions.add(AutoCompleteItem(slugs[i], firstNames[i], lastNames[i], AutoCompleteItemType.TAG, "OFF"))
            }
        }
        refreshSuggestions()
    }

    /**
     * Each add method sorts its list in place before appending, so visibleMentions always lists
     * persons, then teams, then tags, each in case-insensitive slug order.
     */
    private fun addPersonMentions() {
        if (personMentions.size > 0) {
            personMentions.sortWith(Comparator { p0, p1 -> compareMentionNames(p0, p1) })
            visibleMentions.addAll(personMentions)
        }
    }

    private fun addTagMentions() {
        if (tagMentions.size > 0) {
            tagMentions.sortWith(Comparator { p0, p1 -> compareTagNames(p0, p1) })
            visibleMentions.addAll(tagMentions)
        }
    }

    private fun addTeamMentions() {
        if (teamMentions.size > 0) {
            teamMentions.sortWith(Comparator { p0, p1 -> compareTeamNames(p0, p1) })
            visibleMentions.addAll(teamMentions)
        }
    }

    /**
     * Text that is empty or only whitespace is not sent, but the field is still cleared and
     * collapsed. Because the text is cleared before collapseInput, the collapsed button then shows
     * the hint and not a preview.
     */
    private fun sendMessage() {
        if (listener != null && inputView.text != null) {
            // trim with `it <= ' '` strips every character whose code is at or below a space,
            // which includes control characters as well as blanks.
            if (TextUtils.isEmpty(inputView.text.toString().trim { it <= ' ' })) {
            } else {
                // The untrimmed text goes to the listener, so leading and trailing spaces are kept
                // in the message.
                listener!!.onMessageSent(inputView.text.toString())
            }
        }

        inputView.setText("")
        collapseInput()
    }

    /**
     * Only the IME send action is consumed. Returning false for every other action leaves the
     * default keyboard behaviour in place.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            sendMessage()
            return true
        }
        return false
    }

    /**
     * Reset the contents of <tt>visibleMentions</tt> with the values of [personMentions, teamMentions, tagMentions],
     * depending on whether the input has any filters.
     */
    private fun refreshSuggestions() {
        visibleMentions.clear()

        // Person and team mentions are only offered when the input has no filters.
        val inputFilters = inputView.filters
        // Example: with one InputFilter set on the field, a reload yields only tags, even if
        // persons and teams are loaded.
        if (inputFilters.size == 0) {
            addPersonMentions()
            addTeamMentions()
        }
        addTagMentions()

        // Rebuild the adapter so the new list is filtered and shown.
        val adapter = AutoCompleteAdapter(context, visibleMentions)
        // The new adapter is filtered against the current text before it is installed, so an open
        // drop-down matches what the user has already typed.
        adapter.filter.filter(inputView.text)
        inputView.setAdapter(adapter)
        adapter.notifyDataSetChanged()
    }

    /**
     * The do-while reads the current row before calling moveToNext, so the caller must pass a
     * cursor already positioned on its first row. Rows with an empty user_id are skipped. The
     * signed-in user's id is also skipped, compared ignoring case.
     */
    fun loadPersonMentions(data: Cursor) {
        if (postMode) {
            return
        }
        personMentions.clear()
        val username = UserSession.currentUserId()
        do {
            if (!TextUtils.isEmpty(data.getString(data.getColumnIndex("user_id"))) && !data.getString(data.getColumnIndex("user_id")).equals(username, ignoreCase = true)) {
                val firstName = data.getString(data.getColumnIndex("first_name")) ?: ""
                val lastName = data.getString(
                        data.getColumnIndex("last_name")) ?: ""
                // Example: user_id "anna" becomes the slug "@anna " with a trailing space, so
                // picking it leaves the caret ready for the next word. A null on_call_state
                // becomes "".
                val person = AutoCompleteItem("@" + data.getString(
                        data.getColumnIndex("user_id")) + " ", firstName, lastName,
                        AutoCompleteItemType.MENTION_PERSON, data.getString(data.getColumnIndex("on_call_state")) ?: "")
                personMentions.add(person)
            }
        } while (data.moveToNext())
        // The fallback person is appended after the cursor rows, then sorted with them by slug in
        // refreshSuggestions.
        personMentions.add(fallbackPerson!!)
        refreshSuggestions()
    }

    fun loadTeamMentions(data: Cursor) {
        if (postMode) {
            return
        }
        teamMentions.clear()
        do {
            if (!TextUtils.isEmpty(data.getString(data.getColumnIndex("group_id")))) {
                val team: AutoCompleteItem = AutoCompleteItem("@@" + data.getString(
                        data.getColumnIndex("group_id")) + " ",
                        data.getString(data.getColumnIndex("name")),
                        "", AutoCompleteItemType.MENTION_TEAM, "OFF")
                teamMentions.add(team)
            }
        } while (data.moveToNext())
        refreshSuggestions()
    }

    /**
     * Does nothing unless the expanded container is showing, so repeated calls such as IME back
     * after cancel do not flip the switcher back open. A non-empty draft is copied onto the
     * collapsed button as a preview. Otherwise the button gets the post-mode or normal hint.
     */
    fun collapseInput() {
        var hintStringId: Int
        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        if (switcher.currentView == expandedContainer) {
            if (!TextUtils.isEmpty(inputView.text)) {
                expandButton.setText(inputView.text)
            } else {
                if (postMode) {
                    hintStringId = R.string.post_message_text
                } else {
                    hintStringId = R.string.post_hint_text
                }
                expandButton.text = resources.getString(hintStringId)
            }

            // When this branch runs, a listener must already be set, because it is dereferenced
            // without a check.
            listener!!.onInputCollapsed()
            inputView.clearFocus()
            inputManager.hideSoftInputFromWindow(inputView.windowToken, 0)
            switcher.showNext()
        }
    }

    override fun onImeBack() {
        collapseInput()
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Tapping the collapsed button or the post button shows the keyboard, focuses the
            // field, tells the listener and then advances the switcher to the expanded child.
            R.id.et_chat_input, R.id.btn_post -> {
                val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                inputView.requestFocus()

                if (listener != null) {
                    listener!!.onInputExpanded()
                }

                switcher.showNext()
                return
            }
            R.id.btn_send -> {
                sendMessage()
                return
            }
            R.id.btn_cancel -> {
                inputView.setText("")
                collapseInput()
                return
            }
            R.id.btn_clear -> {
                inputView.setText("")
                return
            }
            // Only the first marker in the text is rewritten. "@@" is tested before "@" because
            // "@@" also contains "@". Example: "hi @bob" becomes "hi @@bob". "#dev" becomes
            // "@@dev". "hello" gets " @@" appended. "hi there" gets "@@" appended with no space.
            R.id.btn_at_at -> {
                if (inputView.text.toString().contains("@@")) {
                    val temp1: String = inputView.text.toString()
                    val stringBuilder = StringBuilder(temp1)
                    stringBuilder.replace(temp1.indexOf("@@"), temp1.indexOf("@@") + 2, "@@")
                    inputView.setText(stringBuilder.toString())
                } else if (inputView.text.toString().contains("@")) {
                    val temp2: String = inputView.text.toString()
                    val stringBuilder = StringBuilder(temp2)
                    stringBuilder.replace(temp2.indexOf("@"), temp2.indexOf("@") + 1, "@@")
                    inputView.setText(stringBuilder.toString())
                } else if (inputView.text.toString().contains("#")) {
                    val temp3 = inputView.text.toString()
                    val stringBuilder = StringBuilder(temp3)
                    stringBuilder.replace(temp3.indexOf("#"), temp3.indexOf("#") + 1, "@@")
                    inputView.setText(stringBuilder.toString())
                } else if (inputView.text.length > 0 && !inputView.text.toString().contains(" ")) {
                    inputView.setText(inputView.text.toString() + " @@")
                } else {
                    inputView.setText(inputView.text.toString() + "@@")
                }
                // setText puts the caret at the start, so it is moved to the end so the user can
                // keep typing after the marker.
                inputView.setSelection(inputView.text.length)
                return
            }
            // Same search order as the @@ button, but it writes "@". Example: "@@ops" becomes
            // "@ops", and "#dev" becomes "@dev".
            R.id.btn_at -> {
                if (inputView.text.toString().contains("@@")) {
                    val temp1: String = inputView.text.toString()
                    val stringBuilder = StringBuilder(temp1)
                    stringBuilder.replace(temp1.indexOf("@@"), temp1.indexOf("@@") + 2, "@")
                    inputView.setText(stringBuilder.toString())
                } else if (inputView.text.toString().contains("@")) {
                    val temp2: String = inputView.text.toString()
                    val stringBuilder = StringBuilder(temp2)
                    stringBuilder.replace(temp2.indexOf("@"), temp2.indexOf("@") + 1, "@")
                    inputView.setText(stringBuilder.toString())
                } else if (inputView.text.toString().contains("#")) {
                    val temp3 = inputView.text.toString()
                    val stringBuilder = StringBuilder(temp3)
                    stringBuilder.replace(temp3.indexOf("#"), temp3.indexOf("#") + 1, "@")
                    inputView.setText(stringBuilder.toString())
                } else if (inputView.text.length > 0 && !inputView.text.toString().contains(" ")) {
                    inputView.setText(inputView.text.toString() + " @")
                } else {
                    inputView.setText(inputView.text.toString() + "@")
                }
                inputView.setSelection(inputView.text.length)
            }
            // Same search order again, writing "#". Example: "@@ops" and "@ops" both become
            // "#ops".
            R.id.btn_slash -> {
                if (inputView.text.toString().contains("@@")) {
                    val temp1: String = inputView.text.toString()
                    val stringBuilder = StringBuilder(temp1)
                    stringBuilder.replace(temp1.indexOf("@@"), temp1.indexOf("@@") + 2, "#")
                    inputView.setText(stringBuilder.toString())
                } else if (inputView.text.toString().contains("@")) {
                    val temp2 = inputView.text.toString()
                    val stringBuilder = StringBuilder(temp2)
                    stringBuilder.replace(temp2.indexOf("@"), temp2.indexOf("@") + 1, "#")
                    inputView.setText(stringBuilder.toString())
                } else if (inputView.text.toString().contains("#")) {
                    val temp3 = inputView.text.toString()
                    val stringBuilder = StringBuilder(temp3)
                    stringBuilder.replace(temp3.indexOf("#"), temp3.indexOf("#") + 1, "#")
                    inputView.setText(stringBuilder.toString())
                } else if (inputView.text.length > 0 && !inputView.text.toString().contains(" ")) {
                    inputView.setText(inputView.text.toString() + " #")
                } else {
                    inputView.setText(inputView.text.toString() + "#")
                }
                inputView.setSelection(inputView.text.length)
                return
            }
        }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {

    }

    /**
     * Only false has an effect. It puts the hint back on the collapsed button, replacing any draft
     * preview, and then asks for a redraw and a new layout.
     */
    fun setShowFilter(showFilter: Boolean) {
        var hintStringId: Int

        if (!showFilter) {
            if (postMode) {
                hintStringId = R.string.post_message_text
            } else {
                hintStringId = R.string.post_hint_text
            }
            expandButton.text = resources.getString(hintStringId)
            invalidate()
            requestLayout()
        }
    }

    /**
     * Each view access is guarded so that this can be called on an instance made with the
     * one-argument constructor. The switcher is advanced without checking which child is showing,
     * so callers should call it while the input is collapsed.
     */
    fun mentionUser(userId: String) {
        if (this::inputView.isInitialized) {
            inputView.requestFocus()
        }
        if (listener != null) {
            listener!!.onInputExpanded()
        }

        if (this::switcher.isInitialized) {
            switcher.showNext()
        }

        if (this::inputView.isInitialized) {
            // Example: userId "anna" gives "@anna " with the caret after the space. The drop-down
            // is then dismissed so the suggestion list does not cover the inserted mention.
            inputView.setText("@$userId ")
        }
        if (this::inputView.isInitialized) {
            inputView.setSelection(inputView.text.length)
        }
        if (this::inputView.isInitialized) {
            inputView.dismissDropDown()
        }

    }

    /**
     * Returns early unless the listener is a Fragment attached to an activity that is not
     * finishing. It then starts TimelineFilterActivity for a result from that activity, with
     * request code 7 and false under the INCLUDE_SAVE_OPTION key.
     */
    fun openTimelineFilter() {
        if (listener == null || listener !is Fragment) {
            return
        }
        val activity = listener as Fragment?
        if (activity?.activity == null || activity.activity!!.isFinishing) {
            return
        }

        val fragTransaction = (listener as Fragment).activity!!.supportFragmentManager.beginTransaction()
        val frag = (listener as Fragment).activity!!.supportFragmentManager.findFragmentByTag("dialog")
        if (frag != null) {
            fragTransaction.remove(frag)
        }
        fragTransaction.addToBackStack(null)

        val intent = Intent((listener as Fragment).activity, TimelineFilterActivity::class.java)
        intent.putExtra("com.quabero.androidclient.TimelineFilterActivity.INCLUDE_SAVE_OPTION", false)

        (listener as Fragment).activity!!.startActivityForResult(intent, 7)
    }

    /**
     * Relies on the interface default, so endTimeMilliseconds is passed as 0. A listener must be
     * set.
     */
    fun applyFilter() {
        listener!!.applyTimelineFilter()
    }

    public var chatInputListener: ChatInputListener?
        get() {
            return listener
        }
        set(inputListener) {
            listener = inputListener
        }

    private fun compareMentionNames(lhs: AutoCompleteItem, rhs: AutoCompleteItem): Int {
        return lhs.slug.compareTo(rhs.slug, ignoreCase = true)
    }

    private fun compareTagNames(lhs: AutoCompleteItem, rhs: AutoCompleteItem): Int {
        return lhs.slug.compareTo(rhs.slug, ignoreCase = true)
    }

    private fun compareTeamNames(lhs: AutoCompleteItem, rhs: AutoCompleteItem): Int {
        return lhs.slug.compareTo(rhs.slug, ignoreCase = true)
    }

    public interface ChatInputListener {
        /**
         * Callers that omit the argument pass 0.
         */
        fun applyTimelineFilter(endTimeMilliseconds: Long = 0L)

        fun onMessageSent(message: String)

        fun onInputCollapsed()

        fun onInputExpanded()
    }
}
