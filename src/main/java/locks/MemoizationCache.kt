/*
 * Cache contract that returns the value for a key, given a producer for a default value.
 */
package locks

interface MemoizationCache<K, V> {
    fun getOrPut(key: K, defaultValue: Function0<out V>): V
}
