/*
 * Kotlin's three variance kinds: invariant, in (contravariant) and out (covariant).
 */
package reflection

enum class Variance {
    INVARIANT,

    IN,

    OUT
}
