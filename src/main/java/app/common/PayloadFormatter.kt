/*
 * Turns payload entries into sorted display pairs, and renders pairs as HTML lines with a bold
 * key, time conversion and decoding.
 */
package app.common

import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import app.settings.Feature
import app.settings.FilterPrefs

object PayloadFormatter {
    fun toHtml(items: ArrayList<Pair<String, String>>?, shouldShowNulls: Boolean): Spanned {
        val text = StringBuilder()
        if(items != null) {
            items.forEach { pair: Pair<String, String> ->
                val line = "<b>${TextUtils.htmlEncode(pair.first)}</b>"
                var pairSecond = pair.second
                var append = false
                // A pair is dropped only when its value is blank, shouldShowNulls is false and the
                // organizedalertpayload flag is on; in every other case it is shown.
                val pairIsBlank = pairSecond.trim().isEmpty() && !shouldShowNulls
                val pairIsOrgPayloadOn = FilterPrefs.isFeatureEnabled(Feature.FeatureFlag.organizedalertpayload.name)
                val isOkToAppend = pairIsBlank && pairIsOrgPayloadOn
                if (!isOkToAppend) append = true
                if(append) {
                    // epoch seconds and epoch milliseconds are shown as a time of day
                    if (pairSecond.toLongOrNull() in 1356998401..4102444799)
                        pairSecond = IncidentUiHelper.formatDate(pairSecond.toLong() * 1000, "h:mm a")
                    if (pairSecond.toLongOrNull() in 1356998400001..4102444799999)
                        pairSecond = IncidentUiHelper.formatDate(pairSecond.toLong(), "h:mm a")

                    val pairDecodedOriginal = IncidentUiHelper.decodeFully(pairSecond)
                    var pairDecoded = pairDecodedOriginal
                    // Values under these two keys are escaped after decoding, so they render as
                    // plain text; other values go into fromHtml as markup.
                    val pairIsUnsafe = pair.first.startsWith("STATE_MESSAGE: ", true) ||
                            pair.first.startsWith("ENTITY_DISPLAY_NAME: ", true)

                    if (pairIsUnsafe) pairDecoded =  TextUtils.htmlEncode(pairDecodedOriginal)
                    text.append(line, pairDecoded, "<br>")
                }
            }
        }

        return Html.fromHtml(text.toString())
    }

    fun toDisplayPairs(payload: Set<Map.Entry<String, String>>?): ArrayList<Pair<String, String>>? {
        // Sorting happens before renaming, so "vo_orig.host" sorts under v yet shows as
        // "host_original: "; a null payload gives null.
        return payload?.sortedWith(KeyComparator)?.map { entry ->
            val key = when {
                entry.key.startsWith("vo_orig.") ->
                    entry.key.removePrefix("vo_orig.") + "_original"
                else -> entry.key
            }
            return@map Pair(key + ": ", entry.value)
        }?.filter { p ->
            val prefixFlag = "vo_annotate."
            val show = p.first.startsWith(prefixFlag, true).not()
            show
        }?.toCollection(ArrayList())
    }


    private object KeyComparator : Comparator<Map.Entry<String, String>> {
        override fun compare(o1: Map.Entry<String, String>, o2: Map.Entry<String, String>) =
            o1.key.toLowerCase().compareTo(o2.key.toLowerCase())
    }
}
