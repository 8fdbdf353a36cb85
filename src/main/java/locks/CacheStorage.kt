package locks

/**
 * Storage of cached values by key, as made by CacheFactory.createStorage.
 */
interface CacheStorage<K, V>
