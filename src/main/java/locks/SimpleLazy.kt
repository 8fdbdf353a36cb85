/*
 * Marks a no-argument function as a plain lazy value type.
 */
package locks

interface SimpleLazy<T> : Function0<T>
