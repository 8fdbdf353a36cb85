/*
 * Keeps the on-call state of one user and their teams. That state covers rows from the on-call
 * content provider, next-on-call and team-shift responses, current takes, and polled schedule
 * overrides. Each response callback stores its data, calls rebuildLookups to index end times and
 * takes, then calls updateUserOnCalls to copy them onto the rows, which publishes the combined
 * list and fires change events. The listener registry turns each set of changed types into
 * per-user summaries for the matching subscriptions. The companion hands out one shared instance
 * per session user and company. Overrides are re-fetched by a delayed coroutine until that
 * instance is released.
 */
package app.activation

import app.concurrency.NextOnCallInfo
import app.concurrency.OnCallInfo
import app.concurrency.UserOnCall
import kotlinx.coroutines.delay
import java.util.Locale
import android.app.Activity
import android.database.Cursor
import android.preference.PreferenceManager
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.loader.content.CursorLoader
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.adapters.swipelayout.adapters.SwipeLayout
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.ScheduleService
import com.quabero.androidclient.networking.rest.json.calendar.Overlay
import com.quabero.androidclient.networking.rest.json.calendar.Overlays
import com.quabero.androidclient.networking.rest.json.calendar.Policy
import com.quabero.androidclient.networking.rest.json.calendar.Team
import com.quabero.androidclient.networking.rest.json.calendar.TeamNextOnCalls
import com.quabero.androidclient.networking.rest.json.calendar.TeamShifts
import com.quabero.androidclient.networking.rest.json.calendar.User
import com.quabero.androidclient.networking.vomessage.VOMessage
import com.quabero.androidclient.networking.vomessage.VONextOnCallRequest
import com.quabero.androidclient.networking.vomessage.VONextOnCallRequest.CurrentTakeEntry
import com.quabero.androidclient.networking.vomessage.VONextOnCallRequest.NextOnCallEntry
import com.quabero.androidclient.networking.vomessage.VONextOnCallRequest.NextOnCallResult
import com.quabero.androidclient.networking.vomessage.VORequest
import com.quabero.androidclient.networking.vomessage.VOTakeOnCallRequest
import com.quabero.androidclient.networking.vomessage.VOTeamNextOnCallRequest
import app.common.IncidentUiHelper
import app.dialogs.TakeOnCallWarningDialogFragment
import app.dialogs.ThemedAlertBuilder
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import manualtakehelper.AssignmentInfo
import app.concurrency.RegistrationFilter
import app.concurrency.EventSubscription
import app.concurrency.ListenerRegistry
import app.concurrency.OnCallNextOnCallInfo
import app.concurrency.OverrideEntry
import app.concurrency.UserNextOnCallInfo
import app.concurrency.NextOnCallInfo2
import app.concurrency.UserOnCallInfo
import app.concurrency.OnCallInfo2
import app.concurrency.UserOverrideInfo
import app.concurrency.UsersOverrideInfo
import org.joda.time.DateTime
import retrofit2.Call
import retrofit2.Response
import app.roster.UserPrefs
import settings.FeatureKeys
import app.settings.FilterPrefs
import app.session.SocketManager
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

/**
 * Fetches the on-calls, next on-calls, current takes, team shifts and schedule overrides
 * for the current user and their teams, and publishes them to registered listeners.
 *
 * It also builds the texts and button states used by the on-call list UI and
 * performs take / clear take requests.
 */
class OnCallManager : TakeOnCallWarningDialogFragment.TakeOnCallListener
{

    // Helper functions for ordering/sorting items

    private suspend fun pollOverrides(delayMillis: Long) {
        // Suspends, so it can only run inside a coroutine. fetchOverlays just enqueues the
        // request, so this returns before the overrides arrive.
        delay(delayMillis)
        fetchOverlays()
    }

    // Sort key: the name lowercased in the default locale
    private object LowercaseNameKey : (UserOnCall) -> Comparable<*> {
        /**
         * Lowercasing in the default locale gives names that differ only in case the same key, so
         * "ann" and "Ann" sort together.
         */
        override fun invoke(it: UserOnCall): Comparable<*> {
            return it.displayName.lowercase(Locale.getDefault())
        }
    }

    // Orders by one string built as team name, " : ", policy name, so the team decides first and
    // the policy only breaks ties. Both arguments must be OnCallInfo, or the cast throws. The
    // template renders a null team name as the text "null" and a null policy as empty; team Ops
    // with no policy gives "Ops : ". The comparison is case-sensitive.
    class TeamPolicyComparator<T> : Comparator<Any?> {
        override fun compare(
            first: Any?,
            second: Any?
        ): Int {
            val s1 = with(first as OnCallInfo) {
                "${team?.name} : ${policy?.name ?: ""}"
            }
            val s2 = with(second as OnCallInfo) {
                "${team?.name} : ${policy?.name ?: ""}"
            }
            return compareValues(s1, s2)
        }
    }

    // Uses the same key as TeamPolicyComparator, team first and then policy, but for
    // NextOnCallInfo values. Any other type makes the cast throw.
    class PolicyTeamComparator<T> : Comparator<Any?> {
        override fun compare(
            first: Any?,
            second: Any?
        ): Int {
            val s1 = with(first as NextOnCallInfo) {
                "${team?.name} : ${policy?.name ?: ""}"
            }
            val s2 = with(second as NextOnCallInfo) {
                "${team?.name} : ${policy?.name ?: ""}"
            }
            return compareValues(s1, s2)
        }
    }

    // Delegates to the wrapped comparator and breaks only its ties by policyName. On a tie both
    // values must be OnCallItem, or the cast throws.
    class FallbackComparator<T>(private val comparator: Comparator<Any?>) : Comparator<Any?>{
        override fun compare(
            first: Any?,
            second: Any?
        ): Int {
            val result = comparator.compare(first, second)
            return when(result) {
                0 -> {
                    // Fall back to the policy name if we are still tied
                    compareValues(
                        (first as OnCallItem).policyName,
                        (second as OnCallItem).policyName)
                }
                else -> result
            }
        }

    }

    // Orders OnCallItem values by teamName alone, case-sensitively; equal team names compare as 0.
    class TitleComparator<T> : Comparator<Any?>{
        override fun compare(
            first: Any?,
            second: Any?
        ): Int {
            val s1 = with(first as OnCallItem) {teamName}
            val s2 = with(second as OnCallItem) {teamName}
            return compareValues(s1, s2)
        }
    }

