/*
 * A ContextBase tied to a public declaration descriptor, which its string form shows.
 */
package app.context

import types.AuthMethod
import descriptors.DeclarationDescriptor

class DeclarationContext(
        val declarationDescriptor: DeclarationDescriptor,
        receiverType: AuthMethod,
        holder: ContextHolder?
) : ContextBase(receiverType, holder) {

    override fun toString() = "Cxt { $declarationDescriptor" + " }"
}
