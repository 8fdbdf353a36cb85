/*
 * Lets a LazyValue serve as a property delegate, each read invoking it.
 */
package locks

import kotlin.reflect.KProperty

operator fun <T> LazyValue<out T>.getValue(thisRef: Any?, p: KProperty<*>): T = this()

fun <T> SimpleLazy<out T>.getValueSuspending(thisRef: Any?, p: KProperty<*>): T = this()
