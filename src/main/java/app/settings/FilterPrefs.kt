package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.quabero.androidclient.QuabeRoApplication
import settings.PreferenceKeys
import settings.UserSession
import storage.FeatureStore

/**
 * The account's settings: company and user of the session, the server feature flags, the list
 * filters and the timeline filter (route keys and message types).
 *
 * Values are kept in the FilterPrefs file (prefsFileName); the values that belong to one account
 * have the account key in their key. Settings that screens of the preference UI also read stay in
 * the default shared preferences.
 */
object FilterPrefs {

    /** Name of the FilterPrefs preference file. */
    const val prefsFileName = "QuabeRoFilterPrefs"

    /** Whether the override swipe tutorial still has to be shown (default preferences). */
    const val overridePrefKey = "PREF_KEY_OVERRIDE_SWIPE_TUTORIAL"

    /** ORDER BY terms that sort user rows by name. */
    const val defaultSortKey = "last_name COLLATE NOCASE ASC, first_name COLLATE NOCASE ASC"

    private const val TEAM_FILTER_KEY = "PREF_KEY_TEAM_FILTER"
    private const val USER_FILTER_KEY = "PREF_KEY_USER_FILTER"
    private const val VIEW_FILTER_KEY = "PREF_KEY_INCIDENT_VIEW_FILTER"
    private const val ITEMS_PER_PAGE_KEY = "PREF_KEY_RESOLVED_ITEMS_PER_PAGE"
    private const val SAVED_POSITION_KEY = "PREF_KEY_TIMELINE_WIDTH"
    private const val POLICY_CHANGED_KEY = "PREF_KEY_PAGING_POLICY_CHANGED"
    private const val DATABASE_ENCRYPTED_KEY = "PREF_KEY_DATABASE_ENCRYPTED"
    private const val SOCKET_COMPRESSION_KEY = "PREF_KEY_SOCKET_COMPRESSION"
    private const val DEBUG_NOTIFY_KEY = "PREF_KEY_DEBUG_NOTIFY"
    private const val TYPE_TAGS_KEY = "PREF_KEY_TIMELINE_TYPE_TAGS"
    private const val ROUTE_KEY_NAMES_KEY = "PREF_KEY_ROUTE_KEY_NAMES"
    private const val ROUTE_KEY_TEAMS_KEY = "PREF_KEY_ROUTE_KEY_TEAMS"
    private const val ROUTE_KEY_ENABLED_KEY = "PREF_KEY_ROUTE_KEY_ENABLED"
    private const val ROUTE_KEY_SEEN_KEY = "PREF_KEY_ROUTE_KEYS_SEEN"
    private const val ROUTE_KEY_GROUP_KEY = "PREF_KEY_ROUTE_KEY_GROUP_SELECTED"
    private const val ROUTE_KEY_FILTER_KEY = "PREF_KEY_ROUTE_KEY_FILTER_ENABLED"

    private const val DEFAULT_ITEMS_PER_PAGE = 25
    private const val DEFAULT_HEARTBEAT_INTERVAL = "300"

    /** The team list filter. */
    enum class TeamFilter {
        TEAMS_MY_ON_CALL_FILTER,
        TEAMS_SHOW_MINE_FILTER,
        TEAMS_SHOW_ALL_FILTER
    }

    /** The people list filter. */
    enum class UserFilter {
        USERS_ON_CALL_FILTER,
        USERS_TEAMMATES_FILTER,
        USERS_SHOW_ALL_FILTER
    }

    /** Route keys of the user's own teams (MINE) and of all other teams (OTHER). */
    enum class FilterGroup {
        MINE,
        OTHER
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)

    private fun prefs(): SharedPreferences = prefs(QuabeRoApplication.appContext)

    private fun defaultPrefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    private fun accountKey(name: String): String = name + "_" + getAccountKey()

    // Session

    val companyId: String
        @JvmName("companyIdValue") get() = UserSession.companyId

