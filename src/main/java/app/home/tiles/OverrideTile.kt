/*
 * Summarizes a user's overrides from a UsersOverrideInfo held in overrideInfo. onTap turns an
 * integer into a DisplayMode by ordinal, stores it and asks TileNavigator to open the tile, and
 * the navigator reads dispalyMode to choose between the creation screen and the detail screen. The
 * display getters recompute their text and drawables from overrideInfo on every read, mostly from
 * its first userOverrides entry. This means replacing overrideInfo through updateOverrideInfo or
 * bindTo shows up on the next read.
 */
package app.home.tiles

import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import app.common.IncidentUiHelper
import app.concurrency.UsersOverrideInfo
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication
import app.activation.TeamUserRequests

class OverrideTile(override val name: String, private val id: String, var overrideInfo: UsersOverrideInfo = UsersOverrideInfo(ArrayList()), private val menuId: Int? = null) : BaseTile() {
    companion object {
        enum class DisplayMode { CARD, CREATE, VIEW }
    }

    /**
     * The admin check runs once per tile on first read, so a later role change is not reflected in
     * this text or countText.
     */
    private val zeroText by lazy {
        if (TeamUserRequests.isAdmin()) {
            QuabeRoApplication.appContext.getString(R.string.overrides_zero)
        } else {
            QuabeRoApplication.appContext.getString(R.string.team_overrides_zero)
        }
    }

    private val countText by lazy {
        if (TeamUserRequests.isAdmin()) {
            QuabeRoApplication.appContext.getString(R.string.overrides_w_count)
        } else {
            QuabeRoApplication.appContext.getString(R.string.team_overrides_w_count)
        }
    }

    private var viewMode: DisplayMode = DisplayMode.VIEW

    /**
     * Ordinals are CARD 0, CREATE 1, VIEW 2; the inherited default 0 makes onTap() a CARD tap, and
     * any other value does nothing.
     */
    override fun onTap(mode: Int) {
        when (mode) {
            DisplayMode.CARD.ordinal -> {
                viewMode = DisplayMode.CARD
                // The mode is still recorded as CARD even when an empty or null list stops
                // navigation.
                if (overrideInfo.userOverrides.isNullOrEmpty()) return
                TileNavigator.openTile(this)
            }
            DisplayMode.VIEW.ordinal -> {
                viewMode = DisplayMode.VIEW
                TileNavigator.openTile(this)
            }
            DisplayMode.CREATE.ordinal -> {
                viewMode = DisplayMode.CREATE
                TileNavigator.openTile(this)
            }
        }
    }

    val dispalyMode: DisplayMode
        get() = viewMode

    val backgroundDrawable: Drawable?
        get() {
            // The blue background needs the first entry's two counts to match and be nonzero, e.g.
            // 3 and 3; counts 0 and 0 give the red stroke.
            return if (overrideInfo.userOverrides.firstOrNull()?.secondCount == overrideInfo.userOverrides.firstOrNull()?.firstCount && overrideInfo.userOverrides.firstOrNull()?.secondCount != 0) {
                QuabeRoApplication.getInstance().resources?.getDrawable(R.drawable.blue_rounded_bg, null)
            } else {
                QuabeRoApplication.getInstance().resources?.getDrawable(R.drawable.red_rounded_stroke_no_fill, null)
            }
        }

    var isVisible: Boolean = true

    val ownerName: String
        get() {
            // Returns an empty string when there are no entries.
            return overrideInfo.userOverrides.firstOrNull()?.let {
                "${it.user?.firstname} ${it.user?.lastname?.take(1)}"
            } ?: ""
        }

    val subtitle: String
        get() {
            // Uses the first override of the first entry: no teams gives no_ep_for_override,
            // otherwise many_teams is formatted with the team count; a missing entry or override
            // falls back to the zero subtext.
            val subtitle = overrideInfo.userOverrides.firstOrNull()?.let {
                it.overrides.firstOrNull()?.let { override ->
                    if (override.teams.isEmpty()) {
                        QuabeRoApplication.getInstance().getString(R.string.no_ep_for_override)
                    } else { String.format(QuabeRoApplication.getInstance().getString(R.string.many_teams), override.teams.size) }
                } ?: QuabeRoApplication.appContext.getString(R.string.team_overrides_zero_subtext)
            } ?: QuabeRoApplication.appContext.getString(R.string.team_overrides_zero_subtext)
            return subtitle ?: QuabeRoApplication.appContext.getString(R.string.team_overrides_zero_subtext)
        }

    val dateRange: String
        get() {
            // Empty unless the first override has both start and end; return@let leaves only the
            // inner let.
            return overrideInfo.userOverrides.firstOrNull()?.let {
                it.overrides.firstOrNull()?.let { f ->
                    if (f.start == null || f.end == null) return@let ""
                    val start = IncidentUiHelper.formatDate(f.start, "MMM d, h:mm a")
                    val end = IncidentUiHelper.formatDate(f.end, "MMM d, h:mm a")
                    "$start - $end"
                }
            } ?: ""
        }

    val countLabel: SpannableString
        get() {
            return if (overrideInfo.userOverrides.isNullOrEmpty()) {
                SpannableString(zeroText)
            } else {
                // Differing totals show redundantCount over totalOverrideCount, e.g. "2/5", in
                // red.
                if (overrideInfo.totalSecondCount != overrideInfo.totalFirstCount) {
                    val unfixedAndTotal = "${overrideInfo.redundantCount}/${overrideInfo.totalOverrideCount}"
                    val spannable = SpannableString(String.format(countText, unfixedAndTotal))
                    // Highlight the count in red
                    spannable.setSpan(ForegroundColorSpan(redColor), spannable.indexOf(unfixedAndTotal, 0, false), spannable.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable
                } else {
                    // Equal totals show totalFirstCount over totalOverrideCount when
                    // totalSecondCount is 0, otherwise over totalSecondCount, e.g. "4/4".
                    if (overrideInfo.totalSecondCount == 0) {
                        SpannableString(String.format(countText, "${overrideInfo.totalFirstCount}/${overrideInfo.totalOverrideCount}"))
                    } else {
                        SpannableString(String.format(countText, "${overrideInfo.totalFirstCount}/${overrideInfo.totalSecondCount}"))
                    }
                }
            }
        }

    val viewAllLabel: String
        get() {
            return if (this.overrideInfo.totalOverrideCount < 1) {
                QuabeRoApplication.appContext.getString(R.string.view_all)
            } else {
                QuabeRoApplication.appContext.getString(R.string.view_all)
            }
        }

    /**
     * Only overrideInfo is copied; name, display mode and isVisible keep this tile's values.
     */
    private fun copyFrom(other: OverrideTile) {
        this.overrideInfo = other.overrideInfo
    }

    fun bindTo(tile: BaseTile) {
        // Any tile that is not an OverrideTile makes the cast throw ClassCastException.
        copyFrom(tile as OverrideTile)
    }

    fun updateOverrideInfo(userOverrideInfo: UsersOverrideInfo) {
        overrideInfo = userOverrideInfo
    }
}
