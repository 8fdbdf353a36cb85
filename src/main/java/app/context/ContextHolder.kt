package app.context

import types.AuthMethod

/**
 * Something that holds a context and knows the type it stands for.
 */
interface ContextHolder {
    val type: AuthMethod
}
