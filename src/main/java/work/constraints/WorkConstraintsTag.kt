/*
 * Holds a log tag built once with WorkManager's tag prefix; @JvmStatic gives Java callers a static
 * getter.
 */
package work.constraints

import androidx.work.Logger

object WorkConstraintsTag {
    @JvmStatic
    val tag: String = Logger.tagWithPrefix("WorkConstraintsTracker")
}
