/*
 * Combines Invocable's name-and-call contract with Kotlin's KCallable.
 */
package reflection

import kotlin.reflect.KCallable as c_2

interface Executable<out R> : Invocable<R>, c_2<R>
