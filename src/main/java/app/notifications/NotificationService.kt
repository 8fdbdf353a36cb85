/*
 * Fetches on-call schedule and incident data over REST and turns it into custom RemoteViews
 * layouts and message strings for notifications. The three fetch methods build a service through
 * ApiClient, pass the user credentials from RestUtil, and hand the response body to a callback, or
 * null when the request fails. The incident builders pick light or dark layouts through isDarkMode
 * and fill either a short summary or up to three per-incident cards. The schedule builder and the
 * two text builders split the team and policy out of one "Team: Policy" string. They then run the
 * same private lookups over FullScheduleResource: overrides, takes, rolls, and next on-call and
 * off-call entries. buildScheduleView positions its box in a four-hour timeline through
 * toTimelineOffset, and the object keeps no state besides its logger.
 */
package app.notifications

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.text.Html
import android.text.format.DateUtils
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import app.activation.RestClient as ApiClient
import calendar.DateFormatter
import calendar.UserCalendarLoader
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.networking.rest.IncidentAlertDetail
import com.quabero.androidclient.networking.rest.IncidentDetails
import com.quabero.androidclient.networking.rest.IncidentService
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.ScheduleService
import com.quabero.androidclient.networking.rest.json.calendar.FullScheduleResource
import com.quabero.androidclient.networking.rest.json.calendar.OnCall
import com.quabero.androidclient.networking.rest.json.calendar.OnCallTake
import com.quabero.androidclient.networking.rest.json.calendar.Overlay
import com.quabero.androidclient.networking.rest.json.calendar.TeamScheduleResource
import dates.DateMatcher
import java.util.Calendar
import java.util.Date
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import app.common.IncidentUiHelper
import app.common.TimelineRenderer

object NotificationService {
    private var logger: Logger = LoggerFactory.getLogger(NotificationService::class.java)

    /**
     * Asks the schedule service for this user's schedule over a window of whole days derived from
     * date and type. It calls callback with the response body when a response arrives, or with
     * null when the failure handler runs.
     */
    fun fetchSchedule(
        date: Date,
        type: String,
        forUser: String,
        org: String,
        callback: (FullScheduleResource?) -> Unit
    ) {
        val retrofit = ApiClient.createRetrofit()
        val service = retrofit.create(ScheduleService::class.java)

        // With type "ocon" the window ends 6 hours after date; any other type ends it 30 days
        // later. The trailing 1000L makes the last multiply a Long, so 2,592,000,000 ms does not
        // wrap as an Int would.
        val endDate: Date = if (type == "ocon") Date(date.time + 3600 * 6 * 1000L) else Date(date.time + 3600 * 24 * 30 * 1000L)
        val fromDate = Calendar.getInstance()
        // Both ends are cut to the start of their day, so the request is expressed in whole days.
        fromDate.time = QuabeRoApplication.getInstance().startOfDay(date)
        val toDate = Calendar.getInstance()
        toDate.time = QuabeRoApplication.getInstance().startOfDay(endDate)
        val nowDate = Calendar.getInstance()
        nowDate.time = QuabeRoApplication.getInstance().startOfToday
        // callWindowStart counts the days from today to the window's first day. A date today or in
        // the past gives 0, so the window then starts today.
        val callWindowStart = if (nowDate.time.compareTo(fromDate.time) < 0) {
            UserCalendarLoader.UserGroups.daysBetween(nowDate.time, fromDate.time)
        } else {
            0
        }
        // An "ocon" request for a date before 18:00 stays within one day, because date plus 6
        // hours is still that day. In that case fromDate equals toDate and callWindow falls back
        // to 10 instead of 0. A 30-day window always spans more than one day.
        val callWindow = if (fromDate.time.compareTo(toDate.time) < 0) {
            UserCalendarLoader.UserGroups.daysBetween(fromDate.time, toDate.time)
        } else
            10
        val authorization = RestUtil.getUserAuthenticationCredentials()
        ApiClient.enqueue(
            null,
            service.getSchedule(authorization, forUser, org, true, callWindow, callWindowStart),
            { _, response ->
                logger.debug(
                    "Received push notification with success: " + response.isSuccessful.toString() + " and data: " + response.body().toString()
                )
                // The body is passed whether or not isSuccessful is true. An error response
                // therefore reaches callback as a null body, just like a network failure.
                callback(response.body())
            },
            { _, throwable ->
                logger.debug("Failed to get push notification data: " + throwable.message)
                callback(null)
            })
    }

    /**
     * Same request-and-callback shape as fetchSchedule. It asks IncidentService for the details of
     * the listed incident ids in org.
     */
    fun fetchIncidents(org: String, incidents: List<String>, callback: (IncidentDetails?) -> Unit) {
        ApiClient.enqueue(
            null, ApiClient.createRetrofit().create(IncidentService::class.java).getIncidentsData(
                RestUtil.getUserAuthenticationCredentials(),
                org, incidents
            ), { _, response ->
                logger.debug(
                    "Received push notification with success: " + response.isSuccessful.toString() + " and data: " + response.body().toString()
                )
                callback(response.body())
            }, { _, throwable ->
                logger.debug("Failed to get push notification data: " + throwable.message)
                callback(null)
            })
    }

