package app.context

import types.AuthMethod

/**
 * A context for a receiver of the given type, nested in the context of holder (null at the top).
 */
abstract class ContextBase(
        final override val receiverType: AuthMethod,
        val holder: ContextHolder?
) : TypeReceiver {
    override val type: AuthMethod get() = receiverType
}
