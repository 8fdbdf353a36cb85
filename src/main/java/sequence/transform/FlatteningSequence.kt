package sequence.transform

/**
 * Transforms each element of the source, turns the result into an iterator and yields all of its
 * elements in order. Each iteration starts again from the source.
 */
internal class FlatteningSequence<T, R, E>(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R,
    private val iterator: (R) -> Iterator<E>
) : Sequence<E> {
    override fun iterator(): Iterator<E> = object : Iterator<E> {
        private val src = sequence.iterator()
        private var current: Iterator<E>? = null

        private fun advance(): Boolean {
            while (current?.hasNext() != true) {
                if (!src.hasNext()) return false
                current = iterator(transformer(src.next()))
            }
            return true
        }

        override fun hasNext(): Boolean = advance()

        override fun next(): E {
            if (!advance()) throw NoSuchElementException()
            return current!!.next()
        }
    }
}
