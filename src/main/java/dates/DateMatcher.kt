package dates

import java.util.Calendar
import java.util.Date

object DateMatcher {
    /**
     * True when both dates fall on the same local calendar day.
     */
    fun matches(first: Date, second: Date): Boolean {
        val a = Calendar.getInstance().apply { time = first }
        val b = Calendar.getInstance().apply { time = second }
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
            a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    }
}
