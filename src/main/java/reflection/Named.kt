/*
 * Has a name; Kind lists the instance, extension-receiver and value cases.
 */
package reflection

interface Named {
    val name: String

    enum class Kind {
        INSTANCE, EXTENSION_RECEIVER, VALUE
    }
}