    /**
     * Same shape as fetchIncidents, but for one numeric incident id and its alert detail.
     */
    fun fetchIncidentAlert(org: String, incidentId: Int, callback: (IncidentAlertDetail?) -> Unit) {
        ApiClient.enqueue(
            null, ApiClient.createRetrofit().create(IncidentService::class.java).getIncidentDetailsData(
                RestUtil.getUserAuthenticationCredentials(),
                org, incidentId
            ), { _, response ->
                logger.debug(
                    "Received push notification with success: " + response.isSuccessful.toString() + " and data: " + response.body().toString()
                )
                callback(response.body())
            }, { _, throwable ->
                logger.debug("Failed to get push notification data: " + throwable.message)
                callback(null)
            })
    }

    /**
     * Builds the compact incident notification: a title, a subtitle and a colored stripe chosen
     * from the incident count and phase. For example, ["12","15"] with TRIGGERED gives "2
     * Incidents - TRIGGERED" and "#12, #15 need to be acknowledged and investigated." on a red
     * stripe.
     */
    fun buildIncidentSummaryView(context: Context, phase: NotificationUtils.IncidentPhase, incidents: List<String>): RemoteViews {
        val isDarkMode = isDarkMode(context)
        val blackBox = RemoteViews(
            QuabeRoApplication.getInstance().packageName,
            if (isDarkMode) R.layout.incident_blackbox_notification_dark else R.layout.incident_blackbox_notification
        )
        // Each id gets a # prefix and the ids are comma-joined, so ["7"] becomes "#7". An empty
        // list gives an empty string.
        val p = incidents.joinToString(", ", transform = { "#$it" })

        // Only exactly one incident puts its id in the title. Zero or several incidents use the
        // count instead, so an empty list reads "0 Incidents - ...".
        when {
            incidents.size == 1 -> {
                blackBox.setTextViewText(R.id.title_tv, "Incident $p - ${phase.name}")
            }
            else -> {
                blackBox.setTextViewText(R.id.title_tv, "${incidents.size} Incidents - ${phase.name}")
            }
        }

        // Every phase other than TRIGGERED gets the resolved wording and the green stripe.
        when (phase) {
            NotificationUtils.IncidentPhase.TRIGGERED -> {
                if (incidents.size == 1)
                    blackBox.setTextViewText(R.id.subtitle_tv, "Please acknowledge and investigate the issue.")
                else
                    blackBox.setTextViewText(R.id.subtitle_tv, "$p need to be acknowledged and investigated.")
                // RemoteViews cannot hold a View, so the stripe color is applied by naming the
                // View method setBackgroundColor, which runs when the layout is inflated.
                blackBox.setInt(R.id.threat_level_stripe, "setBackgroundColor", ContextCompat.getColor(context, R.color.redDark))
            }
            else -> {
                if (incidents.size == 1)
                    blackBox.setTextViewText(R.id.subtitle_tv, "$p has been resolved.")
                else
                    blackBox.setTextViewText(R.id.subtitle_tv, "$p have been resolved.")
                blackBox.setInt(R.id.threat_level_stripe, "setBackgroundColor", ContextCompat.getColor(context, R.color.greenDark))
            }
        }

        return blackBox
    }

    /**
     * Overwrites the description line of an incident card with the alert's detector text and shows
     * the triggering condition. The card passed in must contain these view ids.
     */
    fun fillAlertDetails(fullIncidentRemoteView: RemoteViews, incidentAlertDetail: IncidentAlertDetail) {
        fullIncidentRemoteView.setTextViewText(R.id.incident_desc_name_tv, Html.fromHtml(incidentAlertDetail.details.detector))
        val inputs = incidentAlertDetail.details.inputs
        // Any "Triggering Condition:" text already in inputs is removed before the bold label is
        // added, so the label appears only once. For example, "Triggering Condition: cpu > 90"
        // renders as a bold label followed by " cpu > 90".
        val triggeringCondition = "<b>Triggering Condition: </b>${inputs?.replace("Triggering Condition:", "")}"
        fullIncidentRemoteView.apply {
            setViewVisibility(R.id.incident_triggering_condition_tv, VISIBLE)
            setTextViewText(R.id.incident_triggering_condition_tv, Html.fromHtml(triggeringCondition))
            // This hides the policies row, overriding whatever buildIncidentListView set for it on
            // the same card.
            setViewVisibility(R.id.policies_ll, GONE)
        }
    }