    // Company of the session user when loadTeamData ran. fetchOnCallManager compares it with the
    // session to decide whether this instance can be reused.
    var group_id : String? = null
        private set
    // Session username captured in loadTeamData and used for reuse checks and by sortUsers to put
    // this user first. It can differ from currentUser, which is the user whose on-calls are
    // requested and shown.
    var username : String? = null
        private set
    // Receives list updates and confirmation requests. Only loadTeamData sets it, and
    // createOnCallManager passes null.
    private var listener: Listener? = null
    // Rows from loadFromCursor. updateUserOnCalls mutates them in place with end times and take
    // users.
    private var userOnCalls: ArrayList<OnCallItem>? = null
    // Rows for takes whose original user is currentUser. Every updateUserOnCalls call rebuilds
    // this list from scratch.
    private var pendingOnCalls: ArrayList<OnCallItem>? = null
    // Filled from responses only in SingleUser scope, or through setNextOnCalls. rebuildLookups
    // indexes it by policy id.
    private var nextOnCalls: ArrayList<NextOnCallEntry>? = null
    private var nextOffCalls: ArrayList<NextOnCallEntry>? = null
    // Replaced by both next-on-call callbacks. It feeds the take lookup, the pending rows and the
    // policies the current user has handed over.
    var currentTakes: ArrayList<CurrentTakeEntry>? = null
    // Replaced only when a team response carries shifts. Current shifts supply end times; next
    // shifts supply the per-user next on-calls.
    var teamShifts: ArrayList<TeamShifts>? = null
    // Needed for runOnUiThread and for the take dialogs. While it is null, list notifications and
    // dialogs are skipped.
    var activity: Activity? = null
    // Kept so that onTakeOncall can abandon the pending request before posting a fresh one.
    private var nextOnCallRequest: VONextOnCallRequest? = null
    private var teamNextOnCallRequest: VOTeamNextOnCallRequest? = null
    private var singleUserRequest: VONextOnCallRequest? = null
    // Smallest next on-call number in the last nextOnCallTimeCallbackRef response, or null when
    // that response had none.
    private var nextOnCallTime: Long? = null
    // User whose on-calls are requested and displayed. The texts and buttons compare it against
    // the session username.
    private var currentUser: String? = null
    // Fallback receiver for showTakeConfirmation when no listener is set. Its arguments are title,
    // body, cancel text, continue text and the row.
    private var callback: ((String, String, String, String, OnCallItem) -> Unit)? = null
    // Latest non-null override list from fetchOverlays. It stays null until the first answer that
    // carries overrides, and it gates the immediate notify in listenOverrides.
    private var overlays: Array<Overlay>? = null
    var scope: Scope? = null
        private set
    // The pending delayed override fetch. scheduleOverlayRetry cancels it before launching a new
    // one, so at most one is waiting.
    private var coroutineJob: Job? = null
    // Set by fetchOnCallManager when this instance is replaced. Once true, scheduleOverlayRetry
    // launches nothing and polling ends with the request in flight.
    private var overlayPollingReleased = false
    /**
     * ListenerRegistry property holding all listeners, notified with the set of events that changed.
     */
    private var listenerHub: ListenerRegistry<EventSubscription, Set<ChangeType>> = ListenerRegistry { changed, listeners ->

        val userGroupIds = UserPrefs.getUsers().toList()
        // Listeners whose subscription matches OverridesChanged. Override data is assembled only
        // when overrides changed and at least one such listener exists.
        val adminListeners = listeners.filter { it.matches(ChangeType.OverridesChanged) }

        // Overrides: all of them, the ones relevant to the user's teams, and the user's own
        if (changed.contains(ChangeType.OverridesChanged) && adminListeners.isNotEmpty()) {

            // Three views of the same grouped data: every user's overrides, the ones relevant to
            // team members or the current user's assignments, and the current user's own.
            val allOverridesDeferred = UsersOverrideInfo(ArrayList())
            val myOverridesForAllTeamsDeferred = UsersOverrideInfo(ArrayList())
            val myOverridesDeferred = UsersOverrideInfo(ArrayList())

            val userOverrideMap = HashMap<String, UserOverrideInfo>()

            // Groups overlays per user so that several overlays of one user end up in one
            // UserOverrideInfo. Each overlay becomes an OverrideEntry with its assignments copied
            // over.
            overlays?.forEach { override ->
                val userInfo = override.user
                var currentoverride = UserOverrideInfo(userInfo)
                // Keyed by username, or by the info's id when the user or username is null. A key
                // seen before reuses its info so the overrides accumulate, and the same key stores
                // the info back below.
                val existing = userOverrideMap[currentoverride.user?.username ?: currentoverride.id]
                if (existing != null) {
                    currentoverride = existing
                }
                val overlay = OverrideEntry(
                    id = override.id,
                    start = override.start,
                    end = override.end,
                    assignments = ArrayList()
                )
                // A null assignment entry still adds an AssignmentInfo, with every field null.
                override.assignments?.forEach { entry ->
                    overlay.assignments.add(
                        AssignmentInfo(
                            id = entry?.id,
                            team = entry?.team,
                            policy = entry?.policy,
                            user = entry?.user
                        )
                    )
                }

                currentoverride.overrides.add(overlay)
                userOverrideMap[currentoverride.user?.username ?: currentoverride.id] = currentoverride
            }

            // Infos without a username land only in the full list.
            userOverrideMap.keys.toList().forEach { key ->
                userOverrideMap[key]?.let { override ->
                    allOverridesDeferred.userOverrides.add(override)
                    val overrideUsername = override.user?.username
                    if (overrideUsername != null) {
                        // Read for each user that has a username. Membership decides whether all
                        // of that user's overlays are kept, or only the ones that assign the
                        // current user.
                        val teamMembers = TeamUserRequests.getUserIds()
                        if (UserPrefs.username == overrideUsername) {
                            myOverridesDeferred.userOverrides.add(override)
                        }
                        // A team member's whole info is added. For anyone else a new info holds
                        // only the overlays assigning the current user, and nothing is added when
                        // there are none.
                        if (teamMembers.contains(overrideUsername)) {
                            myOverridesForAllTeamsDeferred.userOverrides.add(override)
                        } else {
                            // Keep only the overlays that assign the current user
                            val myUsername = UserPrefs.username
                            val myOverlays = override.overrides.filter { overlay ->
                                overlay.assignments.any { it.user?.username == myUsername }
                            }
                            if (myOverlays.isNotEmpty()) {
                                myOverridesForAllTeamsDeferred.userOverrides.add(
                                    UserOverrideInfo(override.user, ArrayList(myOverlays))
                                )
                            }
                        }
                    }
                }
            }

            // The filter type picks the view. ByUserFilter gets the team view,
            // UnfilteredRegistration the full list, and ByEventFilter only the current user's
            // overrides. Other filter types receive nothing.
            adminListeners.forEach {
                when (it.registrationFilter) {
                    is RegistrationFilter.ByUserFilter -> it.overridesUpdateHandler?.invoke(myOverridesForAllTeamsDeferred)
                    is RegistrationFilter.UnfilteredRegistration -> it.overridesUpdateHandler?.invoke(allOverridesDeferred)
                    is RegistrationFilter.ByEventFilter -> it.overridesUpdateHandler?.invoke(myOverridesDeferred)
                    else -> {}
                }
            }
        }


        // Listeners that matches accepts for the changed set under a ByEventFilter. They receive a
        // summary of the current user's on-call end and next on-call time.
        val myEventListeners = listeners.filter {
            it.matches(null, changed, RegistrationFilter.ByEventFilter())
        }

        // End of the current user's on-call period and the time of their next on-call
        if ((changed.contains(ChangeType.OnCallsChanged) ||
                    changed.contains(ChangeType.NextOnCallsChanged)) && myEventListeners.isNotEmpty())
        {
            // If userOnCalls is null, onCallUntil keeps the value it was constructed with.
            val updatedNextOnCall = OnCallNextOnCallInfo(null, null)
            val filteredNextOnCalls = this.teamShifts != null
            // -1 means no row of currentUser has been seen yet, 0 means an open-ended on-call, and
            // any other value is the latest end so far. Ends 100 and 300 give 300. Ends 100, none,
            // 300 give 0, because every row after the 0 is skipped. With no rows the value stays
            // -1.
            var numNextOnCalls = -1L
            userOnCalls?.let { items ->
                for (item in items) {
                    if (item.onCallUserId != currentUser) {
                        continue
                    }
                    if (numNextOnCalls == -1L) {
                        val until = item.untilNumber
                        if (until != null) {
                            numNextOnCalls = until
                            continue
                        }
                    } else {
                        // An open-ended on-call, once found, wins over every later end.
                        if (numNextOnCalls == 0L) {
                            continue
                        }
                        val until = item.untilNumber
                        if (until != null && until != 0L) {
                            // Only a later end replaces the stored one. An item without an end
                            // falls through to the open-ended assignment below.
                            if ((until ?: 0L) <= numNextOnCalls) {
                                continue
                            }
                            if (until != null) {
                                numNextOnCalls = until
                                continue
                            }
                        }
                    }
                    // an open-ended on-call
                    numNextOnCalls = 0L
                }
                // With team shifts loaded, the value is passed on, where 0 means open-ended.
                // Without them, any on-call user gets -1. When there is no on-call at all, both
                // branches give null.
                if (filteredNextOnCalls) {
                    updatedNextOnCall.onCallUntil =
                        if (numNextOnCalls == -1L) null else numNextOnCalls
                } else {
                    updatedNextOnCall.onCallUntil =
                        if (numNextOnCalls == -1L) null else -1L
                }
            }

            // Set from nextOnCallTimeCallbackRef, and sent even when userOnCalls is null.
            updatedNextOnCall.nextOnCallTime = nextOnCallTime
            myEventListeners.forEach {
                it.legacyOnCallsUpdateHandler?.invoke(updatedNextOnCall)
            }

        }

        // Current on-calls per user, limited to the current user's teams
        if (changed.contains(ChangeType.OnCallsChanged))
        {
            // Listeners that matches accepts for OnCallsChanged under a ByUserFilter.
            val callListners = listeners.filter {
                it.matches(ChangeType.OnCallsChanged, null, RegistrationFilter.ByUserFilter())
            }

            if (callListners.isNotEmpty()) {
                val resultsMap = ArrayList<UserOnCall>()
                // One entry per distinct onCallUserId. Each of that user's rows becomes an
                // OnCallInfo carrying team and policy names and slugs, the take user and the end
                // number.
                userOnCalls?.let { items ->
                    items.map { it.onCallUserId }.toSet().forEach { userId ->
                        val user: User? = IncidentUiHelper.getUserFromDatabase(userId)
                        val userOnCallDeferred = UserOnCallInfo(user)

                        val userOncall = items.filter {
                            it.onCallUserId == userId
                        }

                        val onCalls = ArrayList<OnCallInfo>()

                        userOncall.forEach { userOnCall ->

                            val team = Team()
                            team.name = userOnCall.teamName
                            team.slug = userOnCall.teamId
                            val policy = Policy()
                            policy.name = userOnCall.policyName
                            policy.slug = userOnCall.policyId
                            onCalls.add(
                                OnCallInfo(team, policy, userOnCall.takeUserId, userOnCall.untilNumber)
                            )
                        }
                        // Keeps only on-calls whose team slug is among the group ids from
                        // UserPrefs. A user left with none is omitted from the result.
                        val teamOnCalls = onCalls.filter { onCall: OnCallInfo ->
                            userGroupIds.contains(onCall.team?.slug ?: "")
                        }
                        if (teamOnCalls.isNotEmpty()) {
                            // Sorted by team name; sortedBy places null names first.
                            userOnCallDeferred.onCalls = ArrayList(teamOnCalls.sortedBy { it.team?.name })
                            resultsMap.add(userOnCallDeferred)
                        }
                    }
                }

                // sortUsers puts the session user first and the rest by username. The cast holds
                // because only UserOnCallInfo values were added.
                @Suppress("UNCHECKED_CAST")
                val userOnCallInfoList = OnCallInfo2(sortUsers(resultsMap) as ArrayList<UserOnCallInfo>)
                callListners.forEach { it.onCallsUpdateHandler?.invoke(userOnCallInfoList)
                }
            }

        }

       if (changed.contains(ChangeType.NextOnCallsChanged))
        {
            // Listeners that matches accepts for NextOnCallsChanged under a ByUserFilter.
            val nextCallListeners = listeners.filter {
                it.matches(ChangeType.NextOnCallsChanged, null, RegistrationFilter.ByUserFilter())
             }
            if (nextCallListeners.isNotEmpty())
            {
                val resultsMap = ArrayList<UserOnCall>()
                val user = User()
                user.username = UserPrefs.username
                user.firstname = IncidentUiHelper.getUserFromDatabase(UserPrefs.username).firstname
                user.lastname = IncidentUiHelper.getUserFromDatabase(UserPrefs.username).lastname

                teamShifts?.apply {
                    // Every username that appears in any team's next shifts, once each.
                    val allUsers = this.flatMap { teamShift ->
                        teamShift.shifts?.flatMap { shift ->
                            shift.nextOnCallShifts?.map {
                                it.username
                            } ?: listOf()
                        } ?: listOf()
                    }.toSet()
                    allUsers.forEach { userId ->
                        val user = IncidentUiHelper.getUserFromDatabase(userId)

                        val userNextOnCallDeferred = UserNextOnCallInfo(user)
                        val entries = ArrayList<NextOnCallInfo>()
                        // Collects this user's next shifts across all teams. The labelled return
                        // skips only the current shift entry, one with no policy slug or belonging
                        // to another user.
                        this.forEach { teamShift ->
                            teamShift.shifts?.forEach { shift ->
                                shift.nextOnCallShifts?.forEach {
                                    val slug = it.policy?.slug
                                    if (slug == null
                                        || it.username != userId
                                    ) {
                                        return@forEach
                                    }
                                    val team = Team()
                                    team.name = teamShift.teamName
                                    team.slug = teamShift.teamSlug
                                    val policy = Policy()
                                    policy.name = it.policy?.name
                                    policy.slug = slug
                                    entries.add(
                                        NextOnCallInfo(
                                            team = team,
                                            policy = policy,
                                            time = it.change
                                        )
                                    )
                                }
                            }
                        }
                        // A user whose shifts all lack a policy slug ends with no entries and is
                        // left out. Entries are sorted by their change time.
                        if (entries.isNotEmpty()) {
                            userNextOnCallDeferred.nextOnCalls = ArrayList(entries.sortedBy { it.time })
                            resultsMap.add(userNextOnCallDeferred)
                        }
                    }
                }

                // Uses the same user ordering as for current on-calls. Every added value is a
                // UserNextOnCallInfo, so the cast holds.
                @Suppress("UNCHECKED_CAST")
                val userNextOnCallInfoList = NextOnCallInfo2(sortUsers(resultsMap) as ArrayList<UserNextOnCallInfo>)
                nextCallListeners.forEach { it.refreshJsonResponseHandler?.invoke(userNextOnCallInfoList)
                }
            }

        }

    }
    // These maps hold two kinds of keys: a bare policy id from next-on-call responses in
    // SingleUser scope, and "username::policySlug" from team shifts, such as "u1::p1".
    // updateUserOnCalls tries the second form first.
    private var nextOnCallByPolicy = HashMap<String, NextOnCallEntry>()
    private var nextOffCallByPolicy = HashMap<String, NextOnCallEntry>()
    private var currentTakeByPolicy = HashMap<String, CurrentTakeEntry>()
    // Read once when the instance is built; later permission changes are not seen by this
    // instance.
    private val hasOverridePermission = TeamUserRequests.isAdmin()

