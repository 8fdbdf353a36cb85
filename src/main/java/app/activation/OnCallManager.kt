package app.activation

import app.concurrency.NextOnCallInfo
import app.concurrency.OnCallInfo
import app.concurrency.UserOnCall
import kotlinx.coroutines.delay
import java.util.Locale

class OnCallManager {

    // Helper functions for ordering/sorting items

    private suspend fun pollOverrides(delayMillis: Long) {
        // If the coroutine is cancelled during the delay, fetchOverlays is skipped.
        delay(delayMillis)
        fetchOverlays()
    }

    // Sort key: the name lowercased in the default locale
    private object LowercaseNameKey : (UserOnCall) -> Comparable<*> {
        /**
         * The order depends on the device locale. For example, Turkish lowercases "I" to dotless
         * "ı".
         */
        override fun invoke(it: UserOnCall): Comparable<*> {
            return it.name.lowercase(Locale.getDefault())
        }
    }

    class TeamPolicyComparator<T> : Comparator<Any?> {
        override fun compare(
            p0: Any?,
            p1: Any?
        ): Int {
            // Throws ClassCastException for non-OnCallInfo items. A null team renders as "null",
            // while a null policy renders empty, e.g. "Ops : ".
            val s1 = with(p0 as OnCallInfo) {
                "${team?.name} : ${policy?.name ?: ""}"
            }
            val s2 = with(p1 as OnCallInfo) {
                "${team?.name} : ${policy?.name ?: ""}"
            }
            // Plain case-sensitive String order.
            return compareValues(s1, s2)
        }
    }

    class PolicyTeamComparator<T> : Comparator<Any?> {
        override fun compare(
            p0: Any?,
            p1: Any?
        ): Int {
            val s1 = with(p0 as NextOnCallInfo) {
                "${team?.name} : ${policy?.name ?: ""}"
            }
            val s2 = with(p1 as NextOnCallInfo) {
                "${team?.name} : ${policy?.name ?: ""}"
            }
            return compareValues(s1, s2)
        }
    }

    class FallbackComparator<T>(private val comparator: Comparator<Any?>) : Comparator<Any?>{
        override fun compare(
            p0: Any?,
            p1: Any?
        ): Int {
            // Ties are broken by policyName. Both items must then be OnCallItem.
            val result = comparator.compare(p0, p1)
            return when(result) {
                0 -> {
                    // Fall back to the policy name if we are still tied
                    compareValues(
                        (p0 as OnCallItem).policyName,
                        (p1 as OnCallItem).policyName)
                }
                else -> result
            }
        }

    }

    class TitleComparator<T> : Comparator<Any?>{
        override fun compare(
            p0: Any?,
            p1: Any?
        ): Int {
            val s1 = with(p0 as OnCallItem) {teamName}
            // compareValues sorts a null teamName before any non-null one.
            val s2 = with(p1 as OnCallItem) {teamName}
            return compareValues(s1, s2)
        }
    }
}
