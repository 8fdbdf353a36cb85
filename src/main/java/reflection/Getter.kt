/*
 * A no-argument value getter that can also be used as a zero-argument function.
 */
package reflection

import kotlin.jvm.functions.Function0 as a_2

interface Getter<out V> : Accessible<V>, a_2<V> {
    fun get(): V
}