    /**
     * Handles the next on call response: stores next on/off calls and current takes, and
     * for a single user also delivers the earliest next on-call of each team.
     */
    private val nextOnCallCallbackRef: VORequest.Callback = object : VORequest.Callback {

        // The cast throws if data is not a NextOnCallResult. Only SingleUser scope keeps next on
        // and off calls, while takes are replaced in every scope. Lookups are rebuilt before
        // updateUserOnCalls because that method reads them.
        override fun onSuccess(message: VOMessage?, data: Any?) {

            val nextOnCallResult = data as NextOnCallResult
            if (scope == Scope.SingleUser) {
                nextOnCalls = nextOnCallResult.nextOnCalls
                nextOffCalls = nextOnCallResult.nextOffCalls
            }
            currentTakes = nextOnCallResult.currentTakes
            rebuildLookups()
            // updateUserOnCalls also publishes the combined list, so it reaches the listener
            // before the next on-call list built below.
            updateUserOnCalls()
            if (scope == Scope.SingleUser) {
                val onCallEntries = nextOnCallResult.nextOnCalls

                val list = HashMap<String, NextOnCallEntry>()

                // Keeps the earliest entry per team id, and the first one seen stays on equal
                // times. A team with entries at 300 and then 200 keeps 200.
                onCallEntries.forEach {
                    val currentEntry = list[it.teamID]
                    if (currentEntry != null) {
                        if ( it.onCallDateTime < currentEntry.onCallDateTime) {
                            list[it.teamID] = it
                        }
                    } else {
                        list[it.teamID] = it
                    }

                }


                // Sorted ascending by their numeric time; a single entry needs no sorting.
                val entries = ArrayList<NextOnCallEntry>(list.values)
                if (entries.size > 1) {
                    entries.sortWith { f1: NextOnCallEntry, f2: NextOnCallEntry ->
                        java.lang.Long.valueOf(f1.onCallDateTimeNumber).compareTo(f2.onCallDateTimeNumber)
                    }
                }

                // Listener calls run on the UI thread. Without an activity the list is not
                // delivered.
                activity?.runOnUiThread {
                    notifyNextOnCallList(entries)
                }
            }
            // Fired as two separate events, so the registry runs once per change type.
            listenerHub.eventOccurred(setOf(ChangeType.OnCallsChanged))
            listenerHub.eventOccurred(setOf(ChangeType.NextOnCallsChanged))
        }

        // Errors and events are ignored. Stored data stays as it was, and nothing retries the
        // request here.
        override fun onError(errorCode: Int, err: String,
                             vomessage: VOMessage?, data: Any?) {}

        override fun onEvent(eventType: Int, eventDesc: String,
                             vomessage: VOMessage, data: Any) {}

    }

    /**
     * Receives on-call list updates and confirmation dialog requests.
     */
    interface Listener{
        /**
         * Called by showTakeConfirmation with the title, body, cancel and continue texts. The row
         * is passed back so the confirmed action can reach onTakeOncall.
         */
        fun showConfirmDialog(headingText: String,
                              bodyText: String,
                              cancelText: String,
                              positiveText: String,
                              onCallItem: OnCallItem)
        /**
         * Either isCombinedList comes with onCallItems, or isNextOnCallList comes with
         * nextOnCallEntries; the other list is null.
         */
        fun updateOnCalls(isCombinedList: Boolean,
                          isNextOnCallList: Boolean,
                          onCallItems: ArrayList<OnCallItem>?,
                          nextOnCallEntries: ArrayList<NextOnCallEntry>?)

        /**
         * Called right after each updateOnCalls.
         */
        fun onDataChanged()
    }

    /**
     * Handles the team next on call response: stores team shifts and current takes.
     */
    private val teamNextOnCallCallbackRef = object : VORequest.Callback {
        // The cast throws if data is not TeamNextOnCalls. A null shift or take list leaves the
        // stored one in place. A present list replaces it completely, even when empty.
        override fun onSuccess(message: VOMessage?, data: Any?) {

            val nextOnCalls = data as TeamNextOnCalls
            val shiftsList = nextOnCalls.teamShifts

            shiftsList?.let {
                teamShifts = ArrayList()
                teamShifts?.addAll(shiftsList)
            }
            val sourceList = nextOnCalls.currentTakes
            sourceList?.let {
                currentTakes = ArrayList()
                val members = currentTakes
                if (members != null) {
                    it.forEach {
                        // A non-positive end gets no DateTime, but the raw number is still kept as
                        // the entry's end number. DateTime(long) reads the number as epoch
                        // milliseconds.
                        val endDateTime = if (it.endTime > 0L) DateTime(it.endTime) else null
                        members.add(
                            CurrentTakeEntry(
                                it.slug,
                                it.name,
                                it.policySlug,
                                it.policyName,
                                it.originalUser,
                                it.overrideUser,
                                endDateTime,
                                it.endTime
                            )
                        )
                    }
                }
            }
            rebuildLookups()
            updateUserOnCalls()
            listenerHub.eventOccurred(setOf(ChangeType.OnCallsChanged))
            listenerHub.eventOccurred(setOf(ChangeType.NextOnCallsChanged))
        }

        override fun onError(errorCode: Int, err: String,
                             vomessage: VOMessage?, data: Any?) {
        }


        override fun onEvent(eventType: Int, eventDesc: String,
                             vomessage: VOMessage, data: Any) {
        }

    }

