/*
 * Drives a RecyclerView of home-screen tiles from the mutable `tiles` list, which is the one piece
 * of state every method reads or changes. getItemViewType turns each tile's class into a
 * HomeItemType ordinal, and onCreateViewHolder uses that ordinal to inflate the matching layout
 * and holder. onBindViewHolder then checks the tile's class again and hands it to a bind method,
 * which casts the holder, copies the tile's values onto views and wires clicks back to the tile's
 * onTap with an enum ordinal. addTile merges an incoming tile into an existing one of the same
 * kind, or inserts it, and notifies the adapter so those three methods see the change.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.home.tiles.ActiveIncidentTile
import app.home.tiles.BaseTile
import app.home.tiles.OnCallTile
import app.home.tiles.OverrideTile
import app.home.tiles.StakeholderTile
import app.home.tiles.TeamIncidentTile
import app.home.tiles.WelcomeTile
import app.incidents.ui.IncidentCardViewHolder as ActiveIncidentTileViewHolder
import app.incidents.ui.OnCallViewHolder as OncallTileViewHolder
import app.incidents.ui.CardViewHolder as StakeholderTileViewHolder
import app.incidents.ui.AlertCountViewHolder as TeamIncidentTileViewHolder
import app.incidents.ui.IncidentItemViewHolder as TeamOverridesTileViewHolder
import app.incidents.ui.CardViewHolder2 as WelcomeTileViewHolder
import app.roster.UserPrefs
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication

/**
 * The three `when` blocks in getItemViewType, onCreateViewHolder and onBindViewHolder must list
 * the same tile classes in step. Each bind method casts the holder to one concrete class, so a
 * tile that maps to the wrong view type throws ClassCastException during binding.
 */
class TileAdapter(val tiles: ArrayList<BaseTile>) : RecyclerView.Adapter<BaseViewHolder>() {
    
    /**
     * A flattened view of one on-call row, built by bindOnCall and read only by createRowView.
     * policyCount is the total number of assignments for that user, and it drives the "+N" suffix.
     */
    data class RowInfo(
            val isCurrentUser: Boolean,
            val firstNameLastInitial: String,
            val teamNam: String?,
            val policyName: String?,
            val policyCount: Int)
    
    override fun getItemCount(): Int {
        return tiles.size
    }
    
    /**
     * Tile classes not matched here fall through to the default RecyclerView view type, 0. That
     * type resolves to whichever HomeItemType entry has ordinal 0.
     */
    override fun getItemViewType(position: Int): Int {
        
        // Decide which viewholder needs to be presented based on data type
        when (tiles[position]) {
            is ActiveIncidentTile -> return HomeItemType.ActiveIncident.ordinal
            is TeamIncidentTile -> return HomeItemType.TeamIncident.ordinal
            is OnCallTile -> return HomeItemType.OnCall.ordinal
            is OverrideTile -> return HomeItemType.Override.ordinal
            is WelcomeTile -> return HomeItemType.Welcome.ordinal
            is StakeholderTile -> return HomeItemType.Stakeholder.ordinal
        }
        
        // This is reached only for a tile matching none of the six branches, because every branch
        // returns.
        return super.getItemViewType(position)
    }
    
