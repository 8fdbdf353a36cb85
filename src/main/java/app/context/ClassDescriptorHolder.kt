/*
 * A context holder that also exposes a class descriptor.
 */
package app.context

import descriptors.ClassDescriptor

interface ClassDescriptorHolder : ContextHolder {
    val classDescriptor: ClassDescriptor
}
