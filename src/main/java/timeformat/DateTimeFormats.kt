package timeformat

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import java.text.SimpleDateFormat
import java.util.Locale

object DateTimeFormats {
    /** Joda formatter of the pattern, for print/parseLocalTime. */
    fun forPattern(pattern: String): DateTimeFormatter = DateTimeFormat.forPattern(pattern)

    /** java.text formatter of the pattern in the default locale, for parse/format. */
    fun formatter(pattern: String): SimpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())
}
