/*
 * A named type parameter with its upper bounds and variance.
 */
package reflection

interface TypeParameter : Typed {
    val name: String

    val upperBounds: List<UpperBound>

    fun variance(): Variance
}
