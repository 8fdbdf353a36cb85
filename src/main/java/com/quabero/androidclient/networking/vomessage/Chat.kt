/*
 * Models one chat entry in an incident timeline, either built from a JSON node or left blank for
 * later assignment. The JSON constructor copies fields through VOMessage's static readers and
 * wraps CHAT_SOURCE. It then derives IMAGE_URL from TEXT with two regexes: one picks the last
 * URL-like run in the text, and the other checks that URL's suffix against a fixed list of image
 * extensions. Factory lets generic VOMessage parsing build Chat instances.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.JsonNode

import app.common.IncidentTags
import app.common.IncidentUiHelper

import java.util.Locale
import java.util.regex.Pattern
import com.quabero.androidclient.networking.vomessage.VOMessage.Companion.getBooleanValue
import com.quabero.androidclient.networking.vomessage.VOMessage.Companion.getStringArray
import com.quabero.androidclient.networking.vomessage.VOMessage.Companion.getStringValue

class Chat : TimelineMessage {
    /**
     * The no-arg constructor leaves these lateinit fields unset, so reading them before they are
     * assigned throws.
     */
    lateinit var ROOM_ID: String
    lateinit var TEXT: String
    lateinit var USER_ID: String
    var IS_ONCALL = false
    var IS_ROBOT = false
    /**
     * NON_EMPTY keeps a null source out of serialized JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    var CHAT_SOURCE: ChatSource? = null
    var CHAT_SOURCE_CONTEXT: String? = null
    var CHAT_SOURCE_SERVICE: String? = null
    var CHAT_SOURCE_USER: String? = null
    var IS_UPDATING: Int = 0
    var IMAGE_URL: String? = null
    var TAGS: ArrayList<String>? = null

    class Factory : VOMessage.VOObjectFactory<Chat?> {
        override fun create(node: JsonNode): Chat {
            return Chat(node)
        }
    }

    constructor()

    constructor(node: JsonNode) : super(node) {
        ROOM_ID = getStringValue(node, "ROOM_ID", "*")
        TEXT = getStringValue(node, "TEXT")
        USER_ID = getStringValue(node, "USER_ID")
        IS_ONCALL = getBooleanValue(node, "IS_ONCALL")
        IS_ROBOT = getBooleanValue(node, "IS_ROBOT")
        // node.get returns null when CHAT_SOURCE is absent, and ChatSource then keeps empty
        // strings, so CHAT_SOURCE is never null after this constructor.
        CHAT_SOURCE = ChatSource(node.get("CHAT_SOURCE"))
        // Must run after TEXT is set, since the image URL is derived from it.
        IMAGE_URL = getLastImageUrl(TEXT)
        TAGS = getStringArray(node, "TAGS")
    }

    override val type: String get() {
        return IncidentTags.FeedItemType.CHAT.name
    }

    override fun toCopyString(): String {
        return "(" + IncidentUiHelper.formatDate(SEQUENCING.SERVICE_TIME, "h:mm a (MM/dd/yy)") + ") " + USER_ID + ": " + TEXT
    }

    companion object {
        private const val IMAGE_URL_REGEX = ("([a-z]{3,9}://)?" +
                "((.+)(:.+)?@)?" +
                "[A-Za-z0-9\\-]+\\.[A-Za-z0-9\\-\\.]+" +
                "(:\\d{0,6})?" +
                "(\\/([A-Za-z0-9\\-\\._~()]|%[0-9]{2})*)*" +
                "(\\?[^#]*)?" +
                "(#.*)?")
        private val IMAGE_URL_PATTERN: Pattern = Pattern.compile(IMAGE_URL_REGEX)

        private const val IMAGE_SUFFIX_REGEX = "\\.([a-z]{3,4})[^a-z]*$"
        private val IMAGE_SUFFIX_PATTERN: Pattern = Pattern.compile(IMAGE_SUFFIX_REGEX)

        /**
         * Calls find() repeatedly and keeps only the last match, so with two URLs in the text only
         * the second is tested. A match wrapped in parentheses at both ends is unwrapped first.
         * Returns the URL if its suffix is an image type, otherwise an empty string rather than
         * null.
         */
        private fun getLastImageUrl(text: String): String? {
            val matcher = IMAGE_URL_PATTERN.matcher(text)
            var mostRecentImageUrl: String? = null
            while (matcher.find()) {
                mostRecentImageUrl = matcher.group()
            }

            if (mostRecentImageUrl != null) {
                // Drop enclosing parentheses around the URL
                if (mostRecentImageUrl.startsWith("(") && mostRecentImageUrl.endsWith(")")) {
                    mostRecentImageUrl = mostRecentImageUrl.substring(1, mostRecentImageUrl.length - 1)
                }
                if (isUrlImage(mostRecentImageUrl)) {
                    return mostRecentImageUrl
                }
            }
            return ""
        }

        private fun isUrlImage(stringUrl: String): Boolean {
            var returnValue = false
            // Lowercasing first lets the [a-z] suffix pattern match upper-case extensions. The
            // whole match is compared, including any trailing non-letters the pattern allows, so
            // "a.com/p.png" yields ".png" and passes, while "a.com/p.png?1" yields ".png?1" and
            // fails.
            val matcher = IMAGE_SUFFIX_PATTERN.matcher(stringUrl.lowercase(Locale.US))
            if (matcher.find()) {
                val suffix = matcher.group()
                if (suffix.equals(".jpg", ignoreCase = true)
                    || suffix.equals(".jpeg", ignoreCase = true)
                    || suffix.equals(".png", ignoreCase = true)
                    || suffix.equals(".gif", ignoreCase = true)
                    || suffix.equals(".bmp", ignoreCase = true)
                    || suffix.equals(".svg", ignoreCase = true)
                ) {
                    returnValue = true
                }
            }
            return returnValue
        }
    }
}
