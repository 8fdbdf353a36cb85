/*
 * Narrows autocomplete to the text after the first space. Filtering runs on that tail once it is
 * trimmed of whitespace, and a chosen suggestion replaces only that tail, so the prefix up to and
 * including the space is kept. Separately, a back key release seen before the IME handles it is
 * reported to the registered listener, and normal handling then continues.
 */
package com.quabero.androidclient.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

/**
 * AutoCompleteTextView that filters and completes only the text after the first separator,
 * and reports the back key pressed while the IME is shown.
 */

class VOAutoCompleteTextView : AppCompatAutoCompleteTextView {

    private var imeBackListener: ImeBackListener? = null
    private val separator = " "

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super (context, attrs, defStyleAttr)

    interface ImeBackListener {
        fun onImeBack()
    }

    companion object {
        private val KEYCODE_BACK = 4
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only the key release calls the listener, so one press triggers it once. The event still
        // goes to the superclass, whose result is returned unchanged.
        if (event.keyCode == KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            imeBackListener?.onImeBack()
        }
        return super.onKeyPreIme(keyCode, event)
    }

    fun setOnEditTextImeBackListener(listener: ImeBackListener) {
        imeBackListener = listener
    }

    override fun performFiltering(text: CharSequence, keyCode: Int) {
        var filterText = text
        val s = filterText.toString()
        // Skips tail filtering when there is no space or the first space is the last character.
        // For example, "abc " is filtered as a whole.
        if (s.contains(separator) && s.indexOf(separator) != s.length - 1) {
            val idx = s.indexOf(separator)
            var trimmedStr = s.substring(idx + 1)
            var first = 0
            var last = trimmedStr.length - 1
            var wsFound = false
            // Trims by hand: first moves past characters <= ' ', then last walks back. For
            // example, "  foo " gives first=2 and last=4, which yields "foo". An all-whitespace
            // tail ends with first=last+1, which yields "".
            while (first <= last) {
                val c = if (!wsFound) trimmedStr[first] else trimmedStr[last]
                val isWs = c <= ' '
                if (!wsFound) {
                    if (!isWs) {
                        wsFound = true
                    } else {
                        first++
                    }
                } else {
                    if (!isWs) {
                        break
                    }
                    last--
                }
            }
            trimmedStr = trimmedStr.subSequence(first, last + 1).toString()
            // A trimmed tail shorter than threshold falls back to filtering the whole original
            // text.
            if (trimmedStr.length >= threshold) {
                filterText = trimmedStr
            }
        }
        super.performFiltering(filterText, keyCode)
    }

    override fun replaceText(text: CharSequence) {
        val s = getText().toString()
        var cs: String?
        if (s.contains(separator)) {
            // Keeps everything through the first space and drops the old tail. For example, "to
            // al" with the choice "alice" becomes "to alice".
            cs = s.substring(0, s.indexOf(separator) + 1) + text
        } else {
            cs = text.toString()
        }
        super.replaceText(cs)
    }
}
