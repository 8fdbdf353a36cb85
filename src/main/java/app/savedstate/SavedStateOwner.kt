package app.savedstate

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

/**
 * A single object that provides both a lifecycle and a saved-state registry.
 */
interface SavedStateOwner : LifecycleOwner {
    fun getSavedStateRegistry(): SavedStateRegistry
}
