/*
 * Holds immutable boolean flags plus up to three linked configs, one for each variance case.
 * forVariance follows one link and returns this config when the link is null. Both variance links
 * default to other, so passing only other sends every variance to it. The companion keeps shared
 * instances, several of which link to DEFAULT or FINAL.
 */
package types

import le.r1_2

class TypeConfig(
    val isPrimary: Boolean = true,
    val isNullable: Boolean = true,
    val isLocal: Boolean = false,
    private val isFlexible: Boolean = false,
    private val isInline: Boolean = false,
    other: TypeConfig? = null,
    val isMarked: Boolean = true,
    inVariant: TypeConfig? = other,
    invariant: TypeConfig? = other,
    val isFinal: Boolean = false


) {

    private val other: TypeConfig?
    private val inVariant: TypeConfig?
    private val invariant: TypeConfig?

    init {
        this.other = other
        this.inVariant = inVariant
        this.invariant = invariant
    }

    /**
     * IN_VARIANCE picks inVariant and INVARIANT picks invariant; any other value picks other. For
     * example, WITH_OTHER returns DEFAULT for every variance. LOCAL_OTHER returns itself when
     * skipIfLocal is true.
     */
    fun forVariance(effectiveVariance: r1_2, skipIfLocal: Boolean): TypeConfig {
        if (skipIfLocal && isLocal) return this
        return when (effectiveVariance) {
            r1_2.IN_VARIANCE -> {
                inVariant ?: this
            }
            r1_2.INVARIANT -> {
                invariant ?: this
            }
            else -> {
                other ?: this
            }
        }
    }

    /**
     * Always builds a new instance. isFinal is not passed, so the copy has isFinal false.
     */
    fun asNullable(): TypeConfig = TypeConfig(
        isPrimary = isPrimary,
        isNullable = true,
        isLocal = isLocal,
        isFlexible = isFlexible,
        isInline = isInline,
        other = other,
        isMarked = isMarked,
        inVariant = inVariant,
        invariant = invariant
    )

    /**
     * Fields start in declaration order, so DEFAULT and FINAL must stay above the entries that
     * link to them.
     */
    companion object {
        @JvmField
        val DEFAULT: TypeConfig = TypeConfig()
        @JvmField
        val FINAL: TypeConfig = TypeConfig(isFinal = true)
        // Has the same values as DEFAULT, since isNullable already defaults to true.
        @JvmField
        val NULLABLE: TypeConfig = TypeConfig(isNullable = true)
        @JvmField
        val WITH_OTHER: TypeConfig = TypeConfig(isPrimary = false, isNullable = false, other = DEFAULT)
        @JvmField
        val OTHER_FINAL: TypeConfig =
            TypeConfig(isPrimary = false, isNullable = false, other = FINAL, isFinal = true)
        @JvmField
        val NOT_PRIMARY: TypeConfig = TypeConfig(isPrimary = false, other = DEFAULT)
        @JvmField
        val FLEXIBLE_OTHER: TypeConfig =
            TypeConfig(isFlexible = true, other = DEFAULT)
        @JvmField
        val FLEXIBLE_NOT_MARKED: TypeConfig =
            TypeConfig(isFlexible = true, other = DEFAULT, isMarked = false)
        @JvmField
        val LOCAL_OTHER: TypeConfig =
            TypeConfig(isPrimary = false, isNullable = false, isLocal = true, other = DEFAULT)
    }


}
