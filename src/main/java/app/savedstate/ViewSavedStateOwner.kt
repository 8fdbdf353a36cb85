package app.savedstate

import android.view.View
import androidx.savedstate.R

/**
 * Sets the [owner] as the owner of the state for this [View].
 */
fun View.setViewTreeSavedStateOwner(owner: SavedStateOwner?) {
    // The tag uses the androidx saved-state id. Passing null clears the owner.
    setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
