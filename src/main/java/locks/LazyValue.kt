/*
 * A function-like value source that reports whether it is initialized.
 */
package locks

interface LazyValue<T> : Function0<T> {
    fun isInitialized(): Boolean
}
