/*
 * A down over a clickable span stores that span and the down time and selects its text. The
 * matching up routes the link text to the long-click or the click handler, depending on how long
 * the press lasted. downSpan and downTime carry state from down to up.
 */
package links

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView

/**
 * Link movement method that hands link taps and long presses to the given handlers. A handler
 * returning true has handled the link; false lets the link's own click run (taps) or leaves the
 * touch to the text view (long presses).
 */
class LinkHandler private constructor() : LinkMovementMethod() {

    private var clickHandler: ((TextView, String) -> Boolean)? = null
    private var longClickHandler: ((TextView, String) -> Boolean)? = null
    /**
     * Event time of the last down; used on up to tell a long press from a tap.
     */
    private var downTime = 0L
    private var downSpan: ClickableSpan? = null

    fun onLinkClick(handler: (TextView, String) -> Boolean) {
        clickHandler = handler
    }

    fun onLinkLongClick(handler: (TextView, String) -> Boolean) {
        longClickHandler = handler
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downSpan = spanAt(widget, buffer, event)
                downTime = event.eventTime
                if (downSpan != null) {
                    Selection.setSelection(buffer, buffer.getSpanStart(downSpan), buffer.getSpanEnd(downSpan))
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                val span = downSpan
                downSpan = null
                // Only an up over the very span pressed on down counts; sliding off the link falls
                // through to the default handling.
                if (span != null && span === spanAt(widget, buffer, event)) {
                    Selection.removeSelection(buffer)
                    // A URLSpan passes its url; any other clickable span passes the text it
                    // covers, so a span over "call me" hands over "call me".
                    val url = (span as? URLSpan)?.url ?: buffer.subSequence(buffer.getSpanStart(span), buffer.getSpanEnd(span)).toString()
                    // A press counts as long once it lasts at least the system long-press timeout;
                    // anything shorter is a tap.
                    val longPress = event.eventTime - downTime >= ViewConfiguration.getLongPressTimeout()
                    if (longPress) {
                        if (longClickHandler?.invoke(widget, url) == true) return true
                        return super.onTouchEvent(widget, buffer, event)
                    }
                    // With no click handler, or one that returns false, the span's own onClick
                    // runs.
                    if (clickHandler?.invoke(widget, url) != true) {
                        span.onClick(widget)
                    }
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                downSpan = null
                Selection.removeSelection(buffer)
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }

    private fun spanAt(widget: TextView, buffer: Spannable, event: MotionEvent): ClickableSpan? {
        val layout = widget.layout ?: return null
        // Turns view coordinates into text coordinates by taking off padding and adding scroll, so
        // the offset lookup matches the laid-out text.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val line = layout.getLineForVertical(y)
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        return buffer.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
    }

    companion object {
        fun create(): LinkHandler = LinkHandler()
    }
}
