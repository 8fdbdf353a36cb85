package calendar

import android.os.Handler
import android.os.Looper
import app.activation.RestClient
import app.roster.UserPrefs
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.ScheduleService
import com.quabero.androidclient.networking.rest.json.calendar.Assignment
import com.quabero.androidclient.networking.rest.json.calendar.FullScheduleResource
import java.util.Calendar
import java.util.Date
import java.util.PriorityQueue
import kotlin.math.roundToInt

/**
 * Loads one user's schedule (GET api/v2/user/{user}/{org}/schedule, the next DAYS_FORWARD days)
 * once, and turns it into calendar bars: shifts of the user's teams, the user's own shifts and the
 * overrides. Requests made before the schedule has arrived are answered when it does; every
 * callback runs on the main thread.
 */
class UserCalendarLoader(private val userId: String) {

    /**
     * One assignment of an override that involves the user, with the override's id and times.
     */
    class MonthOverrideDetail(val id: Int?, val assignment: Assignment, val start: Date?, val end: Date?)

    /**
     * What a month cell draws for one bar: its times, whether it is overridden or covered now, and
     * where its on-call and override outlines are cut or split.
     */
    class DayBar(bar: CalendarBar) {
        val startDate: Date = bar.start
        val endDate: Date = bar.end
        val hasOverride: Boolean = bar.isOverridden
        val hasCurrentOverride: Boolean = bar.hasCurrentOverride()
        val hasCurrentShift: Boolean = bar.hasCurrentShift()
        val isReferenceUserInvolved: Boolean = bar.isReferenceUserInvolved
        val isNeverOnCall: Boolean = bar.isNeverOnCall
        val isStartCut: Boolean = bar.isStartCut
        val isEndCut: Boolean = bar.isEndCut
        val isReinsertSplit: Boolean = bar.isReinsertSplit
        val isOverrideSplit: Boolean = bar.isOverrideSplit
        val isOverrideStartCut: Boolean = bar.isOverrideStartCut
        val isOverrideEndCut: Boolean = bar.isOverrideEndCut
        val isOverrideEndSplit: Boolean = bar.isOverrideEndSplit
        val isEndSplit: Boolean = bar.isEndSplit
    }