    fun getCompanyId(): String = UserSession.companyId

    val username: String
        @JvmName("usernameValue") get() = UserSession.username

    fun getUsername(): String = UserSession.username

    fun getAccountKey(): String = UserSession.accountKey

    // Server feature flags

    /** True when the last login reply listed the flag in ENABLED_FEATURES (kept by FeatureStore). */
    fun isFeatureEnabled(flag: String): Boolean = FeatureStore(QuabeRoApplication.appContext).isFeatureEnabled(flag)

    // List filters

    val teamFilter: TeamFilter
        get() = prefs().getString(accountKey(TEAM_FILTER_KEY), null)
            ?.let { name -> TeamFilter.values().firstOrNull { it.name == name } }
            ?: TeamFilter.TEAMS_SHOW_ALL_FILTER

    /** Stores the filter and returns it. */
    fun saveTeamFilter(filter: TeamFilter): TeamFilter {
        prefs().edit().putString(accountKey(TEAM_FILTER_KEY), filter.name).apply()
        return filter
    }

    val userFilter: UserFilter
        get() = prefs().getString(accountKey(USER_FILTER_KEY), null)
            ?.let { name -> UserFilter.values().firstOrNull { it.name == name } }
            ?: UserFilter.USERS_SHOW_ALL_FILTER

    /** Stores the filter and returns it. */
    fun saveUserFilter(filter: UserFilter): UserFilter {
        prefs().edit().putString(accountKey(USER_FILTER_KEY), filter.name).apply()
        return filter
    }

    /** The incident list tab last shown: "My Incidents", "All" or a team name. */
    fun getViewMode(context: Context): String =
        prefs(context).getString(accountKey(VIEW_FILTER_KEY), null) ?: Feature.IncidentListFilter.ME.filterName

    fun setViewFilter(context: Context, filter: String) {
        prefs(context).edit().putString(accountKey(VIEW_FILTER_KEY), filter).apply()
    }

    /** How many resolved incidents are kept (500 keeps all). */
    fun getItemsPerPage(context: Context): Int =
        prefs(context).getInt(ITEMS_PER_PAGE_KEY, DEFAULT_ITEMS_PER_PAGE)

    fun setItemsPerPage(context: Context, itemsPerPage: Int) {
        prefs(context).edit().putInt(ITEMS_PER_PAGE_KEY, itemsPerPage).apply()
    }

    /** Width of the timeline in pixels, which images are scaled to; the screen width until set. */
    fun getSavedPosition(context: Context): Int =
        prefs(context).getInt(SAVED_POSITION_KEY, context.resources.displayMetrics.widthPixels)

    fun setSavedPosition(context: Context, width: Int) {
        prefs(context).edit().putInt(SAVED_POSITION_KEY, width).apply()
    }

    // App state

    /** True once the incident list has run for the first time. */
    fun isFirstRunDone(context: Context): Boolean =
        !defaultPrefs(context).getBoolean(Feature.getFirstRunKey(), true)

    /** The push heartbeat interval of the advanced settings. */
    fun getRefreshIntervalSeconds(context: Context): Long =
        (defaultPrefs(context).getString(Feature.getHeartbeatIntervalKey(), DEFAULT_HEARTBEAT_INTERVAL)
            ?: DEFAULT_HEARTBEAT_INTERVAL).toLongOrNull() ?: DEFAULT_HEARTBEAT_INTERVAL.toLong()

    fun setRefreshInterval(context: Context, interval: String) {
        defaultPrefs(context).edit().putString(Feature.getHeartbeatIntervalKey(), interval).apply()
    }

    /** True once the user's paging policy is known to differ from the single-email default. */
    fun isPolicyChangedFromDefault(context: Context): Boolean =
        prefs(context).getBoolean(accountKey(POLICY_CHANGED_KEY), false)

    fun setPolicyChangedFromDefault(context: Context, changed: Boolean) {
        prefs(context).edit().putBoolean(accountKey(POLICY_CHANGED_KEY), changed).apply()
    }