    /**
     * Stores the earliest next on-call time of the current user.
     */
    private val nextOnCallTimeCallbackRef = object : VORequest.Callback {
        // Stores only the smallest onCallDateTimeNumber, using -1 as the not-yet-set marker: 500,
        // 200, 300 give 200, and an empty list gives null. Lookups are rebuilt from the stored
        // fields so listeners see the new time.
        override fun onSuccess(message: VOMessage?, data: Any?) {
            val nextOnCallResult = data as NextOnCallResult
            var lastTakeOnCallNumber = -1L
            nextOnCallResult.nextOnCalls.forEach {
                if (lastTakeOnCallNumber == -1L) {
                    lastTakeOnCallNumber = it.onCallDateTimeNumber
                } else if (lastTakeOnCallNumber >= it.onCallDateTimeNumber){
                    lastTakeOnCallNumber = it.onCallDateTimeNumber
                }
            }
            nextOnCallTime = if (lastTakeOnCallNumber == -1L) null else lastTakeOnCallNumber
            rebuildLookups()
            updateUserOnCalls()
            listenerHub.eventOccurred(setOf(ChangeType.OnCallsChanged))
            listenerHub.eventOccurred(setOf(ChangeType.NextOnCallsChanged))
        }

        override fun onError(errorCode: Int, err: String,
                             vomessage: VOMessage?, data: Any?) {
        }

        override fun onEvent(eventType: Int, eventDesc: String,
                             vomessage: VOMessage, data: Any) {
        }
    }

    /**
     * Method for notifying the activity that the next on call list
     * is ready to be displayed.
     *
     * @param onCallEntries
     */
    private fun notifyNextOnCallList(onCallEntries: ArrayList<NextOnCallEntry>) {
        // Runs on the UI thread from nextOnCallCallbackRef. A null listener drops the update.
        listener?.updateOnCalls(isCombinedList = false,isNextOnCallList = true,onCallItems = null,nextOnCallEntries = onCallEntries)
        listener?.onDataChanged()
    }

    /**
     * Method for notifying the activity that the combined on-call list
     * is ready to be displayed.
     *
     * @param onCallItems The combined list of on-call items.
     */
    private fun notifyCombinedOnCalls(onCallItems: ArrayList<OnCallItem>) {
        // Runs on the UI thread from publishCombinedOnCalls.
        listener?.updateOnCalls(isCombinedList = true,onCallItems = onCallItems,isNextOnCallList = false,nextOnCallEntries = null)
        listener?.onDataChanged()
    }

    /**
     * Retrieves the title and body of the dialog shown before taking or clearing a take.
     *
     * @param onCallItem The on-call associated with the take.
     * @return The dialog title and body.
     */
    private fun buildTakeDialogText(onCallItem: OnCallItem): Pair<String, String> {
        // Compares the row with the session user, not currentUser. takeUserId is the original
        // user. If that is the session user, they take the on-call back; otherwise the dialog
        // offers to clear the take. With no take, the session user takes the on-call. With an end
        // time, formatEndsLabel picks the verb.
        val myusername = SocketManager.getInstance().newLogoutRequest().username

        val takeUser = onCallItem.takeUserId
        val title: String
        val message: String
        if (takeUser != null) {
            if (onCallItem.takeUserId == myusername) {
                title = "Take Back On-Call from @${onCallItem.onCallUserId}"
                val endDate = onCallItem.untilNumber
                message = if (endDate != null) {
                    "You will resume on-call for the remainder of your shift in ${onCallItem.teamName}:${onCallItem.policyName} which ${formatEndsLabel(endDate)} ${IncidentUiHelper.formatRelativeTime(endDate)}"
                } else {
                    "You will resume on-call for ${onCallItem.teamName}:${onCallItem.policyName}"
                }
            } else if (onCallItem.onCallUserId == myusername) {
                title = "Clear Take?"
                val endDate = onCallItem.untilNumber
                message = if (endDate != null) {
                    "@${onCallItem.takeUserId} will resume on-call for the remainder of their shift in ${onCallItem.teamName}:${onCallItem.policyName} which ${formatEndsLabel(endDate)} ${IncidentUiHelper.formatRelativeTime(endDate)}"
                } else {
                    "@${onCallItem.takeUserId} will resume on-call for the remainder of their shift in ${onCallItem.teamName}:${onCallItem.policyName}"
                }
            }
            else {
                title = "Clear Take?"
                val endDate = onCallItem.untilNumber
                message = if (endDate != null) {
                    "@${onCallItem.takeUserId} will resume on-call for the remainder of their shift in ${onCallItem.teamName}:${onCallItem.policyName} which ${formatEndsLabel(endDate)} ${IncidentUiHelper.formatRelativeTime(endDate)}"
                } else {
                    "@${onCallItem.takeUserId} will resume on-call for the remainder of their shift in ${onCallItem.teamName}:${onCallItem.policyName}"
                }

            }

        } else {
            val endDate = onCallItem.untilNumber
            message = if (endDate != null) {
                "You are taking on-call for @${onCallItem.onCallUserId} in ${onCallItem.teamName}:${onCallItem.policyName}. Current shift ${formatEndsLabel(endDate)} ${IncidentUiHelper.formatRelativeTime(endDate)}"
            } else {
                "You are taking on-call for @${onCallItem.onCallUserId} in ${onCallItem.teamName}:${onCallItem.policyName}"
            }
            title = "Take On-Call?"
        }
        return Pair(title, message)
    }

    /**
     * Rebuilds internal lookup tables of next on calls, next off calls, and current takes.
     */
    private fun rebuildLookups()
    {
        // Cleared first so that entries from earlier responses never survive a rebuild.
        nextOnCallByPolicy.clear()
        nextOffCallByPolicy.clear()
        currentTakeByPolicy.clear()

        val nextOnCalls = nextOnCalls
        val nextOffCalls = nextOffCalls
        val currentTakes = currentTakes

        // Bare policy-id keys are filled only in SingleUser scope. A later entry with the same
        // policy overwrites an earlier one.
        if (scope == Scope.SingleUser) {

            nextOnCalls?.forEach { entry ->
                nextOnCallByPolicy[entry.policyID] = entry
            }

            nextOffCalls?.forEach { entry ->
                nextOffCallByPolicy[entry.policyID] = entry
            }
        }

        // Keyed by policy id in every scope; with several takes on one policy, the last one wins.
        currentTakes?.forEach { entry ->
            currentTakeByPolicy[entry.policyID] = entry
        }
        // Current shifts: keep the latest end per user and policy
        teamShifts?.forEach { shiftSet ->
            shiftSet.shifts?.forEach { shift ->
                shift.currentOnCallShifts?.forEach {
                    // Shifts without a policy slug are skipped. A missing untilDate falls back to
                    // the current time, while the number is copied unchanged.
                    val slug = it.policy?.slug ?: return@forEach
                    val entry = NextOnCallEntry(
                        shiftSet.teamSlug,
                        shiftSet.teamName,
                        slug,
                        it.policy?.name ?: "",
                        it.untilDate ?: DateTime(),
                        it.until
                        )
                    // For each user and policy, the later end wins: ends 100 and 250 under
                    // "u1::p1" keep 250.
                    val key = "${it.username}::$slug"
                    val entryTime = nextOffCallByPolicy.get(key)
                    if (entryTime != null) {
                        if (entry.onCallDateTimeNumber > entryTime.onCallDateTimeNumber) {
                            nextOffCallByPolicy.put(key,entry)
                        }
                    }
                    else {
                        nextOffCallByPolicy.put(key,entry)

                    }
                }
            }
        }


        // Next shifts: keep the earliest change per user and policy
        teamShifts?.forEach { shiftSet ->
            shiftSet.shifts?.forEach { shift ->
                shift.nextOnCallShifts?.forEach {
                    val slug = it.policy?.slug ?: return@forEach
                    val entry = NextOnCallEntry(
                        shiftSet.teamSlug,
                        shiftSet.teamName,
                        slug,
                        it.policy?.name ?: "",
                        it.untilDate ?: DateTime(),
                        it.until)
                    // Keeps the earliest next shift per user and policy, and ties keep the first
                    // one.
                    val key = "${it.username}::$slug"
                    val entryTime = nextOnCallByPolicy.get(key)
                    if (entryTime != null) {
                        if (entry.onCallDateTimeNumber < entryTime.onCallDateTimeNumber) {
                            nextOnCallByPolicy.put(key,entry)
                        }
                    }
                    else {
                           nextOnCallByPolicy.put(key,entry)

                    }

                }
            }
        }
    }


