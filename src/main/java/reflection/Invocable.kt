/*
 * A named thing called with untyped arguments that returns R.
 */
package reflection

interface Invocable<out R> {
    val name: String

    fun call(vararg args: Any?): R
}
