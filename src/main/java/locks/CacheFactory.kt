/*
 * Declares factories for caching and lazy-value types: caches and loaders built from a
 * one-argument function, storages and memoizers, lazy values with a fallback, a default or
 * neither, and a generic evaluate hook. Only signatures are given here.
 */
package locks

interface CacheFactory {
    fun <K, V> createCache(function: Function1<K, V>): RemovableCache<K, V>
    fun <K, V> createStorage(): CacheStorage<K, V>
    fun <K, V> createFunctionCache(function: Function1<K, V>): Loader<K, V>
    fun <K, V> createMemoizer(): MemoizationCache<K, V>
    fun <T> evaluate(block: () -> T): T
    fun <T> createLazyValue(
        initializer: () -> T,
        onFallback: (Boolean) -> T,
        onCompleted: (T) -> Unit
    ): LazyValue<T>
    fun <T> createLazyValueNoFallback(initializer: () -> T): LazyValue<T>
    fun <T> createLazyValueWithDefault(initializer: () -> T, defaultValue: T): LazyValue<T>
    fun <T> createSimpleLazy(initializer: () -> T): SimpleLazy<T>
}
