/*
 * Small helpers for building compact lists, index maps and pre-sized hash collections.
 */
package app.util

object CollectionUtils {
    fun <T> optimizeReadOnlyList(lst: ArrayList<T>): List<T> {
        return when (lst.size) {
            0 -> emptyList()
            1 -> listOf(lst.first())
            else -> {
                // Two or more elements keep the caller's list itself, trimmed in place, so later
                // changes to it show through.
                lst.trimToSize()
                lst
            }
        }
    }

    fun <K> indexMap(collection: Iterable<K>): Map<K, Int> {
        var index = 0
        val map = mutableMapOf<K, Int>()
        for (item in collection) {
            // Repeated items keep the index of their last occurrence: [a, b, a] gives {a=2, b=1}.
            map[item] = index++
        }
        return map
    }

    fun <T> addIfNotNull(list: MutableCollection<T>, element: T?) {
        element?.let(list::add)
    }

    /**
     * Initial capacity for a hash-based collection that is expected to hold [expectedSize] elements.
     * Used for optimization map/set creation.
     */
    private fun expectedCapacity(expectedSize: Int) =
            when {
                // Sized so expectedSize entries fit under the default 0.75 load factor: 9 gives 9
                // + 3 + 1 = 13, and 13 × 0.75 = 9.75.
                expectedSize < 3 -> 3
                else -> expectedSize + expectedSize / 3 + 1
            }

    fun <K, V> createHashMap(expectedSize: Int) = HashMap<K, V>(expectedCapacity(expectedSize))

    fun <E> createHashSet(expectedSize: Int) = HashSet<E>(expectedCapacity(expectedSize))

    fun <E> createLinkedHashSet(expectedSize: Int) = LinkedHashSet<E>(expectedCapacity(expectedSize))
}