    /**
     * Builds the expanded incident notification. It adds one card per incident, up to three,
     * inside the outer layout, then sets the outer buttons, counters and footer. The later blocks
     * overwrite what the loop wrote: first the multi-incident block, then the more-than-three
     * block, then the notification-group block.
     */
    fun buildIncidentListView(context: Context, phase: NotificationUtils.IncidentPhase, incidentDetails: IncidentDetails, type: NotificationUtils.NotificationGroup): RemoteViews {
        val isDarkMode = isDarkMode(context)
        var layoutId = if (isDarkMode) R.layout.incident_notification_dark else R.layout.incident_notification
        val layoutCardId = if (isDarkMode) R.layout.incident_notification_card_dark else R.layout.incident_notification_card
        val remoteViews = RemoteViews(QuabeRoApplication.getInstance().packageName, layoutId)

        // Clearing the container first means the only cards shown are the ones this call adds.
        remoteViews.removeAllViews(R.id.container)

        var count = 0
        // The loop visits every incident, even though only the first three become cards. The
        // outer-view writes inside the loop still run for each incident, and the last write to
        // each id wins.
        for (incidentDetail in incidentDetails.incidents) {
            val fullIncidentRemoteView = RemoteViews(QuabeRoApplication.getInstance().packageName, layoutCardId)

            // The title carries the formatted phase. For multi-responder incidents the ack step
            // below may add a counter to it.
            val incidentTitle = "${incidentDetail.INCIDENT_NAME} ${NotificationUtils.formatPhase(phase)}"
            fullIncidentRemoteView.setTextViewText(R.id.incident_title_tv, incidentTitle)
            fullIncidentRemoteView.setTextViewText(R.id.fuzzy_time_tv, IncidentUiHelper.formatRelativeTime(incidentDetail.INCIDENT_TIMESTAMP))

            val serviceHostLabel = IncidentUiHelper.getServiceHostLabel(
                incidentDetail.SERVICE,
                incidentDetail.HOST,
                incidentDetail.MONITOR_TYPE
            )
            val monitorLabel = IncidentUiHelper.getMonitorDisplayName(incidentDetail.MONITOR_TYPE)
            fullIncidentRemoteView.setTextViewText(R.id.incident_desc_name_tv, Html.fromHtml("<b>${monitorLabel}: </b>${serviceHostLabel}"))

            val monitorIconRes = IncidentUiHelper.getMonitorIconRes(incidentDetail.MONITOR_TYPE, isDarkMode)
            if (monitorIconRes != null) {
                fullIncidentRemoteView.setViewVisibility(R.id.integration_logo_iv, VISIBLE)
                fullIncidentRemoteView.setImageViewResource(R.id.integration_logo_iv, monitorIconRes)
            } else {
                fullIncidentRemoteView.setViewVisibility(R.id.integration_logo_iv, GONE)
            }

            // Show users: paged users for triggered, resolver for resolved
            val isMultiResponder = incidentDetail.IS_MULTI_RESPONDER ?: false
            // A resolved card shows the single resolving USER, or nothing when that is null. Other
            // phases join all paged users. Empty text hides the whole users row.
            val users: String = if (phase == NotificationUtils.IncidentPhase.RESOLVED) {
                incidentDetail.USER ?: ""
            } else {
                incidentDetail.USERS_PAGED.joinToString(separator = ", ")
            }
            if (users.isNotEmpty()) {
                fullIncidentRemoteView.setTextViewText(R.id.users_pills_tv, users)
                fullIncidentRemoteView.setViewVisibility(R.id.users_ll, VISIBLE)
            } else {
                fullIncidentRemoteView.setViewVisibility(R.id.users_ll, GONE)
            }

            // Only displayable policies are listed, each as "Team: Policy", for example "Ops:
            // Primary, Web: Backup". If none are displayable, the row is hidden.
            val policies = incidentDetail.POLICIES_PAGED.filter { it.IS_DISPLAYABLE }.joinToString(
                separator = ", ",
                transform = { "${it.TEAM.NAME}: ${it.POLICY.NAME}" }
            )
            if (policies.isNotEmpty()) {
                fullIncidentRemoteView.setTextViewText(R.id.policies_pills_tv, policies)
                fullIncidentRemoteView.setViewVisibility(R.id.policies_ll, VISIBLE)
            } else {
                fullIncidentRemoteView.setViewVisibility(R.id.policies_ll, GONE)
            }

            // Ack details are set only before resolution. The resolved branch further down hides
            // both multi-responder views anyway.
            if (phase != NotificationUtils.IncidentPhase.RESOLVED) {
                when {
                    // The counter appears only when acks are expected and the incident is
                    // multi-responder. For example, 1 of 3 acks gives "Title (1/3)".
                    incidentDetail.ACK_DATA.ACKS_EXPECTED > 0 && isMultiResponder -> {
                        fullIncidentRemoteView.setViewVisibility(R.id.multi_responder_info_lbl, VISIBLE)
                        fullIncidentRemoteView.setTextViewText(R.id.incident_title_tv, "$incidentTitle (${incidentDetail.ACK_DATA.ACKS_RECEIVED}/${incidentDetail.ACK_DATA.ACKS_EXPECTED})")
                    }
                    else -> {
                        fullIncidentRemoteView.setViewVisibility(R.id.multi_responder_info_lbl, GONE)
                    }
                }

                // Acknowledgers who are already listed among the paged users are dropped from this
                // row, so no name appears in both rows.
                if ((incidentDetail.ACK_DATA.ACKS_RECEIVED) > 0 && incidentDetail.ACKED_BY != null) {
                    fullIncidentRemoteView.setViewVisibility(R.id.multi_responder_ll, VISIBLE)
                    val acks = incidentDetail.ACKED_BY.filter { !(incidentDetail.USERS_PAGED).contains(it) }.joinToString(", ")
                    fullIncidentRemoteView.setTextViewText(R.id.multi_pills_tv, acks)
                } else {
                    fullIncidentRemoteView.setViewVisibility(R.id.multi_responder_ll, GONE)
                }
            }

            // Annotation count
            if ((incidentDetail.ANNOTATION_COUNT) <= 0) {
                fullIncidentRemoteView.setViewVisibility(R.id.annotation_count_tv, GONE)
                fullIncidentRemoteView.setViewVisibility(R.id.annotations_count_iv, GONE)
            } else {
                val annotationText = if (incidentDetail.ANNOTATION_COUNT == 1) "Annotation" else "Annotations"
                fullIncidentRemoteView.setTextViewText(R.id.annotation_count_tv, "${incidentDetail.ANNOTATION_COUNT} $annotationText")
                fullIncidentRemoteView.setViewVisibility(R.id.annotation_count_tv, VISIBLE)
                fullIncidentRemoteView.setViewVisibility(R.id.annotations_count_iv, VISIBLE)
            }

            // The alert count is always shown. Only exactly 1 is singular, so 0 gives "0 Alerts".
            val alerts = if (incidentDetail.ALERT_COUNT == 1) "Alert" else "Alerts"
            fullIncidentRemoteView.setTextViewText(R.id.alerts_count_tv, "${incidentDetail.ALERT_COUNT} $alerts")

            // The outer buttons are written on every pass. Because phase is shared by all
            // incidents, the writes repeat, except that any multi-responder incident hides snooze
            // and re-route and no later pass shows them again.
            when (phase) {
                NotificationUtils.IncidentPhase.RESOLVED -> {
                    remoteViews.setViewVisibility(R.id.ack_button, GONE)
                    remoteViews.setViewVisibility(R.id.snooze_button, GONE)
                    remoteViews.setViewVisibility(R.id.reroute_or_ack_and_join_button, GONE)
                    remoteViews.setTextColor(R.id.view_details_button, ContextCompat.getColor(context, R.color.tealMain))
                    fullIncidentRemoteView.setViewVisibility(R.id.multi_responder_ll, GONE)
                    fullIncidentRemoteView.setViewVisibility(R.id.multi_responder_info_lbl, GONE)
                    fullIncidentRemoteView.setTextColor(R.id.incident_title_tv, ContextCompat.getColor(context, R.color.greenDark))
                    fullIncidentRemoteView.setInt(R.id.threat_level_stripe, "setBackgroundColor", ContextCompat.getColor(context, R.color.greenDark))
                    // The row label switches between the resolver string and the pager string.
                    // capitalize upper-cases only the first character.
                    fullIncidentRemoteView.setTextViewText(R.id.user_pills_label, context.getString(R.string.resolved_by_user_title).capitalize())
                }
                else -> {
                    remoteViews.setViewVisibility(R.id.ack_button, VISIBLE)
                    remoteViews.setTextColor(R.id.view_details_button, ContextCompat.getColor(context, R.color.grayLighter))
                    fullIncidentRemoteView.setTextColor(R.id.incident_title_tv, ContextCompat.getColor(context, R.color.redDark))
                    fullIncidentRemoteView.setInt(R.id.threat_level_stripe, "setBackgroundColor", ContextCompat.getColor(context, R.color.redDark))
                    fullIncidentRemoteView.setTextViewText(R.id.user_pills_label, context.getString(R.string.paging_user_title).capitalize())
                    if ((incidentDetail.IS_MULTI_RESPONDER) == true) {
                        remoteViews.setViewVisibility(R.id.snooze_button, GONE)
                        remoteViews.setViewVisibility(R.id.reroute_or_ack_and_join_button, GONE)
                    }
                }
            }

            // For multi-incident layouts, hide bottom buttons
            if (incidentDetails.incidents.size > 1) {
                fullIncidentRemoteView.setViewVisibility(R.id.bottom_container, GONE)
            } else {
                fullIncidentRemoteView.setViewVisibility(R.id.bottom_container, VISIBLE)
            }

            // At most three incident cards are shown
            if (count < 3) {
                remoteViews.addView(R.id.container, fullIncidentRemoteView)
                count += 1
            }
        }

        // This runs after the loop, so for several incidents these hides replace the loop's
        // settings. For example, two resolved incidents give "2 RESOLVED INCIDENTS".
        if (incidentDetails.incidents.size > 1) {
            remoteViews.setViewVisibility(R.id.snooze_button, GONE)
            remoteViews.setViewVisibility(R.id.reroute_or_ack_and_join_button, GONE)
            remoteViews.setViewVisibility(R.id.drop_shadow, GONE)
            remoteViews.setViewVisibility(R.id.total_count_tv, VISIBLE)
            remoteViews.setTextViewText(R.id.total_count_tv, "${incidentDetails.incidents.size} ${phase.name} INCIDENTS")
        } else {
            remoteViews.setViewVisibility(R.id.total_count_tv, GONE)
        }

        // Above three incidents the footer shows the remainder, so 5 gives "+2 more", and the
        // acknowledge button is hidden. Otherwise view-details turns grayLighter, replacing the
        // teal that the resolved branch set inside the loop.
        if (incidentDetails.incidents.size > 3) {
            remoteViews.setViewVisibility(R.id.plus_count_tv, VISIBLE)
            remoteViews.setTextViewText(R.id.plus_count_tv, "+${incidentDetails.incidents.size - 3} more")
            remoteViews.setViewVisibility(R.id.ack_button, GONE)
            remoteViews.setTextColor(R.id.view_details_button, ContextCompat.getColor(context, R.color.tealMain))
        } else {
            remoteViews.setViewVisibility(R.id.plus_count_tv, GONE)
            remoteViews.setTextColor(R.id.view_details_button, ContextCompat.getColor(context, R.color.grayLighter))
        }

        // Configure action buttons based on notification group type
        when (type) {
            NotificationUtils.NotificationGroup.INCIDENT -> {
                // Remove Snooze and Re-route buttons for plain incident notifications
                remoteViews.setViewVisibility(R.id.snooze_button, GONE)
                remoteViews.setViewVisibility(R.id.reroute_or_ack_and_join_button, GONE)
            }
            // This block runs last. For INCIDENTWITHSNOOZE in a non-resolved phase it shows snooze
            // and re-route, even when the multi-incident or multi-responder steps above had hidden
            // them. Other groups keep the earlier settings.
            NotificationUtils.NotificationGroup.INCIDENTWITHSNOOZE -> {
                if (phase == NotificationUtils.IncidentPhase.RESOLVED) {
                    remoteViews.setViewVisibility(R.id.snooze_button, GONE)
                    remoteViews.setViewVisibility(R.id.reroute_or_ack_and_join_button, GONE)
                } else {
                    remoteViews.setViewVisibility(R.id.snooze_button, VISIBLE)
                    remoteViews.setViewVisibility(R.id.reroute_or_ack_and_join_button, VISIBLE)
                }
            }
            else -> { /* keep existing XML defaults */ }
        }

        return remoteViews
    }

