/*
 * An annotated, typed member that reports its JVM name and JVM descriptor.
 */
package reflection

interface JvmMember<out T> : Annotated, Typed {
    fun jvmName(): String

    fun jvmDescriptor(): String
}