    // OnCallsChanged goes out in every scope, but the combined list is built only in SingleUser
    // scope. Rows of policies the current user handed over through a take are swapped for the
    // pending rows, which show who covers. Rows for p1 and p2, with currentUser's take on p1, give
    // p2 plus a pending p1 row.
    private fun publishCombinedOnCalls() {
        listenerHub.eventOccurred(setOf(ChangeType.OnCallsChanged))

        if (scope == Scope.SingleUser) {
            val pending = this.pendingOnCalls
            val consolidated = ArrayList<OnCallItem>()
            // Policies the current user has handed over through a take
            val coveredPolicyIds = currentTakes?.filter {
                it.originalUser == currentUser
            }?.flatMap { listOf(it.policyID) }

            // With no takes stored, all rows are kept.
            val base = if (coveredPolicyIds != null) {
                this.userOnCalls?.filterNot { it.policyId in coveredPolicyIds }
            } else this.userOnCalls

            base?.let { consolidated.addAll(it) }
            pending?.let { consolidated.addAll(it) }
            // This sort is case-sensitive, unlike the loader's NOCASE order.
            consolidated.sortWith(compareBy<OnCallItem> { it.teamName }.thenBy { it.policyName })

            activity?.runOnUiThread {
                notifyCombinedOnCalls(consolidated)
            }
        }
    }

    /**
     * Schedules a coroutine that fetches the overlays again after a delay.
     *
     * @param delayMillis Time to wait before fetching the overlays.
     */
    private fun scheduleOverlayRetry(delayMillis: Long)
    {
        // Cancelling first keeps at most one pending fetch. GlobalScope ties the job to no
        // lifecycle, so polling stops only through overlayPollingReleased or an empty company id.
        coroutineJob?.cancel()
        coroutineJob = null
        if (overlayPollingReleased) return
        coroutineJob = GlobalScope.launch {
            delay(delayMillis)
            fetchOverlays()
        }
    }

    // Does not use nextOnCallCallbackRef, so stored next on and off calls are not replaced.
    // SingleUser scope posts only the next on-call time request, and other scopes add the team
    // request. Nothing is sent while currentUser is null.
    fun requestNextOnCalls() {
        val currentUser = this.currentUser

        if (scope == Scope.SingleUser) {
            if (currentUser != null) {
                singleUserRequest = VONextOnCallRequest(currentUser, nextOnCallTimeCallbackRef)
                singleUserRequest!!.timeoutIn(10000)
                singleUserRequest?.post()
            }
        } else {
            if (currentUser != null) {
                singleUserRequest = VONextOnCallRequest(currentUser, nextOnCallTimeCallbackRef)
                singleUserRequest!!.timeoutIn(10000)
                singleUserRequest?.post()
                teamNextOnCallRequest = VOTeamNextOnCallRequest(currentUser, teamNextOnCallCallbackRef)
                teamNextOnCallRequest!!.timeoutIn(10000)
                teamNextOnCallRequest?.post()
            }
        }
    }