    /**
     * Builds the schedule notification: title, message, four hour labels and one box. The box's
     * top and bottom padding inside the container place it on a four-hour timeline. Type "ocon"
     * anchors the timeline to notificationDate's hour, adds a now-line and sizes an on-call box
     * from an override, a take or a roll. Any other type anchors it to the next on-call time, or
     * to the end of a current take, and shows an off-call box.
     */
    fun buildScheduleView(context: Context, title: String, message: String, userName: String?, teamPolicy: String, notificationDate: Date, schedule: FullScheduleResource?, type: String): RemoteViews {
        // teamPolicy is split on ':'. "Ops: Primary" gives team "Ops" and policy "Primary".
        // Without a colon both names are the whole string, and "A:B:C" gives "A" and "C".
        val teamName = teamPolicy.split(":").firstOrNull()?.trim()
        val policyName = teamPolicy.split(":").lastOrNull()?.trim()

        val isDarkMode = isDarkMode(context)
        val remoteView = RemoteViews(
            QuabeRoApplication.getInstance().packageName,
            if (isDarkMode) R.layout.schedule_notification_dark else R.layout.schedule_notification
        )

        // Clearing the container ensures that only the single box added below appears.
        remoteView.removeAllViews(R.id.schedule_layout_container)

        remoteView.setTextViewText(R.id.title_tv, title)
        remoteView.setTextViewText(R.id.body_tv, message)

        val tvContainer = Calendar.getInstance()
        tvContainer.time = notificationDate

        if (type == "ocon") {
            val rgCalendarFrom = Calendar.getInstance()
            rgCalendarFrom.time = notificationDate
            // Only the minute field is zeroed; seconds and milliseconds from notificationDate
            // remain. The window start therefore lies less than a minute after the top of the
            // hour.
            rgCalendarFrom.set(Calendar.MINUTE, 0)
            // The labels run from this hour through formatHour. For example, 22 gives 10:00 PM,
            // 11:00 PM, 12:00 AM and 1:00 AM.
            val tv60min = tvContainer.get(Calendar.HOUR_OF_DAY)

            remoteView.setTextViewText(R.id.times_1, formatHour(tv60min))
            remoteView.setTextViewText(R.id.times_2, formatHour(tv60min + 1))
            remoteView.setTextViewText(R.id.times_3, formatHour(tv60min + 2))
            remoteView.setTextViewText(R.id.times_4, formatHour(tv60min + 3))

            val oncall = RemoteViews(
                QuabeRoApplication.getInstance().packageName,
                R.layout.schedule_notification_on_call_box
            )
            // The box starts in its open form. A placement step below switches it to closed when
            // the box's end falls inside the window.
            oncall.setViewVisibility(R.id.oncall_closed, GONE)
            oncall.setViewVisibility(R.id.oncall_open, VISIBLE)
            oncall.setTextViewText(R.id.team_policy_label_tv, teamPolicy)
            // The box is added before its placement is decided. The later closed/open switches are
            // made on this same oncall object.
            remoteView.addView(R.id.schedule_layout_container, oncall)

            val color = if (isDarkMode)
                ContextCompat.getColor(context, R.color.redLighter)
            else
                ContextCompat.getColor(context, R.color.redDark)

            // Place the now-line inside the 4-hour window that starts at the top of the hour.
            val diff = (Date().time - rgCalendarFrom.time.time) / 1000
            // diff is the number of seconds from the window start to now. With a 14:00 start and a
            // current time of 15:30, diff is 5400, and the line sits three-eighths of the way
            // down.
            val nowOffset: Int? = when {
                diff <= 0 -> 0  // window not yet started — pin to top
                diff > 14400 -> null  // past the window — hide
                else -> toTimelineOffset(diff)
            }
            if (nowOffset != null) {
                remoteView.setViewVisibility(R.id.time_line_container, VISIBLE)
                remoteView.setViewPadding(R.id.time_line_container, 0, nowOffset, 0, 0)
                remoteView.setInt(R.id.time_line, "setBackgroundColor", color)
            } else
                remoteView.setViewVisibility(R.id.time_line_container, GONE)

            // Box position: an active override first, then an override take, then the user's roll.
            if (schedule != null) {
                // The override search compares start times against notificationDate, so only
                // overrides that begin before it count.
                val overlayOnSchedule = findOverlay(schedule, notificationDate, userName, policyName)
                if (overlayOnSchedule != null) {
                    val offStart = overlayOnSchedule.start
                    if (offStart != null) {
                        // The top edge comes from the overlay's start. A start before the window
                        // or after its end gives 0, so the box then begins at the top.
                        val diff2 = (offStart - rgCalendarFrom.time.time) / 1000
                        val offsetOffTop = if (diff2 > 0 && (diff2 <= 14400)) toTimelineOffset(diff2) else 0

                        val offEnd = overlayOnSchedule.end
                        // A missing end counts as 0 seconds, which leaves no bottom padding. The
                        // box then runs to the bottom and stays open.
                        val diff3 = if (offEnd != null) (offEnd - rgCalendarFrom.time.time) / 1000 else 0L
                        // The bottom padding is measured up from the window end. An end 3 hours
                        // into the window leaves the last quarter empty, while an end at exactly 4
                        // hours gives 0.
                        val offsetOffBottom = if (diff3 > 0 && diff3 <= 14400)
                            toTimelineOffset(diff3, false) else 0

                        remoteView.setViewPadding(R.id.schedule_layout_container, 0, offsetOffTop, 0, offsetOffBottom)
                        // Any bottom padding means the box ends within view, so the closed form is
                        // shown.
                        if (offsetOffBottom > 0) {
                            oncall.setViewVisibility(R.id.oncall_closed, VISIBLE)
                            oncall.setViewVisibility(R.id.oncall_open, GONE)
                        }
                    } else {
                        // An overlay without a start fills the whole window.
                        remoteView.setViewPadding(R.id.schedule_layout_container, 0, 0, 0, 0)
                    }
                } else {
                    // With no overlay, a take in which this user is the override user decides the
                    // box.
                    val takeOnTheSchedule = findOverrideTake(schedule, userName, teamName, policyName)

                    if (takeOnTheSchedule != null) {
                        // The take's box starts at notificationDate, because no take start time is
                        // used.
                        val diff2 = (notificationDate.time - rgCalendarFrom.time.time) / 1000
                        val offsetOffTop = if (diff2 > 0 && (diff2 <= 14400)) toTimelineOffset(diff2) else 0

                        val diff3 = (takeOnTheSchedule.endTime - rgCalendarFrom.time.time) / 1000
                        val offsetOffBottom = if (diff3 > 0 && (diff3 <= 14400))
                            toTimelineOffset(diff3, false) else 0

                        remoteView.setViewPadding(R.id.schedule_layout_container, 0, offsetOffTop, 0, offsetOffBottom)
                        if (offsetOffBottom > 0) {
                            oncall.setViewVisibility(R.id.oncall_closed, VISIBLE)
                            oncall.setViewVisibility(R.id.oncall_open, GONE)
                        }
                    } else {
                        // Top edge: the user's roll change for this policy matching the notification date,
                        // else the shift roll, else the notification time.
                        val rollTeamResource = findTeamResource(schedule, userName, teamName, policyName)
                        // nextRoll needs the same user and policy, plus a change that DateMatcher
                        // matches against notificationDate.
                        val nextRoll = rollTeamResource?.rolls?.firstOrNull {
                            it?.oncall == userName &&
                                it?.policyName == policyName &&
                                it?.change?.let { p -> DateMatcher.matches(Date(p), notificationDate) } == true
                        }
                        // The elvis chain falls back only when a value is missing. A change
                        // outside the window still yields 0; it does not fall through to shiftRoll
                        // or to the notification time.
                        val offsetOffTop: Int = nextRoll?.change?.let {
                            val diff2 = (it - rgCalendarFrom.time.time) / 1000
                            if (diff2 > 0 && diff2 <= 14400) toTimelineOffset(diff2) else 0
                        } ?: rollTeamResource?.shiftRoll?.let {
                            val diff2 = (it - rgCalendarFrom.time.time) / 1000
                            if (diff2 > 0 && diff2 <= 14400) toTimelineOffset(diff2) else 0
                        } ?: run {
                            val diff2 = (notificationDate.time - rgCalendarFrom.time.time) / 1000
                            if (diff2 > 0 && diff2 <= 14400) toTimelineOffset(diff2) else 0
                        }

                        // Bottom edge: end of the user's roll matching the notification date.
                        val tr = rollTeamResource
                        // currentRoll filters only by user and date, not by policy, so it can
                        // differ from nextRoll. Its until value sets the bottom edge, and a
                        // missing until leaves the box open to the bottom.
                        val currentRoll = tr?.rolls?.filter { it?.oncall == userName }?.find {
                            it?.change?.let { p -> DateMatcher.matches(Date(p), notificationDate) } == true
                        }
                        val baseUntil = currentRoll?.until
                        val offsetOffBottom: Int = if (baseUntil != null) {
                            val diff2 = (baseUntil - rgCalendarFrom.time.time) / 1000
                            if (diff2 > 0 && diff2 <= 14400) toTimelineOffset(diff2, false) else 0
                        } else 0

                        remoteView.setViewPadding(R.id.schedule_layout_container, 0, offsetOffTop, 0, offsetOffBottom)
                        if (offsetOffBottom > 0) {
                            oncall.setViewVisibility(R.id.oncall_closed, VISIBLE)
                            oncall.setViewVisibility(R.id.oncall_open, GONE)
                        }
                    }
                }
            } else
                remoteView.setViewPadding(R.id.schedule_layout_container, 0, 0, 0, 0)
        }
        else {
            // calendar holds the current time and moves only when a next on-call or take is found.
            // Without either, the labels start at the current hour.
            val calendar = Calendar.getInstance()

            // For the off-call box, the top edge is the next on-call time within its hour. If
            // there is none, the end of a take that the user handed to someone else is used.
            val nextOnCall = findNextOnCall(schedule, teamName, policyName)
            if (nextOnCall != null) {
                val nextOnCallTime = nextOnCall.`when`
                calendar.time = Date(nextOnCallTime)
                calendar.set(Calendar.MINUTE, 0)
                // diff2 is the time past the start of that hour, because the seconds stay in both
                // values. For example, 14:30 gives 1800 s, one-eighth of the height, with labels
                // starting at 2:00 PM.
                val diff2 = (nextOnCallTime - calendar.time.time) / 1000
                // diff2 is always under an hour, so the four-hour bound never rejects it. A time
                // exactly on the hour gives 0.
                val offsetOffTop = if (diff2 > 0 && diff2 <= (60 * 60 * 4)) toTimelineOffset(diff2) else 0
                remoteView.setViewPadding(R.id.schedule_layout_container, 0, offsetOffTop, 0, 0)
            } else {
                val takeOnTheSchedule = findCurrentTake(schedule, userName, teamName, policyName)
                if (takeOnTheSchedule != null) {
                    calendar.time = Date(takeOnTheSchedule.endTime)
                    calendar.set(Calendar.MINUTE, 0)
                    val diff2 = (takeOnTheSchedule.endTime - calendar.time.time) / 1000
                    val offsetOffTop = if (diff2 > 0 && diff2 <= (60 * 60 * 4)) toTimelineOffset(diff2) else 0
                    remoteView.setViewPadding(R.id.schedule_layout_container, 0, offsetOffTop, 0, 0)
                } else
                    remoteView.setViewPadding(R.id.schedule_layout_container, 0, 0, 0, 0)
            }

            // The labels follow whichever hour calendar ended on in the branches above.
            val tv60min = calendar.get(Calendar.HOUR_OF_DAY)
            remoteView.setTextViewText(R.id.times_1, formatHour(tv60min))
            remoteView.setTextViewText(R.id.times_2, formatHour(tv60min + 1))
            remoteView.setTextViewText(R.id.times_3, formatHour(tv60min + 2))
            remoteView.setTextViewText(R.id.times_4, formatHour(tv60min + 3))

            val oncall = RemoteViews(
                QuabeRoApplication.getInstance().packageName,
                R.layout.schedule_notification_off_call_box
            )
            oncall.setTextViewText(R.id.team_policy_label_tv, teamPolicy)
            remoteView.addView(R.id.schedule_layout_container, oncall)
            // The off-call view shows no now-line.
            remoteView.setViewVisibility(R.id.time_line_container, GONE)
        }
            return remoteView
        }

