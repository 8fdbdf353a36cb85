/*
 * Shows the home screen as a vertical list of tiles built from the user's selected teams, filling
 * them from cursor loaders and on-call repository listeners. On each resume it reads a JSON tile
 * snapshot from default shared preferences, so counts appear before loaders finish, builds a fresh
 * TileAdapter, then starts loaders and registers listeners. On pause it writes the snapshot back,
 * cancels listeners and destroys loaders. Loader results and listener callbacks find their tile in
 * the adapter by type or key, change it and re-add it at its own position. A settings loader
 * compares the team list and, on a change, detaches and reattaches the fragment so the whole cycle
 * runs again.
 */
package app.teams

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activation.OnCallManager
import app.activation.TeamUserRequests
import adapters.TileAdapter
import app.common.Coroutine
import app.concurrency.NextOnCallInfo2
import app.concurrency.OnCallInfo2
import app.concurrency.OnCallNextOnCallInfo
import app.concurrency.RegistrationFilter
import app.concurrency.UsersOverrideInfo
import app.home.tiles.ActiveIncidentTile
import app.home.tiles.BaseTile
import app.home.tiles.OnCallTile
import app.home.tiles.OverrideTile
import app.home.tiles.StakeholderTile
import app.home.tiles.TeamIncidentTile
import app.home.tiles.WelcomeTile
import app.roster.UserPrefs
import app.session.AckState
import calendar.DateFormatter
import com.google.gson.Gson
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoActivity
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import kotlinx.coroutines.Dispatchers
import listeners.IncidentActionListener
import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.UUID

/**
 * Passed as the callbacks to every initLoader and restartLoader call in loadLoader, so
 * onCreateLoader and onLoadFinished here serve all of its loaders. onResume must run before any
 * loader or listener callback, since those read the lateinit homePageAdapter.
 */
class HomePageFragment : BaseCursorFragment(), IncidentActionListener {

    /** Handler for Concurrency repository calls. */
    private val repository by lazy { OnCallManager.fetchOnCallManager() }

    /**
     * Snapshot read in onResume and handed to buildTiles. It is null when nothing was stored, when
     * the JSON fails to parse or when its team count no longer matches.
     */
    private var cache: TileCache? = null

    /** Unique subscription IDs for concurrency repository calls. */
    private var overrideSubscriptionId: String? = null
    /**
     * Each id is null while its listener is not registered; unsubscribeAll cancels any non-null id
     * and resets it.
     */
    private var onCallNextOnCallSubscriptionId: String? = null
    private var onCallSubscriptionId: String? = null
    private var nextOnCallSubscriptionId: String? = null

    /** Tile page adapter, set up in onResume() */
    private lateinit var homePageAdapter: TileAdapter

    /** ID for the on-call loader. */
    private val onCallLoaderId: Int = 1238765

    /** ID for the loader that rebuilds the page if the user adds/removes a team. */
    private val settingsLoaderId: Int = 395709120

    /** Cached team selection so we can check against User Settings and rebuild if necessary. */
    private var selectedTeams: Array<String> = UserPrefs.getTeams()

    /** Current username. */
    private val username: String = UserPrefs.username

    /** List of all the TeamIncidentTile loader Ids */
    private val teamLoaderIds = ArrayList<Int>()

