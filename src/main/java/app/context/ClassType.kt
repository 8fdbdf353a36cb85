/*
 * Wraps a class descriptor as a context holder whose type is the descriptor's default type.
 * Equality and hashing use only the descriptor, and a null root makes the instance its own root.
 */
package app.context

import types.SimpleType
import descriptors.ClassDescriptor

open class ClassType(final override val classDescriptor: ClassDescriptor, root: ClassType?)
    : ContextHolder, ClassDescriptorHolder {

    private val root: ClassType = root ?: this
    private val descriptor: ClassDescriptor = classDescriptor

    override val type: SimpleType get() = classDescriptor.defaultType
    override fun equals(other: Any?) = classDescriptor == (other as? ClassType)?.classDescriptor
    override fun hashCode() = classDescriptor.hashCode()

    override fun toString() = "Class{" + type + "}"
}
