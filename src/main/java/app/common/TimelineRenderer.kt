/*
 * Fills reused list-row view holders for an incident timeline, with one bind function per message
 * type. Each bind function follows the same order: it sets the filtered-count and date header
 * block, builds an HTML string, appends the room-id debug fragment from buildRoomIdHtml, renders
 * it with Html.fromHtml, runs Linkify, and finally writes the relative time through
 * setTextOrEmpty. The chat binders pass image URLs to bindAttachment. That function relies on the
 * process-wide sizeCache: the first bind for a URL only starts a size request, and later binds
 * read the stored size to decide between a placeholder, Picasso with MaxWidthTransform, or the SVG
 * loader. Every binder sets visibility explicitly in both branches so a recycled holder does not
 * keep state from the previous message.
 */
package app.common

import adapters.AlertRenderer
import adapters.TimelineAdapter
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.text.Html
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.Patterns
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.cache.BitmapTransformation
import app.svg.ImageLoader
import app.imaging.ImageRequests
import app.incidents.ui.AlertViewHolder
import app.incidents.ui.ChatImageViewHolder
import app.incidents.ui.ChatTextViewHolder
import app.incidents.ui.CompactIncidentViewHolder
import app.incidents.ui.DetailedMessageViewHolder
import app.incidents.ui.ImageMessageViewHolder
import app.incidents.ui.IntegrationViewHolder
import app.incidents.ui.MediaViewHolder
import app.incidents.ui.TimelineViewHolder
import app.settings.FilterPrefs
import app.settings.ServerConfig
import com.squareup.picasso.Picasso
import com.quabero.androidclient.R
import com.quabero.androidclient.R.id as ViewIds
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.vomessage.Alert
import com.quabero.androidclient.networking.vomessage.Chat
import com.quabero.androidclient.networking.vomessage.ConfCall
import com.quabero.androidclient.networking.vomessage.DevEndpointMessage
import com.quabero.androidclient.networking.vomessage.Incident
import com.quabero.androidclient.networking.vomessage.OnCall
import com.quabero.androidclient.networking.vomessage.Page
import com.quabero.androidclient.networking.vomessage.Stakeholder
import com.quabero.androidclient.networking.vomessage.StatusPageMessage
import com.quabero.androidclient.networking.vomessage.Suspension
import com.quabero.androidclient.networking.vomessage.SystemMessage
import com.quabero.androidclient.networking.vomessage.TimelineMessage
import app.roster.UserPrefs
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Matcher
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

object TimelineRenderer {
    /**
     * Byte size per attachment URL. bindAttachment treats a present key as "size known", and hides
     * images whose stored size is zero or less, or 3 MiB or more. It is a ConcurrentHashMap
     * because it is shared by the whole object and may be written from a request callback while
     * binds read it.
     */
    internal val sizeCache = ConcurrentHashMap<String, Long>()

    /**
     * Constant names are compared case-insensitively against monitor display names in bindAlert,
     * bindDevEndpoint and bindIncident, using name rather than value. So for jira the name "jira"
     * is what matters here, not the stored "jirawebhook".
     */
    @Suppress("unused")
    enum class MonitorType(private val value: String) {
        api("api"),
        appdynamics("appdynamics"),
        aws("aws"),
        cloudwatch("cloudwatch"),
        catchpoint("catchpoint"),
        datadog("datadog"),
        dynatrace("dynatrace"),
        elasticsearch("elasticsearch"),
        generic("generic"),
        github("github"),
        grafana("grafana"),
        hipchat("hipchat"),
        hostedgraphite("hostedgraphite"),
        icinga("icinga"),
        jenkins("jenkins"),
        jira("jirawebhook"),
        librato("librato"),
        logentries("logentries"),
        logicmonitor("logicmonitor"),
        nagios("nagios"),
        newrelic("newrelic"),
        pingdom("pingdom"),
        prometheus("prometheus"),
        prtg("prtg"),
        rackspace("rackspace"),
        runscope("runscope"),
        salesforce("salesforce"),
        sensu("sensu"),
        signalfx("signalfx"),
        slack2app("slack2app"),
        slack("slack"),
        solar_winds("solar_winds"),
        splunk("splunk"),
        stackdriver("stackdriver"),
        statuspage("statuspage"),
        sumologic("sumologic"),
        sysdig("sysdig"),
        zabbix("zabbix"),
        zendesk("zendesk"),
        zenoss("zenoss")
    }

    /**
     * Lower-case phase vocabulary. bindIncident lowercases CURRENT_PHASE with Locale.US and looks
     * it up in the sets below or compares it with a constant's name. Every constant's name equals
     * its value, so either works.
     */
    enum class AlertState(private val value: String) {
        info("info"),
        warning("warning"),
        critical("critical"),
        unacked("unacked"),
        triggered("triggered"),
        acked("acked"),
        recovery("recovery"),
        resolved("resolved"),
        unknown("unknown"),
        up("up"),
        down("down"),
        ok("ok");

        companion object {
            /**
             * A lowercased phase in this set turns the incident stripe and title red. Example:
             * "UNACKED" becomes "unacked", which is listed here.
             */
            val problemStates: Set<String> = setOf(
                critical.value,
                triggered.value,
                unacked.value,
                acked.value,
                unknown.value,
                down.value
            )
            /**
             * Phases treated as finished: green colors in bindIncident, and the multi-responder
             * ack section is suppressed for them. The states info and warning are in neither this
             * set nor problemStates.
             */
            val healthyStates: Set<String> = setOf(
                recovery.value,
                resolved.value,
                up.value,
                ok.value
            )
            /**
             * Lists ten of the twelve values; triggered and ok are not included.
             */
            val allStates: Set<String> = setOf(
                info.value,
                warning.value,
                critical.value,
                unacked.value,
                acked.value,
                recovery.value,
                resolved.value,
                unknown.value,
                up.value,
                down.value
            )
        }
    }

    /**
     * Upper-case phase strings, the same case that bindIncident compares with literals such as
     * "UNACKED" and "RESOLVED".
     */
    enum class IncidentPhase(val value: String) {
        acked("ACKED"),
        unacked("UNACKED"),
        resolved("RESOLVED"),
        snoozed("SNOOZED")
    }

    /**
     * Scales down any bitmap wider than 295dp to exactly 295dp wide and keeps its aspect ratio;
     * narrower bitmaps pass through unchanged. Example at densityDpi 320 (density 2.0): an
     * 800x1200 px source is 400dp wide, so it becomes 590 px wide and 1200/800 × 590 = 885 px
     * tall.
     */
    class MaxWidthTransform : BitmapTransformation {
        override fun transform(source: Bitmap): Bitmap {
            var currentBitmap = source
            // The width is compared in dp, so the limit is the same physical width on every screen
            // density.
            if (pxToDp(source.width) > 295) {
                val aspectRatio = currentBitmap.height.toDouble() / currentBitmap.width.toDouble()
                val newWidth = dpToPx(295)
                val newHeight = (newWidth.toDouble() * aspectRatio).toInt()
                // Filtering is off, so scaling uses nearest-neighbour sampling.
                val resizedBitmap = Bitmap.createScaledBitmap(source, newWidth, newHeight, false)
                if (resizedBitmap != null) {
                    // The source is recycled only when a distinct bitmap came back, so the
                    // returned bitmap is never one that was just recycled. Once a resize happens,
                    // the caller must not touch source again.
                    if (resizedBitmap != currentBitmap) {
                        currentBitmap.recycle()
                    }
                    currentBitmap = resizedBitmap
                }
            }
            return currentBitmap
        }

        /**
         * The key embeds the pixel width of 295dp, for example "MaxWidthResizeTransformation590"
         * at density 2.0, so results produced at different densities get different keys.
         */
        override fun key(): String = "MaxWidthResizeTransformation${dpToPx(295)}"
    }

    /**
     * Click handler installed by bindChatWithMentions. It reads the user id that
     * bindChatWithMentions stored under the text_container_rl tag and hands it to the listener.
     * The cast fails if that tag is not a String. It then calls toggleSoftInput with SHOW_FORCED
     * (2) and HIDE_IMPLICIT_ONLY (1) so the keyboard comes up for replying.
     */
    private fun onRoomTagClick(listener: TimelineAdapter.TimelineListener, context: Context, v: View) {
        val selectedUser = v.getTag(ViewIds.text_container_rl) as String
        listener.onLinkClicked(selectedUser)
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(2, 1)
    }

    /**
     * Returns an HTML debug suffix, or "" when isRoomIdVisible is false, so callers can append the
     * result unconditionally. The room id is cut to 45 characters, with "..." added when it was
     * cut. Example: a 60-character id shows its first 45 characters followed by "...", then the
     * message's sequence number.
     */
    private fun buildRoomIdHtml(roomId: String, timelineMessage: TimelineMessage): String {
        return if (isRoomIdVisible()) {
            val shortRoomId = roomId.substring(0, min(roomId.length, 45))
            val suffix = if (roomId.length != shortRoomId.length) "..." else ""
            "<br/><small><b>ROOM_ID:</b>&nbsp;<font color='blue'>$shortRoomId$suffix&nbsp;&nbsp;<b>SEQ:</b>&nbsp;<font color='blue'>${timelineMessage.SEQUENCING.SEQUENCE}</font></small>"
        } else {
            ""
        }
    }

