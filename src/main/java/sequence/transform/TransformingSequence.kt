/*
 * Wraps a sequence and applies the transformer lazily, one element per next() call. Each
 * iterator() call opens a new source iterator, so the sequence can be walked again if the source
 * allows it.
 */
package sequence.transform

/** General base for handling transformations with a transformation
 *function.**/
public class TransformingSequence<T, R> (
    private val sequence :Sequence<T>,
    private val transformer : (T) -> R
) : Sequence<R> {
    /**
     * Hands the source, transformer and iterator function to FlatteningSequence.
     */
    public fun <E> flatMap(iterator: (R) -> Iterator<E>) :Sequence<E> =
            FlatteningSequence(sequence,transformer,iterator)

    override fun iterator(): Iterator<R> = object :Iterator<R> {
        override fun hasNext(): Boolean {
            return this.src.hasNext()
        }
        private val src = sequence.iterator()
        override fun next(): R = transformer(this.src.next())
    }
}
