package util

object StringUtils {
    @JvmStatic
    fun areEqual(a: String?, b: String?): Boolean = a == b

    @JvmStatic
    fun defaultIfNull(value: String?, defaultValue: String): String = value ?: defaultValue

    @JvmStatic
    fun orDefault(value: String?, defaultValue: String): String = value ?: defaultValue
}