    /**
     * Shows a chat image attachment or a file placeholder. The placeholder gets a title from the
     * URL's file name and details from the extension and cached size. The real image loads only
     * after sizeCache holds an acceptable size, or at once for SVG files.
     */
    private fun bindAttachment(holder: MediaViewHolder, url: String?) {
        val context = QuabeRoApplication.Companion.appContext
        // A null URL becomes "", which takes the final else branch and hides the placeholder, so
        // the row shows no attachment.
        val safeUrl = url.orEmpty()
        // The image starts hidden on every bind; only the SVG branch shows it directly here, so a
        // recycled holder never flashes the previous row's picture.
        holder.contentImage.visibility = View.GONE
        if (!TextUtils.isEmpty(safeUrl)) {
            holder.placeholderLayout.visibility = View.VISIBLE
            holder.imageTitle.text = context.getString(R.string.image_file)
            holder.imageDetails.text = ""
            val path = Uri.parse(safeUrl).path.orEmpty()

            var filename = ""
            var imageFormat = ""
            val slashIndex = path.lastIndexOf("/")
            // A path ending in "/" or containing no slash leaves filename empty, and the title
            // stays the generic image-file string.
            if (slashIndex >= 0 && slashIndex + 1 < path.length) {
                filename = path.substring(slashIndex + 1)
            }

            if (filename.isNotEmpty()) {
                holder.imageTitle.text = filename
                val dotIndex = filename.lastIndexOf(".")
                // A dot that is the last character yields no extension. Example: "shot.PNG" gives
                // "PNG", which matches the png case case-insensitively and sets the format to
                // "PNG".
                if (dotIndex >= 0 && dotIndex + 1 < filename.length) {
                    val extension = filename.substring(dotIndex + 1)
                    val extensionLength = extension.length
                    // Extensions longer than four characters, or not listed below, leave
                    // imageFormat empty and imageDetails blank for now.
                    if (extensionLength in 1..4) {
                        when {
                            extension.equals("jpg", ignoreCase = true) ||
                                extension.equals("jpeg", ignoreCase = true) ||
                                extension.equals("jif", ignoreCase = true) ||
                                extension.equals("jfif", ignoreCase = true) -> {
                                imageFormat = "JPEG"
                                holder.imageDetails.text = imageFormat
                            }
                            extension.equals("jp2", ignoreCase = true) ||
                                extension.equals("jpx", ignoreCase = true) ||
                                extension.equals("j2k", ignoreCase = true) ||
                                extension.equals("j2c", ignoreCase = true) -> {
                                imageFormat = "JPEG 2000"
                                holder.imageDetails.text = imageFormat
                            }
                            extension.equals("tif", ignoreCase = true) ||
                                extension.equals("tiff", ignoreCase = true) -> {
                                imageFormat = "TIFF"
                                holder.imageDetails.text = imageFormat
                            }
                            extension.equals("gif", ignoreCase = true) -> {
                                imageFormat = "GIF"
                                holder.imageDetails.text = imageFormat
                            }
                            extension.equals("fpx", ignoreCase = true) -> {
                                imageFormat = "FPX"
                                holder.imageDetails.text = imageFormat
                            }
                            extension.equals("pcd", ignoreCase = true) -> {
                                imageFormat = "PCD"
                                holder.imageDetails.text = imageFormat
                            }
                            extension.equals("png", ignoreCase = true) -> {
                                imageFormat = "PNG"
                                holder.imageDetails.text = imageFormat
                            }
                            extension.equals("svg", ignoreCase = true) -> {
                                imageFormat = "SVG"
                                holder.imageDetails.text = imageFormat
                            }
                        }
                    }
                }
            }

            // The format gets a leading space so it can follow the size text directly, as in
            // "1.9mb PNG". It stays empty when the format is unknown.
            val formatLabel = if (imageFormat.isNotEmpty()) " $imageFormat" else ""

            // SVG attachments never look up or store a size; they go straight to the display
            // branch. Any other format with no cached size only starts the size request on this
            // bind.
            if (!sizeCache.containsKey(safeUrl) && !imageFormat.equals("svg", ignoreCase = true)) {
                // The size is not known yet; the callback stores it and loads the image
                ImageRequests.create(safeUrl).build().execute(ImageLoadCallback(safeUrl, holder, formatLabel, imageFormat))
            } else {
                var shouldDisplay = true
                if (!imageFormat.equals("svg", ignoreCase = true)) {
                    // Reaching this line means the key was present, because the SVG case is
                    // excluded by the enclosing if, so the lookup is non-null unless the entry is
                    // removed concurrently.
                    val cachedSize = sizeCache[safeUrl]!!
                    holder.imageDetails.text = formatByteSize(cachedSize) + formatLabel
                    // For non-SVG files, imageFormat can never equal "svg" here. So a size of zero
                    // or less, or of 3,145,728 bytes (3 × 1024 × 1024) or more, keeps only the
                    // placeholder with its size text. Example: 2,000,000 bytes shows "1.9mb" and
                    // loads the image.
                    shouldDisplay = when {
                        cachedSize <= 0L -> imageFormat.equals("svg", ignoreCase = true)
                        cachedSize < 3_145_728L -> true
                        else -> imageFormat.equals("svg", ignoreCase = true)
                    }
                }

                if (shouldDisplay) {
                    // SVG images are fixed at a 100x100 px layout and the placeholder is hidden
                    // before loading. The holder's context is cast to Activity and becomes null
                    // when it is not one.
                    if (imageFormat.equals("svg", ignoreCase = true)) {
                        holder.contentImage.visibility = View.VISIBLE
                        holder.placeholderLayout.visibility = View.GONE
                        holder.contentImage.layoutParams = holder.contentImage.layoutParams.apply {
                            height = 100
                            width = 100
                        }
                        val activity = holder.itemView.context as? Activity
                        ImageLoader.getInstance().with(activity).load(safeUrl, holder.contentImage, SvgImageCallback(holder))
                    } else {
                        // Raster images replace the placeholder area through Picasso. They show
                        // the loading drawable while fetching and are width-limited by
                        // MaxWidthTransform.
                        Picasso.get()
                            .load(safeUrl)
                            .placeholder(R.drawable.loading_time)
                            .transform(MaxWidthTransform())
                            .into(holder.contentImage, BitmapImageCallback(holder))
                    }
                }
            }
        } else {
            // With no URL, both the image and the placeholder are hidden.
            holder.placeholderLayout.visibility = View.GONE
        }
    }

    /**
     * Formats a byte count with base-1024 units. The exponent is floor(log1024(size)), which
     * indexes imageSizeUnits, so the table covers sizes up to the tb range. Example: 1536 gives
     * exponent 1 and "1.5kb"; 1023 gives exponent 0 and "1,023b". Grouping and decimal separators
     * follow the default locale.
     */
    internal fun formatByteSize(size: Long): String {
        // Zero and negative sizes return "0" before log10, which would otherwise be undefined for
        // them.
        if (size <= 0L) {
            return "0"
        }

        val imageSizeUnits = arrayOf("b", "kb", "mb", "gb", "tb")
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(size.toDouble() / 1024.0.pow(digitGroups.toDouble())) + imageSizeUnits[digitGroups]
    }

    /**
     * Replaces every URLSpan in the view's text with a NoUnderlineUrlSpan over the same range and
     * URL, then writes the copy back. It has to run after Linkify, because Linkify is what creates
     * these spans. Among the binders here, only bindChat calls it.
     */
    private fun linkifyUrlSpans(view: TextView) {
        val text = view.text
        val ssb = SpannableString(text)
        val urlSpans = ssb.getSpans(0, ssb.length, URLSpan::class.java)
        for (span in urlSpans) {
            val start = ssb.getSpanStart(span)
            val end = ssb.getSpanEnd(span)
            ssb.removeSpan(span)
            val url = span.url
            ssb.setSpan(NoUnderlineUrlSpan(url), start, end, 0)
        }
        view.text = ssb
    }

