/*
 * One upper bound, giving the type that does the bounding.
 */
package reflection

interface UpperBound {
    fun type(): Typed
}