    /**
     * Turns an hour from 0 to 26 into a 12-hour label; callers add up to 3 to an hour of 0 to 23.
     * For example, 0 and 24 give "12:00 AM", 12 gives "12:00 PM", 15 gives "3:00 PM" and 25 gives
     * "1:00 AM".
     */
    private fun formatHour(hour: Int): String {
        return when {
            (hour == 0 || hour == 24) -> "12:00 AM"
            (hour > 24) -> "${hour - 24}:00 AM"
            (hour == 12) -> "$hour:00 PM"
            (hour < 12) -> "$hour:00 AM"
            else -> "${hour - 12}:00 PM"
        }
    }

    /**
     * Maps seconds into the 14,400 s window to pixels on a timeline four times dpToPx(42) tall,
     * using truncating Int division. From the top the result is value*height/14400; from the
     * bottom it is height minus that amount. If dpToPx(42) returned 126, the height would be 504,
     * so 5400 s gives 189 from the top and 10800 s gives 126 from the bottom. Values above
     * Int.MAX_VALUE give 0.
     */
    private fun toTimelineOffset(value: Long, fromTop: Boolean = true): Int {
        if (value > 2147483647) {
            return 0
        } else {
            val totalHeight = TimelineRenderer.dpToPx(42) * 4 //Window size
            if (fromTop) {
                return (value.toInt() * totalHeight) / (60 * 60 * 4)
            } else {
                return (totalHeight - ((totalHeight * (value.toInt()) / (60 * 60 * 4))))
            }
        }
    }