    /**
     * Binds an alert row: header block, monitor icon and title, monitor-specific extra fields,
     * annotation count, incident number, relative time, and finally hands the alert body to the
     * lazy renderer.
     */
    fun bindAlert(
        holder: AlertViewHolder,
        message: Alert,
        listViewLazyLoader: AlertRenderer,
        adapter: TimelineAdapter,
        showDateHeader: Boolean,
        skippedCount: Long
    ) {
        val context = QuabeRoApplication.Companion.appContext
        var skipped = skippedCount
        // Header rule shared by all binders: the container shows when either part is needed, and
        // each part is toggled on its own. Example: skipped 0 with a date header shows only the
        // date line.
        if (skipped > 0L || showDateHeader) {
            holder.headerContainer.visibility = View.VISIBLE
            if (skipped > 0L) {
                holder.skipHeaderContainer.visibility = View.VISIBLE
                holder.skippedCountText.text = String.format(context.getString(R.string.filtered_count), skipped)
            } else {
                holder.skipHeaderContainer.visibility = View.GONE
            }

            if (showDateHeader) {
                holder.dateHeaderContainer.visibility = View.VISIBLE
                holder.dateHeaderText.text = IncidentUiHelper.formatDayLabel(message.SEQUENCING.SERVICE_TIME)
            } else {
                holder.dateHeaderContainer.visibility = View.GONE
            }
        } else {
            holder.headerContainer.visibility = View.GONE
        }

        val helper = IncidentUiHelper
        var iconSet = false
        // The logo is hidden when IncidentUiHelper has no icon for the monitor type, so a reused
        // row never keeps another monitor's logo.
        val iconDrawable = helper.getMonitorIcon(message.MONITOR_TYPE)
        if (iconDrawable != null) {
            holder.integrationLogo.visibility = View.VISIBLE
            holder.integrationLogo.setImageDrawable(iconDrawable)
            iconSet = true
        }
        if (!iconSet) {
            holder.integrationLogo.visibility = View.GONE
        }

        val monitorName = helper.getMonitorDisplayName(message.MONITOR_TYPE)
        holder.alertTitle.text = monitorName

        // Decides the extra fields from the display name, not from MONITOR_TYPE. Nagios and Icinga
        // show host, state and output; CloudWatch shows namespace and region. Every other monitor
        // hides all three rows.
        if (monitorName.equals(MonitorType.nagios.name, ignoreCase = true) ||
            monitorName.equals(MonitorType.icinga.name, ignoreCase = true)
        ) {
            holder.extraMessageContainer1.visibility = View.VISIBLE
            holder.extraMessageContainer2.visibility = View.VISIBLE
            holder.extraMessageContainer3.visibility = View.VISIBLE
            holder.extraMessageLabel1.text = context.getString(R.string.lbl_host)
            holder.extraMessageText1.text = message.ALERT_HOST
            holder.extraMessageLabel2.text = context.getString(R.string.lbl_state)
            holder.extraMessageText2.text = message.ALERT_HOST_STATE
            holder.extraMessageLabel3.text = context.getString(R.string.lbl_output)
            holder.extraMessageText3.text = message.ALERT_HOST_OUTPUT
        } else if (monitorName.equals(MonitorType.cloudwatch.name, ignoreCase = true)) {
            holder.extraMessageContainer1.visibility = View.VISIBLE
            holder.extraMessageContainer2.visibility = View.VISIBLE
            holder.extraMessageContainer3.visibility = View.GONE
            holder.extraMessageLabel1.text = context.getString(R.string.lbl_ns)
            holder.extraMessageText1.text = message.ALERT_NAMESPACE
            holder.extraMessageLabel2.text = context.getString(R.string.lbl_region)
            holder.extraMessageText2.text = message.ALERT_REGION
        } else {
            holder.extraMessageContainer1.visibility = View.GONE
            holder.extraMessageContainer2.visibility = View.GONE
            holder.extraMessageContainer3.visibility = View.GONE
        }

        // One annotation uses the singular string. The slash separator is shown only when there is
        // an annotation count for it to follow.
        if (message.ANNOTATION_COUNT > 0) {
            val annotationCountText = if (message.ANNOTATION_COUNT == 1) {
                String.format(
                    context.getString(R.string.annotation_count_one),
                    message.ANNOTATION_COUNT.toString()
                )
            } else {
                String.format(
                    context.getString(R.string.annotation_count_plural),
                    message.ANNOTATION_COUNT.toString()
                )
            }
            holder.alertAnnotations.text = annotationCountText
            holder.alertAnnotations.visibility = View.VISIBLE
            holder.slash.visibility = View.VISIBLE
        } else {
            holder.alertAnnotations.visibility = View.GONE
            holder.slash.visibility = View.GONE
        }

        // When isRoomIdVisible is true, the debug section shows the sequence number plus the
        // room-id HTML fragment.
        if (isRoomIdVisible()) {
            holder.debugSection.visibility = View.VISIBLE
            val roomIdHtml = buildRoomIdHtml(message.ROOM_ID.orEmpty(), message)
            holder.debugText.text = Html.fromHtml("// SEQ: ${message.SEQUENCING.SEQUENCE} $roomIdHtml")
        }

        // The adapter itself receives the click. The alert's UUID and template payload ride along
        // as view tags, keyed by view ids, for whatever handles that click.
        holder.textContainer.setOnClickListener(adapter)
        holder.textContainer.setTag(ViewIds.alert_incident_number_tv, message.VO_UUID)
        holder.textContainer.setTag(ViewIds.anno_detail, message.ALERT_WITH_TEMPLATES)

        val incidentName = message.VO_INCIDENT_NAME
        // The literal string "null" counts as no incident name. The slash is hidden as well, so no
        // separator dangles.
        if (incidentName.isNullOrEmpty() || incidentName == "null") {
            holder.alertIncidentNumber.visibility = View.GONE
            holder.slash.visibility = View.GONE
        } else {
            holder.alertIncidentNumber.visibility = View.VISIBLE
            holder.alertIncidentNumber.text = context.getString(R.string.pound) + message.VO_INCIDENT_NAME
        }

        val serviceTime = message.SEQUENCING.SERVICE_TIME
        setTextOrEmpty(holder.fuzzyTime, helper.formatRelativeTime(serviceTime))

        // The lazy loader's key is the room id concatenated with the sequence number. The !! makes
        // binding throw when ALERT_WITH_TEMPLATES is null.
        listViewLazyLoader.show(
            QuabeRoApplication.Companion.appContext,
            holder,
            message.ROOM_ID + message.SEQUENCING.SEQUENCE,
            message.ALERT_WITH_TEMPLATES!!
        )
    }