    object UserGroups {
        /**
         * Whole days from a to b, rounded so that a day with a daylight-saving change still
         * counts as one.
         */
        fun daysBetween(a: Date, b: Date): Int {
            return ((b.time - a.time) / DAY_MS.toDouble()).roundToInt()
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var loaded = false
    private val pending = ArrayList<() -> Unit>()

    /** All entries merged into bars that do not overlap, sorted by start. */
    private var bars: List<CalendarBar> = emptyList()

    /** Per policy slug, that policy's entries merged into bars; used by the day view columns. */
    private var policyBars: Map<String, List<CalendarBar>> = emptyMap()
    private var policyTitles: Map<String, String> = emptyMap()
    private var overrideDetails: ArrayList<MonthOverrideDetail> = ArrayList()

    init {
        fetch()
    }

    private fun fetch() {
        val call = RestClient.createRetrofit().create(ScheduleService::class.java).getSchedule(
            RestUtil.getUserAuthenticationCredentials(),
            userId,
            UserPrefs.companyId,
            true,
            DAYS_FORWARD,
            0
        )
        RestClient.enqueue(
            null,
            call,
            { _, response -> onLoaded(if (response.isSuccessful) response.body() else null) },
            { _, _ -> onLoaded(null) }
        )
    }

    /** A failed load leaves the calendar empty; waiting requests are still answered. */
    private fun onLoaded(schedule: FullScheduleResource?) {
        if (schedule != null) {
            build(schedule)
        }
        loaded = true
        val waiting = ArrayList(pending)
        pending.clear()
        waiting.forEach { it() }
    }

    private fun whenLoaded(action: () -> Unit) {
        mainHandler.post {
            if (loaded) action() else pending.add(action)
        }
    }

    private fun build(schedule: FullScheduleResource) {
        val entries = ArrayList<ScheduleEntry>()
        val titles = HashMap<String, String>()

        schedule.team_schedules?.forEach { team ->
            team.teamResources?.forEach { resource ->
                resource.rolls?.forEach { roll ->
                    val change = roll.change
                    val until = roll.until
                    if (change != null && until != null && change < until) {
                        val oncall = roll.oncall
                        val type = if (oncall == userId) ScheduleEntry.ShiftType.MyShift else ScheduleEntry.ShiftType.Shift
                        val policy = roll.policy ?: resource.policy
                        entries.add(ScheduleEntry(type, Date(change), Date(until)).apply {
                            teamSlug = team.teamSlug
                            teamName = team.teamName
                            policySlug = policy?.slug
                            policyName = policy?.name ?: roll.policyName
                            shiftId = resource.shiftID
                            shiftName = resource.shiftName
                            rotationId = resource.rotationID
                            rotationName = resource.rotationName
                            userId = oncall
                        })
                        policy?.slug?.let { slug -> titles[slug] = "${team.teamName ?: ""} : ${policy?.name ?: roll.policyName ?: ""}" }
                    }
                }
            }
        }

        val details = ArrayList<MonthOverrideDetail>()
        schedule.overrides?.sortedBy { it.start ?: 0L }?.forEach { overlay ->
            val start = overlay.start
            val end = overlay.end
            val overridden = overlay.user?.username
            overlay.assignments?.forEach { assignment ->
                // An assignment nobody covers yet leaves the shift with its on-call user: no bar of its own.
                if (start != null && end != null && start < end && assignment.user?.username != null) {
                    entries.add(ScheduleEntry(ScheduleEntry.ShiftType.Override, Date(start), Date(end)).apply {
                        sortId = overlay.sortId
                        teamSlug = assignment.team?.slug
                        teamName = assignment.team?.name
                        policySlug = assignment.policy?.slug
                        policyName = assignment.policy?.name
                        userId = assignment.user?.username
                        overriddenUserId = overridden
                    })
                }
                // The user's list holds overrides of the user and the ones the user covers.
                if (overridden == userId || assignment.user?.username == userId) {
                    details.add(MonthOverrideDetail(overlay.id, assignment, start?.let { Date(it) }, end?.let { Date(it) }))
                }
            }
        }

        // A current take hands a shift to another user until its end time.
        val now = System.currentTimeMillis()
        schedule.currentTakes?.forEach { take ->
            if (take.endTime > now) {
                entries.add(ScheduleEntry(ScheduleEntry.ShiftType.Override, Date(now), Date(take.endTime)).apply {
                    sortId = take.sortId
                    teamSlug = take.slug
                    teamName = take.name
                    policySlug = take.policySlug
                    policyName = take.policyName
                    userId = take.overrideUser
                    overriddenUserId = take.originalUser
                    this.take = true
                })
            }
        }

        bars = mergeBars(entries.map { CalendarBar(it, userId) })
        policyBars = entries.filter { it.policySlug != null }
            .groupBy { it.policySlug!! }
            .mapValues { (_, policyEntries) -> mergeBars(policyEntries.map { CalendarBar(it, userId) }) }
        policyTitles = titles
        overrideDetails = details
    }

    /**
     * Splits overlapping bars until none overlap, then marks where neighbouring bars continue each
     * other: a cut edge joins a bar of the same kind (on-call or override), a split edge joins one
     * of another policy.
     */
    private fun mergeBars(input: List<CalendarBar>): List<CalendarBar> {
        val queue = PriorityQueue<CalendarBar>(11, compareBy<CalendarBar>({ it.start }, { it.end }))
        input.filter { it.start < it.end }.forEach { queue.add(it) }
        val result = ArrayList<CalendarBar>()
        while (queue.isNotEmpty()) {
            val first = queue.poll()!!
            val next = queue.peek()
            if (next == null || first.end <= next.start) {
                result.add(first)
                continue
            }
            queue.poll()
            val combined = first.splitWith(next)
            combined.complete?.let { result.add(it) }
            combined.primary?.takeIf { it.start < it.end }?.let { queue.add(it) }
            combined.reinsert?.takeIf { it.start < it.end }?.let { queue.add(it) }
        }
        result.sortWith(compareBy({ it.start }, { it.end }))

        for (i in result.indices) {
            val bar = result[i]
            val previous = result.getOrNull(i - 1)?.takeIf { it.end == bar.start }
            val following = result.getOrNull(i + 1)?.takeIf { it.start == bar.end }
            val onCall = bar.isReferenceUserInvolved
            val overridden = bar.isOverridden
            bar.isStartCut = onCall && previous?.isReferenceUserInvolved == true
            bar.isEndCut = onCall && following?.isReferenceUserInvolved == true
            bar.isOverrideStartCut = overridden && previous?.isOverridden == true
            bar.isOverrideEndCut = overridden && following?.isOverridden == true
            val newPolicyBefore = previous != null && previous.policySlugs != bar.policySlugs
            val newPolicyAfter = following != null && following.policySlugs != bar.policySlugs
            bar.isReinsertSplit = bar.isStartCut && newPolicyBefore
            bar.isOverrideSplit = bar.isEndCut && newPolicyAfter
            bar.isOverrideEndSplit = bar.isOverrideStartCut && newPolicyBefore
            bar.isEndSplit = bar.isOverrideEndCut && newPolicyAfter
            bar.isStartSplit = (bar.isStartCut || bar.isOverrideStartCut) && newPolicyBefore
            bar.isOverrideStartSplit = bar.isOverrideStartCut && newPolicyBefore
        }
        return result
    }

    private fun dayBounds(day: Date): Pair<Date, Date> {
        val start = Calendar.getInstance()
        start.time = day
        start.set(Calendar.HOUR_OF_DAY, 0)
        start.set(Calendar.MINUTE, 0)
        start.set(Calendar.SECOND, 0)
        start.set(Calendar.MILLISECOND, 0)
        val end = start.clone() as Calendar
        end.add(Calendar.DATE, 1)
        return Pair(start.time, end.time)
    }

    /** Bars of the month cell of day; key is handed back so the caller can match the answer. */
    fun getBarsForDay(day: Date, key: String, callback: (String, List<DayBar>) -> Unit) {
        whenLoaded {
            val (dayStart, dayEnd) = dayBounds(day)
            callback(key, bars.filter { it.start < dayEnd && it.end > dayStart }.map { DayBar(it) })
        }
    }

    /**
     * Bars of day for the day view, one column per policy that has bars that day. The columns are
     * ordered by their team and policy names.
     */
    fun getPolicyBarsForDay(
        day: Date,
        key: String,
        callback: (String, HashMap<String, HashSet<CalendarBar>>, List<String>) -> Unit
    ) {
        whenLoaded {
            val (dayStart, dayEnd) = dayBounds(day)
            val columns = HashMap<String, HashSet<CalendarBar>>()
            for ((slug, list) in policyBars) {
                val dayBars = list.filter { it.start < dayEnd && it.end > dayStart }
                if (dayBars.isNotEmpty()) columns[slug] = HashSet(dayBars)
            }
            val columnList = columns.keys.sortedBy { policyTitles[it] ?: it }
            callback(key, columns, columnList)
        }
    }

    /** Overrides of the user and the ones the user covers, by start, one entry per assignment. */
    fun getOverlayDetails(callback: (ArrayList<MonthOverrideDetail>) -> Unit) {
        whenLoaded { callback(ArrayList(overrideDetails)) }
    }

    companion object {
        private const val DAY_MS = 24L * 60 * 60 * 1000
        const val DAYS_FORWARD = 60
    }
}