    // A null cursor changes nothing. Otherwise the rows replace userOnCalls, even when the result
    // is empty. updateUserOnCalls applies the lookups already built, then requestNextOnCalls
    // fetches data that updates the rows again.
    fun loadFromCursor(cursor: Cursor?) {
        val newUserOnCalls = ArrayList<OnCallItem>()

        val context = QuabeRoApplication.appContext

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {
                    val unknown = context.getString(R.string.unknown)
                    // The group_id column becomes teamId and user_id becomes the on-call user. End
                    // times and takes are added later by updateUserOnCalls.
                    val cursorIndex = cursor.getColumnIndex("group_id")
                    val userId = cursor.getString(cursorIndex)
                    val policyNameColumnIndex = cursor.getColumnIndex("policy_name")
                    val policyName = cursor.getString(policyNameColumnIndex)
                    val policySlugColumnIndex = cursor.getColumnIndex("policy_slug")
                    val policySlug = cursor.getString(policySlugColumnIndex)
                    val teamNameColumnIndex = cursor.getColumnIndex("team_name")
                    val teamName = cursor.getString(teamNameColumnIndex)
                    val userIdColumnIndex = cursor.getColumnIndex("user_id")
                    val userIdThree = cursor.getString(userIdColumnIndex)
                    newUserOnCalls.add(OnCallItem(teamId = userId,
                        teamName = teamName,
                        policyId = policySlug,
                        policyName = policyName,
                        onCallUserId = userIdThree))
                    cursor.moveToNext()
                }
            }
            // Replaced before updateUserOnCalls runs, so the new rows receive the end times and
            // takes.
            userOnCalls = newUserOnCalls
            updateUserOnCalls()
            requestNextOnCalls()
        }
    }

    /**
     * Starts loading the on-call data.
     *
     * @param listener Receives the on-call list updates.
     * @param currentUser The user whose on-calls are requested.
     * @param scope Determines which requests are made.
     */
    fun loadTeamData(listener: Listener?, currentUser: String?, scope: Scope = Scope.SingleUser) {
        // Captures the session username and company for reuse checks. nextOnCalls is cleared, but
        // nextOffCalls is kept. The requests are asynchronous, so publishCombinedOnCalls at the
        // end shows only data held from before; the callbacks publish again when answers arrive.
        this.listener = listener
        this.currentUser = currentUser
        username = SocketManager.getInstance().newLogoutRequest().username
        group_id = SocketManager.getInstance().newLogoutRequest().company
        this.scope = scope
        this.nextOnCalls = null

       if (this.currentUser != null) {
            // nextOnCallCallbackRef is requested in both scopes. UserTeams adds the team shifts
            // request and the next on-call time request.
            this.nextOnCallRequest = VONextOnCallRequest(this.currentUser!!, this.nextOnCallCallbackRef)
            nextOnCallRequest!!.timeoutIn(10000)
            nextOnCallRequest?.post()
        }

        if (scope == Scope.UserTeams) {
            if (this.currentUser != null) {
                this.teamNextOnCallRequest = VOTeamNextOnCallRequest(this.currentUser!!, this.teamNextOnCallCallbackRef)
                teamNextOnCallRequest!!.timeoutIn(10000)
                teamNextOnCallRequest?.post()
            }

            if (this.currentUser != null) {
                this.singleUserRequest = VONextOnCallRequest(this.currentUser!!, this.nextOnCallTimeCallbackRef)
                singleUserRequest!!.timeoutIn(10000)
                singleUserRequest?.post()
            }
        }

        publishCombinedOnCalls()
        // Starts the override polling loop, which reschedules itself after every answer.
        fetchOverlays()
    }

    /**
     * Downloads the schedule overrides from the server and schedules the next download.
     */
    fun fetchOverlays() {
        // Nobody is signed in (logged out, or a login under way): the polling ends, since the server
        // refuses a call without a session and RestClient answers that refusal with a forced re-login.
        if (FilterPrefs.getCompanyId().isEmpty()) return
        // Every call builds a new Retrofit instance and service.
        val overlaysCall = RestClient.createRetrofit().create(ScheduleService::class.java)
            .getOverlays(RestUtil.getUserAuthenticationCredentials(), FilterPrefs.getCompanyId())

        RestClient.enqueue(null, overlaysCall,
            { _: Call<Overlays>, response: Response<Overlays> ->
                if (response.isSuccessful) {
                    val overrides = response.body()?.overrides
                    if (overrides != null) {
                        this@OnCallManager.overlays = overrides
                        listenerHub.eventOccurred(setOf(ChangeType.OverridesChanged))
                    }
                    scheduleOverlayRetry(30000L)
                } else {
                    scheduleOverlayRetry(50000L)
                }
            },
            { _: Call<Overlays>, _: Throwable ->
                scheduleOverlayRetry(50000L)
            })
    }

    /**
     * Sorts the users so that the logged in user comes first.
     */
    private fun sortUsers(userList: ArrayList<UserOnCall>): ArrayList<UserOnCall> =
        ArrayList(userList.sortedWith(compareBy<UserOnCall>(
            { it.user?.username != username },
            { it.user?.username }
        )))


    // The texts depend on both the session user and currentUser; takeUserId is the original user
    // and onCallUserId is the one covering. If the session user and currentUser are both X and Y
    // covers X until t, the text is "@Y is on-call for you until" t. Without a take only the end
    // is shown, and with neither end nor take the view is hidden.
    fun bindExtraInfo(itemOnCallUserTv: TextView, onCallItem: OnCallItem)
    {
        val myusername = SocketManager.getInstance().newLogoutRequest().username

        val chosenDateString = onCallItem.untilNumber
        if (chosenDateString != null) {
            val onCallDateTimeNumber = chosenDateString
            val takeUser = onCallItem.takeUserId
            if (takeUser != null) {
                if (onCallItem.onCallUserId != myusername) {
                    if (takeUser == myusername) {
                        if (currentUser == onCallItem.onCallUserId) {
                            itemOnCallUserTv.text = "On-Call for you until ${IncidentUiHelper.formatRelativeTime(onCallDateTimeNumber)}"
                        } else {
                            itemOnCallUserTv.text = "@${onCallItem.onCallUserId} is on-call for you until ${IncidentUiHelper.formatRelativeTime(onCallDateTimeNumber)}"
                        }
                    } else if (takeUser == currentUser) {
                        itemOnCallUserTv.text = "Until ${IncidentUiHelper.formatRelativeTime(onCallDateTimeNumber)}"
                    } else if (currentUser == onCallItem.onCallUserId) {
                        itemOnCallUserTv.text = "On-Call for @$takeUser until ${IncidentUiHelper.formatRelativeTime(onCallDateTimeNumber)}"
                    } else {
                        itemOnCallUserTv.text = "@${onCallItem.onCallUserId} is on-call until ${IncidentUiHelper.formatRelativeTime(onCallDateTimeNumber)}"
                    }
                } else {
                    itemOnCallUserTv.text = "You are on-call for @$takeUser until ${IncidentUiHelper.formatRelativeTime(onCallDateTimeNumber)}"
                }
                itemOnCallUserTv.visibility = View.VISIBLE
            } else {
                itemOnCallUserTv.text = "Until ${IncidentUiHelper.formatRelativeTime(onCallDateTimeNumber)}"
                itemOnCallUserTv.visibility = View.VISIBLE
            }
        } else {
            // The same cases without a time. Here a take by the session user is checked before
            // currentUser, and the session user's own covering text shows the take user without
            // the @ sign.
            val takeUser = onCallItem.takeUserId
            if (takeUser != null) {
                if (onCallItem.onCallUserId != myusername) {
                    if (onCallItem.takeUserId == myusername) {
                        itemOnCallUserTv.text = "@${onCallItem.onCallUserId} is on-call for you"
                    } else if (currentUser == onCallItem.onCallUserId) {
                        itemOnCallUserTv.text = "On-Call for @$takeUser"
                    } else {
                        itemOnCallUserTv.text = "@${onCallItem.onCallUserId} is on-call"
                    }
                } else {
                    itemOnCallUserTv.text = "You are on-call for $takeUser"
                }
                itemOnCallUserTv.visibility = View.VISIBLE
            } else {
                itemOnCallUserTv.visibility = View.GONE
            }

        }
    }

    companion object {

        @Volatile
        private var instance: OnCallManager? = null    // a single object is created so all activities use this object
        var sessionFlag: Boolean = false
        var swipeLayout: SwipeLayout? = null
        /**
         * Computed once when the companion initializes. The preference methods below call
         * FeatureKeys.onCallPreferenceKey() directly instead.
         */
        val preferenceKey: String = FeatureKeys.onCallPreferenceKey() // our key for saving this feature's preference

        /**
         * Constructs a new OnCallManager object for the logged in user
         * and stores it as the shared instance.
         *
         * @return The created OnCallManager object.
         */
        private fun createOnCallManager(): OnCallManager {
            // Loads in UserTeams scope without a listener. A missing session username becomes an
            // empty user, which is non-null, so the requests are still posted.
            val object1 = OnCallManager()
            val username = SocketManager.getInstance().newLogoutRequest().username
            object1.loadTeamData(null, username ?: "", Scope.UserTeams)
            instance = object1
            return object1
        }

        /**
         * Fetches the shared instance of OnCallManager and
         * creates a new one if not instantiated, or if the instance
         * that currently exists belongs to another user or company.
         *
         * @return The OnCallManager instance.
         */
        fun fetchOnCallManager(): OnCallManager {
            // Reuses the instance only if both the session username and the company match what
            // loadTeamData captured. Otherwise the old instance's polling is released and its
            // pending retry cancelled before a new one is created. A request already in flight can
            // still reach the old instance, but it schedules nothing more.
            val current = instance
            if (current != null) {
                if (current.username == SocketManager.getInstance().newLogoutRequest().username &&
                    current.group_id == SocketManager.getInstance().newLogoutRequest().company) {
                    return current
                }
                current.overlayPollingReleased = true
                current.coroutineJob?.cancel()
                return createOnCallManager()
            }
            return createOnCallManager()
        }

        /**
         * Reads the saved on call layout preference.
         *
         * @return Boolean The previously saved preference value. If a
         * preference was not previously saved, the default value
         * of 'true' is returned.
         */
        fun getSavedOnCallPreference(): Boolean {
            val pref = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
            // Default 'on' means that on calls layout will be displayed by default
            return pref.getBoolean(FeatureKeys.onCallPreferenceKey(), true)
        }

        /**
         * Saves the on call layout preference.
         *
         * @param value The on call layout preference boolean.
         */
        fun saveCurrentOnCallPreference(value: Boolean) {
            val editor = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext).edit()
            editor.putBoolean(FeatureKeys.onCallPreferenceKey(), value)
            editor.apply()
        }
    }

    /**
     * Returns "ends at" when the given time (seconds or milliseconds) is today, else "ends".
     */
    fun formatEndsLabel(time: Long): String {
        // Values below 10^12 are taken as seconds and scaled to milliseconds, so 1,000,000,000
        // becomes 1,000,000,000,000. Larger values are used as milliseconds.
        return if (DateUtils.isToday(if (time < 1000000000000L) time * 1000 else time)) {
            "ends at"
        }

        else {
            "ends"
        }
    }

    // Works like bindExtraInfo for an OnCallInfo shown under user. nextLiveTv reads "On-Call for
    // You" when the take's original user is the session user, and names takeUser when the shown
    // user is the session user. Every other branch leaves nextLiveTv unchanged.
    fun onCoveringText(
        nextLiveTv: TextView, itemOnCallUserTv: TextView, user: User,
        onCallItem: OnCallInfo
    ) {
        val myusername = SocketManager.getInstance().newLogoutRequest().username
        val date = onCallItem.endTime
        if (date != null) {
            // endTime is converted with toLong, and formatRelativeTime receives that number
            // unchanged.
            val toDate = date.toLong()
            val takeUser = onCallItem.takeUserId
            if (takeUser != null) {
                if (user.username != myusername) {
                    if (takeUser == myusername) {
                        nextLiveTv.visibility = View.VISIBLE
                        nextLiveTv.text = "On-Call for You"
                        itemOnCallUserTv.text = "Until ${IncidentUiHelper.formatRelativeTime(toDate)}"
                    } else if (takeUser == currentUser) {
                        itemOnCallUserTv.text = "Until ${IncidentUiHelper.formatRelativeTime(toDate)}"
                    } else if (currentUser == user.username) {
                        itemOnCallUserTv.text = "On-Call for @$takeUser until ${IncidentUiHelper.formatRelativeTime(toDate)}"
                    } else {
                        itemOnCallUserTv.text ="@${user.username} is on-call until ${IncidentUiHelper.formatRelativeTime(toDate)}"
                    }
                } else {
                    nextLiveTv.visibility = View.VISIBLE
                    // Resolves takeUser to a full name, while the other texts show usernames.
                    nextLiveTv.text ="Covering for ${IncidentUiHelper.resolveFullNameById(takeUser)}"
                    itemOnCallUserTv.text = "Until ${IncidentUiHelper.formatRelativeTime(toDate)}"
                }
                itemOnCallUserTv.visibility = View.VISIBLE
            } else {
                itemOnCallUserTv.text = "Until ${IncidentUiHelper.formatRelativeTime(toDate)}"
                itemOnCallUserTv.visibility = View.VISIBLE
            }
        } else {
            val takeUser = onCallItem.takeUserId
            if (takeUser != null) {
                if (user.username != myusername) {
                    if (onCallItem.takeUserId == myusername) {
                        itemOnCallUserTv.text = "@${user.username} is on-call for you"
                    } else if (currentUser == user.username) {
                        itemOnCallUserTv.text = "On-Call for @$takeUser"
                    } else {
                        itemOnCallUserTv.text ="@${user.username} is on-call"
                    }
                } else {
                    itemOnCallUserTv.text ="You are on-call for $takeUser"
                }
                itemOnCallUserTv.visibility = View.VISIBLE
            } else {
                itemOnCallUserTv.visibility = View.GONE
            }
        }
    }

    // Picks at most one of the three action buttons. For a row of currentUser with a take: the
    // session user viewing themselves gets clear, the original user gets take back, a take from
    // currentUser gets take, admins or team admins get clear, and others get nothing. Without a
    // take, other viewers get take and the user themselves gets nothing. For another user's row: a
    // self-viewing session user gets take back, the on-call user clear, admins clear.
    fun buildClientBindTakeUI(itemTeamNameTv: TextView,
                              itemPolicyNameTv: TextView,
                              actionTakeButton: LinearLayout,
                              actionTakeBackButton: LinearLayout,
                              actionClearTakeButton: LinearLayout,
                              onCallIcon: ImageButton,
                              offCallIcon: ImageButton,
                              onCallItem: OnCallItem
    )
    {

        val isDarkTheme = QuabeRoApplication.getInstance().isDarkThemeActive
        val myusername = SocketManager.getInstance().newLogoutRequest().username

            val context = QuabeRoApplication.appContext
            // The on-call icon and teal policy text mark rows where currentUser is the on-call
            // user; other rows get the off-call icon and gray text.
            if (onCallItem.onCallUserId == currentUser)
            {
                onCallIcon.visibility = View.VISIBLE
                offCallIcon.visibility = View.GONE
                itemPolicyNameTv.setTextColor(ContextCompat.getColor(context, R.color.tealMain))
                val takeUserId  = onCallItem.takeUserId
                                if (takeUserId != null)
                                {
                                    if (currentUser == myusername)
                                    {
                                        actionTakeButton.visibility = View.GONE
                                        actionTakeBackButton.visibility = View.GONE
                                        actionClearTakeButton.visibility = View.VISIBLE
                                    }
                                    else if (takeUserId == myusername)
                                    {
                                        actionTakeButton.visibility = View.GONE
                                        actionTakeBackButton.visibility = View.VISIBLE
                                        actionClearTakeButton.visibility = View.GONE
                                    }
                                    else if (takeUserId == currentUser)
                                    {
                                        actionTakeButton.visibility = View.VISIBLE
                                        actionTakeBackButton.visibility = View.GONE
                                        actionClearTakeButton.visibility = View.GONE
                                    }
                                    else if (hasOverridePermission
                                        || TeamUserRequests.isTeamAdmin( onCallItem.teamId))
                                    {
                                        actionTakeButton.visibility = View.GONE
                                        actionTakeBackButton.visibility = View.GONE
                                        actionClearTakeButton.visibility = View.VISIBLE
                                    }
                                    else
                                    {
                                        actionTakeButton.visibility = View.GONE
                                        actionTakeBackButton.visibility = View.GONE
                                        actionClearTakeButton.visibility = View.GONE
                                    }

                                }
                                else
                                {
                                    if (currentUser == myusername)
                                    {
                                        actionTakeButton.visibility = View.GONE
                                        actionTakeBackButton.visibility = View.GONE
                                        actionClearTakeButton.visibility = View.GONE
                                    }
                                    else
                                    {
                                        actionTakeButton.visibility = View.VISIBLE
                                        actionTakeBackButton.visibility = View.GONE
                                        actionClearTakeButton.visibility = View.GONE
                                    }
                                }

            }
            else
            {
                onCallIcon.visibility = View.GONE
                offCallIcon.visibility = View.VISIBLE
                itemPolicyNameTv.setTextColor(ContextCompat.getColor(context, R.color.grayLighter))

                if (currentUser == myusername)
                {
                    actionTakeButton.visibility = View.GONE
                    actionTakeBackButton.visibility = View.VISIBLE
                    actionClearTakeButton.visibility = View.GONE
                }
                else if (onCallItem.onCallUserId == myusername)
                {
                    actionTakeButton.visibility = View.GONE
                    actionTakeBackButton.visibility = View.GONE
                    actionClearTakeButton.visibility = View.VISIBLE
                }
                else if (hasOverridePermission
                    || TeamUserRequests.isTeamAdmin(onCallItem.teamId))
                {
                    actionTakeButton.visibility = View.GONE
                    actionTakeBackButton.visibility = View.GONE
                    actionClearTakeButton.visibility = View.VISIBLE
                }
                else
                {
                    actionTakeButton.visibility = View.GONE
                    actionTakeBackButton.visibility = View.GONE
                    actionClearTakeButton.visibility = View.GONE
                }
            }
        }

    // Nothing needs cleaning up when the warning dialog closes.
    override fun onDismiss() {

    }

    /**
     * Creates a loader for the on call policies of the user's groups.
     *
     * @return On calls
     */

    fun createOnCallLoader(): CursorLoader {
        // Builds one ? per group id joined by commas; three ids give "(group_id in (?, ?, ?))".
        // The ids are bound as selection arguments, not written into the SQL text. Rows come
        // sorted by team name, then policy name, ignoring case.
        var groups = ""

        val groupIds = UserPrefs.getUsers().toList()

        // One placeholder per group id; the ids are passed as selection arguments
        groupIds.forEach {

                groupId ->
            if (!TextUtils.isEmpty(groups)) {
                groups += ", "
            }
            groups += "?"

        }

        return CursorLoader(
            QuabeRoApplication.appContext, DataContract.OnCallList.CONTENT_URI, null, "(group_id in ($groups))", groupIds.toTypedArray(),
            "team_name COLLATE NOCASE ASC, policy_name COLLATE NOCASE ASC"
        )
    }

    /**
     * A team policy on-call row, with the end of the on-call period and the
     * user whose on-call was taken, if any.
     */
    class OnCallItem(val teamId: String,
                     val teamName: String,
                     val policyId: String,
                     val policyName: String,
                     val onCallUserId: String) :
        Serializable {

        /**
         * The time the on-call period ends
         */
        var untilDate: DateTime? = null
        /**
         * Numeric end used by the texts. formatEndsLabel accepts it in either seconds or
         * milliseconds.
         */
        var untilNumber: Long? = null

        /**
         * User name of the user whose on-call was taken
         */
        var takeUserId: String? = null
    }

    /**
     * Invoked when the user confirms a take or clear take.
     */
    override fun onTakeOncall(onCallItem: OnCallItem) {
        // With a take, the request carries its original user and a true flag, which clears the
        // take. Without one, the session user takes the on-call. The on-call user and the policy
        // come from the row.
        var takingFor = SocketManager.getInstance().newLogoutRequest().username
        val takeUserId = onCallItem.takeUserId
        if (takeUserId != null) {
            takingFor = takeUserId
        }
        val userId = onCallItem.onCallUserId
        val policyId = onCallItem.policyId
        val requestType = onCallItem.takeUserId != null
         val handler: VORequest.Callback = object: VORequest.Callback {
            // Shown only while an activity is set and not finishing; the error description becomes
            // the message.
            override fun onError(errorCode: Int,
                         errDescription: String,
                         request: VOMessage?,
                         data: Any?) { activity?.let { currentActivity ->
                    val theme = if (QuabeRoApplication.getInstance().isDarkThemeActive) {R.style.MainDialogThemeDark } else { R.style.MainDialogTheme }
                    val builder = ThemedAlertBuilder(currentActivity, theme)

                builder.setTitle("Take on-call failure")
                builder.setMessage(errDescription)
                builder.setCancelable(true)
                val ctx = QuabeRoApplication.appContext

                builder.setPositiveButton(ctx.getString(R.string.dialog_positive_ok)){ dialog1, _ -> dialog1.cancel() }
                if (!currentActivity.isFinishing) {
                builder.create().show()
                }}
            }

             override fun onSuccess(response: VOMessage?,
                             retainedData: Any?){
            // On success the confirmation is shown, and the next on-call request is reissued after
            // abandoning any pending one. Its callback then rebuilds the rows with the new take.
            activity?.let { currentActivity ->
                val confirmationTexts = buildConfirmationText(onCallItem)

                val theme = if (QuabeRoApplication.getInstance().isDarkThemeActive) { R.style.MainDialogThemeDark } else { R.style.MainDialogTheme }
                val builder = ThemedAlertBuilder(currentActivity, theme)
                builder.setTitle(confirmationTexts.first)
                builder.setMessage(confirmationTexts.second)
                builder.setCancelable(true)
                val ctx = QuabeRoApplication.appContext

                builder.setPositiveButton(ctx.getString(R.string.dialog_positive_ok)){ dialog1, _ -> dialog1.cancel() }
                if (!currentActivity.isFinishing) {
                    builder.create().show()
                }
                nextOnCallRequest?.abandon()
                val requestUser = currentUser
                if (requestUser != null) {
                    nextOnCallRequest = VONextOnCallRequest(requestUser, nextOnCallCallbackRef)
                    nextOnCallRequest?.timeoutIn(10000)
                    nextOnCallRequest?.post()
                }

        }
                // Fired at once, even without an activity. Listeners first get data from before
                // the change, then again when the reissued response arrives.
                listenerHub.eventOccurred(setOf(ChangeType.OnCallsChanged))
                listenerHub.eventOccurred(setOf(ChangeType.NextOnCallsChanged))
            }

             override fun onEvent(eventType: Int,
                                  eventDesc: String,
                                  request: VOMessage,
                                  data: Any) {
             }
        }
        // if requestType is true, then clear take

        val takeUserRequest = VOTakeOnCallRequest(userId, policyId, takingFor, requestType, handler)

        takeUserRequest.timeoutIn(10000)
        takeUserRequest.post()

    }

    /**
     * Builds the title and body of the confirmation dialog shown after a take or clear take.
     */
    fun buildConfirmationText(onCallItem: OnCallItem): Pair<String, String> {
        // The wording depends on whether takeUserId is the session user. If it is, they get the
        // on-call back. Any other original user is named as on-call again. With no take, the
        // session user has taken the on-call. The clear-take text shows no end time in either
        // branch.
        val myusername = SocketManager.getInstance().newLogoutRequest().username

        val titleText: String
        val body: String
        val takeUser = onCallItem.takeUserId
        if (takeUser != null) {
                    if (onCallItem.takeUserId == myusername) {
                val endString = onCallItem.untilNumber
                titleText = "On-Call Confirmation"
                body = if (endString != null) {
                    val endNum = endString
                    "You are now on-call for ${onCallItem.teamName}:${onCallItem.policyName} until ${IncidentUiHelper.formatRelativeTime(endNum)}"
                } else {
                    "You are now on-call for ${onCallItem.teamName}:${onCallItem.policyName}."
                }
            } else {
                titleText = "Clear Take Confirmation"
                val endString = onCallItem.untilNumber
                body = if (endString != null) {
                    "@${onCallItem.takeUserId} is now on-call for ${onCallItem.teamName}:${onCallItem.policyName}"
                } else {
                    "@${onCallItem.takeUserId} is now on-call for ${onCallItem.teamName}:${onCallItem.policyName}"
                }
            }

        } else {
            titleText = "On-Call Confirmation"
            val endString = onCallItem.untilNumber
            body = if (endString != null) {
                val endNum = endString
                "You are now on-call for ${onCallItem.teamName}:${onCallItem.policyName} until ${IncidentUiHelper.formatRelativeTime(endNum)}"
            } else {
                "You are now on-call for ${onCallItem.teamName}:${onCallItem.policyName}."
            }
        }
        return Pair(titleText, body)
    }

    /**
     * Asks the listener, or else the callback, to show the dialog that appears when
     * the user tries to take or clear a take.
     *
     * @param onCallItem The on-call associated with the take.
     */
    fun showTakeConfirmation(onCallItem: OnCallItem) {

        // Texts come from buildTakeDialogText. With neither a listener nor a callback, nothing is
        // shown and onTakeOncall is never reached.
        val context = QuabeRoApplication.appContext
        val confirmationTexts = buildTakeDialogText(onCallItem)
        val currentListener = listener
        if (currentListener != null) {
            currentListener.showConfirmDialog(headingText = confirmationTexts.first,bodyText = confirmationTexts.second,context.getString(R.string.dialog_negative_cancel), context.getString(R.string.dialog_positive_continue),onCallItem)
        } else {
            callback?.invoke(confirmationTexts.first, confirmationTexts.second,
                context.getString(R.string.dialog_negative_cancel),
                context.getString(R.string.dialog_positive_continue), onCallItem)
        }
    }

    // Takes the token returned by one of the listen methods.
    fun cancelListener(listenerToken: String) {
        listenerHub.unregisterListener(listenerToken)
    }

    // Only stored. It takes effect at the next rebuildLookups, and there only in SingleUser scope.
    fun setNextOnCalls(nextOnCalls: ArrayList<NextOnCallEntry>?) {
        this.nextOnCalls = nextOnCalls
    }

    fun setNextOffCalls(nextOffCalls: ArrayList<NextOnCallEntry>?) {
        this.nextOffCalls = nextOffCalls
    }

    // Used by showTakeConfirmation only while no listener is set.
    fun setCallback(callback: ((String, String, String, String, OnCallItem) -> Unit)?) {
        this.callback = callback
    }

    /**
     * Applies the end times and takes to the user's on-calls, and rebuilds the
     * list of on-calls the current user has handed over.
     */
    private fun updateUserOnCalls() {
        // Each row's end is looked up first under "user::policy" from team shifts, and by bare
        // policy id only when that key is absent. An end only moves later: a row ending at 100
        // with an entry of 200 gets 200, with 50 keeps 100, and a row without an end takes the
        // entry.
        userOnCalls?.forEach { onCallItem ->
            val keyA = "${onCallItem.onCallUserId}::${onCallItem.policyId}"
            val entryA = nextOffCallByPolicy[keyA]
            if (entryA != null) {
                val existingA = entryA.onCallDateTime
                val currentDate = onCallItem.untilDate
                if (currentDate != null) {
                    if (existingA > currentDate) {
                        onCallItem.untilDate = existingA
                        onCallItem.untilNumber = entryA.onCallDateTimeNumber
                    }
                } else {
                    onCallItem.untilDate = existingA
                    onCallItem.untilNumber = entryA.onCallDateTimeNumber
                }
            } else {
                val keyB = onCallItem.policyId
                val entryB = nextOffCallByPolicy[keyB]
                if (entryB != null) {
                    val existingB = entryB.onCallDateTime
                    val currentDateB = onCallItem.untilDate
                    if (currentDateB != null) {
                        if (existingB > currentDateB) {
                            onCallItem.untilDate = existingB
                            onCallItem.untilNumber = entryB.onCallDateTimeNumber
                        }
                    } else {
                        onCallItem.untilDate = existingB
                        onCallItem.untilNumber = entryB.onCallDateTimeNumber
                    }
                }
            }

            // A take on the same policy whose covering user is this row's user sets the end, even
            // to an earlier or null one, and records the original user as takeUserId.
            val overrideEntry = currentTakeByPolicy[onCallItem.policyId]
            if (overrideEntry != null && overrideEntry.overrideUser == onCallItem.onCallUserId) {
                 onCallItem.untilDate = overrideEntry.endTime
                 onCallItem.untilNumber = overrideEntry.endTimeNumber
                onCallItem.takeUserId = overrideEntry.originalUser
            }
        }

            // Pending rows are rebuilt from the current takes on every call. Each one shows the
            // covering user as on-call and the current user as take user.
            val mutableList = ArrayList<OnCallItem>()
            pendingOnCalls = mutableList

            currentTakes?.filter {
                it.originalUser == currentUser
            }?.forEach { entry ->
                val onCallItem = OnCallItem(teamId = entry.teamID,
                    teamName = entry.teamName,
                    policyId = entry.policyID,
                    policyName = entry.policyName,
                    onCallUserId = entry.overrideUser
                )
                onCallItem.takeUserId = entry.originalUser
                onCallItem.untilDate = entry.endTime
                onCallItem.untilNumber = entry.endTimeNumber
                mutableList.add(onCallItem)
            }

            // Publishing here means every path that updates rows also notifies the listeners.
            publishCombinedOnCalls()
        }

    /**
     * Registers a callback for next on-call changes and notifies it immediately.
     *
     * @return The registration token.
     */
    fun listenNextOnCalls(eventFilter: RegistrationFilter, callback: (NextOnCallInfo2) -> Unit): String
    {
        // Registers, then passes the new token to eventOccurred so this subscriber gets the
        // current data at once. Before any response has arrived, that data can be empty.
        val registration = EventSubscription(eventFilter, setOf(ChangeType.NextOnCallsChanged), callback)
        return listenerHub.registerListener(registration).apply { listenerHub.eventOccurred(setOf(ChangeType.NextOnCallsChanged), this) }
    }

    /**
     * Registers a callback for current on-call changes and notifies it immediately.
     *
     * @return The registration token.
     */
    fun listenOnCalls(eventFilter: RegistrationFilter, callback: (OnCallInfo2) -> Unit): String
    {
        // Gives the same immediate delivery as listenNextOnCalls, for OnCallsChanged only.
        val registration = EventSubscription(eventFilter, setOf(ChangeType.OnCallsChanged), callback)
        return listenerHub.registerListener(registration).apply { listenerHub.eventOccurred(setOf(ChangeType.OnCallsChanged), this) }
    }

    /**
     * Registers a callback for current and next on-call changes and notifies it immediately.
     *
     * @return The registration token.
     */
    fun listenOnCallsAndNext(eventFilter: RegistrationFilter, callback: (OnCallNextOnCallInfo) -> Unit): String
    {
        // Sends both change types in one set, so the registry builds the summary for ByEventFilter
        // subscribers along with the per-user lists.
        val registration = EventSubscription(eventFilter, setOf(ChangeType.OnCallsChanged,ChangeType.NextOnCallsChanged), callback)
        return listenerHub.registerListener(registration).apply { listenerHub.eventOccurred(setOf(ChangeType.OnCallsChanged, ChangeType.NextOnCallsChanged), this) }
    }

    /**
     * Registers a callback for override changes; it is notified immediately
     * when the overrides have already been loaded.
     *
     * @return The registration token.
     */
    fun listenOverrides(eventFilter: RegistrationFilter,
                        callback: (UsersOverrideInfo)-> Unit): String
    {
        // Delivered immediately only once overlays have loaded. Otherwise the first poll that
        // returns overrides notifies it.
        val token = listenerHub.registerListener(EventSubscription(eventFilter, setOf(ChangeType.OverridesChanged), callback))
        if (overlays != null)
        {
            listenerHub.eventOccurred(setOf(ChangeType.OverridesChanged), token)
        }
        return token
    }

    // The registry lambda in this class acts only on the first three values.
    enum class ChangeType {
        OnCallsChanged,
        NextOnCallsChanged,
        OverridesChanged,
        CalendarNeedsToBeRebuilt,
        RestCallsFinished
    }
    // SingleUser stores next on and off calls and builds the combined and next on-call lists for
    // the Listener. UserTeams also requests team shifts and the next on-call time, and skips those
    // two lists.
    enum class Scope {
        SingleUser,
        UserTeams
    }

}
