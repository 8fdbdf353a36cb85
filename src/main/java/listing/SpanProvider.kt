/*
 * Declares a single lookup that maps an item position to a span value.
 */
package listing

interface SpanProvider {
    fun spanAt(position: Int): Int
}