    /**
     * Takes the first team schedule named teamName, then the first resource in it where userName
     * is on call for policyName. A later team with the same name is never searched, and a missing
     * list at any level gives null.
     */
    private fun findTeamResource(schedule: FullScheduleResource, userName: String?, teamName: String?, policyName: String?): TeamScheduleResource? {
        return schedule.team_schedules?.firstOrNull { it.teamName == teamName }
            ?.teamResources?.firstOrNull {
                it.oncall == userName && it.policy?.name == policyName
            }
    }

    /**
     * Finds the first current take in which userName is the original user and someone else is the
     * override user, for this team and policy. A null schedule or a null take list gives null.
     */
    private fun findCurrentTake(schedule: FullScheduleResource?, userName: String?, teamName: String?, policyName: String?): OnCallTake? {
        val currentTakes = schedule?.currentTakes
        if (currentTakes != null) {
            for (take in currentTakes.filter { t -> t.overrideUser != userName && t.originalUser == userName }) {
                if (take.name == teamName && take.policyName == policyName) {
                    return take
                }
            }
        }
        return null
    }

    /**
     * Returns the first override that belongs to another user, starts before date, and has an
     * assignment putting userName on policyName. Only the start is compared with date here.
     */
    private fun findOverlay(schedule: FullScheduleResource, date: Date, userName: String?, policyName: String?): Overlay? {
        val overrides = schedule.overrides ?: return null
        for (overlay in overrides
            .filter {
                it.user?.username != userName && it.start!! < date.time
            }) {
            val matches = overlay.assignments?.any { assignment ->
                assignment?.user?.username == userName && assignment?.policy?.name == policyName
            } ?: false
            if (matches) {
                return overlay
            }
        }
        return null
    }