    /**
     * Null until onCreateView runs. Callbacks reach the adapter through it with safe calls, so
     * without a view the tile is still changed but the re-add step is skipped.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Builds the list of tiles to display based on count of user's selected teams.
     *
     * @return {@code ArrayList<BaseTile>} tiles to add to HomePageAdapter.
     */
    private fun buildTiles(cache: TileCache?): ArrayList<BaseTile> {

        // Tile order is fixed: with teams [A, B] the list is ActiveIncidentTile, A, B, OnCallTile,
        // OverrideTile, five tiles in all. Each tile gets a fresh random UUID on every build.
        val teamTiles = ArrayList<BaseTile>()

        // Stakeholders get only the stakeholder tile, so no team keys are added to teamLoaderIds.
        if (TeamUserRequests.isStakeholder()) {
            val uuid = UUID.randomUUID()
            teamTiles.add(StakeholderTile("StakeholderTile", uuid.toString()))
            return teamTiles
        }

        // If the user hasn't selected a team yet, show the welcome tile, otherwise
        // begin building the team-specific tiles.
        if (selectedTeams.isEmpty()) {
            teamTiles.add(WelcomeTile("WelcomeTile-" + username, UUID.randomUUID().toString(), UserPrefs.getUserInitials()))
        } else {
            // Cached policies and count let the active tile show the stored values until the
            // active-incidents loader replaces the tile.
            teamTiles.add(ActiveIncidentTile("ActiveIncidentTile-" + username, UUID.randomUUID().toString(), cache?.activePolicies ?: setOf(), cache?.activeCount?: 0))

            for (selectedTeam in selectedTeams) {

                // A team missing from the snapshot falls back to (0, 0). With no snapshot, counts
                // is null and both counts become 0.
                val counts = cache?.teamCounts?.getOrDefault(selectedTeam, Pair(0, 0))

                val teamIncidentTile = TeamIncidentTile("$selectedTeam $username",
                        UUID.randomUUID().toString(),
                        selectedTeam,
                        try { counts?.first ?: 0 } catch (e: NullPointerException) { 0 },
                        try { counts?.second ?: 0 } catch (e: NullPointerException) { 0 })
                teamTiles.add(teamIncidentTile)
                // The tile's key doubles as its loader id; onCreateLoader and onLoadFinished match
                // loader ids against this list to find the tile.
                teamLoaderIds.add(teamIncidentTile.key)
            }

            teamTiles.add(OnCallTile("OnCallTile-" + username, UUID.randomUUID().toString()))

            teamTiles.add(OverrideTile("TeamOverridesTile-" + username, UUID.randomUUID().toString()))
        }

        return teamTiles
    }

    /**
     * Sets up and starts cursor loaders.
     */
    private fun startLoaders() {
        // The no-argument call requests ids 908757 and 8946245, then come the on-call and settings
        // loaders, then each team loader; the last call requests 8946245 again.
        restartLoaders()
        loadLoader(onCallLoaderId)
        loadLoader(settingsLoaderId)
        restartLoaders(teamLoaderIds)   // Teams
    }

    /**
     * With no list only 908757 is requested; with a list each id in it is requested instead.
     * Either way 8946245 follows.
     */
    private fun restartLoaders(ids: ArrayList<Int>? = null) {
        if (ids == null) {
            loadLoader(908757) // Active
        } else {
            for (id in ids) {
                loadLoader(id) // Teams
            }
        }
        loadLoader(8946245)
    }

    private fun loadTileCache(): TileCache? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
        // Returns null right away when no snapshot was ever saved.
        val json = prefs.getString("com.quabero.androidclient.fragments.TILES_CACHE", null) ?: return null

