/*
 * A context holder that also exposes its receiver's AuthMethod type.
 */
package app.context

import types.AuthMethod

interface TypeReceiver : ContextHolder {
    val receiverType: AuthMethod
}
