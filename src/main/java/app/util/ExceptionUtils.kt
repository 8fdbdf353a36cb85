/*
 * Exception helpers that need no compile-time link to the classes they check.
 */
package app.util

object ExceptionUtils {
    fun isProcessCanceledException(e: Throwable): Boolean {
        var c: Class<*>? = e.javaClass
        do {
            // Matches by canonical name up the superclass chain, so subclasses also count.
            if (c!!.canonicalName == "com.intellij.openapi.progress.ProcessCanceledException") {
                return true
            }
            c = c.superclass
        } while (c != null)
        return false
    }

    fun rethrowUnchecked(e: Throwable): RuntimeException {
        throw e
    }
}
