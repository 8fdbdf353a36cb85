/*
 * Models one interval of the calendar together with the on-call slots, overrides and schedule
 * entries that overlap it, and answers questions about one reference user for that interval.
 * splitWith cuts two overlapping bars into at most three non-overlapping bars and merges the
 * covering data where they overlap. For each policy slug found in the overrides and slots,
 * buildPolicyOnCalls picks one slot, and resolveOverride follows the chain of overrides from that
 * slot's on-call user to whoever finally covers it. That result is built on the first query and
 * then kept, as are the slug set and the boolean answers. Constructing a bar also adds it to each
 * of its entries' typeSet.
 */
package calendar

import android.util.Log
import java.util.Date
import java.util.UUID

/**
 * A span of time in the calendar together with the on-call slots, overrides and
 * schedule entries that cover it, resolved per policy relative to a reference user.
 */
class CalendarBar(
    val start: Date,
    val end: Date,
    val onCalls: Set<OnCallSlot>,
    val otherOnCalls: Set<OnCallSlot>,
    val overrides: Set<ShiftOverride>,
    val entries: Set<ScheduleEntry>,
    private val referenceUser: String,
) {
    var isStartSplit = false
    var isOverrideStartSplit = false

    /**
     * logDetails uses isStartCut and isEndCut to print '|' instead of '(' or ')' around the bar
     * line, and isOverrideStartCut and isOverrideEndCut to do the same for the override line; no
     * method of this class sets any of these flags.
     */
    var isStartCut = false
    var isEndCut = false
    var isOverrideStartCut = false
    var isOverrideEndSplit = false
    var isEndSplit = false
    var isReinsertSplit = false
    var isOverrideSplit = false
    var isOverrideEndCut = false

    var label : String? = null
    var tag: String? = null

    /**
     * Records which override produced the current user in a chain: Taken when that override's
     * isTake is true, Overriding otherwise. The sortId identifies the override, so resolveOverride
     * can avoid following it twice.
     */
    sealed class OverrideReason {
        class Taken(val sortId: Long, val policySlug: String) : OverrideReason()
        class Overriding(val sortId: Long, val policySlug: String) : OverrideReason()
    }

    /**
     * The end of one override chain: userId is the user who finally covers the slot,
     * originalUserId is the slot's own on-call user, and reason is the last override followed, or
     * null when no override applied. The four names are copied from the slot.
     */
    data class OnCallData(
        val userId: String,
        val originalUserId: String?,
        val reason: OverrideReason?,
        val teamName: String?,
        val policyName: String?,
        val rotationName: String?,
        val shiftName: String?
    )

    /**
     * Stays null until a query calls getPolicyOnCalls. After that it maps each policy slug that
     * has a slot with a non-null on-call user to its resolved on-calls; slugs without such a slot
     * get no key.
     */
    private var policyOnCalls: HashMap<String, ArrayList<OnCallData>>? = null
    private var cachedSlugs : Set<String>? = null

    /**
     * Answers of the boolean getters, null until first computed. Nothing clears them, so each
     * answer stays fixed for the bar's lifetime, which assumes the constructor's sets are not
     * changed afterwards.
     */
    private var overriddenCache: Boolean? = null
    private var onCallCache: Boolean? = null
    private var involvedCache: Boolean? = null
    private var notOnCallCache: Boolean? = null

    /**
     * Builds a bar that spans exactly one entry; a null start or end makes the !! throw.
     * setOfNotNull drops a null conversion result, so each of the three sets holds at most one
     * element.
     */
    constructor(entry: ScheduleEntry, referenceUser: String) : this(
        entry.start!!,
        entry.end!!,
        setOfNotNull(entry.toMyShift()),
        setOfNotNull(entry.toShift()),
        setOfNotNull(entry.toOverride()),
        setOf(entry),
        referenceUser
    )

    /**
     * Random for each instance, so the pieces that splitWith makes for the same time span still
     * get different ids.
     */
    val uuid = UUID.randomUUID().toString()

    /**
     * Follows overrides recursively. Among this policy's overrides whose overriddenUserId is the
     * current overrideUser and whose sortId is not yet seen, it takes the lowest sortId and
     * recurses with that override's userId as the new current user; when none matches, it returns
     * the current user and reason. Example: slot user A, override 5 hands A to B, override 7 hands
     * B to C. The first call finds 5 and recurses with B, the second finds 7 and recurses with C,
     * and the third finds nothing and returns userId C, originalUserId A, reason for 7.
     */
    private fun resolveOverride(
        policySlug: String,
        originalUser: String,
        originalTeamName: String?,
        originalPolicyName: String?,
        originalRotationName: String?,
        originalShiftName: String?,
        overrideUser: String,
        overrideReason: OverrideReason?,
        overrideIdsSeen: HashSet<Long>
    ): OnCallData {
        // The set is copied before adding, so the caller's set is left unchanged and each
        // recursion level holds every sortId followed so far. Each override can therefore be
        // followed only once, which ends a cycle such as A to B and B back to A.
        val seenOverrides = if (overrideReason != null) {
            val newHashSet = HashSet<Long>(overrideIdsSeen)
            when (overrideReason) {
                is OverrideReason.Taken -> newHashSet.add(overrideReason.sortId)
                is OverrideReason.Overriding ->newHashSet.add(overrideReason.sortId)
            }
            newHashSet
        } else {
            overrideIdsSeen
        }

        // Overrides with a null sortId never match, so the sortId!! below and in IdComparator do
        // not throw for the ones kept.
        val newOverrides = overrides.filter { it.sortId != null && !seenOverrides.contains(it.sortId) && it.overriddenUserId == overrideUser && it.policySlug == policySlug }.toMutableList()

        if(newOverrides.size > 1) {
            // The lowest sortId is picked, so the chosen override does not depend on the set's
            // iteration order; a single candidate needs no sort.
            newOverrides.sortWith(IdComparator())
        }


        val nextOverride = newOverrides.firstOrNull()

        return if(nextOverride == null) {
            OnCallData(
                userId = overrideUser,
                originalUserId = originalUser,
                reason = overrideReason,
                teamName = originalTeamName,
                policyName = originalPolicyName,
                rotationName = originalRotationName,
                shiftName = originalShiftName
            )
        } else {
            // A matching override with a null userId makes the !! in the recursive call throw.
            val reason = if(nextOverride.isTake) {
                OverrideReason.Taken(nextOverride.sortId!!, policySlug)
            } else {
                OverrideReason.Overriding(nextOverride.sortId!!, policySlug)
            }

            resolveOverride(
                policySlug,
                originalUser,
                originalTeamName,
                originalPolicyName,
                originalRotationName,
                originalShiftName,
                nextOverride.userId!!,
                reason,
                seenOverrides
            )
        }
    }

    /**
     * For each slug, a slot from onCalls is preferred over one from otherOnCalls, and within one
     * set the first match in iteration order wins. Resolution starts with the slot's user as both
     * the original and the current user, with no reason and an empty seen set.
     */
    private fun buildPolicyOnCalls() {
        val policySlugs = HashSet<String>(policySlugs)

        // Only getPolicyOnCalls calls this, and only while the map is null, so the map is always
        // fresh here.
        if (policyOnCalls == null) {
            policyOnCalls = HashMap()
        }

        for (slug in policySlugs) {
            var oncall = onCalls.filter {
                it.policySlug == slug
            }.firstOrNull() ?: otherOnCalls.filter {
                it.policySlug == slug
            }.firstOrNull()

            if (oncall != null) {
                val originalUser = oncall.onCallUserId
                if (originalUser != null) {
                    val resolvedUser = resolveOverride(
                        slug,
                        originalUser,
                        oncall.teamName,
                        oncall.policyName,
                        oncall.rotationName,
                        oncall.shiftName,
                        originalUser,
                        null,
                        HashSet()
                    )

                    // policySlugs holds no duplicates and the map starts empty, so each slug's
                    // list receives exactly one element per build.
                    policyOnCalls?.get(slug)?.let { list ->
                        list.add(resolvedUser)
                        policyOnCalls!![slug] = list
                    } ?: run {
                        val list = ArrayList<OnCallData>()
                        list.add(resolvedUser)
                        policyOnCalls!![slug] = list
                    }
                }
            }
        }
    }

    /**
     * Builds the map on first use; every query getter goes through here, so none of them depends
     * on call order.
     */
    private fun getPolicyOnCalls(): HashMap<String, ArrayList<OnCallData>> {
        if (policyOnCalls == null) {
            buildPolicyOnCalls()
        }

        return policyOnCalls!!
    }

    /**
     * complete is the piece before the overlap, primary is the overlap (or the later bar when the
     * two do not overlap), and reinsert is the piece after the overlap. Each is null when no such
     * piece exists.
     */
    data class CombinedCalendarBars(
        val complete: CalendarBar?,
        val primary: CalendarBar?,
        val reinsert: CalendarBar?
    )

    /**
     * Because this runs for every construction, each piece made by splitWith is also added to the
     * typeSet of all its entries.
     */
    init {
        entries.forEach {
            it.typeSet.add(this)
        }
    }

    // Splits this bar into 3 bars based on a bar specified
    fun splitWith(other: CalendarBar): CombinedCalendarBars {
        // This branch handles this bar starting strictly first. If it ends at or before the other
        // starts, both bars come back unchanged, with this as complete and other as primary.
        if (start < other.start) {
            // this starts first
            if (end <= other.start) {
                // and ends before we get to the other one
                return CombinedCalendarBars(this, other, null)
            }

            // this starts first, and ends in another one somewhere
            val complete = CalendarBar(
                start,
                other.start,
                onCalls,
                otherOnCalls,
                overrides,
                entries,
                referenceUser
            )

            // The trailing piece belongs to whichever bar ends later and carries only that bar's
            // data; matching ends leave reinsert null.
            val primary: CalendarBar
            var reinsert: CalendarBar? = null


            if (end < other.end) {
                primary = CalendarBar(
                    other.start,
                    end,
                    onCalls + other.onCalls,
                    otherOnCalls + other.otherOnCalls,
                    overrides + other.overrides,
                    entries + other.entries,
                    referenceUser
                )
                // Example: this 9–11, other 10–12 gives complete 9–10 with this bar's data,
                // primary 10–11 with both bars' data, and reinsert 11–12 with only the other's
                // data.
                reinsert = CalendarBar(
                    end,
                    other.end,
                    other.onCalls,
                    other.otherOnCalls,
                    other.overrides,
                    other.entries,
                    referenceUser
                )
            } else if (end == other.end) {
                primary = CalendarBar(
                    other.start,
                    other.end,
                    onCalls + other.onCalls,
                    otherOnCalls + other.otherOnCalls,
                    overrides + other.overrides,
                    entries + other.entries,
                    referenceUser
                )
            } else {
                // Example: this 9–12, other 10–11 gives complete 9–10, primary 10–11 with both
                // bars' data, and reinsert 11–12 with only this bar's data.
                primary = CalendarBar(
                    other.start,
                    other.end,
                    onCalls + other.onCalls,
                    otherOnCalls + other.otherOnCalls,
                    overrides + other.overrides,
                    entries + other.entries,
                    referenceUser
                )
                reinsert = CalendarBar(
                    other.end,
                    end,
                    onCalls,
                    otherOnCalls,
                    overrides,
                    entries,
                    referenceUser
                )
            }

            return CombinedCalendarBars(complete, primary, reinsert)
        } else if (start == other.start) {
            // same start time
            val primary: CalendarBar
            // With equal starts there is nothing before the overlap, so complete is always null in
            // this branch.
            val reinsert: CalendarBar

            if (end == other.end) {
                // same end time
                return CombinedCalendarBars(
                    null, CalendarBar(
                        other.start,
                        other.end,
                        onCalls + other.onCalls,
                        otherOnCalls + other.otherOnCalls,
                        overrides + other.overrides,
                        entries + other.entries,
                        referenceUser
                    ), null
                )
            } else if (end < other.end) {
                // this ends first
                primary = CalendarBar(
                    start,
                    end,
                    onCalls + other.onCalls,
                    otherOnCalls + other.otherOnCalls,
                    overrides + other.overrides,
                    entries + other.entries,
                    referenceUser
                )
                // Example: both start at 9, this ends at 10 and the other at 12; primary is 9–10
                // with both bars' data and reinsert is 10–12 with the other's data.
                reinsert = CalendarBar(
                    end,
                    other.end,
                    other.onCalls,
                    other.otherOnCalls,
                    other.overrides,
                    other.entries,
                    referenceUser
                )
            } else {
                // other ends first
                primary = CalendarBar(
                    start,
                    other.end,
                    onCalls + other.onCalls,
                    otherOnCalls + other.otherOnCalls,
                    overrides + other.overrides,
                    entries + other.entries,
                    referenceUser
                )
                // The mirror case: the other ends first, so the remainder from other.end to end
                // keeps only this bar's data.
                reinsert = CalendarBar(
                    other.end,
                    end,
                    onCalls,
                    otherOnCalls,
                    overrides,
                    entries,
                    referenceUser
                )
            }

            return CombinedCalendarBars(null, primary, reinsert)
        }

        // that happens first
        if (other.end <= start) {
            // and ends before we get to this one
            return CombinedCalendarBars(other, this, null)
        }

        // That starts first, and ends in another one somewhere
        val complete = CalendarBar(
            other.start,
            start,
            other.onCalls,
            other.otherOnCalls,
            other.overrides,
            other.entries,
            referenceUser
        )

        // From here on, the other bar starts strictly earlier; complete covers other.start to
        // start with only the other's data, and the cases below mirror the first branch with the
        // roles swapped.
        val primary: CalendarBar
        var reinsert: CalendarBar? = null

        if (other.end < end) {
            primary = CalendarBar(
                start,
                other.end,
                other.onCalls + onCalls,
                other.otherOnCalls + otherOnCalls,
                other.overrides + overrides,
                other.entries + entries,
                referenceUser
            )
            // Example: other 8–10, this 9–12 gives complete 8–9, primary 9–10 with both bars'
            // data, and reinsert 10–12 with this bar's data.
            reinsert = CalendarBar(
                other.end,
                end,
                onCalls,
                otherOnCalls,
                overrides,
                entries,
                referenceUser
            )
        } else if (other.end == end) {
            primary = CalendarBar(
                start,
                end,
                other.onCalls + onCalls,
                other.otherOnCalls + otherOnCalls,
                other.overrides + overrides,
                other.entries + entries,
                referenceUser
            )
        } else {
            primary = CalendarBar(
                start,
                end,
                other.onCalls + onCalls,
                other.otherOnCalls + otherOnCalls,
                other.overrides + overrides,
                other.entries + entries,
                referenceUser
            )
            // Example: other 8–12, this 9–10 gives primary 9–10 and reinsert 10–12 carrying only
            // the other's data.
            reinsert = CalendarBar(
                end,
                other.end,
                other.onCalls,
                other.otherOnCalls,
                other.overrides,
                other.entries,
                referenceUser
            )
        }

        return CombinedCalendarBars(complete, primary, reinsert)
    }

    /**
     * The map is a HashMap, so which policy counts as first is not fixed by the policy itself. The
     * result is null when there is no policy or that policy's on-call was not overridden.
     */
    val originalUserId: String?
        get() {
            // Only the first policy is considered; we take its first overridden on-call
            return getPolicyOnCalls().keys.firstOrNull()?.let { key ->
                getPolicyOnCalls()[key]?.let { onCallData ->
                    onCallData.firstOrNull { it.reason != null }?.let { newOnCall ->
                        newOnCall.originalUserId
                    }
                }
            }
        }
    /**
     * Returns the user at the end of that first overridden chain, so it is null in the same cases
     * as originalUserId.
     */
    val userId: String?
        get() {
            // Only the first policy is considered; we take its first overridden on-call
            return getPolicyOnCalls().keys.firstOrNull()?.let { key ->
                getPolicyOnCalls()[key]?.let { onCallData ->
                    onCallData.firstOrNull { it.reason != null }?.let { newOnCall ->
                        newOnCall.userId
                    }
                }
            }
        }

    /**
     * Union of the non-null slugs of the overrides, onCalls and otherOnCalls, computed on first
     * read and then reused. A slug that appears only on overrides is listed here but gets no entry
     * in the on-call map.
     */
    val policySlugs: Set<String>
        get() {
            cachedSlugs?.let { return it }
            val policySlugs = HashSet<String>()

            overrides.forEach {
                it.policySlug?.let { slug -> policySlugs.add(slug) }
            }

            onCalls.forEach {
                it.policySlug?.let { slug -> policySlugs.add(slug) }
            }

            otherOnCalls.forEach {
                it.policySlug?.let { slug -> policySlugs.add(slug) }
            }

            cachedSlugs = policySlugs
            return policySlugs
        }

    /**
     * Unlike the user getters, this takes the first on-call whether or not it was overridden.
     */
    val policyName: String?
        get() {
            return getPolicyOnCalls().keys.firstOrNull()?.let { key ->
                getPolicyOnCalls()[key]?.let { onCallData ->
                    onCallData.firstOrNull()?.policyName
                }
            }
        }

    val rotationName: String?
        get() {
            return getPolicyOnCalls().keys.firstOrNull()?.let { key ->
                getPolicyOnCalls()[key]?.let { onCallData ->
                    onCallData.firstOrNull()?.teamName
                }
            }
        }

    /**
     * True when any policy's resolved chain ends at the reference user, whether it got there
     * through an override or not. Computed once and cached.
     */
    val isCoveredByReferenceUser: Boolean
        get() {
            onCallCache?.let { return it }
            getPolicyOnCalls().keys.forEach { key ->
                getPolicyOnCalls()[key]?.let { onCalls ->
                    onCalls.forEach { onCall ->
                        if ((onCall.reason != null) && onCall.userId == referenceUser) {
                            onCallCache = true
                            return true
                        }

                        if ((onCall.reason == null) && referenceUser == onCall.userId) {
                            onCallCache = true
                            return true
                        }
                    }
                }
            }

            onCallCache = false
            return false
        }

    /**
     * Wider than isCoveredByReferenceUser: it is also true when the reference user was the slot's
     * original user and an override moved the slot to someone else.
     */
    val isReferenceUserInvolved: Boolean
        get() {
            involvedCache?.let { return it }
            getPolicyOnCalls().keys.forEach { key ->
                getPolicyOnCalls()[key]?.let { onCalls ->
                    onCalls.forEach { onCall ->
                        if ((onCall.reason != null) && onCall.originalUserId == referenceUser) {
                            involvedCache = true
                            return true
                        }

                        if ((onCall.reason != null) && onCall.userId == referenceUser) {
                            involvedCache = true
                            return true
                        }

                        if ((onCall.reason == null) && referenceUser == onCall.userId) {
                            involvedCache = true
                            return true
                        }
                    }
                }
            }

            involvedCache = false
            return false
        }

    /**
     * Not cached, because it reads the clock on each call. MyShift entries count for any user,
     * while Override entries count only when the reference user is the overriding user; both ends
     * of the interval are inclusive, and a null start or end throws.
     */
    fun hasCurrentShift(): Boolean {
        val now = Date()
        val currentShifts = entries.filter { it.type == ScheduleEntry.ShiftType.MyShift || (it.type == ScheduleEntry.ShiftType.Override && it.userId == referenceUser) }
        currentShifts.filter { (it.start!! <= now && it.end!! >= now) }.let { ends ->
            if (ends.isNotEmpty()) {
                return true
            }
        }

        return false
    }

    /**
     * True when no resolved chain ends at the reference user, including when the bar has no
     * policies. A reference user who was overridden away still counts as never on call here.
     */
    val isNeverOnCall: Boolean
        get() {
            notOnCallCache?.let { return it }
            getPolicyOnCalls().keys.forEach { key ->
                getPolicyOnCalls()[key]?.let { onCalls ->
                    onCalls.forEach { onCall ->
                        if (referenceUser == onCall.userId) {
                            notOnCallCache = false
                            return false
                        }
                    }
                }
            }

            notOnCallCache = true
            return true
        }

    /**
     * True when some overridden chain started at the reference user, so their slot was handed to
     * someone else.
     */
    val isOverridden: Boolean
        get() {
            overriddenCache?.let { return it }
            getPolicyOnCalls().keys.forEach { key ->
                getPolicyOnCalls()[key]?.let { onCalls ->
                    onCalls.forEach { onCall ->
                        if (onCall.reason != null) {
                            if (onCall.originalUserId != null) {
                                if (onCall.originalUserId == referenceUser) {
                                    overriddenCache = true
                                    return true
                                }
                            }
                        }
                    }
                }
            }

            overriddenCache = false
            return false
        }

    /**
     * Counts only Override entries where the reference user is the one being overridden and that
     * cover the current time, inclusive at both ends.
     */
    fun hasCurrentOverride(): Boolean {
        val now = Date()
        val currentShifts =
            entries.filter { it.type == ScheduleEntry.ShiftType.Override && it.overriddenUserId == referenceUser }
        currentShifts.filter { (it.start!! <= now && it.end!! >= now) }.let { ends ->
            if (ends.isNotEmpty()) {
                return true
            }
        }

        return false
    }

    /**
     * False when there are no policies, when the first policy's on-call was not overridden, or
     * when its last override was an Overriding rather than a Taken.
     */
    val isTaken: Boolean
        get() {
            // Whether the first overridden on-call of the first policy was taken
            return getPolicyOnCalls().keys.firstOrNull()?.let { key ->
                getPolicyOnCalls()[key]?.let { onCallData ->
                    onCallData.firstOrNull { it.reason != null }?.let { newOnCall ->
                        if (newOnCall.reason is OverrideReason.Taken) {
                            true
                        } else {
                            false
                        }
                    }
                }
            } ?: false
        }

    /**
     * Prints up to two header lines, then one line for each resolved on-call. Evaluating
     * isReferenceUserInvolved and isOverridden here also fills their caches and builds the on-call
     * map.
     */
    fun logDetails() {
        if (isReferenceUserInvolved) {
            Log.d(
                "CALENDAR_BAR",
                "${if (isStartCut) "|" else "("}BAR ${start.toLocaleString()} to ${end.toLocaleString()}${if (isEndCut) "|" else ")"}"
            )
        }

        if (isOverridden) {
            Log.d(
                "CALENDAR_BAR",
                "${if (isOverrideStartCut) "|" else "("}OVERRIDE BAR ${start.toLocaleString()} to ${end.toLocaleString()}${if (isOverrideEndCut) "|" else ")"}"
            )
        }

        getPolicyOnCalls().keys.forEach { key ->
            getPolicyOnCalls()[key]?.let { onCalls ->
                onCalls.forEach { onCall ->
                    onCall.reason?.let {
                        Log.d(
                            "CALENDAR_BAR",
                            "    ${if (it is OverrideReason.Taken) "I've taken " else "I'm overriding "}${onCall.teamName ?: ""}:${onCall.policyName ?: ""}[${onCall.rotationName ?: ""}-${onCall.shiftName ?: ""}] for ${onCall.originalUserId ?: ""}"
                        )
                    } ?: run {
                        Log.d(
                            "CALENDAR_BAR",
                            "    ${onCall.teamName ?: ""}:${onCall.policyName ?: ""}[${onCall.rotationName ?: ""}-${onCall.shiftName ?: ""}]"
                        )
                    }
                }
            }
        }
    }

    /**
     * Orders by ascending sortId and throws on a null sortId; resolveOverride removes overrides
     * with null sortIds before sorting.
     */
    class IdComparator : Comparator<ShiftOverride> {
        override fun compare(a: ShiftOverride, b: ShiftOverride): Int {
            return a.sortId!!.compareTo(b.sortId!!)
        }
    }
}
