/*
 * A ContextBase bound to a class descriptor; its string form shows the inherited type and the
 * descriptor.
 */
package app.context

import types.AuthMethod
import descriptors.ClassDescriptor

class ClassContext(
        private val classDescriptor: ClassDescriptor,
        receiverType: AuthMethod,
        holder: ContextHolder?
) : ContextBase(receiverType, holder) {

    override fun toString() = type.toString() + ": Ctx { " + classDescriptor + " }"
}