    /** The secure screens setting (FLAG_SECURE), the switch of Feature.securityPrefKey(). */
    var isSecureScreens: Boolean
        get() = defaultPrefs(QuabeRoApplication.appContext).getBoolean(Feature.securityPrefKey(), false)
        set(value) {
            defaultPrefs(QuabeRoApplication.appContext).edit().putBoolean(Feature.securityPrefKey(), value).apply()
        }

    /**
     * Whether the account keeps its data in the encrypted database. Until chosen, it is on when
     * the server requires encryption.
     */
    val isAlertEnabledForAccount: Boolean
        get() = prefs().getBoolean(
            accountKey(DATABASE_ENCRYPTED_KEY),
            isFeatureEnabled(Feature.Flag.mobileencryptionrequired.name)
        )

    fun setAlertEnabledForAccount(enabled: Boolean) {
        prefs().edit().putBoolean(accountKey(DATABASE_ENCRYPTED_KEY), enabled).commit()
    }

    /** Whether the websocket asks the server for compressed frames. */
    fun isScopeFlagSet(): Boolean = prefs().getBoolean(SOCKET_COMPRESSION_KEY, false)

    /** The debug notification switch of the hidden login keywords. */
    fun setNotifyEnabled(enabled: Boolean, context: Context) {
        defaultPrefs(context).edit().putBoolean(DEBUG_NOTIFY_KEY, enabled).apply()
    }

    /** Removes everything stored in the FilterPrefs file. */
    fun clearPrefs(context: Context) {
        prefs(context).edit().clear().commit()
    }

    // Timeline filter

    /**
     * The room id the timeline is requested with: the message type tags chosen in the timeline
     * filter and the route key tags, "*" when neither filters.
     */
    fun buildTagFilter(context: Context): String {
        val typeTags = prefs(context).getString(accountKey(TYPE_TAGS_KEY), null) ?: "*"
        val routeTags = defaultPrefs(context)
            .getString(PreferenceKeys.defaultRoomIdKey() + "_" + getAccountKey(), null) ?: "*"
        return when {
            routeTags == "*" || routeTags.isEmpty() -> typeTags
            typeTags == "*" || typeTags.isEmpty() -> routeTags
            else -> "$typeTags;$routeTags"
        }
    }

    /** Stores the route key tags; the timeline filter reads them as the default room id. */
    fun saveQueryTags(context: Context, tags: String) {
        defaultPrefs(context).edit()
            .putString(PreferenceKeys.defaultRoomIdKey() + "_" + getAccountKey(), tags).apply()
    }

    /** Stores the message type tags of the current timeline filter for buildTagFilter. */
    fun saveCurrentPolicyId() {
        val context = QuabeRoApplication.appContext
        val tags = TagFilters.getInstance(context).getQueryTags()
        prefs(context).edit().putString(accountKey(TYPE_TAGS_KEY), tags).apply()
    }

    // Route keys

    private fun routeKeyTeamsKey(routeKey: String) = accountKey(ROUTE_KEY_TEAMS_KEY) + "_" + routeKey

    private fun routeKeyEnabledKey(routeKey: String) = accountKey(ROUTE_KEY_ENABLED_KEY) + "_" + routeKey

    private fun groupKey(group: FilterGroup) = accountKey(ROUTE_KEY_GROUP_KEY) + "_" + group.name

    /** The route keys of the company and the teams they route to. */
    fun saveRouteKeyWithTeams(context: Context, routeKey: String, teams: List<String>) {
        val p = prefs(context)
        val names = HashSet(p.getStringSet(accountKey(ROUTE_KEY_NAMES_KEY), emptySet()) ?: emptySet())
        names.add(routeKey)
        p.edit()
            .putStringSet(accountKey(ROUTE_KEY_NAMES_KEY), names)
            .putStringSet(routeKeyTeamsKey(routeKey), HashSet(teams))
            .apply()
    }

