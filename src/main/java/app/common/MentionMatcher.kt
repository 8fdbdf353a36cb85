/*
 * Lazily built regex patterns for incident, team and user mentions, plus a Linkify filter.
 */
package app.common

import android.text.util.Linkify
import java.util.regex.Pattern

object MentionMatcher {
    // Skips matches whose preceding character is another '@'
    val mentionFilter: Linkify.MatchFilter by lazy {
        Linkify.MatchFilter { s, start, _ ->
            val previousCharPosition = if (start == 0) 0 else start - 1
            // Rejects a match preceded by '@', so within "a@@b" no match may begin at the second
            // '@'.
            start == 0 || !s[previousCharPosition].equals('@', true)
        }
    }
    val incidentMentionPattern: Pattern by lazy {
        Pattern.compile("#incident\\S+")
    }
    val teamMentionPattern: Pattern by lazy {
        Pattern.compile("@@\\S+")
    }
    val usernamePattern: Pattern by lazy {
        Pattern.compile("@\\S+")
    }

}
