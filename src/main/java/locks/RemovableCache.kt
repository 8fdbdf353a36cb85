/*
 * One-argument function that can also report whether the entry for a key should be removed.
 */
package locks

interface RemovableCache<P, R> : Function1<P, R> {
    fun shouldRemove(p: P): Boolean
}