    /**
     * The counterpart of findCurrentTake: it matches takes in which userName is the override user,
     * for the same team and policy.
     */
    private fun findOverrideTake(schedule: FullScheduleResource, userName: String?, teamName: String?, policyName: String?): OnCallTake? {
        val currentTakes = schedule.currentTakes ?: return null
        for (take in currentTakes.filter { t -> t.overrideUser == userName }) {
            if (take.name == teamName && take.policyName == policyName) {
                return take
            }
        }
        return null
    }

    /**
     * Returns the first upcoming on-call entry with a matching team and policy name, or null.
     */
    private fun findNextOnCall(schedule: FullScheduleResource?, teamName: String?, policyName: String?): OnCall? {
        return schedule?.nextOnCall?.firstOrNull { call ->
            call.name == teamName && call.policyName == policyName
        }
    }

    /**
     * Picks the first source available, in this order: an overlay searched at the current time
     * rather than at date, then an override take, then the next off-call. Returns null when none
     * of them matches.
     */
    private fun buildOnCallMessage(schedule: FullScheduleResource, userName: String, teamPolicy: String, date: Date): String? {
        val teamName = teamPolicy.split(":").firstOrNull()?.trim()
        val policyName = teamPolicy.split(":").lastOrNull()?.trim()

        val scheduleOverlay = findOverlay(schedule, Date(), userName, policyName)
        if (scheduleOverlay != null && scheduleOverlay.start != null && scheduleOverlay.end != null) {
            return String.format(
                QuabeRoApplication.appContext.getString(R.string.on_call_push_desc_label),
                teamPolicy,
                DateFormatter.formatRange(scheduleOverlay.start!!, scheduleOverlay.end!!)
            )
        }

        val overrideTake = findOverrideTake(schedule, userName, teamName, policyName)
        if (overrideTake != null) {
            // A take ending today is shown with formatTimeStamp; any other day uses formatTime.
            var formattedDate = if (DateUtils.isToday(overrideTake.endTime)) {
                DateFormatter.formatTimeStamp(Date(overrideTake.endTime))
            } else {
                DateFormatter.formatTime(overrideTake.endTime)
            }
            return String.format(
                QuabeRoApplication.appContext.getString(R.string.on_call_push_take_desc_label),
                teamPolicy,
                formattedDate
            )
        }

        // The range ends at the next off-call for this team and policy. It starts at the user's
        // roll change on date, else at shiftRoll, else now.
        val nextOffCall = schedule.nextOffCall?.firstOrNull { call ->
            call.name == teamName && call.policyName == policyName
        }
        if (nextOffCall != null) {
            val nextOffCallDate = nextOffCall.`when`
            val teamResource = findTeamResource(schedule, userName, teamName, policyName)

            val startDate = if (teamResource != null) {
                // Prefer the user's roll for this policy whose change matches the notification date.
                val iterativeRoll = teamResource.rolls?.find { roll ->
                    roll?.oncall == userName &&
                        roll?.policyName == policyName &&
                        roll?.change?.let { change -> DateMatcher.matches(Date(change), date) } == true
                }
                iterativeRoll?.change ?: teamResource.shiftRoll ?: Date().time
            } else {
                Date().time
            }

            return String.format(
                QuabeRoApplication.appContext.getString(R.string.on_call_push_desc_label),
                teamPolicy,
                DateFormatter.formatRange(startDate, nextOffCallDate)
            )
        }

        return null
    }

