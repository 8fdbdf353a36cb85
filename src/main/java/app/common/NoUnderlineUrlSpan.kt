/*
 * Keeps URLSpan's link styling and click handling, but turns off the underline after the parent
 * sets it.
 */
package app.common

import android.text.TextPaint
import android.text.style.URLSpan

class NoUnderlineUrlSpan(url: String) : URLSpan(url) {

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }

}
