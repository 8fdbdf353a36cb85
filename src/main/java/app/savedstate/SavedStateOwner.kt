package app.savedstate

import androidx.lifecycle.LifecycleOwner

/**
 * A single object that provides both a lifecycle and a saved-state registry.
 */
interface SavedStateOwner : LifecycleOwner {
    fun getSavedStateRegistry(): SavedStateRegistry
}
