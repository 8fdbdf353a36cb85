/*
 * Supplies shared, stateless function objects so callers can reuse one instance instead of
 * creating a new lambda each time.
 */
package app.util

private object IdentityFunction : Function1<Any?, Any?> {
    override fun invoke(v: Any?) = v
}

private object AlwaysTrueFunction : Function1<Any?, Boolean> {
    override fun invoke(v: Any?) = true
}

private object NullFunction : Function1<Any?, Any?> {
    override fun invoke(v: Any?) = null
}

private object UnitFunction1 : Function1<Any?, Unit> {
    override fun invoke(v: Any?) {
        // skip
    }
}

private object UnitFunction2 : Function2<Any?, Any?, Unit> {
    override fun invoke(v1: Any?, v2: Any?) {
        // skip
    }
}

private object UnitFunction3 : Function3<Any?, Any?, Any?, Unit> {
    override fun invoke(v1: Any?, v2: Any?, v3: Any?) {
        // skip
    }
}

object Functions {
    private val IDENTITY = IdentityFunction
    private val ALWAYS_TRUE = AlwaysTrueFunction
    private val NULL_FUNCTION = NullFunction
    private val UNIT_FUNCTION1 = UnitFunction1
    private val UNIT_FUNCTION2 = UnitFunction2
    private val UNIT_FUNCTION3 = UnitFunction3

    /**
     * One Any?-typed instance serves every T through an unchecked cast; it never reads its
     * argument and returns true for any input.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> alwaysTrue(): Function1<T, Boolean> = ALWAYS_TRUE as Function1<T, Boolean>

    /**
     * Returns the same no-op instance on each call; it ignores all three arguments.
     */
    fun unitFunction3(): Function3<Any?, Any?, Any?, Unit> = UNIT_FUNCTION3
}