    // Inflate the relevant viewholder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // The view type is an enum ordinal, so reordering HomeItemType changes which integer maps
        // to which layout. Both sides still agree because they read the same enum.
        return when (viewType) {
            
            HomeItemType.ActiveIncident.ordinal -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.active_incident_tile, parent, false)
                ActiveIncidentTileViewHolder(itemView)
            }
            
            HomeItemType.TeamIncident.ordinal -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.team_incident_tile, parent, false)
                TeamIncidentTileViewHolder(itemView)
            }
            
            HomeItemType.OnCall.ordinal -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.oncall_tile, parent, false)
                OncallTileViewHolder(itemView)
            }
            
            HomeItemType.Override.ordinal -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.team_overrides_tile, parent, false)
                TeamOverridesTileViewHolder(itemView)
            }
            
            HomeItemType.Welcome.ordinal -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.welcome_tile, parent, false)
                WelcomeTileViewHolder(itemView)
            }

            // The stakeholder tile uses the same holder class as the active-incident fallback's
            // aliased import only by alias. Each alias stands for a distinct holder class, so the
            // layouts must contain the views those holders look up.
            HomeItemType.Stakeholder.ordinal -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.stakeholder_tile, parent, false)
                StakeholderTileViewHolder(itemView)
            }

            else -> {
                // An unknown view type still gets an active-incident layout and holder instead of
                // failing, so creation never throws on an unexpected ordinal.
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.active_incident_tile, parent, false)
                ActiveIncidentTileViewHolder(itemView)
            }
        }
    }
    
    /**
     * A tile of a class matching no branch is left unbound, so its holder shows whatever a
     * previous bind or the inflated layout left there.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        
        // Bind the viewholder dependent on data type. Set on click listeners and peel off the necessary data for the viewholder, and push it through to the holder
        when (tiles[position]) {
            is ActiveIncidentTile -> bindActiveIncident(holder, tiles[position] as ActiveIncidentTile)
            is TeamIncidentTile -> bindTeamIncident(holder, tiles[position] as TeamIncidentTile)
            is OnCallTile -> bindOnCall(holder, tiles[position] as OnCallTile)
            is OverrideTile -> bindOverride(holder, tiles[position] as OverrideTile)
            is WelcomeTile -> bindWelcome(holder, tiles[position] as WelcomeTile)
            is StakeholderTile -> bindStakeholder(holder, tiles[position] as StakeholderTile)
        }
    }
    
    private fun bindStakeholder(holder: BaseViewHolder, tile: StakeholderTile){
        val stakeholderHolder = holder as StakeholderTileViewHolder
        stakeholderHolder.title.text = tile.title()
    }
    
    private fun bindActiveIncident( holder: BaseViewHolder, tile: ActiveIncidentTile){
        val incidentHolder = holder as ActiveIncidentTileViewHolder
        // The lambda captures this tile instance, so rebinding a recycled holder replaces the
        // listener and taps always reach the tile now at that position.
        incidentHolder.card.setOnClickListener { v -> onActiveIncidentClicked(tile, v) }
        incidentHolder.incidentCount.text = tile.countText()
        incidentHolder.incidentCount.setTextColor(tile.countColor())
        incidentHolder.title.text = tile.statusLabel()
        incidentHolder.title.setTextColor(tile.countColor())
        incidentHolder.subtitle.text = tile.subtitle()
    }
    
    private fun bindTeamIncident( holder: BaseViewHolder, tile: TeamIncidentTile){
        val alertHolder = holder as TeamIncidentTileViewHolder
        // The two count areas on the same card report different TeamTileType ordinals to one
        // onTap, so the tile can tell which count was tapped.
        alertHolder.triggeredContainer.setOnClickListener { v -> onTeamTriggeredClicked(tile, v) }
        alertHolder.ackedContainer.setOnClickListener { v -> onTeamAckedClicked(tile, v) }
        alertHolder.title.text = tile.teamName
        alertHolder.triggeredCount.text = tile.triggeredText()
        alertHolder.triggeredCount.setTextColor(tile.triggeredColor())
        alertHolder.ackedCount.text = tile.ackedText()
        alertHolder.ackedCount.setTextColor(tile.ackedColor())
        // `tile.visible` here toggles only the divider. This is different from the shimmer
        // toggling that the on-call and override tiles do with their own flags.
        alertHolder.divider.visibility = if (tile.visible) View.VISIBLE else View.GONE
    }
    
    private fun onActiveIncidentClicked(tile: ActiveIncidentTile, view: View){
        tile.onTap()
    }
    
    private fun onTeamTriggeredClicked(tile: TeamIncidentTile, view: View){
        tile.onTap(TeamIncidentTile.Companion.TeamTileType.TRIGGERED.ordinal)
    }
    
    private fun onTeamAckedClicked(tile: TeamIncidentTile, view: View){
        tile.onTap(TeamIncidentTile.Companion.TeamTileType.ACKED.ordinal)
    }
    
    private fun bindOverride( holder: BaseViewHolder, tile: OverrideTile){
        
        val overrideHolder = holder as TeamOverridesTileViewHolder
        overrideHolder.card.setOnClickListener { v -> onOverrideCardClicked(tile, v) }
        overrideHolder.viewButton.setOnClickListener { v -> onOverrideViewClicked(tile, v) }
        overrideHolder.createButton.setOnClickListener { v -> onOverrideCreateClicked(tile, v) }
        overrideHolder.title.text = tile.countLabel
        overrideHolder.policiesText.text = tile.subtitle
        // Show the shimmer placeholder instead of the content while the tile is loading
        if(tile.isVisible){
            overrideHolder.shimmerContainer.visibility = View.VISIBLE
            overrideHolder.realLayout.visibility = View.GONE
        } else {
            overrideHolder.shimmerContainer.visibility = View.GONE
            overrideHolder.realLayout.visibility = View.VISIBLE
        }
        
        // The owner, date, dot and view-all button appear only when at least one user override
        // exists. With an empty list all four are hidden, so old text from a recycled holder is
        // never seen.
        if(tile.overrideInfo.userOverrides.isNotEmpty()){
            overrideHolder.dot.visibility = View.VISIBLE
            overrideHolder.dateText.visibility = View.VISIBLE
            overrideHolder.personText.visibility = View.VISIBLE
            overrideHolder.viewButton.visibility = View.VISIBLE
            overrideHolder.dot.background = tile.backgroundDrawable
            overrideHolder.personText.text = tile.ownerName
            overrideHolder.dateText.text = tile.dateRange
            overrideHolder.viewButton.text = tile.viewAllLabel
        } else {
            overrideHolder.dot.visibility = View.GONE
            overrideHolder.dateText.visibility = View.GONE
            overrideHolder.personText.visibility = View.GONE
            overrideHolder.viewButton.visibility = View.GONE
        }
    }
    
    private fun onOverrideCardClicked(tile: OverrideTile, view: View){
        // The card, view and create actions share one onTap entry point, told apart by the
        // DisplayMode ordinal.
        tile.onTap(OverrideTile.Companion.DisplayMode.CARD.ordinal)
    }
    
    private fun onOverrideViewClicked(tile: OverrideTile, view: View){
        tile.onTap(OverrideTile.Companion.DisplayMode.VIEW.ordinal)
    }
    
    private fun onOverrideCreateClicked(tile: OverrideTile, view: View){
        tile.onTap(OverrideTile.Companion.DisplayMode.CREATE.ordinal)
    }
    
    private fun bindOnCall( holder: BaseViewHolder, tile: OnCallTile  ){
        
        val onCallHolder = holder as OncallTileViewHolder
        
        // Show the shimmer placeholder instead of the content while the tile is loading
        if(tile.visible){
            onCallHolder.shimmerContainer.visibility = View.VISIBLE
            onCallHolder.realLayout.visibility = View.GONE
        } else {
            onCallHolder.shimmerContainer.visibility = View.GONE
            onCallHolder.realLayout.visibility = View.VISIBLE
        }
        
        // Holders are recycled, so rows added by an earlier bind must be cleared first. Without
        // this, each rebind would append more rows to both lists.
        onCallHolder.oncallCardLayout.removeAllViews()
        onCallHolder.nextOncallLayout.removeAllViews()
        
        // At most three users appear in each list. For example, five current on-call rows still
        // produce only three row views.
        val onCallModels = tile.onCallInfo.userRows.take(3)
        val nextOnCallModels = tile.nextOnCallInfo.userInfos.take(3)
        
        // With no current on-call rows, the "none" label replaces the view button and no click
        // listeners are set in this branch. The same rule applies to the next-on-call list below.
        if( onCallModels.isEmpty() ){
            onCallHolder.viewOnCallButton.visibility = View.GONE
            onCallHolder.noOnCalls.visibility = View.VISIBLE
        } else {
            onCallHolder.viewOnCallButton.visibility = View.VISIBLE
            onCallHolder.noOnCalls.visibility = View.GONE
            
            onCallHolder.oncallCard.setOnClickListener { v -> onOnCallNameClicked(tile, v) }
            onCallHolder.viewOnCallButton.setOnClickListener { v -> onOnCallPolicyClicked(tile, v) }
        }
        
        if( nextOnCallModels.isEmpty() ){
            onCallHolder.viewNextOnCallButton.visibility = View.GONE
            onCallHolder.noNextOnCalls.visibility = View.VISIBLE
        } else {
            onCallHolder.viewNextOnCallButton.visibility = View.VISIBLE
            onCallHolder.noNextOnCalls.visibility = View.GONE
            
            onCallHolder.nextOncallCard.setOnClickListener { v -> onNextOnCallNameClicked(tile, v) }
            onCallHolder.viewNextOnCallButton.setOnClickListener { v -> onNextOnCallPolicyClicked(tile, v) }
        }
        
        // Each row reads only its first onCalls entry for team and policy, so every row must hold
        // at least one assignment. An empty onCalls list would throw IndexOutOfBoundsException.
        for (model in onCallModels) {
            onCallHolder.oncallCardLayout.addView(
                    createRowView(
                            onCallHolder,
                            RowInfo(
                                    UserPrefs.username == model.user?.username,
                                    model.shortDisplayName,
                                    model.onCalls[0].team?.name,
                                    model.onCalls[0].policy?.name,
                                    model.onCalls.size
                            )
                    )
            )
        }
        
        // This mirrors the loop above but reads nextOnCalls, so the same non-empty rule applies to
        // that list.
        for (model in nextOnCallModels) {
            onCallHolder.nextOncallLayout.addView(
                    createRowView(
                            onCallHolder,
                            RowInfo(
                                    UserPrefs.username == model.user?.username,
                                    model.shortDisplayName,
                                    model.nextOnCalls[0].team?.name,
                                    model.nextOnCalls[0].policy?.name,
                                    model.nextOnCalls.size
                            )
                    )
            )
        }
    }
    
    /**
     * The row is inflated with holder.realLayout as the context source and returned unattached,
     * because the caller adds it to the list layout itself.
     */
    private fun createRowView(holder: OncallTileViewHolder, model: RowInfo): View {
        
        val rowView = holder.realLayout.inflate2(R.layout.oncall_assignment_item, false)
        
        val nameTV = rowView.findViewById<TextView>(R.id.name_tv)
        val policyTV = rowView.findViewById<TextView>(R.id.policy_tv)
        
        // The current user's name gets the oncall_you string appended after a space; other names
        // are shown unchanged.
        nameTV.text = if (model.isCurrentUser) String.format(
                "%s %s",
                model.firstNameLastInitial,
                QuabeRoApplication.appContext.getString(R.string.oncall_you)
        ) else model.firstNameLastInitial
        
        // Only assignments beyond the first are counted. For example, policyCount 3 gives "+2", so
        // team "Ops" and policy "Primary" render "Ops : Primary +2". With a count of 1 the suffix
        // is empty, which leaves "Ops : Primary " with a trailing space. A null team or policy
        // name is formatted by %s as the text null.
        val plus = if (model.policyCount > 1) String.format("+%d", model.policyCount - 1) else ""
        policyTV.text = String.format("%s : %s %s", model.teamNam, model.policyName, plus)
        
        return rowView
    }
    
    /**
     * Tapping a name and tapping the policy button send the same ON_CALL ordinal, so onTap cannot
     * tell them apart. The next-on-call pair below behaves the same way with NEXT_ON_CALL.
     */
    private fun onOnCallNameClicked(tile: OnCallTile, view: View){
        tile.onTap(OnCallTile.Companion.OnCallTileType.ON_CALL.ordinal)
    }
    
    private fun onOnCallPolicyClicked(tile: OnCallTile, view: View){
        tile.onTap(OnCallTile.Companion.OnCallTileType.ON_CALL.ordinal)
    }
    
    private fun onNextOnCallNameClicked(tile: OnCallTile, view: View){
        tile.onTap(OnCallTile.Companion.OnCallTileType.NEXT_ON_CALL.ordinal)
    }
    
    private fun onNextOnCallPolicyClicked(tile: OnCallTile, view: View){
        tile.onTap(OnCallTile.Companion.OnCallTileType.NEXT_ON_CALL.ordinal)
    }
    
    private fun bindWelcome( holder: BaseViewHolder, tile: WelcomeTile){
        val welcomeHolder = holder as WelcomeTileViewHolder
        welcomeHolder.title.text = tile.welcomeTitle
    }
    
    /**
     * StakeholderTile has no branch here, so passing one to addTile neither inserts nor updates
     * anything.
     */
    fun addTile(tile: BaseTile, index: Int){
        when (tile) {
            is ActiveIncidentTile -> addActiveIncidentTile(tile, index)
            is TeamIncidentTile -> addTeamIncidentTile(tile, index)
            is OnCallTile -> addOnCallTile(tile, index)
            is OverrideTile -> addOverrideTile(tile, index)
            is WelcomeTile -> addWelcomeTile(tile, index)
        }
    }
    
    /**
     * For example, [A, B, C] moved from 0 to 2 first becomes [B, C] after the removal, then [B, C,
     * A] after the insert. toPosition is an index into the shortened list. The method changes only
     * the backing list and sends no adapter notification.
     */
    fun moveTile(fromPosition: Int, toPosition: Int){
        val tile = tiles[fromPosition]
        tiles.removeAt(fromPosition)
        tiles.add(toPosition, tile)
    }
    
    fun indexOfTile(tile: BaseTile): Int{
        return tiles.indexOf(tile)
    }
    
    private fun addActiveIncidentTile(tile: ActiveIncidentTile, index: Int){
        // At most one active-incident tile is kept. A second one is merged into the first through
        // updateFrom instead of being added.
        val found = tiles.filterIsInstance<ActiveIncidentTile>().firstOrNull()
        if( found != null ){
            found.updateFrom(tile)
            // The change notification uses the caller's index, not the position of the tile that
            // was updated.
            notifyItemChanged(index)
        } else {
            tiles.add(index, tile)
            notifyItemInserted(index)
        }
    }
    
    private fun addTeamIncidentTile(tile: TeamIncidentTile, index: Int){
        // Team tiles are matched by name, so tiles for teams "A" and "B" coexist, while a second
        // "A" updates the first.
        val found = tiles.filterIsInstance<TeamIncidentTile>().firstOrNull{ it.name == tile.name }
        if( found != null ){
            found.updateFrom(tile)
            notifyItemChanged(index)
        } else {
            tiles.add(index, tile)
            notifyItemInserted(index)
        }
    }
    
    private fun addOnCallTile(tile: OnCallTile, index: Int){
        val found = tiles.filterIsInstance<OnCallTile>().firstOrNull()
        if( found != null ){
            // The incoming tile's visible flag is cleared before its data is handed to updateFrom
            // on the existing tile. The existing tile is the object that stays in the list and
            // gets rebound.
            tile.visible = false
            found.updateFrom(tile)
            notifyItemChanged(index)
        } else {
            tiles.add(index, tile)
            notifyItemInserted(index)
        }
    }
    
    private fun addOverrideTile(tile: OverrideTile, index: Int){
        val found = tiles.filterIsInstance<OverrideTile>().firstOrNull()
        if( found != null ){
            // Like the on-call case, but the override tile's flag is named isVisible, and the
            // merge goes through bindTo rather than updateFrom.
            tile.isVisible = false
            found.bindTo(tile)
            notifyItemChanged(index)
        } else {
            tiles.add(index, tile)
            notifyItemInserted(index)
        }
    }
    
    /**
     * Only one welcome tile is kept. A later one refreshes the existing tile through bindTo and
     * triggers a change notification at the given index.
     */
    private fun addWelcomeTile(tile: WelcomeTile, index: Int){
        val found = tiles.filterIsInstance<WelcomeTile>().firstOrNull()
        if( found != null ){
            found.bindTo(tile)
            notifyItemChanged(index)
        } else {
            tiles.add(index, tile)
            notifyItemInserted(index)
        }
    }
}
