/*
 * Formats incident data for display and binds it into incident layouts, alongside time formatting,
 * user-name lookups, dialogs and small device and version helpers. The two binders,
 * bindIncidentView for cards and the detail screen and bindCompactIncidentView for list rows, read
 * an IncidentInfo. From its phase they derive a state color and label, then call getMonitorIcon,
 * getMonitorDisplayName, getServiceHostLabel, formatRelativeTime and setHtmlText. For people and
 * policies, the full binder builds TextView chips with createChipViews, while the compact binder
 * builds one text line with parseNameList and summarizeNames. Many choices read the app-wide
 * dark-theme flag on QuabeRoApplication. The three integration maps are keyed by lowercase monitor
 * type, and several formatters accept timestamps in either seconds or milliseconds.
 */
package app.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.text.Html
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.common.IncidentConstants.IncidentPhase
import app.common.TimelineRenderer.MonitorType
import app.dialogs.ThemedAlertBuilder
import app.settings.FilterPrefs
import com.google.android.flexbox.FlexboxLayout
import com.quabero.androidclient.IncidentDetailActivity
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoActivity
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.rest.IncidentInfo
import com.quabero.androidclient.networking.rest.json.calendar.User
import com.quabero.androidclient.networking.vomessage.PolicyPaged
import kotlinx.coroutines.Dispatchers
import org.apache.commons.lang3.StringEscapeUtils
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.text.WordUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object IncidentUiHelper {
    /**
     * Millisecond constants are Ints; the largest, MILLIS_PER_DAY, is 86,400,000 and fits.
     * formatTimeAgo and isWithinSeconds divide or multiply Long values by them, so the arithmetic
     * is done in Long.
     */
    private val MILLIS_PER_SECOND = 1000
    private val MILLIS_PER_MINUTE = 1000 * 60
    private val MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60
    private val MILLIS_PER_DAY = MILLIS_PER_HOUR * 24

    // -- Espresso test detection ---------

    private var espressoTestCache: Boolean? = null

    // Keys of the push registration in getPreferences: the id, the one it replaced, and the app
    // version that stored it.
    const val registrationIdKey = "registration_id"
    const val registrationIdOldKey = "registration_id_old"
    const val appVersionKey = "appVersion"

    /**
     * Picks one of four top-border drawables: muted or not first, then night or day.
     * bindIncidentView uses it only for cards, and the result may be null if the drawable can't be
     * loaded.
     */
    fun getTopBorder(isMuted: Boolean, isNightMode: Boolean): Drawable? {
        var border: Drawable? = null
        if (isMuted) {
            border = if (isNightMode) ContextCompat.getDrawable(QuabeRoApplication.appContext, R.drawable.top_border_muted_dark) else ContextCompat.getDrawable(QuabeRoApplication.appContext, R.drawable.top_border_muted)
        } else {
            border = if (isNightMode) ContextCompat.getDrawable(QuabeRoApplication.appContext, R.drawable.top_border_dark) else ContextCompat.getDrawable(QuabeRoApplication.appContext, R.drawable.top_border)
        }

        return border
    }

    /**
     * In day mode muted and unmuted cards get the same color, grayLighter5; only night mode tells
     * them apart (grayDark3 for muted, grayDark2 otherwise).
     */
    fun getAnnotationBarColor(isMuted: Boolean, isNightMode: Boolean): Int {
        var border: Int
        if (isMuted) {
            border = if (isNightMode) ContextCompat.getColor(QuabeRoApplication.appContext, R.color.grayDark3) else ContextCompat.getColor(QuabeRoApplication.appContext, R.color.grayLighter5)
        } else {
            border = if (isNightMode) ContextCompat.getColor(QuabeRoApplication.appContext, R.color.grayDark2) else ContextCompat.getColor(QuabeRoApplication.appContext, R.color.grayLighter5)
        }

        return border
    }

    /**
     * Builds the "service / host" label. With service "db", host "h1" and a monitor type equal to
     * the nagios or icinga enum name it gives "db / h1"; any other type gives "db". Without a
     * service it falls back to the host, and with neither it gives "". When both service and host
     * are non-empty, monitorType must not be null, because of the !! below.
     */
    fun getServiceHostLabel(service: String?, host: String?, monitorType: String?): String {
        var label = ""

        if (!TextUtils.isEmpty(service)) {
            if (TextUtils.isEmpty(host)) {
                label = service!!
            } else {
                // The lowercasing here is redundant with the ignoreCase comparisons that follow,
                // but both sides end up compared against the enum constant names.
                val mtoLoweCase = monitorType!!.toLowerCase(Locale.US)
                if (mtoLoweCase.equals(MonitorType.nagios.name, ignoreCase = true) || mtoLoweCase.equals(MonitorType.icinga.name, ignoreCase = true)) {
                    label = service + " / " + host
                } else {
                    label = service!!
                }
            }
        } else {
            if (host != null) {
                label = host
            }
        }
        return label
    }

    /**
     * Probes once for the test base class on the classpath and caches the answer in
     * espressoTestCache for the process lifetime. Two threads racing on the first call would each
     * probe and store the same value.
     */
    @JvmStatic
    fun isEspressoTestRunning(): Boolean {
        espressoTestCache?.let { return it }

        val result = try {
            Class.forName("com.quabero.androidclient.VoBaseEspressoTest")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
        espressoTestCache = result
        return result
    }

    /**
     * Renders HTML into a TextView with auto-linking and the given color. It keeps the current
     * left padding and zeroes the other three sides. When parsing throws IllegalArgumentException
     * the text is cleared; for other exceptions the previous text stays.
     */
    private fun setHtmlText(view: TextView, text: String?, color: Int) {
        // Links web addresses, e-mail addresses and map addresses
        view.autoLinkMask = 11
        // Read before setPadding so only the left inset survives the reset.
        val paddingLeft = view.paddingLeft
        view.setTextColor(color)
        view.setPadding(paddingLeft, 0, 0, 0)
        if (!TextUtils.isEmpty(text)) {
            try {
                view.text = Html.fromHtml(text)
            } catch (e: Exception) {
                if ((e as Any) is UnsatisfiedLinkError || e is IllegalArgumentException) {
                    view.text = ""
                }
            }
        } else {
            view.text = ""
        }
    }

    /**
     * Join up to two names; longer lists end with "+N more".
     */
    @JvmStatic
    private fun summarizeNames(list: List<String>): String? {
        // Returns null for an empty list and otherwise joins with ", ". For example, ["a"] gives
        // "a", ["a","b"] gives "a, b", and ["a","b","c","d"] keeps the first two and counts the
        // rest: "a, b +2 more".
        if (list.size <= 0) {
            return null
        }
        if (list.size >= 3) {
            val firstNames = ArrayList<String>()
            firstNames.add(list[0])
            firstNames.add(list[1])
            val remaining = list.size - 2
            return firstNames.joinToString() + " +" + remaining + " more"
        }
        return if (list.size > 0) list.joinToString() else null
    }

    /**
     * Looks the lowercased monitor key up in INTEGRATION_NAMES. An unknown key falls back to the
     * capitalized lowercase key, so "MyMon" becomes "Mymon"; an empty monitor gives "".
     */
    fun getMonitorDisplayName(monitor: String): String {
        var displayName: String? = null

        val monitorKey = monitor.toLowerCase(Locale.US)

        if (!TextUtils.isEmpty(monitor)) {
            displayName = INTEGRATION_NAMES[monitorKey]
        }

        if (displayName == null) {
            displayName = StringUtils.capitalize(StringUtils.defaultString(monitorKey))
        }

        return displayName
    }

    /**
     * Resolves the icon through getMonitorIconRes with its default isInSystemDarkMode of false, so
     * only the app's own dark-theme flag picks the icon set. An empty or unknown monitor returns
     * null, and the binders then hide the logo.
     */
    fun getMonitorIcon(monitor: String?): Drawable? {
        if (!TextUtils.isEmpty(monitor)) {
            val res = getMonitorIconRes(monitor)
            if (res != null) {
                return ContextCompat.getDrawable(QuabeRoApplication.appContext, res)
            }
        }
        return null
    }

    /**
     * Used to get either the dark or light integration icon depending on the theme.
     */
    fun getMonitorIconRes(monitor: String?, isInSystemDarkMode: Boolean = false): Int? {
        // The dark table is chosen when either the app theme or the caller's system flag is dark.
        // The lookup key is lowercased, and an unknown key returns null.
        if (monitor != null) {
            val integrationIcons = if (!QuabeRoApplication.getInstance().isDarkThemeActive && !isInSystemDarkMode) INTEGRATION_ICONS_LIGHT else INTEGRATION_ICONS_DARK
            val monitorKey = monitor.toLowerCase(Locale.US)
            return integrationIcons[monitorKey]
        }
        return null
    }

    /**
     * Splits a ';'-joined room id, removes the first entry equal to the current username and
     * returns the first remaining entry. For example, "u1;u2" with username u1 gives "u2". If the
     * username isn't in the list, the first entry is returned unchanged.
     */
    fun getRoomIdExcludingUser(roomId: String): String {
        val roomIdS = roomId.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val roomIdItems = List<String>(roomIdS.size, {roomIdS[it]}).toMutableList()
        roomIdItems.remove(FilterPrefs.username)
        return roomIdItems[0]
    }

    /**
     * Flatten a comma-separated name list, filtering out direct policy entries.
     */
    fun parseNameList(text: String): List<String> {
        val names = mutableListOf<String>()
        val tokens = text.split(",".toRegex()).dropLastWhile { it.isEmpty() }
        val filtered = tokens.filter { !it.contains(PolicyPaged.DIRECT_POLICY) }
        // One builder is reused for every token and is emptied at the top of each pass, so names
        // don't run together.
        val buf = StringBuilder()
        for (token in filtered) {
            val trimmed = token.trim { it <= ' ' }
            if (trimmed.isEmpty() || trimmed.equals(":", ignoreCase = true)) continue
            var prefix = trimmed[0].toString()
            val lastIndex = trimmed[trimmed.length - 1]
            var suffix = lastIndex.toString()
            buf.delete(0, buf.length)
            buf.append(trimmed)
            if (":".equals(prefix, ignoreCase = true)) {
                buf.setCharAt(0, Character.MIN_VALUE)
            } else if (":".equals(suffix, ignoreCase = true)) {
                buf.setCharAt(trimmed.length - 1, Character.MIN_VALUE)
            }
            names.add(buf.toString())
        }
        return names
    }

    /**
     * Create a list of TextView chips from a comma-separated name string.
     * Handles prefix/suffix colon stripping and direct policy filtering.
     */
    fun createChipViews(
        isPolicies: Boolean,
        isMultiAck: Boolean,
        isForCard: Boolean,
        text: String,
        context: Context,
        state: String
    ): MutableList<TextView> {
        // Turns a comma-separated string into chip TextViews, using the same filtering and colon
        // rules as parseNameList. On cards, a label chip is added first. The order of views
        // returned is the label chip, if any, then one chip per surviving token.
        val views = mutableListOf<TextView>()
        val resources = context.resources
        // Converts 8dp to pixels for the right margin; at density 2.0 this is 16px.
        val margin8Dp = Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics
            )
        )
        // A single LayoutParams instance is shared by every chip this call creates.
        val params = FlexboxLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(0, 0, margin8Dp, 0)

        val nameSplit = text.split(",".toRegex()).dropLastWhile { it.isEmpty() }
        val filtered = nameSplit.filter { !it.contains(PolicyPaged.DIRECT_POLICY) }
        // A reused buffer that holds the current token's text before it is given to each chip.
        val list = StringBuilder()

        // Label chip for card view entries
        if (filtered.isNotEmpty() && isForCard) {
            val signageChip = TextView(context).apply {
                this.layoutParams = params
                setPadding(8, 6, 8, 4)
                textSize = 13f
                // This text is replaced in every branch below.
                this.text = list
                setTypeface(ResourcesCompat.getFont(context, R.font.splunk_data_sans))
                height = Math.round(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 26f, resources.displayMetrics
                    )
                )
                isClickable = false
            }
            // Label precedence is policies, then multi-ack, then state. ACKED and RESOLVED are
            // matched ignoring case, so the "Acked" phase label passed by bindIncidentView
            // matches; any other state uses the paging title.
            if (isPolicies) {
                signageChip.text = WordUtils.capitalize(context.getString(R.string.policies))
                signageChip.setTextColor(ContextCompat.getColor(context, R.color.grayLighter))
            } else if (isMultiAck) {
                signageChip.text = "Acked by:"
                signageChip.setTextColor(ContextCompat.getColor(context, R.color.grayLighter))
            } else {
                val titleResId = when {
                    state.equals("ACKED", ignoreCase = true) -> R.string.acked_by_user_title
                    state.equals("RESOLVED", ignoreCase = true) -> R.string.resolved_by_user_title
                    else -> R.string.paging_user_title
                }
                signageChip.text = WordUtils.capitalize(context.getString(titleResId))
                signageChip.setTextColor(ContextCompat.getColor(context, R.color.grayLighter))
            }
            views.add(signageChip)
        }

        // Same token rules as parseNameList: skip blanks and ":", then blank out one colon at the
        // start or end.
        for (rawToken in filtered) {
            val trimmed = rawToken.trim { it <= ' ' }
            if (trimmed.isEmpty() || trimmed.equals(":", ignoreCase = true)) continue

            val prefix = trimmed[0].toString()
            val suffix = trimmed[trimmed.length - 1].toString()
            list.delete(0, list.length)
            list.append(trimmed)
            if (":".equals(prefix, ignoreCase = true)) {
                list.setCharAt(0, Character.MIN_VALUE)
            } else if (":".equals(suffix, ignoreCase = true)) {
                list.setCharAt(trimmed.length - 1, Character.MIN_VALUE)
            }

            // setPadding takes raw pixels, so detail chips get 25px horizontal padding and card
            // chips 8px whatever the screen density. The height alone is converted from 26dp.
            val chip = TextView(context).apply {
                this.layoutParams = params
                if (!isForCard) {
                    setPadding(25, 6, 25, 4)
                } else {
                    setPadding(8, 6, 8, 4)
                }
                textSize = 13f
                this.text = list
                setTypeface(ResourcesCompat.getFont(context, R.font.splunk_data_sans))
                height = Math.round(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 26f, resources.displayMetrics
                    )
                )
                maxLines = 1
                isClickable = false
            }

            // Only non-card chips get a shaped background, chosen by theme and by policy or user.
            // Card chips only get a text color: red for policies, teal for users.
            val isDark = QuabeRoApplication.getInstance().isDarkThemeActive
            if (!isForCard) {
                if (isPolicies) {
                    if (isDark) {
                        chip.setBackgroundResource(R.drawable.chip_policy_step_entry_policy_shape_dark)
                    } else {
                        chip.setBackgroundResource(R.drawable.chip_policy_step_entry_policy_shape)
                    }
                    chip.setTextColor(ContextCompat.getColor(context, R.color.redDark))
                } else {
                    if (isDark) {
                        chip.setBackgroundResource(R.drawable.chip_policy_step_entry_user_shape_dark)
                    } else {
                        chip.setBackgroundResource(R.drawable.chip_policy_step_entry_user_shape)
                    }
                    chip.setTextColor(ContextCompat.getColor(context, R.color.tealMain))
                }
            } else {
                if (isPolicies) {
                    chip.setTextColor(ContextCompat.getColor(context, R.color.redDark))
                } else {
                    chip.setTextColor(ContextCompat.getColor(context, R.color.tealMain))
                }
            }

            views.add(chip)
        }

        return views
    }

    /**
     * Bind an incident to a card or detail view and return its progress overlay.
     */
    fun bindIncidentView(
        incidentInfo: IncidentInfo,
        view: View,
        context: Context,
        isUpdating: Boolean,
        actionTimeStamp: Long,
        currentState: String?
    ): ProgressBar? {
        // Fills every sub-view of a card or detail layout from the incident and returns the
        // progress_overlay bar, which may be null, for the caller to drive. The description,
        // overlay, status icons, logo and image container are cast without a null check, so any
        // layout passed here must contain them. The presence of alerts_count_tv is what marks the
        // layout as a card.
        val descriptionView = view.findViewById<View>(R.id.incident_desc_name_tv) as TextView
        val annotationCountView: TextView? = view.findViewById(R.id.annotation_count_tv)
        val alertsCountView: TextView? = view.findViewById(R.id.alerts_count_tv)
        // Only the card layout has an alert count
        val isCard = alertsCountView != null

        // The plural test is "> 1", so 1 gives "1 Alert" and 3 gives "3 Alerts". Without the alert
        // count, this is the detail layout, and the description gets the same link mask
        // setHtmlText uses.
        alertsCountView?.let {
            val alertCount = incidentInfo.alertCount
            it.text = alertCount.toString() + (if (alertCount > 1) " Alerts" else " Alert")
        } ?: run {
            descriptionView.autoLinkMask = 11
        }

        // The container is hidden first so it only shows when this incident has at least one
        // annotation. Counts above 1 use the plural string.
        annotationCountView?.let {
            val annotationContainer = view.findViewById<View>(R.id.incident_annotation_container) as LinearLayout
            annotationContainer.visibility = View.GONE
            if (incidentInfo.annotationCount > 0) {
                annotationContainer.visibility = View.VISIBLE
                val annotationText = if (incidentInfo.annotationCount > 1) {
                    String.format(context.getString(R.string.annotation_count_plural), incidentInfo.annotationCount.toString())
                } else {
                    String.format(context.getString(R.string.annotation_count_one), incidentInfo.annotationCount.toString())
                }
                it.text = annotationText
            }
        }

        val incidentId = incidentInfo.incidentId.toString()
        val entityId = incidentInfo.entityId
        val ackedBy = incidentInfo.ackedBy
        val currentUser = FilterPrefs.username
        // A null snooze end becomes 0L, the epoch.
        val snoozedUntil = incidentInfo.snoozedUntil ?: 0L
        var snoozedLabel: String? = null
        if (incidentInfo.isSnoozed) {
            val snoozeContainer: LinearLayout? = view.findViewById(R.id.incident_snooze_container)
            val snoozeTimeView: TextView? = view.findViewById(R.id.snooze_time_tv)
            // A snooze ending today shows only the time ("h:mm a"); otherwise the month and day
            // are added. Without an explicit locale, SimpleDateFormat uses the device default.
            val pattern = if (isToday(snoozedUntil)) "h:mm a" else "MMMM dd, h:mm a"
            val snoozeTime = SimpleDateFormat(pattern).format(Date(snoozedUntil))
            snoozeContainer?.let {
                it.visibility = View.VISIBLE
                // Whenever a layout has the snooze container, it must also have snooze_time_tv,
                // because of the !!.
                snoozeTimeView!!.text = String.format(context.getString(R.string.snoozed_time_timeline), snoozeTime)
            }
            view.findViewById<TextView>(R.id.snooze_swipe_lbl)?.setText(R.string.modify_snooze)
            // The "snoozed until" suffix is built only for non-swipe layouts. It goes into the
            // title at the titleView step further down.
            snoozedLabel = if (view !is SwipeLayout) {
                String.format(context.getString(R.string.snoozed_until_time), snoozeTime)
            } else {
                null
            }
        } else {
            view.findViewById<LinearLayout>(R.id.incident_snooze_container)?.visibility = View.GONE
        }

        val contentWrapper: LinearLayout? = view.findViewById(R.id.content_wrapper)
        // The tags let click handlers read the incident id and snooze state back from the view
        // without holding the IncidentInfo.
        contentWrapper?.setTag(R.id.INCIDENT_NAME_TAG_KEY, incidentId)
        contentWrapper?.setTag(R.id.INCIDENT_SNOOZED_TAG_KEY, incidentInfo.isSnoozed)

        val snoozeButton: LinearLayout? = view.findViewById(R.id.snooze_btn)
        snoozeButton?.let {
            it.setTag(R.id.INCIDENT_NAME_TAG_KEY, incidentId)
            it.setTag(R.id.INCIDENT_SNOOZED_TAG_KEY, incidentInfo.isSnoozed)
            // The snooze button is hidden when the incident is snoozed and the acker is someone
            // other than the current user. The right-hand button strip is then fixed at 120dp; at
            // density 2.0 this gives (240 + 0.5) truncated to 240px. The height of -1 is
            // MATCH_PARENT.
            if (incidentInfo.isSnoozed && !currentUser.equals(ackedBy, ignoreCase = true)) {
                it.visibility = View.GONE
                val width = (120 * context.resources.displayMetrics.density + 0.5f).toInt()
                val params = FrameLayout.LayoutParams(width, -1)
                (view.findViewById<View>(R.id.bottom_wrapper_right) as LinearLayout).layoutParams = params
            }
        }

        val rerouteButton: LinearLayout? = view.findViewById(R.id.reroute_btn)
        rerouteButton?.setTag(R.id.INCIDENT_NAME_TAG_KEY, incidentId)
        rerouteButton?.setTag(R.id.INCIDENT_MUTED_TAG_KEY, incidentInfo.isMuted)

        val ackButton: LinearLayout? = view.findViewById(R.id.ack_btn)
        ackButton?.setTag(R.id.INCIDENT_NAME_TAG_KEY, incidentId)
        ackButton?.setTag(R.id.INCIDENT_ENTITY_ID_TAG_KEY, entityId)

        val ackRightButton: LinearLayout? = view.findViewById(R.id.ack_right_btn)
        ackRightButton?.setTag(R.id.INCIDENT_NAME_TAG_KEY, incidentId)
        ackRightButton?.setTag(R.id.INCIDENT_ENTITY_ID_TAG_KEY, entityId)

        val resolveButton: LinearLayout? = view.findViewById(R.id.resolve_btn)
        resolveButton?.setTag(R.id.INCIDENT_NAME_TAG_KEY, incidentId)
        resolveButton?.setTag(R.id.INCIDENT_ENTITY_ID_TAG_KEY, entityId)

        val resolveRightButton: LinearLayout? = view.findViewById(R.id.resolve_right_btn)
        resolveRightButton?.setTag(R.id.INCIDENT_NAME_TAG_KEY, incidentId)
        resolveRightButton?.setTag(R.id.INCIDENT_ENTITY_ID_TAG_KEY, entityId)

        // && binds tighter than ||, so the overlay stays hidden when offline, or when an action
        // time is set and lies more than 10 seconds in the past. For example, while updating and
        // online, an action 5s ago or no action time (0) shows the overlay, and an action 15s ago
        // hides it.
        val overlay = view.findViewById<View>(R.id.overlay) as RelativeLayout
        val progressBar: ProgressBar? = view.findViewById(R.id.progress_overlay)
        overlay.visibility = View.GONE
        if (isUpdating) {
            if (actionTimeStamp > 0L && isOlderThan(actionTimeStamp, -10) || !isNetworkConnected(context)) {
                overlay.visibility = View.GONE
            } else {
                overlay.visibility = View.VISIBLE
            }
        }

        // A caller-supplied currentState overrides the incident's own phase for coloring. The
        // order is: snoozed gives violet, a critical phase red, warning gold, a closed phase
        // green, and anything else also green.
        val incidentPhase = currentState ?: incidentInfo.incidentPhase
        val stateColor = if (incidentInfo.isSnoozed) {
            ContextCompat.getColor(context, R.color.violetDark)
        } else if (IncidentPhase.criticalPhases.contains(incidentPhase.toLowerCase(Locale.US))) {
            ContextCompat.getColor(context, R.color.redDark)
        } else if (IncidentPhase.warning.name == incidentPhase.toLowerCase(Locale.US)) {
            ContextCompat.getColor(context, R.color.accentGold)
        } else if (IncidentPhase.closedPhases.contains(incidentPhase.toLowerCase(Locale.US))) {
            ContextCompat.getColor(context, R.color.greenDark)
        } else {
            ContextCompat.getColor(context, R.color.greenDark)
        }

        // Muted incidents are drawn at half strength: 127 of 255 for image alpha, and 0.5 for view
        // alpha.
        val imageAlpha = if (incidentInfo.isMuted) 127 else 255
        val alpha = if (incidentInfo.isMuted) 0.5f else 1.0f

        view.findViewById<View>(R.id.threat_level_stripe)?.setBackgroundColor(stateColor)

        // Only the detail screen's action bar is recolored. There is one drawable per theme, per
        // snoozed/critical/warning/closed phase and per muted flag. For a phase outside those
        // groups the drawable is null and the action bar keeps its current background.
        if (context is IncidentDetailActivity && !isCard) {
            val actionBar: ActionBar? = context.supportActionBar
            val drawable: Drawable? = if (QuabeRoApplication.getInstance().isDarkThemeActive) {
                if (incidentInfo.isSnoozed) {
                    if (incidentInfo.isMuted) {
                        context.resources.getDrawable(R.drawable.incident_details_titlebar_snoozed_night_muted)
                    } else {
                        context.resources.getDrawable(R.drawable.incident_details_titlebar_snoozed_night)
                    }
                } else if (IncidentPhase.criticalPhases.contains(incidentPhase!!.toLowerCase(Locale.US))) {
                    if (incidentInfo.isMuted) {
                        context.resources.getDrawable(R.drawable.incident_details_titlebar_critical_night_muted)
                    } else {
                        context.resources.getDrawable(R.drawable.incident_details_titlebar_critical_night)
                    }
                } else if (IncidentPhase.warning.name == incidentPhase.toLowerCase(Locale.US)) {
                    if (incidentInfo.isMuted) {
                        context.resources.getDrawable(R.drawable.incident_details_titlebar_warning_night_muted)
                    } else {
                        context.resources.getDrawable(R.drawable.incident_details_titlebar_warning_night)
                    }
                } else if (IncidentPhase.closedPhases.contains(incidentPhase.toLowerCase(Locale.US))) {
                    if (incidentInfo.isMuted) {
                        context.resources.getDrawable(R.drawable.incident_details_titlebar_night_muted)
                    } else {
                        context.resources.getDrawable(R.drawable.incident_details_titlebar_night)
                    }
                } else {
                    null
                }
            } else if (incidentInfo.isSnoozed) {
                if (incidentInfo.isMuted) {
                    context.resources.getDrawable(R.drawable.incident_details_titlebar_snoozed_light_muted)
                } else {
                    context.resources.getDrawable(R.drawable.incident_details_titlebar_snoozed_light)
                }
            } else if (IncidentPhase.criticalPhases.contains(incidentPhase!!.toLowerCase(Locale.US))) {
                if (incidentInfo.isMuted) {
                    context.resources.getDrawable(R.drawable.incident_details_titlebar_critical_light_muted)
                } else {
                    context.resources.getDrawable(R.drawable.incident_details_titlebar_critical_light)
                }
            } else if (IncidentPhase.warning.name == incidentPhase.toLowerCase(Locale.US)) {
                if (incidentInfo.isMuted) {
                    context.resources.getDrawable(R.drawable.incident_details_titlebar_warning_light_muted)
                } else {
                    context.resources.getDrawable(R.drawable.incident_details_titlebar_warning_light)
                }
            } else if (IncidentPhase.closedPhases.contains(incidentPhase.toLowerCase(Locale.US))) {
                if (incidentInfo.isMuted) {
                    context.resources.getDrawable(R.drawable.incident_details_titlebar_resolved_light_muted)
                } else {
                    context.resources.getDrawable(R.drawable.incident_details_titlebar_resolved_light)
                }
            } else {
                null
            }
            if (drawable != null && actionBar != null) {
                actionBar.setBackgroundDrawable(drawable)
            }
        }

        // The title starts with "#" and the numeric id, for example "#42".
        val incidentTitle = "#$incidentId"
        val titleView = view.findViewById<View>(R.id.incident_title_tv) as? TextView
        var phase = incidentInfo.incidentPhase
        val resolvedIcon = view.findViewById<View>(R.id.integration_resolved_iv) as ImageView
        val ackedIcon = view.findViewById<View>(R.id.integration_acked_iv) as ImageView
        val snoozedIcon = view.findViewById<View>(R.id.integration_snoozed_iv) as ImageView
        val monitorType = incidentInfo.monitorType
        val monitorIcon = getMonitorIcon(monitorType)
        val logoView = view.findViewById<View>(R.id.integration_logo_iv) as ImageView
        val imageContainer = view.findViewById<View>(R.id.image_container) as FrameLayout
        monitorIcon?.let {
            imageContainer.visibility = View.VISIBLE
            logoView.visibility = View.VISIBLE
            logoView.setImageDrawable(it)
        } ?: run {
            logoView.visibility = View.GONE
            imageContainer.visibility = View.GONE
        }

        // The small status badge is set only when a monitor logo is shown. Snoozed beats resolved,
        // and resolved beats acked. If no logo is shown, the badges keep whatever visibility they
        // already had.
        if (logoView.visibility == View.VISIBLE) {
            if (incidentInfo.isSnoozed) {
                snoozedIcon.visibility = View.VISIBLE
                resolvedIcon.visibility = View.GONE
                ackedIcon.visibility = View.GONE
            } else if (IncidentPhase.resolved.name == phase.toLowerCase(Locale.US)) {
                resolvedIcon.visibility = View.VISIBLE
                snoozedIcon.visibility = View.GONE
                ackedIcon.visibility = View.GONE
            } else if (IncidentPhase.acked.name == phase.toLowerCase(Locale.US)) {
                ackedIcon.visibility = View.VISIBLE
                snoozedIcon.visibility = View.GONE
                resolvedIcon.visibility = View.GONE
            } else {
                snoozedIcon.visibility = View.GONE
                resolvedIcon.visibility = View.GONE
                ackedIcon.visibility = View.GONE
            }
        }

        // UNACKED is shown as TRIGGERED, and a snoozed incident shows the localized "snoozed"
        // string instead of its phase. These rewrites must come before isMultiAck and phaseLabel
        // are derived.
        if (phase.equals("UNACKED", ignoreCase = true)) {
            phase = "TRIGGERED"
        }
        if (incidentInfo.isSnoozed) {
            phase = context.getString(R.string.snoozed)
        }
        val isMultiAck = !IncidentPhase.closedPhases.contains(phase.toLowerCase(Locale.US)) && incidentInfo.isMultiResponder
        // Capitalizes only the first letter, so "TRIGGERED" becomes "Triggered" and "acked"
        // becomes "Acked". The phase must be non-empty for substring(0, 1).
        val phaseLabel = phase.substring(0, 1).toUpperCase(Locale.US) + phase.substring(1).toLowerCase(Locale.US)

        // Title precedence: the snooze suffix, then a multi-ack count such as "#42 Acked (1/3)"
        // when acks are expected, then the plain "#42 Triggered".
        titleView?.let {
            if (snoozedLabel != null) {
                setHtmlText(it, "$incidentTitle $snoozedLabel", stateColor)
            } else if (isMultiAck) {
                val acksExpected = incidentInfo.ackData.ACKS_EXPECTED
                if (acksExpected > 0) {
                    val acksReceived = incidentInfo.ackData.ACKS_RECEIVED
                    val ackCount = if (acksExpected == 0) "" else "($acksReceived/$acksExpected)"
                    setHtmlText(it, "$incidentTitle $phaseLabel $ackCount", stateColor)
                } else {
                    setHtmlText(it, "$incidentTitle $phaseLabel", stateColor)
                }
            } else {
                setHtmlText(it, "$incidentTitle $phaseLabel", stateColor)
            }
        }

        val firstAlertAt = incidentInfo.firstAlertAt
        val fuzzyTimeView = view.findViewById<View>(R.id.fuzzy_time_tv) as? TextView
        val fuzzyTime = formatRelativeTime(firstAlertAt)
        fuzzyTimeView?.let {
            setHtmlText(it, fuzzyTime, ContextCompat.getColor(context, R.color.grayMain))
        }

        val hostName = incidentInfo.hostName
        val serviceHost = getServiceHostLabel(incidentInfo.serviceName, hostName, monitorType)
        // The description reads, for example, "<b>Mymon: </b>db / h1". Without a monitor type, the
        // phase stands in as the bold prefix.
        val description = if (monitorType != null) {
            val monitorName = getMonitorDisplayName(monitorType)
            if (monitorName != null) "<b>$monitorName: </b>$serviceHost" else "<b>$monitorType: </b>$serviceHost"
        } else {
            "<b>$incidentPhase: </b>$serviceHost"
        }
        descriptionView.text = Html.fromHtml(description)

        val multiResponderInfo: TextView? = view.findViewById(R.id.multi_responder_info_lbl)
        val multiResponderChips: LinearLayout? = view.findViewById(R.id.multi_responder_chips_fl)
        val multiResponderLayout: LinearLayout? = view.findViewById(R.id.multi_responder_ll)
        // All multi-responder views are hidden first and reopened only for multi-ack incidents
        // that have ack users to show.
        multiResponderInfo?.visibility = View.GONE
        multiResponderLayout?.visibility = View.GONE
        multiResponderChips?.visibility = View.GONE
        if (isMultiAck) {
            // Passing isMultiAck true makes card chips carry the "Acked by:" label. The hint label
            // shows only while the phase label is "Triggered".
            val ackUsers = incidentInfo.ackData.ACK_USERS.joinToString()
            multiResponderChips?.removeAllViews()
            if (ackUsers == "") {
                multiResponderLayout?.visibility = View.GONE
            } else {
                val chips = createChipViews(false, true, isCard, ackUsers, context, phaseLabel)
                if (chips.isNotEmpty()) {
                    multiResponderLayout?.visibility = View.VISIBLE
                    multiResponderChips?.visibility = View.VISIBLE
                    for (chip in chips) {
                        multiResponderChips?.addView(chip)
                    }
                }
            }
            if (phaseLabel.equals("TRIGGERED", ignoreCase = true)) {
                multiResponderInfo?.visibility = View.VISIBLE
            } else {
                multiResponderInfo?.visibility = View.GONE
            }
        }

        // Chooses whose names fill the user chips. TRIGGERED uses the paging usernames joined with
        // ", ". RESOLVED uses the resolver, else the acker. Anything else, including a snoozed
        // label, uses the acker.
        val upperPhase = phaseLabel.toUpperCase()
        val users: String? = if (upperPhase == "TRIGGERED") {
            incidentInfo.paging?.joinToString { it.username } ?: ""
        } else if (upperPhase == "RESOLVED") {
            incidentInfo.resolvedBy ?: incidentInfo.ackedBy
        } else {
            incidentInfo.ackedBy
        }

        val policyChips = view.findViewById<View>(R.id.policy_chips_fl) as? LinearLayout
        val userChips = view.findViewById<View>(R.id.user_chips_fl) as? LinearLayout
        // Both chip rows are emptied before new chips are added, so binding the same view twice
        // doesn't duplicate chips.
        policyChips?.removeAllViews()
        userChips?.removeAllViews()
        if (isMultiAck) {
            userChips?.visibility = View.GONE
        } else {
            userChips?.visibility = View.VISIBLE
        }

        // Policy names are joined with ", " and re-split by createChipViews. The policies row is
        // visible only when at least one chip results.
        val policies = incidentInfo.policies.joinToString { it.POLICY.NAME }
        val policiesLayout: View? = view.findViewById(R.id.policies_ll)
        policiesLayout?.let {
            val chips = createChipViews(true, false, isCard, policies, context, phaseLabel)
            if (chips.isNotEmpty()) {
                for (chip in chips) {
                    it.visibility = View.VISIBLE
                    policyChips?.addView(chip)
                }
            } else {
                it.visibility = View.GONE
            }
        }

        // User chips are skipped when the phase label is "Acked" on a multi-responder incident;
        // otherwise any non-empty user string is chipped.
        if (!users.isNullOrEmpty() && (!phaseLabel.equals("Acked", ignoreCase = true) || !incidentInfo.isMultiResponder)) {
            val chips = createChipViews(false, false, isCard, users, context, phaseLabel)
            if (chips.isNotEmpty()) {
                for (chip in chips) {
                    userChips?.addView(chip)
                }
                userChips?.visibility = View.VISIBLE
                val usersLayout: View? = view.findViewById(R.id.users_ll)
                usersLayout?.visibility = View.VISIBLE
            }
        } else {
            (view.findViewById<View>(R.id.users_ll) as? LinearLayout)?.visibility = View.GONE
        }

        // Fading and theme backgrounds apply only to cards, using the alphas above and
        // getAnnotationBarColor/getTopBorder.
        if (isCard) {
            val isDarkTheme = QuabeRoApplication.getInstance().isDarkThemeActive
            titleView?.alpha = alpha
            descriptionView.alpha = alpha
            annotationCountView?.alpha = alpha
            alertsCountView?.alpha = alpha
            view.findViewById<TextView>(R.id.fuzzy_time_tv)?.alpha = alpha
            view.findViewById<View>(R.id.threat_level_stripe)?.alpha = alpha
            view.findViewById<ImageView>(R.id.alerts_count_iv)?.imageAlpha = imageAlpha
            view.findViewById<ImageView>(R.id.annotations_count_iv)?.imageAlpha = imageAlpha
            view.findViewById<FrameLayout>(R.id.image_container)?.alpha = alpha
            view.findViewById<LinearLayout>(R.id.annotation_bar)?.setBackgroundColor(getAnnotationBarColor(incidentInfo.isMuted, isDarkTheme))
            view.findViewById<LinearLayout>(R.id.inner_text_container_ll)?.background = getTopBorder(incidentInfo.isMuted, isDarkTheme)
        }

        // This runs last so that for muted incidents the muted banner wins over the responder,
        // policy and user rows, which were made visible above.
        if (incidentInfo.isMuted) {
            view.findViewById<RelativeLayout>(R.id.paging_muted_rv)?.visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.multi_responder_ll)?.visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.policies_ll)?.visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.users_ll)?.visibility = View.GONE
        } else {
            view.findViewById<RelativeLayout>(R.id.paging_muted_rv)?.visibility = View.GONE
        }
        return progressBar
    }

    /**
     * Bind an incident to a compact list row.
     */
    fun bindCompactIncidentView(
        incidentInfo: IncidentInfo,
        view: View,
        context: Context,
        isUpdating: Boolean,
        actionTimeStamp: Long,
        currentState: String?
    ) {
        // Binds the compact row. The id goes to incident_id_tv and the title shows only the phase
        // label. People and policies become one summary line in bottom_details_tv instead of
        // chips. The state color and status badge follow the same rules as bindIncidentView.
        val descriptionView = view.findViewById<View>(R.id.incident_desc_name_tv) as TextView
        val bottomDetailsView = view.findViewById<View>(R.id.bottom_details_tv) as TextView
        val incidentId = incidentInfo.incidentId.toString()
        val contentWrapper: LinearLayout? = view.findViewById(R.id.content_wrapper)
        contentWrapper?.setTag(R.id.INCIDENT_NAME_TAG_KEY, incidentId)
        contentWrapper?.setTag(R.id.INCIDENT_SNOOZED_TAG_KEY, incidentInfo.isSnoozed)

        val incidentPhase = currentState ?: incidentInfo.incidentPhase
        val stateColor = if (incidentInfo.isSnoozed) {
            ContextCompat.getColor(context, R.color.violetDark)
        } else if (IncidentPhase.criticalPhases.contains(incidentPhase.toLowerCase(Locale.US))) {
            ContextCompat.getColor(context, R.color.redDark)
        } else if (IncidentPhase.warning.name == incidentPhase.toLowerCase(Locale.US)) {
            ContextCompat.getColor(context, R.color.accentGold)
        } else if (IncidentPhase.closedPhases.contains(incidentPhase.toLowerCase(Locale.US))) {
            ContextCompat.getColor(context, R.color.greenDark)
        } else {
            ContextCompat.getColor(context, R.color.greenDark)
        }
        val alpha = if (incidentInfo.isMuted) 0.5f else 1.0f
        view.findViewById<View>(R.id.threat_level_stripe)?.setBackgroundColor(stateColor)

        val isDetailScreen = context is IncidentDetailActivity
        val incidentTitle = "#$incidentId"
        val titleView = view.findViewById<View>(R.id.incident_title_tv) as? TextView
        val incidentIdView = view.findViewById<View>(R.id.incident_id_tv) as? TextView
        // The id sits in its own view here, so the title below carries only the phase label and
        // ack count.
        incidentIdView?.text = incidentTitle

        var phase = incidentInfo.incidentPhase
        val resolvedIcon = view.findViewById<View>(R.id.integration_resolved_iv) as ImageView
        val ackedIcon = view.findViewById<View>(R.id.integration_acked_iv) as ImageView
        val snoozedIcon = view.findViewById<View>(R.id.integration_snoozed_iv) as ImageView
        val monitorType = incidentInfo.monitorType
        val monitorIcon = getMonitorIcon(monitorType)
        val logoView = view.findViewById<View>(R.id.integration_logo_iv) as ImageView
        val imageContainer = view.findViewById<View>(R.id.image_container) as FrameLayout
        monitorIcon?.let {
            imageContainer.visibility = View.VISIBLE
            logoView.visibility = View.VISIBLE
            logoView.setImageDrawable(it)
        } ?: run {
            logoView.visibility = View.GONE
            imageContainer.visibility = View.GONE
        }

        if (logoView.visibility == View.VISIBLE) {
            if (incidentInfo.isSnoozed) {
                snoozedIcon.visibility = View.VISIBLE
                resolvedIcon.visibility = View.GONE
                ackedIcon.visibility = View.GONE
            } else if (IncidentPhase.resolved.name == phase.toLowerCase(Locale.US)) {
                resolvedIcon.visibility = View.VISIBLE
                snoozedIcon.visibility = View.GONE
                ackedIcon.visibility = View.GONE
            } else if (IncidentPhase.acked.name == phase.toLowerCase(Locale.US)) {
                ackedIcon.visibility = View.VISIBLE
                snoozedIcon.visibility = View.GONE
                resolvedIcon.visibility = View.GONE
            } else {
                snoozedIcon.visibility = View.GONE
                resolvedIcon.visibility = View.GONE
                ackedIcon.visibility = View.GONE
            }
        }

        if (phase.equals("UNACKED", ignoreCase = true)) {
            phase = "TRIGGERED"
        }
        if (incidentInfo.isSnoozed) {
            phase = context.getString(R.string.snoozed)
        }
        val isMultiAck = !IncidentPhase.closedPhases.contains(phase.toLowerCase(Locale.US)) && incidentInfo.isMultiResponder
        val phaseLabel = phase.substring(0, 1).toUpperCase(Locale.US) + phase.substring(1).toLowerCase(Locale.US)

        var users: String? = ""
        // The multi-ack count suffix works as in bindIncidentView, for example "Acked (1/3)", but
        // without the "#id" prefix.
        titleView?.let {
            if (isMultiAck) {
                val acksExpected = incidentInfo.ackData.ACKS_EXPECTED
                if (acksExpected > 0) {
                    val acksReceived = incidentInfo.ackData.ACKS_RECEIVED
                    val ackCount = if (acksExpected == 0) "" else "($acksReceived/$acksExpected)"
                    setHtmlText(it, "$phaseLabel $ackCount", stateColor)
                } else {
                    setHtmlText(it, "$phaseLabel", stateColor)
                }
            } else {
                setHtmlText(it, "$phaseLabel", stateColor)
            }
        }

        val firstAlertAt = incidentInfo.firstAlertAt
        val fuzzyTimeView = view.findViewById<View>(R.id.fuzzy_time_tv) as? TextView
        val fuzzyTime = formatRelativeTime(firstAlertAt)
        fuzzyTimeView?.let {
            setHtmlText(it, fuzzyTime, ContextCompat.getColor(context, R.color.grayMain))
        }

        val hostName = incidentInfo.hostName
        val serviceHost = getServiceHostLabel(incidentInfo.serviceName, hostName, monitorType)
        incidentInfo.monitorName
        val description = if (monitorType != null) {
            val monitorName = getMonitorDisplayName(monitorType)
            if (monitorName != null) "<b>$monitorName: </b>$serviceHost" else "<b>$monitorType: </b>$serviceHost"
        } else {
            "<b>$incidentPhase: </b>$serviceHost"
        }
        descriptionView.text = Html.fromHtml(description)

        // Multi-ack users are added first, then the phase-based users under the same "Acked"
        // multi-responder rule as the chip version. All names pass through parseNameList, so blank
        // and ":" tokens are dropped.
        val userNames = ArrayList<String>()
        val policyNames = ArrayList<String>()
        if (isMultiAck) {
            val ackUsers = incidentInfo.ackData.ACK_USERS.joinToString()
            if (ackUsers != "") {
                userNames.addAll(parseNameList(ackUsers))
            }
        }

        val upperPhase = phaseLabel.toUpperCase()
        if (upperPhase == "TRIGGERED") {
            val paging = incidentInfo.paging
            if (paging != null) {
                users = paging.joinToString { it.username }
            }
        } else if (upperPhase == "RESOLVED") {
            users = incidentInfo.resolvedBy ?: incidentInfo.ackedBy
        } else {
            users = incidentInfo.ackedBy
        }
        policyNames.addAll(parseNameList(incidentInfo.policies.joinToString { it.POLICY.NAME }))
        if (!users.isNullOrEmpty() && (!phaseLabel.equals("Acked", ignoreCase = true) || !incidentInfo.isMultiResponder)) {
            userNames.addAll(parseNameList(users))
        }

        // Policies come before users when both exist, for example "P1, P2 +1 more  |  u1, u2".
        // Otherwise whichever summary exists is shown, or "" if neither does.
        val usersSummary = summarizeNames(userNames)
        val policiesSummary = summarizeNames(policyNames)
        if (usersSummary != null && policiesSummary != null) {
            bottomDetailsView.text = "$policiesSummary  |  $usersSummary"
        } else if (usersSummary != null) {
            bottomDetailsView.text = usersSummary
        } else {
            bottomDetailsView.text = policiesSummary ?: ""
        }

        // Unlike the card path, these fades apply to every compact row, so muted rows are always
        // dimmed.
        titleView?.alpha = alpha
        descriptionView.alpha = alpha
        view.findViewById<TextView>(R.id.fuzzy_time_tv)?.alpha = alpha
        view.findViewById<View>(R.id.threat_level_stripe)?.alpha = alpha
        view.findViewById<FrameLayout>(R.id.image_container)?.alpha = alpha
    }

    /**
     * Reads the default display's metrics, so the size is in pixels.
     */
    fun getScreenSize(context: Context): ScreenSizePx {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        return ScreenSizePx(width, height)
    }

    /**
     * A value below 1,000,000,000,000 is multiplied by 1000 to get milliseconds; larger values are
     * used as they are. For example, 5,000,000 becomes 5,000,000,000. The time then prints as
     * "h:mm a" for today, "Tomorrow h:mm a" for tomorrow, and "MMM dd h:mm a" otherwise, including
     * past days.
     */
    fun formatRelativeTime(time: Long): String {
        val milliseconds1 = time * (if (time < 1000000000000L) 1000 else 1)
        return if (DateUtils.isToday(milliseconds1)) formatDate(milliseconds1, "h:mm a")
        else if (isTomorrow(milliseconds1)) "Tomorrow " + formatDate(milliseconds1, "h:mm a")
        else formatDate(milliseconds1, "MMM dd h:mm a")
    }

    /**
     * Truncates the value to local midnight and compares it with the application's
     * startOfTomorrow. The Date equality holds only if that value is exactly the same midnight
     * instant.
     */
    fun isTomorrow(value: Long): Boolean {
        val cal = Calendar.getInstance()
        cal.time = Date(value)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return Date(cal.timeInMillis) == QuabeRoApplication.getInstance().startOfTomorrow
    }

    fun isToday(value: Long): Boolean {
        return DateUtils.isToday(value)
    }

    /**
     * Normalizes seconds to milliseconds like formatRelativeTime. A timestamp of 0 or below
     * returns null, and one in the future gives "0s ago". By age: 45s gives "45s ago", 90s "1m
     * ago", 49m59s "49m ago", 50–69 minutes "1h ago". From 70 minutes on it gives the clock time
     * if the timestamp is today, or "MMM dd h:mm a" if not.
     */
    fun formatTimeAgo(time: Long): String? {
        var timeStamp = time
        timeStamp = timeStamp * (if (timeStamp < 1000000000000L) 1000 else 1)
        val now = System.currentTimeMillis()
        if (timeStamp <= 0) {
            return null
        } else if (timeStamp > now) {
            return "0s ago"
        }
        val diff = now - timeStamp
        return if (diff < MILLIS_PER_MINUTE) {
            (diff / MILLIS_PER_SECOND).toString() + "s ago"
        } else if (diff < 2 * MILLIS_PER_MINUTE) {
            "1m ago"
        } else if (diff < 50 * MILLIS_PER_MINUTE) {
            (diff / MILLIS_PER_MINUTE).toString() + "m ago"
        } else if (diff < 70 * MILLIS_PER_MINUTE) {
            "1h ago"
        } else if (DateUtils.isToday(timeStamp)) {
            formatDate(timeStamp, "h:mm a")
        } else {
            formatDate(timeStamp, "MMM dd h:mm a")
        }
    }

    /**
     * Labels a millisecond time as "Today" or "Yesterday", or as "EEE MMM dd" for other days.
     * Yesterday is found by moving a copy of the current calendar back one day-of-year and
     * comparing with isSameDay.
     */
    @Suppress("DEPRECATION")
    fun formatDayLabel(timeInMilis: Long): String {
        val dayTxt: String

        val time = Calendar.getInstance()
        time.timeInMillis = timeInMilis
        val currentTime = Calendar.getInstance()

        dayTxt = if (IncidentUiHelper.isToday(timeInMilis)) {
            "Today"
        } else if (isSameDay(timeInMilis, currentTime.apply { add(Calendar.DAY_OF_YEAR, -1) }.timeInMillis)) {
            "Yesterday"
        } else {
            DateFormat.format("EEE MMM dd", time).toString()
        }

        return dayTxt
    }

    /**
     * True when there is an active network that is connected or connecting; no active network
     * gives false.
     */
    fun isNetworkConnected(mContext: Context): Boolean {
        val connectivityManager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    /**
     * If timestamp is older than diffInSecs seconds from now return true
     *
     * - Parameter timestamp: actual timestamp of the past
     * - Parameter diffInSecs: diff in secs between timestamp and 'now'
     *
     * - Returns: true if timestamp is older than diffInSecs from current timestamp
     *
     */
    fun isOlderThan(timestamp: Long, diffInSecs: Int): Boolean {
        // diffInSecs shifts "now" by that many seconds, so a negative value moves the cutoff into
        // the past. With -10 the result is true only for timestamps more than 10 seconds ago. A
        // timestamp equal to the cutoff gives false.
        val time = Calendar.getInstance()
        time.timeInMillis = timestamp
        val ts = Calendar.getInstance()
        ts.timeInMillis = System.currentTimeMillis()
        ts.add(Calendar.SECOND, diffInSecs)
        return time.compareTo(ts) < 0
    }

    /**
     * Runs the lookup through Coroutine.runAwait on Dispatchers.IO and returns its result. When
     * the stored last name is null, the userId passed in is returned instead.
     */
    fun resolveUserNameById(userId: String): String {
        var lastName = userId
        return Coroutine.runAwait(Dispatchers.IO) {
            getUserFromDatabase(userId).lastname?.let { lastName = it }
            lastName
        }
    }

    /**
     * Returns whatever getDisplayName(" ") yields for the looked-up user. If no row matches, that
     * is the freshly constructed User.
     */
    fun resolveUserNameByUsername(username: String): String {
        var displayName = username
        return Coroutine.runAwait(Dispatchers.IO) {
            displayName = getUserFromDatabase(username).getDisplayName(" ")
            displayName
        }
    }

    /**
     * Falls back to the userId when the first name is null. getUserFromDatabase maps a null
     * first_name column to "".
     */
    fun resolveFirstNameById(userId: String): String {
        var firstName = userId
        return Coroutine.runAwait(Dispatchers.IO) {
            getUserFromDatabase(userId).firstname?.let { firstName = it }
            firstName
        }
    }

    /**
     * Joins first and last name with one space, using whatever the lookup stored in each field.
     */
    fun resolveFullNameById(userId: String): String {
        var fullName = userId
        return Coroutine.runAwait(Dispatchers.IO) {
            val user = getUserFromDatabase(userId)
            fullName = user.firstname + " " + user.lastname
            fullName
        }
    }

    /**
     * Queries the users table for rows whose user_id equals the argument; the value is passed as a
     * bound selection argument, not spliced into the SQL. Only the first row is read, and a null
     * first_name becomes "". With no cursor or no row, the new User is returned with none of these
     * fields set. The cursor is closed on both paths.
     */
    fun getUserFromDatabase(username: String): User {
        val user: User = User()
        val selection = "user_id = ?"
        val cursor = QuabeRoApplication.appContext.getContentResolver().query(
                DataContract.UsersTable.CONTENT_URI,
                null,
                selection,
                arrayOf(username),
                null
        )

        if (cursor != null && cursor.moveToFirst()) {
            val firstname: String = cursor.getString(cursor.getColumnIndex("first_name")) ?: ""
            val lastname: String? = cursor.getString(cursor.getColumnIndex("last_name"))
            user.username = username
            user.firstname = firstname
            user.lastname = lastname
        }
        cursor?.close()

        return user;
    }

    /**
     * Check if the given time values are on the same day
     */
    fun isSameDay(time1: Long, time2: Long): Boolean {
        // Compares year and day-of-year in the default calendar and time zone.
        val cal1 = Calendar.getInstance()
        val cal2 = Calendar.getInstance()
        cal1.time = Date(time1)
        cal2.time = Date(time2)
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Shorten a string to maxLength by replacing its middle with "...".
     */
    fun ellipsizeMiddle(str: String?, maxLength: Int): String {
        // Keeps floor((maxLength - 3) / 2) characters from each end. With maxLength 9,
        // "abcdefghijkl" (12 chars) keeps 3 each side and gives "abc...jkl", exactly 9 chars. With
        // an even maxLength such as 10, the integer division also keeps 3, so the result is one
        // char short of the limit. Strings within the limit come back unchanged, and null or empty
        // gives "".
        var text = str
        if (!text.isNullOrEmpty()) {
            val keep = Math.floor(((maxLength - 3) / 2).toDouble()).toInt()
            if (text.length > maxLength) {
                text = text.substring(0, keep) + "..." + text.substring(text.length - keep, text.length)
            }
            return text
        }
        return ""
    }

    /**
     * Checks if the two times are within the given number of seconds of each other
     */
    fun isWithinSeconds(time1: Long, time2: Long, seconds: Long): Boolean {
        // Normalizes both values from seconds to milliseconds as formatRelativeTime does, then
        // compares the absolute gap with seconds × 1000. For example, 2,000,000,000 (seconds) and
        // 2,000,000,000,500 (ms) are 500ms apart, which is within a limit of 1 second.
        var time1 = time1
        var time2 = time2
        time1 = time1 * (if (time1 < 1000000000000L) 1000 else 1)
        time2 *= (if (time2 < 1000000000000L) 1000 else 1).toLong()
        val diffInMillis = Math.abs(time1 - time2)
        return diffInMillis <= seconds * MILLIS_PER_SECOND
    }

    /**
     * Format milliseconds to short date: "MMM. dd - h:mm a"
     */
    fun formatShortDate(time: Long): String {
        // Accepts seconds or milliseconds like the other formatters. The period after the month is
        // a literal character in the pattern.
        val timestamp1 = time * (if (time < 1000000000000L) 1000 else 1)
        return formatDate(timestamp1, "MMM. dd - h:mm a")
    }

    /** Opens the Google Play page for this app.  */
    fun openAppStorePage(activity: Activity) {
        // Tries the store app through the market: scheme first. If no activity handles it, the
        // store's https page opens in whatever handles web links.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.quabero.androidclient")))
        } catch (anfe: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.quabero.androidclient")))
        }
    }

    /**
     * Remove last of a string if it is a comma.
     *
     * @param str String to check.
     *
     * @return Returns the string with the last comma removed.
     */
    fun stripTrailingComma(str: String): String {
        // Trims whitespace first and then removes at most one trailing comma, so "a, b,, " becomes
        // "a, b,".
        var text = str.trim()
        if (text.length > 0) {
            if (text[text.length - 1] == ',') {
                text = text.substring(0, text.length - 1)
            }
        }
        return text
    }

    /**
     * Style search view to display multiline search text.
     *
     * @param searchView SearchView to style
     */
    fun styleSearchView(searchView: SearchView?) {
        // Styles the first AutoCompleteTextView inside the SearchView: a theme-dependent text
        // color, 16sp text size, the app font, zero padding and a theme-dependent underline
        // background. A null view, or one with no such child, is left untouched.
        if (searchView != null) {
            val context = QuabeRoApplication.appContext
            val autoCompleteTextView = findAutoCompleteTextView(searchView as ViewGroup?)
            if (autoCompleteTextView != null) {
                val isDarkTheme = QuabeRoApplication.getInstance().isDarkThemeActive
                autoCompleteTextView.setTextColor(ContextCompat.getColor(context, if (isDarkTheme) R.color.grayLighter3 else R.color.quabero_black))
                autoCompleteTextView.textSize = 16f
                autoCompleteTextView.typeface = ResourcesCompat.getFont(searchView.context, R.font.splunk_data_sans)
                autoCompleteTextView.setPadding(0, 0, 0, 0)
                autoCompleteTextView.setBackgroundResource(if (isDarkTheme) R.drawable.underline_shape_dark else R.drawable.underline_shape)
            }
        }
    }

    /**
     * Repeatedly decode a string until decoding no longer changes it.
     */
    fun decodeFully(s: String): String {
        // Applies HTML4 unescaping until a pass changes nothing. For example, "&amp;amp;lt;" goes
        // to "&amp;lt;", then "&lt;", then "<", and the next pass stops.
        var previous = s
        var decodedStr: String = StringEscapeUtils.unescapeHtml4(s)
        while (decodedStr != previous) {
            previous = decodedStr
            decodedStr = StringEscapeUtils.unescapeHtml4(decodedStr)
        }
        return decodedStr
    }

    /**
     * A missing package is rethrown unchecked as a RuntimeException.
     */
    fun getAppVersionCode(): Int {
        val context = QuabeRoApplication.appContext
        try {
            return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException("Could not get package name: $e")
        }
    }

    /**
     * Version name without its parenthesised part, followed by the version code.
     */
    fun getVersionNameWithCode(): String {
        // Cuts from the character before "(" to the end, then appends "." and the version code.
        // For example, name "1.2 (34)" with code 34 gives "1.2.34". The name needs a "(" with at
        // least one character before it for the range to be valid.
        val context = QuabeRoApplication.appContext
        try {
            val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName: String = packageInfo.versionName
            return versionName.removeRange(versionName.indexOf("(") - 1, packageInfo.versionName.length) + "." + packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException("Could not get package name: $e")
        }
    }

    /**
     * Format a date given in milliseconds to a specific format.
     *
     * @param milliSeconds  The time in milliseconds
     * @param dateFormat    The desired date format
     *
     * @return Returns A formatted date in string format.
     */
    fun formatDate(milliSeconds: Long, dateFormat: String): String {
        // Create a DateFormatter object for displaying date in specified format.
        val formatter = SimpleDateFormat(dateFormat, Locale.US)

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        val calendar = Calendar.getInstance()
        // Locale.US keeps month names and AM/PM in English on every device; the time zone is the
        // device default.
        calendar.timeInMillis = milliSeconds
        return formatter.format(calendar.time)
    }

    /**
     * Find an AutoCompleteTextView in a viewgroup.
     * @param parentView Root of tree to search
     *
     * @return Returns first found AutoCompleteTextView in viewgroup
     */
    fun findAutoCompleteTextView(parentView: ViewGroup?): AutoCompleteTextView? {
        // Searches depth-first in child order and returns the first match. It descends only into
        // children that are LinearLayouts; other container types are not searched.
        var parentLayout: LinearLayout?
        var autoComplete: AutoCompleteTextView?
        if (parentView != null) {
            for (i in 0 until parentView.childCount) {
                val view = parentView.getChildAt(i)
                parentLayout = view as? LinearLayout
                autoComplete = view as? AutoCompleteTextView
                if (autoComplete == null) {
                    autoComplete = findAutoCompleteTextView(parentLayout)
                }
                if (autoComplete != null) {
                    return autoComplete
                }
            }
        }
        return null
    }

    /**
     * Show message dialog with ok button
     *
     * @param activity  Activity to display the dialog from
     * @param title     Title to display in dialog
     * @param message   Message to display in dialog
     * @param okFun       Function to call when ok button is pressed
     */
    fun showOkDialog(activity: Activity, title: String, message: String, okFun: (() -> Unit)? = null): AlertDialog? {
        // Returns null without building anything when the activity is finishing. The single button
        // sits in the negative slot with the OK label and calls okFun if it was given. The dialog
        // is not cancelable, so that button is the only way to close it.
        val isDarkTheme = QuabeRoApplication.getInstance().isDarkThemeActive
        val themeId = if (isDarkTheme) R.style.MainDialogThemeDark else R.style.MainDialogTheme

        if (activity.isFinishing) {
            return null
        }

        val alertDialog =
            ThemedAlertBuilder(activity, themeId)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.dialog_positive_ok) { _, _ ->
                    okFun?.invoke() // null optional
                }
                .setCancelable(false)
                .create()
        alertDialog.show()
        return alertDialog
    }

    /**
     * Show premade ok/cancel confirm dialog
     *
     * @param activity  Activity to display dialog from
     * @param title     Title to display in dialog
     * @param message   Message to display in dialog
     * @param okFun       Function to call when ok button is pressed
     * @param cancelFun   Function to call when cancel button is pressed
     * @param cancelTextRes optional string res int for cancel button text
     * @param okTextRes optional string res int for ok button text
     */
    fun showConfirmDialog(
        activity: Activity,
        title: String,
        message: String,
        okFun: () -> Unit,
        cancelFun: () -> Unit,
        @StringRes cancelTextRes: Int = R.string.dialog_negative_cancel,
        @StringRes okTextRes: Int = R.string.dialog_positive_ok
    ) {
        // Builds the dialog with createConfirmDialog and shows it at once; the dialog itself isn't
        // returned.
        val alertDialog = createConfirmDialog(activity, title, message, okFun, cancelFun, cancelTextRes, okTextRes)
        alertDialog.show()
    }

    /** Creates an ok/cancel confirm dialog without showing it */
    fun createConfirmDialog(
        activity: Activity,
        title: String,
        message: String,
        okFun: () -> Unit,
        cancelFun: () -> Unit,
        @StringRes cancelTextRes: Int = R.string.dialog_negative_cancel,
        @StringRes okTextRes: Int = R.string.dialog_positive_ok
    ): AlertDialog {
        // Cancel goes to the negative button and OK to the positive button. The dialog is not
        // cancelable, so one of the two callbacks runs whenever the user closes it through a
        // button. The caller must call show().
        val isDarkTheme = QuabeRoApplication.getInstance().isDarkThemeActive
        val themeId = if (isDarkTheme) R.style.MainDialogThemeDark else R.style.MainDialogTheme
        val builder = ThemedAlertBuilder(activity, themeId).apply {
            setTitle(title)
                .setMessage(message)
                .setNegativeButton(cancelTextRes) { _, _ ->
                    cancelFun()
                }
                .setPositiveButton(okTextRes) { _, _ ->
                    okFun()
                }
                .setCancelable(false)
        }

        return builder.create()
    }

    /**
     * A fixed string, not read from the installed package; compare getVersionNameWithCode.
     */
    val buildVersion: String
        get() = "7.69 (1429)"

    /**
     * Appends three commas and "#" between the number and the code. Uri.encode percent-encodes
     * them (",," becomes "%2C%2C" and "#" becomes "%23"), so they survive inside the tel: URI.
     */
    fun buildDialUri(cc_number: String, cc_code: String): Uri {
        val phonenumber = Uri.encode(cc_number + ",,," + cc_code + "#")
        return Uri.parse(String.format("tel:%s", phonenumber))
    }

    /**
     * A private preferences file named after the QuabeRoActivity class's simple name; the
     * registration keys above are used with it.
     */
    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(QuabeRoActivity::class.java.simpleName, Context.MODE_PRIVATE)
    }

    /**
     * These hold the same strings as the const keys near the top of the object, so both sets
     * address the same preference entries.
     */
    val REGISTRATION_ID_KEY = "registration_id"
    val REGISTRATION_ID_OLD_KEY = "registration_id_old"
    val APP_VERSION_KEY = "appVersion"

    /**
     * Monitor types mapped to light-theme icons. Lookups lowercase the type first, so keys must be
     * lowercase. Several keys share one drawable.
     */
    private val INTEGRATION_ICONS_LIGHT = object : HashMap<String, Int>() {
        init {
            put("appdynamics", R.drawable.ic_integration_appdynamics)
            put("aws", R.drawable.ic_integration_aws)
            put("azure", R.drawable.ic_integration_azure)
            put("cloudwatch", R.drawable.ic_integration_aws)
            put("catchpoint", R.drawable.ic_integration_catchpoint)
            put("contrastsecurity", R.drawable.ic_integration_contrast_security)
            put("datadog", R.drawable.ic_integration_datadog)
            put("dynatrace", R.drawable.ic_integration_dynatrace)
            put("elasticsearch", R.drawable.ic_integration_elasticsearch)
            put("generic", R.drawable.ic_integration_generic)
            put("github", R.drawable.ic_integration_github)
            put("grafana", R.drawable.ic_integration_grafana)
            put("hipchat", R.drawable.ic_integration_hipchat)
            put("hostedgraphite", R.drawable.ic_integration_hostedgraphite)
            put("icinga", R.drawable.ic_integration_icinga)
            put("instana", R.drawable.ic_integration_instana)
            put("jenkins", R.drawable.ic_integration_jenkins)
            put("jirawebhook", R.drawable.ic_integration_jira)
            put("librato", R.drawable.ic_integration_librato)
            put("logentries", R.drawable.ic_integration_logentries)
            put("logicmonitor", R.drawable.ic_integration_logicmonitor)
            put("nagios", R.drawable.ic_integration_nagios)
            put("newrelic", R.drawable.ic_integration_newrelic)
            put("oci", R.drawable.ic_integration_oracle_cloud)
            put("phantom", R.drawable.ic_integration_phantom)
            put("pingdom", R.drawable.ic_integration_pingdom)
            put("prometheus", R.drawable.ic_integration_prometheus)
            put("prtg", R.drawable.ic_integration_prtg)
            put("rackspace", R.drawable.ic_integration_rackspace)
            put("runscope", R.drawable.ic_integration_runscope)
            put("salesforce", R.drawable.ic_integration_salesforce)
            put("sensu", R.drawable.ic_integration_sensu)
            put("servicenow2", R.drawable.ic_integration_servicenow2)
            put("signalfx", R.drawable.ic_integration_signalfx)
            put("slack2app", R.drawable.ic_integration_slack)
            put("slack", R.drawable.ic_integration_slack)
            put("solar_winds", R.drawable.ic_integration_solarwinds)
            put("splunk", R.drawable.ic_integration_splunk)
            put("stackdriver", R.drawable.ic_integration_stackdriver)
            put("statuspage", R.drawable.ic_integration_statuspage)
            put("sumologic", R.drawable.ic_integration_sumologic)
            put("sysdig", R.drawable.ic_integration_sysdig)
            put("zabbix", R.drawable.ic_integration_zabbix)
            put("zendesk", R.drawable.ic_integration_zendesk)
            put("zenoss", R.drawable.ic_integration_zenoss)
            put("splunk-itsi", R.drawable.ic_integration_splunk_itsi)
            put("splunk-sii", R.drawable.ic_integration_splunk_sii)
            put("splunk-es", R.drawable.ic_integration_splunk_es)
            put("puppet-enterprise", R.drawable.ic_integration_puppet_tasks)
            put("puppet-tasks", R.drawable.ic_integration_puppet_tasks)
        }
    }

    /**
     * The dark-theme counterpart with the same keys; some entries reuse the light drawable. A new
     * integration needs an entry here, in the light map and in INTEGRATION_NAMES, or it loses its
     * icon in one theme or falls back to a capitalized key as its name.
     */
    private val INTEGRATION_ICONS_DARK = object : HashMap<String, Int>() {
        init {
            put("appdynamics", R.drawable.ic_integration_app_dynamics_dark)
            put("aws", R.drawable.ic_integration_aws_cloudwatch_dark)
            put("azure", R.drawable.ic_integration_azure)
            put("cloudwatch", R.drawable.ic_integration_aws_cloudwatch_dark)
            put("catchpoint", R.drawable.ic_integration_catchpoint_dark)
            put("contrastsecurity", R.drawable.ic_integration_contrast_security_dark)
            put("datadog", R.drawable.ic_integration_datadog_dark)
            put("dynatrace", R.drawable.ic_integration_dynatrace)
            put("elasticsearch", R.drawable.ic_integration_elasticsearch)
            put("generic", R.drawable.ic_integration_generic_dark)
            put("github", R.drawable.ic_integration_github_dark)
            put("grafana", R.drawable.ic_integration_grafana)
            put("hipchat", R.drawable.ic_integration_hipchat)
            put("hostedgraphite", R.drawable.ic_integration_hostedgraphite)
            put("icinga", R.drawable.ic_integration_icinga_dark)
            put("instana", R.drawable.ic_integration_instana)
            put("jenkins", R.drawable.ic_integration_jenkins)
            put("jirawebhook", R.drawable.ic_integration_jira)
            put("librato", R.drawable.ic_integration_librato_dark)
            put("logentries", R.drawable.ic_integration_logentries_dark)
            put("logicmonitor", R.drawable.ic_integration_logicmonitor)
            put("nagios", R.drawable.ic_integration_nagios_dark)
            put("newrelic", R.drawable.ic_integration_new_relic_dark)
            put("oci", R.drawable.ic_integration_oracle_cloud)
            put("phantom", R.drawable.ic_integration_phantom_dark)
            put("pingdom", R.drawable.ic_integration_pingdom)
            put("prometheus", R.drawable.ic_integration_prometheus)
            put("prtg", R.drawable.ic_integration_prtg_dark)
            put("rackspace", R.drawable.ic_integration_rackspace_dark)
            put("runscope", R.drawable.ic_integration_runscope_dark)
            put("salesforce", R.drawable.ic_integration_salesforce)
            put("sensu", R.drawable.ic_integration_sensu_dark)
            put("servicenow2", R.drawable.ic_integration_servicenow2)
            put("signalfx", R.drawable.ic_integration_signalfx)
            put("slack2app", R.drawable.ic_integration_slack)
            put("slack", R.drawable.ic_integration_slack)
            put("solar_winds", R.drawable.ic_integration_solarwinds)
            put("splunk", R.drawable.ic_integration_splunk)
            put("stackdriver", R.drawable.ic_integration_stackdriver)
            put("statuspage", R.drawable.ic_integration_statuspage)
            put("sumologic", R.drawable.ic_integration_sumo_logic_dark)
            put("sysdig", R.drawable.ic_integration_sysdig)
            put("zabbix", R.drawable.ic_integration_zabbix_dark)
            put("zendesk", R.drawable.ic_integration_zendesk_dark)
            put("zenoss", R.drawable.ic_integration_zenoss_dark)
            put("splunk-itsi", R.drawable.ic_integration_splunk_itsi_dark)
            put("splunk-sii", R.drawable.ic_integration_splunk_sii_dark)
            put("splunk-es", R.drawable.ic_integration_splunk_es_dark)
            put("puppet-enterprise", R.drawable.ic_integration_puppet_tasks_dark)
            put("puppet-tasks", R.drawable.ic_integration_puppet_tasks_dark)
        }
    }

    /**
     * Display names for the same lowercase keys; getMonitorDisplayName falls back to the
     * capitalized key for any type not listed.
     */
    private val INTEGRATION_NAMES = object : HashMap<String, String>() {
        init {
            put("appdynamics", "AppDynamics")
            put("aws", "AWS")
            put("azure", "Azure")
            put("cloudwatch", "CloudWatch")
            put("catchpoint", "Catchpoint")
            put("contrastsecurity", "Contrast Security")
            put("datadog", "Datadog")
            put("dynatrace", "Dynatrace")
            put("elasticsearch", "Elasticsearch")
            put("generic", "Generic")
            put("github", "GitHub")
            put("grafana", "Grafana")
            put("hipchat", "HipChat")
            put("hostedgraphite", "Hosted Graphite")
            put("icinga", "Icinga")
            put("instana", "Instana")
            put("jenkins", "jenkins")
            put("jirawebhook", "Jira")
            put("librato", "Librato")
            put("logentries", "Logentries")
            put("logicmonitor", "LogicMonitor")
            put("nagios", "Nagios")
            put("newrelic", "New Relic")
            put("oci", "Oracle Cloud Infrastructure")
            put("phantom", "Phantom")
            put("pingdom", "Pingdom")
            put("prometheus", "Prometheus")
            put("prtg", "PRTG")
            put("rackspace", "Rackspace")
            put("runscope", "Runscope")
            put("salesforce", "Salesforce")
            put("sensu", "Sensu")
            put("servicenow2", "ServiceNow")
            put("signalfx", "SignalFx")
            put("slack2app", "Slack")
            put("slack", "Slack")
            put("solar_winds", "SolarWinds")
            put("splunk", "Splunk")
            put("stackdriver", "Stackdriver")
            put("statuspage", "StatusPage.io")
            put("sumologic", "Sumo Logic")
            put("sysdig", "Sysdig")
            put("zabbix", "Zabbix")
            put("zendesk", "Zendesk")
            put("zenoss", "Zenoss")
            put("splunk-es", "Splunk Enterprise Security")
            put("splunk-itsi", "Splunk ITSI")
            put("splunk-sii", "Splunk SII")
            put("puppet-enterprise", "Puppet Enterprise")
            put("puppet-tasks", "Puppet Tasks")
        }
    }

    /**
     * Get string resource without crashing when context is null.
     *
     * @param context
     * @param id
     *
     * @return String resource or defaultValue if context is null.
     */
    fun getStringOrDefault(context: Context?, @StringRes id: Int, defaultValue: String = ""): String {
        // A null context gives defaultValue, which is "" unless the caller passes one.
        var resString: String = defaultValue
        if (context != null) {
            val mString: String? = context.getString(id)
            if (mString != null) {
                resString = mString
            }
        }
        return resString
    }

    /**
     * Covers day-of-month values: 1, 21 and 31 give "st", 2 and 22 "nd", 3 and 23 "rd", and the
     * rest of 4..30 "th", including 11..13. Any number outside 1..31, such as 0 or 32, gives an
     * empty string.
     */
    fun getOrdinalSuffix(n: Int): String {
        return when (n) {
            1, 21, 31 -> "st"
            2, 22 -> "nd"
            3, 23 -> "rd"
            in 11..13 -> "th"
            in 4..9 -> "th"
            10, 20, 30 -> "th"
            in 14..19 -> "th"
            in 24..29 -> "th"
            else -> String()
        }
    }

    /*
     * isTabletScreen
     *
     * Determines if this device is using a screen large enough to be considered a tablet or phone.
     * Returns true for tablet, false for phone.
     */
    fun isTabletScreen(activity: Activity): Boolean {
        // Reads the screen_type string, whose value comes from the resource set Android selects
        // for the device configuration. It reports a tablet only when that string equals "tablet",
        // ignoring case.
        val phone = activity.resources.getString(R.string.screen_type)
        return "tablet".equals(phone, ignoreCase = true)
    }

    /**
     * Display size in pixels, as produced by getScreenSize.
     */
    data class ScreenSizePx(val width: Int, val height: Int)

}
