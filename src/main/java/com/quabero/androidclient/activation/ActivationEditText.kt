/*
 * A compound input view that inflates a layout holding an EditText and an invalid-entry message
 * into itself, then reaches both by id on each call. showError and applyStyle restyle the inner
 * EditText by swapping its background drawable and text color, and they also show or hide the
 * message. Focus listeners set on this view are passed through to the inner EditText, so callers
 * can treat the compound view like a plain field.
 */
package com.quabero.androidclient.activation

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication

class ActivationEditText : ConstraintLayout, View.OnFocusChangeListener {

    /**
     * Inflating into this layout is what makes every later findViewById lookup resolve, so both
     * constructors must end up here.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        inflate(context, R.layout.activation_edit_text, this)
    }

    constructor(context: Context) : this(context, null)

    /**
     * When true, the field gets a red stroke and red text and the message is shown. When false,
     * which is the default, it gets the white rounded background and teal text and the message is
     * hidden.
     */
    fun showError(isError: Boolean = false) {
        if (isError) {
            getEdit_text().setTextColor(resources.getColor(R.color.redDark))
            getEdit_text().background =
                resources?.getDrawable(R.drawable.red_rounded_stroke_no_fill)

            findViewById<TextView>(R.id.invalid_entry_tv)
                .visibility = View.VISIBLE
        } else {
            getEdit_text().background =
                resources?.getDrawable(R.drawable.white_rounded_bg)
            getEdit_text().setTextColor(resources.getColor(R.color.tealMain))

            findViewById<TextView>(R.id.invalid_entry_tv)
                .visibility = View.GONE
        }
    }

    /**
     * With false, which is the default, the field is always a white stroke with white text. With
     * true, the application's isDarkThemeActive chooses white or black. Every path hides the
     * message.
     */
    fun applyStyle(darkTheme: Boolean = false) {
        if (!darkTheme) {
            getEdit_text().background =
                resources?.getDrawable(
                    R.drawable.white_rounded_stroke_no_fill
                )
            getEdit_text().setTextColor(resources.getColor(R.color.whiteMain))
        } else {
            if (QuabeRoApplication.getInstance().isDarkThemeActive) {
                getEdit_text().background =
                    resources?.getDrawable(
                        R.drawable.white_rounded_stroke_no_fill
                    )

                getEdit_text().setTextColor(resources.getColor(R.color.whiteMain))
            } else {
                getEdit_text().background =
                    resources?.getDrawable(
                        R.drawable.black_rounded_stroke_no_fill
                    )

                getEdit_text().setTextColor(resources.getColor(R.color.quabero_black))
            }
        }

        // hide the invalid entry message
        findViewById<TextView>(R.id.invalid_entry_tv)
            .visibility = View.GONE
    }

    /**
     * Looks the EditText up on every call instead of caching it, so each accessor below goes
     * through this lookup.
     */
    fun getEdit_text() = findViewById<EditText>(R.id.edit_text)

    fun getText(): Editable = getEdit_text().text

    /**
     * Calls whatever listener setOnFocusChangeListener stored on the inner EditText, so focus
     * events reaching this layout go to the same handler.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        getEdit_text().onFocusChangeListener?.onFocusChange(view, hasFocus)
    }

    /**
     * Overridden so the listener is attached to the inner EditText rather than to this layout
     * itself.
     */
    override fun setOnFocusChangeListener(focusChangeListener: OnFocusChangeListener?) {
        getEdit_text().onFocusChangeListener = focusChangeListener
    }

    fun setText(text: String) {
        getEdit_text().setText(text)
    }
}