    /**
     * Always returns text. It shows the next on-call time, using the take wording when the user
     * has handed off a take. Failing that it shows the take's end time, and otherwise it uses the
     * 30-day wording.
     */
    private fun buildOffCallMessage(schedule: FullScheduleResource, userName: String, teamPolicy: String): String {
        val teamName = teamPolicy.split(":").firstOrNull()?.trim()
        val policyName = teamPolicy.split(":").lastOrNull()?.trim()

        val nextOnCall = findNextOnCall(schedule, teamName, policyName)
        if (nextOnCall != null) {
            val nextOnCallDate = nextOnCall.`when`

            // The take only chooses the template; the time shown is still the next on-call time.
            val currentTake = findCurrentTake(schedule, userName, teamName, policyName)
            if (currentTake != null) {
                return String.format(
                    QuabeRoApplication.appContext.getString(R.string.off_call_push_from_take_desc_label),
                    teamPolicy,
                    DateFormatter.formatTime(nextOnCallDate)
                )
            } else {
                return String.format(
                    QuabeRoApplication.appContext.getString(R.string.off_call_push_desc_label),
                    teamPolicy,
                    DateFormatter.formatTime(nextOnCallDate)
                )
            }
        }

        val currentTake = findCurrentTake(schedule, userName, teamName, policyName)
        if (currentTake != null) {
            val endDate = currentTake.endTime
            return String.format(
                QuabeRoApplication.appContext.getString(R.string.off_call_push_from_take_desc_label),
                teamPolicy,
                DateFormatter.formatTime(endDate)
            )
        }

        // This is reached only when there is neither a next on-call nor a current take, so this
        // template receives only teamPolicy.
        return String.format(
            QuabeRoApplication.appContext.getString(R.string.off_call_push_desc_30_days_label),
            teamPolicy
        )
    }

    /**
     * Type "ocon" gives the on-call text, which can be null. Any other type gives the off-call
     * text, which is never null.
     */
    fun buildNotificationText(schedule: FullScheduleResource, userName: String, teamPolicy: String, date: Date, type: String): String? {
        return if (type == "ocon") {
            buildOnCallMessage(schedule, userName, teamPolicy, date)
        } else {
            buildOffCallMessage(schedule, userName, teamPolicy)
        }
    }

    /**
     * Dark layouts are used only on API 29 and above, when the night bits of uiMode say yes. Older
     * devices always get the light layouts.
     */
    private fun isDarkMode(context: Context): Boolean {
        return Build.VERSION.SDK_INT > 28 &&
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }
}