    /**
     * Binds a chat bubble with an optional image. chat is the preceding message and is used only
     * to decide whether to suppress the timestamp. Alignment, colors and bubble drawables depend
     * on whether the sender matches the signed-in username, compared ignoring case.
     */
    fun bindChat(holder: ChatImageViewHolder, message: Chat, chat: Chat?) {
        var text = message.TEXT.orEmpty()
        val serviceTime = message.SEQUENCING.SERVICE_TIME
        val lastMessageServiceTime = chat?.SEQUENCING?.SERVICE_TIME ?: 0L
        val context = QuabeRoApplication.Companion.appContext
        val isOwnMessage = FilterPrefs.getUsername().equals(message.USER_ID, ignoreCase = true)

        // Own messages: a 300dp-wide, MATCH_PARENT-high sizer aligned right, a WRAP_CONTENT bubble
        // with a 10dp right margin, a 20dp nub aligned to the bubble's bottom, and white text. The
        // else branch mirrors this on the left with gray text and white bubbles.
        if (isOwnMessage) {
            var paramsRl = RelativeLayout.LayoutParams(dpToPx(300), -1).apply {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            holder.balloonSizer.layoutParams = paramsRl

            paramsRl = RelativeLayout.LayoutParams(-2, -2).apply {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                setMargins(0, 0, dpToPx(10), 0)
            }
            holder.chatBox.layoutParams = paramsRl

            paramsRl = RelativeLayout.LayoutParams(dpToPx(20), dpToPx(20)).apply {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.ALIGN_BOTTOM, ViewIds.chatbox_ll)
            }
            holder.balloonNubbie.layoutParams = paramsRl

            holder.chatBox.background = ContextCompat.getDrawable(context, R.drawable.chat_balloon_shape)
            holder.balloonNubbie.setImageResource(R.drawable.chat_balloon_nubbie_shape)
            holder.imageView.setImageResource(R.drawable.image_preview_me_32dp)
            holder.nameText.setTextColor(
                ResourcesCompat.getColor(context.resources, R.color.whiteMain, null)
            )
            holder.headerText.setTextColor(
                ResourcesCompat.getColor(context.resources, R.color.whiteMain, null)
            )
            holder.contentText.setTextColor(
                ResourcesCompat.getColor(context.resources, R.color.whiteMain, null)
            )
            val paramsLl = LinearLayout.LayoutParams(-2, -2).apply {
                setMargins(0, 12, 0, 0)
                gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            }
            holder.contentLayout.layoutParams = paramsLl
        } else {
            var paramsRl = RelativeLayout.LayoutParams(dpToPx(300), -1).apply {
                addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            holder.balloonSizer.layoutParams = paramsRl

            paramsRl = RelativeLayout.LayoutParams(-2, -2).apply {
                addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            holder.chatBox.layoutParams = paramsRl
            // This mutates the params object already assigned to chatBox, which gives the 10dp
            // left margin that mirrors the own-message branch.
            paramsRl.setMargins(dpToPx(10), 0, 0, 0)

            paramsRl = RelativeLayout.LayoutParams(dpToPx(20), dpToPx(20)).apply {
                addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                addRule(RelativeLayout.ALIGN_BOTTOM, ViewIds.chatbox_ll)
            }
            holder.balloonNubbie.layoutParams = paramsRl

            holder.chatBox.background = ContextCompat.getDrawable(context, R.drawable.chat_balloon_shape_white)
            holder.balloonNubbie.setImageResource(R.drawable.chat_balloon_nubbie_shape_white)
            holder.imageView.setImageResource(R.drawable.image_preview_32dp)
            holder.nameText.setTextColor(
                ResourcesCompat.getColor(context.resources, R.color.grayDark, null)
            )
            holder.headerText.setTextColor(
                ResourcesCompat.getColor(context.resources, R.color.grayDark, null)
            )
            holder.contentText.setTextColor(
                ResourcesCompat.getColor(context.resources, R.color.grayDark, null)
            )
            val paramsLl = LinearLayout.LayoutParams(-2, -2).apply {
                setMargins(0, 12, 0, 0)
                gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            }
            holder.contentLayout.layoutParams = paramsLl
        }

        // Each #incident match is wrapped in bold teal HTML. The matcher scans the original text
        // while the replacements build the new string, and replace changes every occurrence of the
        // matched text.
        if (text.contains("#incident")) {
            val matcher = MentionMatcher.incidentMentionPattern.matcher(text)
            while (matcher.find()) {
                val group = matcher.group()
                text = text.replace(group, "<b><font color=#0CB9A8>$group</font></b>")
            }
        }

        if (isOwnMessage) {
            holder.contentText.setLinkTextColor(Color.parseColor("#FFFFFFFF"))
        } else {
            holder.contentText.setLinkTextColor(Color.parseColor("#FF00BCE4"))
        }
        // Cleared first so that no stale spans from the recycled row survive before the new HTML
        // is set.
        holder.contentText.text = ""

        var imageUrl = ""
        // Html.fromHtml collapses raw newlines, so they are converted to <br /> before rendering.
        // The room-id suffix is appended after this conversion.
        text = text.replace("\n", "<br />")
        text += buildRoomIdHtml(message.ROOM_ID.orEmpty(), message)
        holder.contentText.text = Html.fromHtml(text)
        // Mask 0x9 is Linkify WEB_URLS | MAP_ADDRESSES. The second call adds mailto: links for
        // email addresses, subject to the mention filter.
        Linkify.addLinks(holder.contentText, 0x9)
        Linkify.addLinks(holder.contentText, Patterns.EMAIL_ADDRESS, "mailto:", MentionMatcher.mentionFilter, null)
        linkifyUrlSpans(holder.contentText)

        val imageFilename = message.IMAGE_URL
        if (!imageFilename.isNullOrEmpty()) {
            imageUrl = imageFilename
        }
        bindAttachment(holder, imageUrl)

        // Consecutive messages from the same user, compared ignoring case, are grouped when
        // IncidentUiHelper.isWithinSeconds accepts the two times with 180. Grouped messages hide
        // both time labels and show a spacer instead. A null chat, meaning no previous message,
        // always shows a time.
        if (chat != null && chat.USER_ID.equals(message.USER_ID, true) &&
            IncidentUiHelper.isWithinSeconds(serviceTime, lastMessageServiceTime, 180L)
        ) {
            holder.timeLeftText.visibility = View.GONE
            holder.fuzzyTime.visibility = View.GONE
            holder.noTimeSpacer.visibility = View.VISIBLE
        } else {
            // The time sits in fuzzyTime for own messages and in timeLeftText for others, matching
            // the bubble side. The unused label is hidden.
            if (isOwnMessage) {
                holder.timeLeftText.visibility = View.GONE
                holder.fuzzyTime.visibility = View.VISIBLE
                holder.fuzzyTime.text = IncidentUiHelper.formatTimeAgo(serviceTime)
            } else {
                holder.fuzzyTime.visibility = View.GONE
                holder.timeLeftText.visibility = View.VISIBLE
                holder.timeLeftText.text = IncidentUiHelper.formatTimeAgo(serviceTime)
            }
            holder.noTimeSpacer.visibility = View.GONE
        }
    }

    /**
     * Binds a chat row that highlights team mentions, user mentions and incident tags. When
     * anything was highlighted, tapping the row sends the sender's USER_ID to the listener through
     * onRoomTagClick.
     */
    fun bindChatWithMentions(
        holder: ChatTextViewHolder,
        message: Chat,
        listener: TimelineAdapter.TimelineListener,
        showDateHeader: Boolean,
        skippedCount: Long
    ) {
        // The container test uses != 0 while the skip line needs > 0. A negative count therefore
        // shows the container without the skip line.
        if (skippedCount != 0L || showDateHeader) {
            holder.headerContainer.visibility = View.VISIBLE
            if (skippedCount > 0L) {
                holder.skipHeaderContainer.visibility = View.VISIBLE
                holder.skippedCountText.text = String.format(
                    QuabeRoApplication.Companion.appContext.getString(R.string.filtered_count),
                    skippedCount
                )
            } else {
                holder.skipHeaderContainer.visibility = View.GONE
            }

            if (showDateHeader) {
                holder.dateHeaderContainer.visibility = View.VISIBLE
                holder.dateHeaderText.text = IncidentUiHelper.formatDayLabel(message.SEQUENCING.SERVICE_TIME)
            } else {
                holder.dateHeaderContainer.visibility = View.GONE
            }
        } else {
            holder.headerContainer.visibility = View.GONE
        }

        val context = QuabeRoApplication.Companion.appContext
        val username = message.USER_ID
        var text = message.TEXT.orEmpty()
        val timestamp = message.SEQUENCING.SERVICE_TIME
        var matcher: Matcher
        var mentionsCurrentUser: Boolean
        var usernameMatch: String?
        var groupName: String

        // Text without "@@" skips the team pass entirely, and both flags start out cleared.
        if (!text.contains("@@")) {
            usernameMatch = ""
            mentionsCurrentUser = false
        } else {
            // Only team mentions naming a known team are highlighted
            val teamNames = UserPrefs.getUsers()
            matcher = MentionMatcher.teamMentionPattern.matcher(text)
            usernameMatch = ""
            mentionsCurrentUser = false
            // usernameMatch is set to the sender on any "@@" match. Only a match whose name
            // without "@@" is in UserPrefs.getUsers() is highlighted and sets mentionsCurrentUser.
            while (matcher.find()) {
                groupName = matcher.group()
                usernameMatch = message.USER_ID
                val selectedGroup = groupName.replace("@@", "")
                if (teamNames.contains(selectedGroup)) {
                    text = text.replace(groupName, "<b><font color=#0CB9A8>$groupName</font></b>")
                    mentionsCurrentUser = true
                }
            }
        }

        // Every usernamePattern match is highlighted and sets the flag without any lookup. This
        // pass runs on text that may already carry the team-mention markup.
        if (text.contains("@")) {
            matcher = MentionMatcher.usernamePattern.matcher(text)
            while (matcher.find()) {
                groupName = matcher.group()
                usernameMatch = message.USER_ID
                text = text.replace(groupName, "<b><font color=#0CB9A8>$groupName</font></b>")
                mentionsCurrentUser = true
            }
        }

        if (text.contains("#incident")) {
            matcher = MentionMatcher.incidentMentionPattern.matcher(text)
            while (matcher.find()) {
                val group = matcher.group()
                text = text.replace(group, "<b><font color=#0CB9A8>$group</font></b>")
            }
        }

        // The tag and the listener are set together. The else branch removes the listener so a
        // recycled row cannot forward a stale user id.
        if (mentionsCurrentUser) {
            holder.textContainer.setTag(ViewIds.text_container_rl, usernameMatch)
            holder.textContainer.setOnClickListener { view ->
                onRoomTagClick(listener, context, view)
            }
        } else {
            holder.textContainer.setOnClickListener(null)
        }

        holder.messageText.text = ""
        text = text.replace("\n", "<br />")
        text += buildRoomIdHtml(message.ROOM_ID.orEmpty(), message)
        holder.messageText.text = Html.fromHtml(text)
        Linkify.addLinks(holder.messageText, 0x9)
        Linkify.addLinks(holder.messageText, Patterns.EMAIL_ADDRESS, "mailto:", MentionMatcher.mentionFilter, null)
        holder.usernameText.text = "@$username"

        // Robot messages always get the app icon. Other messages get an icon only when
        // CHAT_SOURCE_SERVICE is non-empty and IncidentUiHelper knows it; otherwise the logo is
        // hidden.
        if (message.IS_ROBOT) {
            holder.integrationLogo.visibility = View.VISIBLE
            holder.integrationLogo.setImageDrawable(
                ContextCompat.getDrawable(context, R.mipmap.ic_stat_quabero_prod)
            )
        } else {
            val sourceService = message.CHAT_SOURCE_SERVICE
            if (sourceService != null && !sourceService.equals("", true)) {
                val sourceIcon = IncidentUiHelper.getMonitorIcon(sourceService)
                message.CHAT_SOURCE_USER
                if (sourceIcon != null) {
                    holder.integrationLogo.visibility = View.VISIBLE
                    holder.integrationLogo.setImageDrawable(sourceIcon)
                } else {
                    holder.integrationLogo.visibility = View.GONE
                }
            } else {
                holder.integrationLogo.visibility = View.GONE
            }
        }

        val imageFilename = message.IMAGE_URL
        var imageUrl = ""
        if (!imageFilename.isNullOrEmpty()) {
            imageUrl = imageFilename
        }
        // Both chat holder types go through bindAttachment, so they share the same placeholder,
        // size-cache and loading rules.
        bindAttachment(holder, imageUrl)
        setTextOrEmpty(holder.fuzzyTime, IncidentUiHelper.formatRelativeTime(timestamp))
    }

    /**
     * Binds a conference-call event as one HTML line: a bold label, then text chosen by STATE,
     * compared ignoring case. A null STATE shows only the quoted name. Example: STATE "ended" and
     * NAME "Bridge" give the label followed by "Bridge" ended.
     */
    fun bindConfCall(holder: TimelineViewHolder, message: ConfCall, showDateHeader: Boolean, skippedCount: Long) {
        val context = QuabeRoApplication.Companion.appContext
        if (skippedCount <= 0L && !showDateHeader) {
            holder.headerContainer.visibility = View.GONE
        } else {
            holder.headerContainer.visibility = View.VISIBLE
            if (skippedCount > 0L) {
                holder.skipHeaderContainer.visibility = View.VISIBLE
                holder.skippedCountText.text = String.format(context.getString(R.string.filtered_count), skippedCount)
            } else {
                holder.skipHeaderContainer.visibility = View.GONE
            }

            if (showDateHeader) {
                holder.dateHeaderContainer.visibility = View.VISIBLE
                holder.dateHeaderText.text = IncidentUiHelper.formatDayLabel(message.SEQUENCING.SERVICE_TIME)
            } else {
                holder.dateHeaderContainer.visibility = View.GONE
            }
        }

        holder.messageText.text = ""
        var html = "<b>${context.getString(R.string.lbl_control_call)}</b>"
        if (message.STATE != null) {
            // An unrecognised non-null STATE adds nothing after the label.
            when {
                message.STATE.equals("INITIALIZED", ignoreCase = true) -> {
                    html += "\"${message.NAME}\" " + String.format(context.getString(R.string.started_by), "<font color=#0CB9A8>@" + message.INITIATOR + "</font>")
                }
                message.STATE.equals("FAILED", ignoreCase = true) -> {
                    html += context.getString(R.string.control_call_failed_to_initialize_msg)
                }
                message.STATE.equals("STARTED", ignoreCase = true) -> {
                    // STARTED uses the join/leave summary when present. Otherwise a fixed "no
                    // participants have yet joined" sentence is used.
                    html += if (message.PARTICIPANT_JOINLEAVE_SUMMARY != null) {
                        "${message.PARTICIPANT_JOINLEAVE_SUMMARY} \"${message.NAME}\" "
                    } else {
                        " \"${message.NAME}\" has started, but no participants have yet joined"
                    }
                }
                message.STATE.equals("ENDED", ignoreCase = true) -> {
                    html += "\"${message.NAME}\" ended"
                }
            }
        } else {
            html += "\"${message.NAME}\""
        }

        html += buildRoomIdHtml(message.ROOM_ID.orEmpty(), message)
        holder.messageText.text = Html.fromHtml(html)
        // Mask 0xD is Linkify WEB_URLS | PHONE_NUMBERS | MAP_ADDRESSES, so call text also gets
        // phone links.
        Linkify.addLinks(holder.messageText, 0xD)
        Linkify.addLinks(holder.messageText, Patterns.EMAIL_ADDRESS, "mailto:", MentionMatcher.mentionFilter, null)
        val timestamp = message.SEQUENCING.SERVICE_TIME
        setTextOrEmpty(holder.fuzzyTimeText, IncidentUiHelper.formatRelativeTime(timestamp))
    }

    /**
     * Binds a development-integration event: provider icon and title, an HTML line with a link, a
     * "more info" link, and the long message.
     */
    fun bindDevEndpoint(holder: IntegrationViewHolder, message: DevEndpointMessage, showDateHeader: Boolean, skippedCount: Long) {
        val context = QuabeRoApplication.Companion.appContext
        if (skippedCount <= 0L && !showDateHeader) {
            holder.headerContainer.visibility = View.GONE
        } else {
            holder.headerContainer.visibility = View.VISIBLE
            if (skippedCount > 0L) {
                holder.skipHeaderContainer.visibility = View.VISIBLE
                holder.skippedCountText.text = String.format(context.getString(R.string.filtered_count), skippedCount)
            } else {
                holder.skipHeaderContainer.visibility = View.GONE
            }

            if (showDateHeader) {
                holder.dateHeaderContainer.visibility = View.VISIBLE
                holder.dateHeaderText.text = IncidentUiHelper.formatDayLabel(message.SEQUENCING.SERVICE_TIME)
            } else {
                holder.dateHeaderContainer.visibility = View.GONE
            }
        }

        val helper = IncidentUiHelper
        val iconDrawable = helper.getMonitorIcon(message.DEV_PROVIDER)
        // The container's visibility set here is what the next block tests, so the following
        // adjustments run only when an icon was found.
        if (iconDrawable != null) {
            holder.integrationLogoContainer.visibility = View.VISIBLE
            holder.integrationLogo.setImageDrawable(iconDrawable)
        } else {
            holder.integrationLogoContainer.visibility = View.GONE
        }

        if (holder.integrationLogoContainer.visibility == View.VISIBLE) {
            if (message.DEV_EVENT_TYPE.equals("pullrequest", ignoreCase = true)) {
                holder.integrationLogoFrame.visibility = View.GONE
                holder.integrationLogoView.visibility = View.GONE
                holder.integrationFailedIcon.visibility = View.GONE
            } else if (message.DEV_EVENT_TYPE.equals("failed", ignoreCase = true)) {
                holder.integrationFailedIcon.visibility = View.GONE
                holder.integrationLogoView.visibility = View.GONE
                holder.integrationLogoFrame.visibility = View.GONE
            } else if (message.DEV_EVENT_TYPE.equals("merged", ignoreCase = true) ||
                message.DEV_EVENT_TYPE.equals("finalized", ignoreCase = true)
            ) {
                holder.integrationLogoView.visibility = View.GONE
                holder.integrationLogoFrame.visibility = View.GONE
                holder.integrationFailedIcon.visibility = View.GONE
            } else {
                holder.integrationLogoView.visibility = View.GONE
                holder.integrationLogoFrame.visibility = View.GONE
                holder.integrationFailedIcon.visibility = View.GONE
            }

            // The logo inside the container is forced visible in case a previous bind hid it.
            if (holder.integrationLogo.visibility == View.GONE) {
                holder.integrationLogo.visibility = View.VISIBLE
            }
        }

        val monitorName = helper.getMonitorDisplayName(message.DEV_PROVIDER)
        holder.titleText.text = monitorName

        val serviceTime = message.SEQUENCING.SERVICE_TIME
        setTextOrEmpty(holder.fuzzyTime, helper.formatRelativeTime(serviceTime))

        // Each value goes through htmlText, so markup in event fields shows as text; a null field
        // appears as "null". Example: type "merged", start "PR", link text "#12", end "into main"
        // give "merged: PR <a>#12</a>  into main".
        val devUrl = "<a href=\"${htmlText(message.DEV_URL)}\">${htmlText(message.DEV_LINK_TEXT)}</a> "
        val messageStart = if (message.DEV_MESSAGE_START != null) "${htmlText(message.DEV_MESSAGE_START)} " else ""
        val messageEnd = if (message.DEV_MESSAGE_END != null) " ${htmlText(message.DEV_MESSAGE_END)}" else ""
        val messageText = "${htmlText(message.DEV_EVENT_TYPE)}: $messageStart$devUrl$messageEnd"
        // LinkMovementMethod makes the anchor in the message tappable. Linkify is not run here, so
        // only this explicit link is active.
        holder.messageText.movementMethod = LinkMovementMethod.getInstance()
        holder.messageText.text = Html.fromHtml(messageText)

        val moreInfoUrl = "<a href=\"${htmlText(message.DEV_URL)}\">more info</a> "
        holder.moreInfoButton.text = Html.fromHtml(moreInfoUrl)

        holder.prText.text = message.DEV_LONG_MESSAGE
        // The long message is hidden for Jenkins providers and shown for every other provider.
        if (message.DEV_PROVIDER.equals(MonitorType.jenkins.name, ignoreCase = true)) {
            holder.prText.visibility = View.GONE
        } else {
            holder.prText.visibility = View.VISIBLE
        }
    }

    /**
     * Binds a compact incident card. It sets counts, snooze time, a phase color, a status icon,
     * paging chips (policy/team, users and multi-responder acks), a title with the phase and ack
     * ratio, muting, and a monitor line. Later steps overwrite earlier visibility, so the order
     * below matters.
     */
    fun bindIncident(holder: CompactIncidentViewHolder, message: Incident, adapter: TimelineAdapter, showDateHeader: Boolean, skippedCount: Long) {
        if (skippedCount <= 0L && !showDateHeader) {
            holder.headerContainer.visibility = View.GONE
        } else {
            holder.headerContainer.visibility = View.VISIBLE
            if (skippedCount > 0L) {
                holder.skipHeaderContainer.visibility = View.VISIBLE
                holder.skippedCountText.text =
                    String.format(QuabeRoApplication.Companion.appContext.getString(R.string.filtered_count), skippedCount)
            } else {
                holder.skipHeaderContainer.visibility = View.GONE
            }

            if (showDateHeader) {
                holder.dateHeaderContainer.visibility = View.VISIBLE
                holder.dateHeaderText.text = IncidentUiHelper.formatDayLabel(message.SEQUENCING.SERVICE_TIME)
            } else {
                holder.dateHeaderContainer.visibility = View.GONE
            }
        }

        val context = QuabeRoApplication.Companion.appContext
        holder.messageText.text = ""
        var paging = ""
        var incidentAssignments = ""
        // SNOOZED_UNTIL must be non-null, because the !! throws otherwise. Any positive time
        // counts as snoozed, whether or not it lies in the past.
        val isSnoozed = message.SNOOZED_UNTIL!! > 0L
        val primaryColor: Int
        val secondaryColor: Int
        val helper = IncidentUiHelper

        holder.annotationContainer.visibility = View.VISIBLE
        // Any count up to 1, including 0, uses the singular alerts string.
        if (message.ALERT_COUNT > 1) {
            holder.alertsCountText.text =
                String.format(context.getString(R.string.alerts_count_plural), message.ALERT_COUNT.toString())
        } else {
            holder.alertsCountText.text =
                String.format(context.getString(R.string.alerts_count_one), message.ALERT_COUNT.toString())
        }

        // The annotation container was made visible just above and is hidden again only for a zero
        // count.
        if (message.ANNOTATION_COUNT == 0) {
            holder.annotationContainer.visibility = View.GONE
        } else if (message.ANNOTATION_COUNT > 1) {
            holder.annotationsCountText.text =
                String.format(context.getString(R.string.annotation_count_plural), message.ANNOTATION_COUNT.toString())
        } else {
            holder.annotationsCountText.text =
                String.format(context.getString(R.string.annotation_count_one), message.ANNOTATION_COUNT.toString())
        }

        if (isSnoozed) {
            // Today's snooze end shows only the time, for example "3:05 PM". Other days add the
            // month and day, for example "March 04, 3:05 PM". It uses US month names and the
            // device's time zone.
            val timePattern = if (helper.isToday(message.SNOOZED_UNTIL!!)) {
                "h:mm a"
            } else {
                "MMMM dd, h:mm a"
            }
            val snoozeTime = SimpleDateFormat(timePattern, Locale.US).format(Date(message.SNOOZED_UNTIL!!))
            holder.snoozeContainer.visibility = View.VISIBLE
            holder.snoozeTimeText.text = String.format(context.getString(R.string.snoozed_time_timeline), snoozeTime)
        } else {
            holder.snoozeContainer.visibility = View.GONE
        }

        // Color priority: snoozed (violet), then problem states (red), then warning (gold), then
        // healthy states (green). Anything else, such as "info", also gets green.
        if (isSnoozed) {
            primaryColor = ContextCompat.getColor(context, R.color.violetDark)
            secondaryColor = ContextCompat.getColor(context, R.color.violetDark)
        } else if (AlertState.problemStates.contains(message.CURRENT_PHASE.lowercase(Locale.US))) {
            primaryColor = ContextCompat.getColor(context, R.color.redMain)
            secondaryColor = ContextCompat.getColor(context, R.color.redDark)
        } else if (AlertState.warning.name == message.CURRENT_PHASE.lowercase(Locale.US)) {
            primaryColor = ContextCompat.getColor(context, R.color.accentGold)
            secondaryColor = ContextCompat.getColor(context, R.color.accentGoldDarker)
        } else if (AlertState.healthyStates.contains(message.CURRENT_PHASE.lowercase(Locale.US))) {
            primaryColor = ContextCompat.getColor(context, R.color.greenMain)
            secondaryColor = ContextCompat.getColor(context, R.color.greenDark)
        } else {
            primaryColor = ContextCompat.getColor(context, R.color.greenMain)
            secondaryColor = ContextCompat.getColor(context, R.color.greenDark)
        }

        holder.threatLevelStripe.setBackgroundColor(primaryColor)
        holder.incidentTitleText.setTextColor(secondaryColor)

        holder.textContainer.setOnClickListener(adapter)
        // The incident name drops its first character, so it must be non-empty. Service and host
        // are stored under the integer keys -9999 and -9998.
        holder.textContainer.setTag(ViewIds.incident_title_tv, message.INCIDENT_NAME.substring(1))
        holder.textContainer.setTag(-9999, message.SERVICE)
        holder.textContainer.setTag(-9998, message.HOST)

        val incidentIcon = helper.getMonitorIcon(message.MONITOR_TYPE)
        if (incidentIcon != null) {
            holder.integrationLogoFrame.visibility = View.VISIBLE
            holder.integrationLogo.setImageDrawable(incidentIcon)
        } else {
            holder.integrationLogoFrame.visibility = View.GONE
        }

        // Status icon priority follows the color order: snoozed, then resolved, then acked. Each
        // branch hides the other two so only one badge shows.
        if (holder.integrationLogoFrame.visibility == View.VISIBLE) {
            if (isSnoozed) {
                holder.integrationSnoozedIcon.visibility = View.VISIBLE
                holder.integrationResolvedIcon.visibility = View.GONE
                holder.integrationAckedIcon.visibility = View.GONE
            } else if (AlertState.resolved.name == message.CURRENT_PHASE.lowercase(Locale.US)) {
                holder.integrationResolvedIcon.visibility = View.VISIBLE
                holder.integrationSnoozedIcon.visibility = View.GONE
                holder.integrationAckedIcon.visibility = View.GONE
            } else if (AlertState.acked.name == message.CURRENT_PHASE.lowercase(Locale.US)) {
                holder.integrationAckedIcon.visibility = View.VISIBLE
                holder.integrationSnoozedIcon.visibility = View.GONE
                holder.integrationResolvedIcon.visibility = View.GONE
            } else {
                holder.integrationSnoozedIcon.visibility = View.GONE
                holder.integrationResolvedIcon.visibility = View.GONE
                holder.integrationAckedIcon.visibility = View.GONE
            }
        }

        // The chip rows are horizontal scroll views that would otherwise take taps. Each listener
        // turns ACTION_UP into a click on the card and returns false, so scrolling still works.
        holder.policyScrollView.setOnTouchListener(QuickTapListener(holder))
        holder.userScrollView.setOnTouchListener(TapClickListener(holder))
        holder.multiResponderScrollView.setOnTouchListener(ClickOnTapListener(holder))

        var currentPhase = message.CURRENT_PHASE
        // UNACKED is displayed and compared as TRIGGERED from here on, including for the
        // multi-responder info label.
        if (currentPhase.equals("UNACKED", ignoreCase = true)) {
            currentPhase = "TRIGGERED"
        }

        holder.userChips.removeAllViews()
        holder.userScrollView.visibility = View.VISIBLE

        holder.policyChips.removeAllViews()
        holder.policyScrollView.visibility = View.VISIBLE

        // Cleaning of the paged strings: remove "##,", then every "#", then trim, then split on ",
        // " below. Example: "##,A, B" becomes "A, B" and splits into [A, B].
        val teamList = message.TEAMS_PAGED_STRING.replace("##,", "").replace("#", "").trim { it <= ' ' }
        val policyList = message.POLICIES_PAGED_STRING.replace("##,", "").replace("#", "").trim { it <= ' ' }
        // Single-responder or resolved incidents show only USER, with "" when it is null. Active
        // multi-responder incidents show the cleaned list of paged users.
        if (!message.IS_MULTI_RESPONDER || currentPhase == "RESOLVED") {
            val incidentAssignedTo = message.USER ?: ""
            incidentAssignments = incidentAssignedTo
        } else {
            incidentAssignments = message.USERS_PAGED_STRING.replace("##,", "").replace("#", "").trim()
        }

        val policies = policyList.split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val teams = teamList.split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val policiesToTeamsMap = StringBuilder()
        // Policies are paired with teams by position, and the policy count drives the loop.
        // Example: policies [A, B] and teams [T1] give "T1 : A,B", because B has no team and so no
        // separator.
        for (i in policies.indices) {
            val teamName = if (i > teams.size - 1) "" else teams[i]
            val policyName = policies[i]
            val separator = if (TextUtils.isEmpty(teamName) || TextUtils.isEmpty(policyName)) "" else " : "
            policiesToTeamsMap.append(teamName + separator + policyName)
            if (i < policies.size - 1) {
                policiesToTeamsMap.append(",")
            }
        }

        paging = policiesToTeamsMap.toString()
        val policyChipViews = helper.createChipViews(true, false, true, paging, context, currentPhase)
        val userChipViews = helper.createChipViews(false, false, true, incidentAssignments, context, currentPhase)
        // Each chip row is shown only when chips were produced, overriding the VISIBLE set before
        // the row was cleared.
        if (!userChipViews.isEmpty()) {
            for (userChipView in userChipViews) {
                holder.userChips.addView(userChipView)
            }
            holder.userScrollView.visibility = View.VISIBLE
        } else {
            holder.userScrollView.visibility = View.GONE
        }
        if (!policyChipViews.isEmpty()) {
            for (policyChipView in policyChipViews) {
                holder.policyChips.addView(policyChipView)
            }
            holder.policyScrollView.visibility = View.VISIBLE
        } else {
            holder.policyScrollView.visibility = View.GONE
        }

        // The ack section applies only to multi-responder incidents whose phase is not healthy.
        val isMultiResponder = !AlertState.healthyStates.contains(message.CURRENT_PHASE.lowercase(Locale.US)) &&
            message.IS_MULTI_RESPONDER
        if (isMultiResponder) {
            holder.multiResponderChips.removeAllViews()
            holder.multiResponderScrollView.visibility = View.VISIBLE

            val assignees = mutableListOf<String>()
            val ackData = message.ACK_DATA
            // Users who acknowledged are read from ACK_DATA.ACK_USERS. A missing ACK_DATA or user
            // list yields no chips, which hides the row.
            if (ackData != null) {
                val acks = ackData.ACK_USERS
                if (acks != null) {
                    assignees.addAll(acks)
                }
            }

            val multiResponderChipViews = helper.createChipViews(
                false,
                true,
                true,
                assignees.joinToString(","),
                context,
                currentPhase
            )
            if (!multiResponderChipViews.isEmpty()) {
                for (multiResponderChipView in multiResponderChipViews) {
                    holder.multiResponderChips.addView(multiResponderChipView)
                }
            } else {
                holder.multiResponderScrollView.visibility = View.GONE
            }

            if (currentPhase == "TRIGGERED") {
                holder.multiResponderInfoLabel.visibility = View.VISIBLE
            } else {
                holder.multiResponderInfoLabel.visibility = View.GONE
            }
        } else {
            holder.multiResponderScrollView.visibility = View.GONE
            holder.multiResponderInfoLabel.visibility = View.GONE
        }

        val incidentTitle = message.INCIDENT_NAME
        val host = message.HOST
        val service = message.SERVICE
        // A snoozed incident's label says snoozed instead of its phase. The color and icon were
        // already chosen above.
        if (isSnoozed) {
            currentPhase = context.getString(R.string.snoozed)
        }
        // Capitalises the first letter and lowercases the rest. Example: "TRIGGERED" becomes
        // "Triggered". An empty phase string would throw here.
        val firstPhaseLetter = currentPhase.substring(0, 1).uppercase(Locale.US)
        val restOfPhase = currentPhase.substring(1).lowercase(Locale.US)
        val statusLabel = firstPhaseLetter + restOfPhase

        if (isMultiResponder) {
            // The list ends up empty only when POLICIES_PAGED_STRING reduces to nothing after
            // cleaning.
            val unpagedTeam = message.POLICIES_PAGED_STRING
                .replace("##,", "")
                .replace("#", "")
                .trim { it <= ' ' }
                .split(", ".toRegex())
                .dropLastWhile { it.isEmpty() }
            if (unpagedTeam.size > 0) {
                var ackRatioText = ""
                val ackData2 = message.ACK_DATA
                val expectedAcks = ackData2?.ACKS_EXPECTED ?: 0
                // The ratio is shown only when ACKS_EXPECTED is positive. Example: 1 of 3 acks
                // gives "Triggered (1/3)".
                if (expectedAcks > 0) {
                    ackRatioText =
                        "(" + message.ACK_DATA?.ACKS_RECEIVED + "/" + message.ACK_DATA?.ACKS_EXPECTED + ")"
                }
                holder.incidentTitleText.text =
                    String.format(context.getString(R.string.incident_name_with_phase_title), incidentTitle, "$statusLabel $ackRatioText")
            } else {
                holder.incidentTitleText.text =
                    String.format(context.getString(R.string.incident_name_with_phase_title), incidentTitle, statusLabel)
            }
        } else {
            holder.incidentTitleText.text =
                String.format(context.getString(R.string.incident_name_with_phase_title), incidentTitle, statusLabel)
        }

        val isDarkTheme = QuabeRoApplication.getInstance().isDarkThemeActive
        val muted = message.IS_MUTED
        var alpha = 1.0f
        var iconAlpha = 255
        // Muted cards draw at half opacity: view alpha 0.5, and image alpha 127 of 255 for the
        // count icons.
        if (muted) {
            alpha = 0.5f
            iconAlpha = 127
        }
        holder.incidentTitleText.alpha = alpha
        holder.messageText.alpha = alpha
        holder.fuzzyTimeText.alpha = alpha
        holder.threatLevelStripe.alpha = alpha
        holder.annotationsCountText.alpha = alpha
        holder.alertsCountText.alpha = alpha
        holder.alertsCountIcon.imageAlpha = iconAlpha
        holder.annotationsCountIcon.imageAlpha = iconAlpha
        holder.integrationLogoFrame.alpha = alpha
        holder.annotationBar.setBackgroundColor(helper.getAnnotationBarColor(muted, isDarkTheme))
        holder.textContainer.background = helper.getTopBorder(muted, isDarkTheme)

        // This has to come after the chip logic, because muting hides every chip row that was just
        // made visible and shows the muted-paging notice instead.
        if (muted) {
            holder.pagingMutedLayout.visibility = View.VISIBLE
            holder.multiResponderScrollView.visibility = View.GONE
            holder.policyScrollView.visibility = View.GONE
            holder.userScrollView.visibility = View.GONE
        } else {
            holder.pagingMutedLayout.visibility = View.GONE
        }

        var html = ""
        // MONITOR_TYPE must be non-null here.
        val monitorTitle = helper.getMonitorDisplayName(message.MONITOR_TYPE!!)
        // SERVICE entities show the service, plus " / host" only for Nagios or Icinga when both
        // host and service are non-empty. Other entity types show the host. Example: a Nagios
        // service "disk" on host "db1" gives "disk / db1".
        if (message.ENTITY_TYPE.equals("SERVICE", ignoreCase = true)) {
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(service) ||
                (monitorTitle.lowercase(Locale.US) != MonitorType.nagios.name &&
                    monitorTitle.lowercase(Locale.US) != MonitorType.icinga.name)
            ) {
                html += "<b>$monitorTitle: </b>" + service
            } else {
                html += "<b>$monitorTitle: </b>" + service + " / " + host
            }
        } else {
            html += "<b>$monitorTitle: </b>" + host
        }

        holder.messageText.text = Html.fromHtml(html)
        val timestamp = message.SEQUENCING.SERVICE_TIME
        setTextOrEmpty(holder.fuzzyTimeText, helper.formatRelativeTime(timestamp))
    }

    // Passes a tap on the chip row on to the incident card
    private class TapClickListener(private val holder: CompactIncidentViewHolder) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                holder.textContainer.performClick()
            }
            return false
        }
    }

    /**
     * Same forwarding as TapClickListener, attached to the policy chip row.
     */
    private class QuickTapListener(private val holder: CompactIncidentViewHolder) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                holder.textContainer.performClick()
            }
            return false
        }
    }

    /**
     * Same forwarding again, attached to the multi-responder chip row.
     */
    private class ClickOnTapListener(private val holder: CompactIncidentViewHolder) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                holder.textContainer.performClick()
            }
            return false
        }
    }

    fun bindOnCall(holder: TimelineViewHolder, message: OnCall, showDateHeader: Boolean, skippedCount: Long) {
        val context = QuabeRoApplication.Companion.appContext
        if (skippedCount <= 0L && !showDateHeader) {
            holder.headerContainer.visibility = View.GONE
        } else {
            holder.headerContainer.visibility = View.VISIBLE
            if (skippedCount > 0L) {
                holder.skipHeaderContainer.visibility = View.VISIBLE
                holder.skippedCountText.text = String.format(context.getString(R.string.filtered_count), skippedCount)
            } else {
                holder.skipHeaderContainer.visibility = View.GONE
            }

            if (showDateHeader) {
                holder.dateHeaderContainer.visibility = View.VISIBLE
                holder.dateHeaderText.text = IncidentUiHelper.formatDayLabel(message.SEQUENCING.SERVICE_TIME)
            } else {
                holder.dateHeaderContainer.visibility = View.GONE
            }
        }

        val username = message.USER_ID
        val group = message.GROUP_NAME
        val policy = message.POLICY_NAME
        val team = message.TEAM_NAME
        val state = message.STATE

        val prefix = "<b>" + context.getString(R.string.oncall_change) + "</b>"
        var type = ""
        if (!TextUtils.isEmpty(username)) {
            type += "<br/><font color=#0CB9A8>@$username</font>"
        }
        if (!TextUtils.isEmpty(state)) {
            type += " is $state" + "-CALL for "
        }
        // A non-empty policy takes precedence and is shown as team:policy. The group name is used
        // only when there is no policy.
        if (!TextUtils.isEmpty(policy)) {
            type += team + ":" + policy
        } else if (!TextUtils.isEmpty(group)) {
            type += group
        }

        type += buildRoomIdHtml(message.ROOM_ID.orEmpty(), message)
        val text = "$prefix$type"

        holder.messageText.text = Html.fromHtml(text)
        Linkify.addLinks(holder.messageText, 0x9)
        Linkify.addLinks(holder.messageText, Patterns.EMAIL_ADDRESS, "mailto:", MentionMatcher.mentionFilter, null)

        val timestamp = message.SEQUENCING.SERVICE_TIME
        setTextOrEmpty(holder.fuzzyTimeText, IncidentUiHelper.formatRelativeTime(timestamp))
    }

    fun bindPage(holder: TimelineViewHolder, message: Page, showDateHeader: Boolean, skippedCount: Long) {
        val skipped = skippedCount
        if (skipped <= 0L && !showDateHeader) {
            holder.headerContainer.visibility = View.GONE
        } else {
            holder.headerContainer.visibility = View.VISIBLE
            if (skipped > 0L) {
                holder.skipHeaderContainer.visibility = View.VISIBLE
                holder.skippedCountText.text =
                    String.format(QuabeRoApplication.Companion.appContext.getString(R.string.filtered_count), skipped)
            } else {
                holder.skipHeaderContainer.visibility = View.GONE
            }

            if (showDateHeader) {
                holder.dateHeaderContainer.visibility = View.VISIBLE
                holder.dateHeaderText.text = IncidentUiHelper.formatDayLabel(message.SEQUENCING.SERVICE_TIME)
            } else {
                holder.dateHeaderContainer.visibility = View.GONE
            }
        }

        val username = message.USER_ID
        val id = message.ID
        val notificationMethods = message.FLAT_METHODS
        val isCancellation = message.CANCELLATION

        var prefix = ""
        var idText = id
        // The "for" and "@" prefixes are added only to non-empty values; empty ones are inserted
        // as they are.
        if (!TextUtils.isEmpty(id)) {
            idText = "for $id"
        }
        var userText = username
        if (!TextUtils.isEmpty(username)) {
            userText = "@$username"
        }
        if (isCancellation) {
            prefix += "<b>Paging cancelled for $userText</b>"
        } else {
            prefix += "<b>Paging $userText</b> "
            prefix += idText
            prefix += if (!TextUtils.isEmpty(notificationMethods)) ", sending $notificationMethods" else notificationMethods
        }

        prefix += buildRoomIdHtml(message.ROOM_ID.orEmpty(), message)
        holder.messageText.text = Html.fromHtml(prefix)
        Linkify.addLinks(holder.messageText, 0xD)
        Linkify.addLinks(holder.messageText, Patterns.EMAIL_ADDRESS, "mailto:", MentionMatcher.mentionFilter, null)

        val timestamp = message.SEQUENCING.SERVICE_TIME
        setTextOrEmpty(holder.fuzzyTimeText, IncidentUiHelper.formatRelativeTime(timestamp))
    }

    /**
     * Binds a stakeholder message. The recipients line goes before the body, the row has no click
     * action, and the logo and image placeholder are always hidden.
     */
    fun bindStakeholder(holder: ImageMessageViewHolder, message: Stakeholder, listener: TimelineAdapter.TimelineListener, showDateHeader: Boolean, skippedCount: Long) {
        val context = QuabeRoApplication.Companion.appContext
        val skipped = skippedCount
        // As in bindChatWithMentions, a negative count shows the container without the skip line.
        if (skipped != 0L || showDateHeader) {
            holder.headerContainer.visibility = View.VISIBLE
            if (skipped > 0L) {
                holder.skipHeaderContainer.visibility = View.VISIBLE
                holder.skippedCount.text = String.format(context.getString(R.string.filtered_count), skipped)
            } else {
                holder.skipHeaderContainer.visibility = View.GONE
            }

            if (showDateHeader) {
                holder.dateHeaderContainer.visibility = View.VISIBLE
                holder.dateHeader.text = IncidentUiHelper.formatDayLabel(message.SEQUENCING.SERVICE_TIME)
            } else {
                holder.dateHeaderContainer.visibility = View.GONE
            }
        } else {
            holder.headerContainer.visibility = View.GONE
        }

        var text = message.TEXT.orEmpty()
        val serviceTime = message.SEQUENCING.SERVICE_TIME
        holder.textContainer.setOnClickListener(null)
        holder.messageText.text = ""
        text = text.replace("\n", "<br />")
        text += buildRoomIdHtml(message.ROOM_ID.orEmpty(), message)
        val recipients = message.RECIPIENTS.joinToString(", ")
        // The recipient names are inserted into the HTML unescaped, in bold, followed by a line
        // break.
        text = "<b>To: $recipients</b><br/>$text"
        holder.messageText.text = Html.fromHtml(text)
        Linkify.addLinks(holder.messageText, 0x9)
        Linkify.addLinks(holder.messageText, Patterns.EMAIL_ADDRESS, "mailto:", MentionMatcher.mentionFilter, null)

        val title = message.TITLE
        // toString turns a null TITLE into the text "null".
        holder.titleText.text = title.toString()
        holder.integrationLogo.visibility = View.GONE
        holder.imagePlaceholderLayout.visibility = View.GONE

        setTextOrEmpty(holder.fuzzyTime, IncidentUiHelper.formatRelativeTime(serviceTime))
    }

    /**
     * Binds a status-page update. Incident notifications show name, status, HTML message and a
     * created-at row. Other notification types become a component update: the component name shows
     * in the message slot and the created-at row is hidden.
     */
    fun bindStatusPage(holder: DetailedMessageViewHolder, message: StatusPageMessage, showDateHeader: Boolean, skippedCount: Long) {
        val context = QuabeRoApplication.Companion.appContext
        if (skippedCount <= 0L && !showDateHeader) {
            holder.headerContainer.visibility = View.GONE
        } else {
            holder.headerContainer.visibility = View.VISIBLE
            if (skippedCount > 0L) {
                holder.skipHeaderContainer.visibility = View.VISIBLE
                holder.skippedCount.text = String.format(context.getString(R.string.filtered_count), skippedCount)
            } else {
                holder.skipHeaderContainer.visibility = View.GONE
            }

            if (showDateHeader) {
                holder.dateHeaderContainer.visibility = View.VISIBLE
                holder.dateHeader.text = IncidentUiHelper.formatDayLabel(message.SEQUENCING.SERVICE_TIME)
            } else {
                holder.dateHeaderContainer.visibility = View.GONE
            }
        }

        if (message.messageType == IncidentTags.NotificationType.INCIDENT) {
            holder.nameText.text = message.NAME
            holder.statusLabel.text = context.getString(R.string.lbl_sp_status)
        } else {
            holder.nameText.text = context.getString(R.string.component_update)
            holder.statusLabel.text = context.getString(R.string.state_capitalized)
        }

        holder.statusText.text = message.STATUS
        if (message.messageType == IncidentTags.NotificationType.INCIDENT) {
            holder.messageLabel.text = context.getString(R.string.lbl_sp_message)
            // Only the incident message is parsed as HTML; the component name is set as plain
            // text.
            holder.messageText.text = Html.fromHtml(message.MESSAGE)
            holder.createdAtLabel.text = context.getString(R.string.lbl_sp_created_at)
            holder.createdAtLayout.visibility = View.VISIBLE
        } else {
            holder.messageLabel.text = context.getString(R.string.components_capitialized)
            holder.messageText.text = message.NAME
            holder.createdAtLabel.text = context.getString(R.string.since_capitalized)
            holder.createdAtLayout.visibility = View.GONE
        }

        // Both dates are formatted on every bind, even when the created-at row is hidden.
        holder.createdAtText.text = IncidentUiHelper.formatShortDate(message.CREATED_AT)
        holder.updatedAtText.text = IncidentUiHelper.formatShortDate(message.UPDATED_AT)
        holder.updatedByText.text = message.UPDATED_BY

        val serviceTime = message.SEQUENCING.SERVICE_TIME
        setTextOrEmpty(holder.fuzzyTime, IncidentUiHelper.formatRelativeTime(serviceTime))
    }

    /**
     * Binds a system message. A title is shown only when the text contains one of the Suspension
     * start or end markers, and it is hidden otherwise.
     */
    fun bindSystemMessage(holder: TimelineViewHolder, message: SystemMessage, showDateHeader: Boolean, skippedCount: Long) {
        val context = QuabeRoApplication.Companion.appContext
        if (skippedCount <= 0L && !showDateHeader) {
            holder.headerContainer.visibility = View.GONE
        } else {
            holder.headerContainer.visibility = View.VISIBLE
            if (skippedCount > 0L) {
                holder.skipHeaderContainer.visibility = View.VISIBLE
                holder.skippedCountText.text = String.format(context.getString(R.string.filtered_count), skippedCount)
            } else {
                holder.skipHeaderContainer.visibility = View.GONE
            }

            if (showDateHeader) {
                holder.dateHeaderContainer.visibility = View.VISIBLE
                holder.dateHeaderText.text = IncidentUiHelper.formatDayLabel(message.SEQUENCING.SERVICE_TIME)
            } else {
                holder.dateHeaderContainer.visibility = View.GONE
            }
        }

        holder.messageText.text = ""
        var systemmessage = message.TEXT.orEmpty()
        // The room-id suffix is appended before the marker check. That cannot create a match,
        // because the suffix contains only fixed markup, the room id and the sequence number.
        systemmessage += buildRoomIdHtml(message.ROOM_ID.orEmpty(), message)
        when {
            systemmessage.contains(Suspension.Companion.started) -> {
                holder.titleText.visibility = View.VISIBLE
                holder.titleText.text = "Maintenance Mode Started"
            }
            systemmessage.contains(Suspension.Companion.ended) -> {
                holder.titleText.visibility = View.VISIBLE
                holder.titleText.text = "Maintenance Mode Ended"
            }
            else -> {
                holder.titleText.visibility = View.GONE
            }
        }

        holder.messageText.text = Html.fromHtml(systemmessage)
        Linkify.addLinks(holder.messageText, 0xD)
        Linkify.addLinks(holder.messageText, Patterns.EMAIL_ADDRESS, "mailto:", MentionMatcher.mentionFilter, null)
        val timestamp = message.SEQUENCING.SERVICE_TIME
        setTextOrEmpty(holder.fuzzyTimeText, IncidentUiHelper.formatRelativeTime(timestamp))
    }

    /**
     * Converts dp to pixels with the display density and truncates toward zero. Example: 295dp at
     * density 2.75 is 811.25, which becomes 811 px.
     */
    fun dpToPx(dps: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dps.toFloat(),
            QuabeRoApplication.Companion.appContext.resources.displayMetrics
        ).toInt()
    }

    /**
     * Converts pixels to dp using densityDpi / 160 and rounds to the nearest integer. Example: 800
     * px at 320 dpi is 400dp.
     */
    fun pxToDp(px: Int): Int {
        val densityDpi = QuabeRoApplication.Companion.appContext.resources.displayMetrics.densityDpi.toFloat()
        val density = densityDpi / 160.0f
        return (px.toFloat() / density).roundToInt()
    }

    /**
     * The view must be non-null, since both branches dereference it. An empty value clears the
     * text instead of leaving the old row's time.
     */
    fun setTextOrEmpty(view: TextView?, value: String) {
        if (!TextUtils.isEmpty(value)) {
            view!!.text = value
        } else {
            view!!.text = ""
        }
    }

    /**
     * Escapes HTML special characters so that data shows as literal text inside built markup. A
     * null value becomes "null".
     */
    private fun htmlText(value: Any?): String {
        return TextUtils.htmlEncode(value.toString())
    }

    /**
     * The room-id debug output appears for every build theme except ORANGE and BLUE.
     */
    private fun isRoomIdVisible(): Boolean {
        return ServerConfig.getThemeForBuild() != ServerConfig.ThemeColor.ORANGE &&
            ServerConfig.getThemeForBuild() != ServerConfig.ThemeColor.BLUE
    }

    /**
     * Returns the plain text of an HTML string with tags removed and entities decoded.
     */
    fun stripHtml(html: String): String {
        @Suppress("DEPRECATION")
        val builder = Html.fromHtml(html)
        return builder.toString()
    }
}
