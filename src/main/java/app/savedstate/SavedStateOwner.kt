/*
 * Marks an owner type that exposes a SavedStateRegistry to callers.
 */
package app.savedstate

import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

interface SavedStateOwner : SavedStateRegistryOwner {
    override val savedStateRegistry: SavedStateRegistry
}