        return try {
            val cached = Gson().fromJson(json, TileCache::class.java)
            // A snapshot is reused only when it was saved with as many team tiles as there are
            // selected teams now. For example, a snapshot saved with 3 while 2 teams are now
            // selected gives null, and the tiles start at zero.
            if (selectedTeams.size == cached.teamsCount) {
                cached
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Registers view tile objects with respective repository subscription objects.
     */
    private fun subscribeToOnCallUpdates() {
        // Cancelling first keeps repeated calls from leaving earlier listeners registered
        // alongside the new ones.
        unsubscribeAll()

        // Admins hear overrides for all users, others only through the by-user filter; the other
        // three listeners do not use this choice.
        val filter = if (TeamUserRequests.isAdmin()) RegistrationFilter.UnfilteredRegistration else RegistrationFilter.ByUserFilter()

        // Each tile callback follows one pattern: find the first tile of its type, change it, then
        // re-add it at its current index so the adapter redraws it.
        overrideSubscriptionId = repository.listenOverrides(filter) { override: UsersOverrideInfo ->
            val overrideTile: OverrideTile? = homePageAdapter.tiles.filterIsInstance<OverrideTile>().firstOrNull()
            if (overrideTile != null) {
                overrideTile.updateOverrideInfo(override)

                val position = homePageAdapter.indexOfTile(overrideTile)
                (recyclerView?.adapter as? TileAdapter)?.addTile(overrideTile, position)
            }
        }

        //only concentrate on user registration
        onCallSubscriptionId = repository.listenOnCalls(RegistrationFilter.ByUserFilter()) { info: OnCallInfo2 ->
            var onCallTile: OnCallTile? = homePageAdapter.tiles.filterIsInstance<OnCallTile>().firstOrNull()
            // Only the first OnCallTile is updated; buildTiles adds at most one.
            if (onCallTile != null) {
                onCallTile.onCallInfo = info

                val position = homePageAdapter.indexOfTile(onCallTile)
                (recyclerView?.adapter as? TileAdapter)?.addTile(onCallTile, position)
            }

            // Team tiles take their visibility from this snapshot: a tile stays visible only when
            // the current user's row lists an on-call entry whose team name equals the tile's
            // team.
            val teamIncidentTiles = homePageAdapter.tiles.filterIsInstance<TeamIncidentTile>()
            teamIncidentTiles.forEach {  teamIncidentTile ->
                if (info.userRows.isEmpty()) {
                    // An empty row list leaves the visibility of every team tile as it was.
                    return@forEach
                }
                val activeIncidentQuantity = info.userRows.filter { it.user?.username == username }
                val t = activeIncidentQuantity.firstOrNull { it.user?.username?.equals(username) ?: false }
                // If the user has no row, or no on-call entry for this team, the result is false.
                // For example, a user on call for Ops only keeps the Ops tile visible and hides
                // the Dev tile.
                teamIncidentTile.visible = !(t?.onCalls?.filter { it.team?.name == teamIncidentTile.teamName }.isNullOrEmpty() ?: true)

                val position = homePageAdapter.indexOfTile(teamIncidentTile)
                (recyclerView?.adapter as? TileAdapter)?.addTile(teamIncidentTile, position)
            }
        }

        // Next-on-call data lands on the same OnCallTile as the on-call listener's data, in a
        // separate field.
        nextOnCallSubscriptionId = repository.listenNextOnCalls(RegistrationFilter.ByUserFilter()) { info: NextOnCallInfo2 ->
            var onCallTile: OnCallTile? = homePageAdapter.tiles.filterIsInstance<OnCallTile>().firstOrNull()
            if (onCallTile != null) {
                onCallTile.nextOnCallInfo = info

                val position = homePageAdapter.indexOfTile(onCallTile)
                (recyclerView?.adapter as? TileAdapter)?.addTile(onCallTile, position)
            }
        }

        // Drives the toolbar title and subtitle instead of a tile; a non-null onCallUntil means
        // the user is on call now.
        onCallNextOnCallSubscriptionId = repository.listenOnCallsAndNext(RegistrationFilter.ByEventFilter()) { info: OnCallNextOnCallInfo ->
            if (info.onCallUntil != null) {
                (activity as? QuabeRoActivity)?.supportActionBar?.title = context?.getString(R.string.you_are_on_call)
                // In both branches the toolbar text colour follows the app's dark-theme flag.
                if (QuabeRoApplication.getInstance().isDarkThemeActive) (activity as? QuabeRoActivity)?.setToolbarTextColor(R.color.blueLighter)
                    else (activity as? QuabeRoActivity)?.setToolbarTextColor(R.color.blueDark)
                // 0 shows the open-ended subtitle and -1 clears the subtitle. Any other value is
                // taken as epoch milliseconds by the Joda DateTime constructor and formatted into
                // the on-call subtitle.
                when (info.onCallUntil) {
                    0L -> (activity as? QuabeRoActivity)?.supportActionBar?.subtitle = String.format(context?.getString(R.string.on_call_forever_subtitle) ?: "")
                    -1L -> (activity as? QuabeRoActivity)?.supportActionBar?.subtitle = ""
                    else -> {
                        val date = DateFormatter.formatJodaDate(DateTime(info.onCallUntil!!))
                        (activity as? QuabeRoActivity)?.supportActionBar?.subtitle = String.format(context?.getString(R.string.on_call_subtitle) ?: "", date)
                    }
                }
            } else {
                (activity as? QuabeRoActivity)?.supportActionBar?.title = context?.getString(R.string.you_are_not_on_call)
                if (QuabeRoApplication.getInstance().isDarkThemeActive) (activity as? QuabeRoActivity)?.setToolbarTextColor(R.color.whiteMain)
                else (activity as? QuabeRoActivity)?.setToolbarTextColor(R.color.grayDark2)
                // When the user is not on call, the subtitle shows the next on-call time if it is
                // known, otherwise the not_on_call_60_days string.
                if (info.nextOnCallTime != null) {
                    val date = DateFormatter.formatJodaDate(DateTime(info.nextOnCallTime!!))
                    (activity as? QuabeRoActivity)?.supportActionBar?.subtitle = String.format(context?.getString(R.string.next_on_call_subtitle) ?: "", date)
                } else {
                    (activity as? QuabeRoActivity)?.supportActionBar?.subtitle = context?.getString(R.string.not_on_call_60_days)
                }
            }
        }
    }

    /**
     * Rebuilds the page in place. Detaching a resumed fragment takes it through onPause and
     * onDestroyView, and attaching it runs onCreateView and onResume, which rebuild the tiles from
     * the updated selectedTeams.
     */
    private fun reattachFragment() {
        val fragmentManager = activity?.supportFragmentManager
        val ft = fragmentManager?.beginTransaction()
        // setReorderingAllowed exists only from API 26, so the call is guarded by the SDK check.
        if (Build.VERSION.SDK_INT >= 26) {
            ft?.setReorderingAllowed(false)
        }
        // The detach and the attach each run at once in a transaction of their own, so the view is
        // torn down and rebuilt before this returns.
        ft?.detach(this)?.commitNow()
        fragmentManager?.beginTransaction()?.attach(this)?.commitNow()
    }

    private fun saveTileCache() {
        // Without a view or TileAdapter there is nothing to snapshot, and the stored snapshot is
        // left as it was.
        val adapter = (recyclerView?.adapter as? TileAdapter) ?: return
        val tiles = adapter.tiles

        val activeTile = tiles.filterIsInstance<ActiveIncidentTile>().firstOrNull()
        // With no active tile, as on the welcome or stakeholder page, count 0 and an empty policy
        // set are stored.
        val activeCount = activeTile?.incidentCount ?: 0
        val activePolicies = activeTile?.teamsPolicies ?: setOf()

        val teamTiles = tiles.filterIsInstance<TeamIncidentTile>()
        // Maps each team name to (acked, triggered); if two tiles share a team name, the later one
        // wins.
        val teamCounts = teamTiles.associate {
            it.teamName to Pair<Int, Int>(it.ackedCount, it.triggeredCount)
        }

        // Title and subtitle are stored empty; teamsCount is the number of team tiles, which
        // loadTileCache compares with the selected team count.
        val cache = TileCache("", "", teamTiles.size, activeCount, activePolicies, teamCounts)

        val json = Gson().toJson(cache)
        val prefs = PreferenceManager.getDefaultSharedPreferences(QuabeRoApplication.appContext)
        val editor = prefs.edit()
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later loadTileCache in this process sees the new snapshot.
        editor.putString("com.quabero.androidclient.fragments.TILES_CACHE", json)
        editor.apply()
    }

    /**
     * Destroys the fixed loaders and each team loader id passed in; the id list itself is not
     * changed.
     */
    private fun destroyLoaders(teamLoaderIds: ArrayList<Int>?) {
        val loaderManager = LoaderManager.getInstance(this)
        loaderManager.destroyLoader(908757)
        loaderManager.destroyLoader(8946245)
        loaderManager.destroyLoader(onCallLoaderId)
        loaderManager.destroyLoader(settingsLoaderId)
        teamLoaderIds?.forEach { id ->
            loaderManager.destroyLoader(id)
        }
    }

    /**
     * Each cancel runs only for a non-null id, so calling this with nothing registered does
     * nothing.
     */
    private fun unsubscribeAll() {
        overrideSubscriptionId?.let { repository.cancelListener(it) }
        overrideSubscriptionId = null
        onCallNextOnCallSubscriptionId?.let { repository.cancelListener(it) }
        onCallNextOnCallSubscriptionId = null
        onCallSubscriptionId?.let {repository.cancelListener(it)}
        onCallSubscriptionId = null
        nextOnCallSubscriptionId?.let {repository.cancelListener(it)}
        nextOnCallSubscriptionId = null
    }

    /**
     * Title and subtitle are cleared so the on-call text is not left in the toolbar after this
     * page pauses.
     */
    override fun onPause() {
        super.onPause()
        (activity as? QuabeRoActivity)?.supportActionBar?.title = ""
        (activity as? QuabeRoActivity)?.supportActionBar?.subtitle = ""

        // The snapshot is taken before listeners and loaders are torn down, from the counts the
        // tiles show at this moment.
        saveTileCache()

        unsubscribeAll()
        destroyLoaders(teamLoaderIds)
    }

    override fun onResume() {
        // The snapshot must be read before buildTiles below; selectedTeams at this point decides
        // whether it is accepted.
        cache = loadTileCache()
        super.onResume()
        // A new adapter is created on every resume and must exist before loaders start or
        // listeners register, since their callbacks read homePageAdapter.
        homePageAdapter = TileAdapter(buildTiles(cache))
        recyclerView?.adapter = homePageAdapter

        // Stakeholders get a fixed title and no loaders or listeners.
        if (!TeamUserRequests.isStakeholder()) {
            startLoaders()
            subscribeToOnCallUpdates()
        } else {
            (activity as? QuabeRoActivity)?.supportActionBar?.title = context?.getString(R.string.stakeholder_welcome)
            (activity as? QuabeRoActivity)?.supportActionBar?.subtitle = ""

        }
    }

    /**
     * Loads cursors for home page adapter tiles.
     *
     * @param loader {@code Loader<Cursor>} is an AsyncTaskLoader of type Android Cursor.
     * @param cursor {@code Cursor} which is a pointer to the current row in the database.
     */
    override fun onLoadFinished(loader: Loader<Cursor?>, cursor: Cursor?) {
        // Team loaders are matched first, by membership in teamLoaderIds; all other ids go to the
        // when below.
        if (teamLoaderIds.contains(loader.id)) {
            if (cursor != null) {
                var unackCount = 0
                var ackCount = 0
                // Rows are counted by current_alert_phase, compared without case against the
                // AckState names, and other phases count toward neither. For example, UNACKED,
                // acked and RESOLVED give triggered 1 and acked 1.
                if (cursor.moveToFirst()) {
                    val ackStatIndex = cursor.getColumnIndex("current_alert_phase")

                    do {
                        val ackState = cursor.getString(ackStatIndex)
                        if (ackState.equals(AckState.UNACKED.name, true)) {
                            unackCount += 1
                        } else if (ackState.equals(AckState.ACKED.name, true)) {
                            ackCount += 1
                        }
                    } while (cursor.moveToNext())
                }
                // The tile whose key equals the loader id takes the counts; if no tile has that
                // key, the counts are discarded.
                val teamIncidentTile = homePageAdapter.tiles.filterIsInstance<TeamIncidentTile>().firstOrNull{ it.key == loader.id }
                if (teamIncidentTile != null) {
                    teamIncidentTile.ackedCount = ackCount
                    teamIncidentTile.triggeredCount = unackCount
                    val position = homePageAdapter.indexOfTile(teamIncidentTile)
                    (recyclerView?.adapter as? TileAdapter)?.addTile(teamIncidentTile, position)
                }
            }
        } else when (loader.id) {
            908757 -> { // Active incidents loader
                if (cursor != null) {
                    val policyTeams: MutableSet<String> = HashSet()   // pairs team hashtag with a policy
                    if (cursor.moveToFirst()) {
                        do {
                            // Both columns are comma-space lists with # removed. The i-th team is
                            // paired with the i-th policy as team:policy, or stored alone when the
                            // policies run short. For example, "#A, #B" with "#p1" gives A:p1 and
                            // B.
                            val teamNames = cursor.getString(cursor.getColumnIndex("team_names_paged")).replace("#", "")
                            val teams = teamNames.split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            val policyName = cursor.getString(cursor.getColumnIndex("policies_paged")).replace("#", "")
                            val policies = policyName.split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            for ((i, team) in teams.withIndex()) {
                                try {
                                    policyTeams.add("$team:" + policies[i])
                                } catch (indexOutOfBounds: ArrayIndexOutOfBoundsException) {
                                    policyTeams.add(team)
                                }
                            }
                        } while (cursor.moveToNext())
                    }
                    // The new active tile goes to index 1 when no teams are selected, otherwise to
                    // index 0; its count is the number of rows in the cursor.
                    var showWelcome = 1
                    if (selectedTeams.isNotEmpty()) {
                        showWelcome = 0
                    }
                    (recyclerView?.adapter as? TileAdapter)?.addTile(
                            ActiveIncidentTile("ActiveIncidentTile-" + username, UUID.randomUUID().toString(), policyTeams, cursor.count), showWelcome)
                }
            }
            // The on-call cursor is passed to the repository as it is, even when null.
            onCallLoaderId -> // On call loader
                repository.loadFromCursor(cursor)
            // The projection puts name at index 0 and groups.group_id at index 1.
            // moveToPosition(-1) rewinds the cursor so every row is read even if it was read
            // before.
            settingsLoaderId -> { // Settings loader
                // the user's own teams (group id -> name) are the teams the page shows
                if (cursor != null) UserPrefs.saveUsersTeams(HashMap<String, String>().apply { cursor.moveToPosition(-1); while (cursor.moveToNext()) put(cursor.getString(1), cursor.getString(0)) })
                // contentEquals is order-sensitive, so [A, B] against [B, A] counts as a change.
                // The new list replaces selectedTeams before the reattach, so the rebuilt page and
                // its snapshot check use it.
                if (!selectedTeams.contentEquals(UserPrefs.getTeams())) {
                    selectedTeams = UserPrefs.getTeams()
                    reattachFragment() // rebuild the page with the new teams
                }
            }
        }
    }

    /**
     * Update user's override if they configured an ACK options override.
     *
     * @param requestCode Request code to filter incoming requests. Always 9.
     * @param resultCode Result of activity called beyond this scope. We only care if RESULT_OK
     * @param data Data arrives here upon activity completion
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 9 with RESULT_OK triggers the refetch; cancelled or other results are
        // ignored.
        if (resultCode == Activity.RESULT_OK &&  requestCode == 9) {
            repository.fetchOverlays()
        }
    }

    /**
     * Load cursor for home page adapter tiles.
     *
     * @param id {@code Int} Integer value of tile to determine which respective tile to attach the cursor.
     * @param args {@code Bundle} is a mapping from String values to various Parcelable types.
     * @return Loader<Cursor> where {@code Cursor} is a pointer to the current row in the database.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor?> {
        // A team id is served by its tile's own loader; if no tile has that key, the id falls
        // through to the when below.
        if (teamLoaderIds.contains(id)) {
            val tiles = homePageAdapter.tiles.filterIsInstance<TeamIncidentTile>()
            val incidentTile = tiles.firstOrNull { it.key == id }
            if (incidentTile != null) {
                return incidentTile.buildLoader()
            }
        }
        when (id) {
            908757 -> // Fetch all current events.
                return ActiveIncidentTile.buildLoader()
            onCallLoaderId -> {
                val loader =  OnCallManager.fetchOnCallManager().createOnCallLoader()
                return loader
            }
            // Queries the current user's groups with name first and group_id second, the column
            // order the settings branch of onLoadFinished reads by index.
            settingsLoaderId -> return CursorLoader(QuabeRoApplication.appContext,
                    DataContract.UsersColumns.buildGroupsUri(username),
                    arrayOf("name", "groups.group_id"),
                    null,
                    null,
                    null)
        }
        // Any other id, 8946245 included, gets the active-incidents loader.
        return ActiveIncidentTile.buildLoader()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home_page, container, false)
        recyclerView = view.findViewById(R.id.tile_recycler_view)

        // No adapter is set here; onResume attaches a freshly built one.
        recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        return view
    }

    /**
     * Clean up recyclerView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the adapter detaches it from the destroyed view; the next onResume sets a new
        // one.
        recyclerView?.adapter = null
    }

    /**
     * Initializes the loader with the given id, or restarts it if it already exists and is not reset.
     *
     * @param t {@code Int} id of the loader.
     */
    private fun loadLoader(t: Int) {
        // Loader work is posted to the main dispatcher and checks isAdded when it runs, since the
        // fragment may have been detached in between.
        Coroutine.launch(Dispatchers.Main) {
            if (isAdded) {
                try {
                    val lm = LoaderManager.getInstance(this@HomePageFragment)

                    // A new id is initialised and an existing loader that is not reset is
                    // restarted so it reloads; an existing reset loader is left alone.
                    if (lm.getLoader<Cursor?>(t) == null) {
                        lm.initLoader(t, null, this@HomePageFragment)
                    } else if (!lm.getLoader<Cursor?>(t)!!.isReset) {
                        lm.restartLoader(t, null, this@HomePageFragment)
                    }

                } catch (e: IllegalStateException) {
                    // An IllegalStateException from the loader manager is logged at debug level
                    // and that request is dropped.
                    LOGGER.debug("HomePageFragment: " + e.message)
                }
            }
        }
    }


    /**
     * Serialised with Gson under one preferences key. The teamCounts pairs are (acked, triggered)
     * per team name, and saveTileCache writes title and subTitle empty.
     */
    data class TileCache(val title: String, val subTitle: String, val teamsCount: Int, val activeCount: Int, val activePolicies: Set<String>, val teamCounts: Map<String, Pair<Int, Int>>)

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger(HomePageFragment::class.java)

        /**
         * Takes no arguments; all page state is built in onResume.
         */
        fun newInstance(): HomePageFragment {
            return HomePageFragment()
        }
    }

    /**
     * PageDelegate implementation.
     */
    override fun getPageId(): Int {
        return 190
    }

    override fun getTitle(): String {
        return ""
    }

    override fun getPageType(): QuabeRoActivity.Page2 {
        return QuabeRoActivity.Page2.PAGE_HOME
    }

    /**
     * The page has no tabs: null tab titles, no FAB, tab index 0, and the tab-selection and
     * page-hidden hooks do nothing.
     */
    override fun getTabTitles(): HashMap<Number, String>? {
        return null
    }

    override fun onTabSelected(id: Int) {}

    override fun onPageHidden() {}

    override fun shouldShowFab(): Boolean {
        return false
    }

    override fun getTabIndex(): Int {
        return 0
    }
}
