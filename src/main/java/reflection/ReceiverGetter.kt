/*
 * Reads V from a receiver T, works as a one-argument function, and exposes a callable Accessor.
 */
package reflection

import kotlin.jvm.functions.Function1 as l_2

interface ReceiverGetter<in T, out V> : Accessible<V>, l_2<T, V> {

    fun get(receiver: T): V

    fun accessor(): Accessor<T, V>

    interface Accessor<in T, out V> : Executable<Nothing>, l_2<T, V>
}