    /** Forgets the stored route keys and their teams. */
    fun clearFavoriteRouteKeys(context: Context) {
        val p = prefs(context)
        val editor = p.edit()
        p.getStringSet(accountKey(ROUTE_KEY_NAMES_KEY), emptySet())?.forEach { editor.remove(routeKeyTeamsKey(it)) }
        editor.remove(accountKey(ROUTE_KEY_NAMES_KEY)).apply()
    }

    fun getRouteKeyNames(): Set<String> =
        HashSet(prefs().getStringSet(accountKey(ROUTE_KEY_NAMES_KEY), emptySet()) ?: emptySet())

    /** The route keys known when the filter was last applied; null before the first time. */
    fun getFavoriteRouteKeys(context: Context): Set<String>? =
        prefs(context).getStringSet(accountKey(ROUTE_KEY_SEEN_KEY), null)?.let { HashSet(it) }

    fun saveFavoriteRouteKeys(context: Context, routeKeys: Set<String>) {
        prefs(context).edit().putStringSet(accountKey(ROUTE_KEY_SEEN_KEY), HashSet(routeKeys)).apply()
    }

    /** Drops the per-key choices of route keys that no longer exist. */
    fun removeStaleRouteKeys(context: Context) {
        val p = prefs(context)
        val names = getRouteKeyNames()
        val prefix = accountKey(ROUTE_KEY_ENABLED_KEY) + "_"
        val editor = p.edit()
        p.all.keys.filter { it.startsWith(prefix) && it.removePrefix(prefix) !in names }.forEach { editor.remove(it) }
        editor.apply()
    }

    private fun isInGroup(context: Context, routeKey: String, group: FilterGroup, myTeams: Set<String>?): Boolean {
        val teams = prefs(context).getStringSet(routeKeyTeamsKey(routeKey), emptySet()) ?: emptySet()
        val mine = myTeams != null && teams.any { it in myTeams }
        return if (group == FilterGroup.MINE) mine else !mine
    }

    /** All route keys of the group; MINE are those routing to one of myTeams. */
    fun getRouteKeysForGroup(context: Context, group: FilterGroup, myTeams: Set<String>?): Set<String> =
        getRouteKeyNames().filterTo(HashSet()) { isInGroup(context, it, group, myTeams) }

    /** The route keys of the group that are switched on. */
    fun getRouteKeysForTeams(context: Context, group: FilterGroup, myTeams: Set<String>): Set<String> =
        getRouteKeysForGroup(context, group, myTeams).filterTo(HashSet()) {
            prefs(context).getBoolean(routeKeyEnabledKey(it), true)
        }

    /** Whether the route key is switched on; true for keys of another group. */
    fun isRouteKeyVisible(context: Context, group: FilterGroup, routeKey: String, myTeams: Set<String>): Boolean =
        !isInGroup(context, routeKey, group, myTeams) || prefs(context).getBoolean(routeKeyEnabledKey(routeKey), true)

    fun setRouteKeyEnabled(context: Context, routeKey: String, enabled: Boolean) {
        prefs(context).edit().putBoolean(routeKeyEnabledKey(routeKey), enabled).apply()
    }

    /** True when the group filters by its selected keys; false shows all of its keys. */
    fun isGroupVisible(context: Context, group: FilterGroup): Boolean =
        prefs(context).getBoolean(groupKey(group), false)

    fun setGroupVisible(context: Context, group: FilterGroup, selected: Boolean) {
        prefs(context).edit().putBoolean(groupKey(group), selected).apply()
    }

    /** True when at least one group filters by its selected keys. */
    fun isRouteKeyFilterEnabled(context: Context): Boolean =
        prefs(context).getBoolean(accountKey(ROUTE_KEY_FILTER_KEY), false)

    fun setAllGroupVisible(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(accountKey(ROUTE_KEY_FILTER_KEY), enabled).apply()
    }
}
