package text

object StringCompare {
    /** Case-insensitive equality; two nulls are equal. */
    fun equalsIgnoreCase(a: String?, b: String?): Boolean = a.equals(b, ignoreCase = true)
}
