/*
 * Builds a card from the notifications card layout and restyles it between two looks. toggleStyle
 * applies the look chosen by the private selected flag and then flips the flag, so each call
 * alternates. The owning fragment toggles both cards together to move the highlight. The remaining
 * methods tweak one-off details: hiding the pill, raising the card, and setting the pill text or
 * the first step's title.
 */
package com.quabero.androidclient.activation

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.common.IncidentUiHelper
import com.quabero.androidclient.R

class ActivationSetupNotificationsButton : ConstraintLayout {

    /**
     * Says which look the next toggleStyle call applies, not which look is shown; it starts true,
     * so the first call produces the white-text, flat style.
     */
    private var selected = true

    private var bestOptionPill: TextView? = null
    private var step1Number : FrameLayout? = null
    private var step2Number : FrameLayout? = null
    private var step1Text : TextView? = null
    private var step2Text : TextView? = null
    private var step1Title : TextView? = null
    private var step1Subtitle : TextView? = null
    private var step2Title : TextView? = null
    private var step2Subtitle : TextView? = null
    private var separator : View? = null


    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    ) {
        // Inflates the card contents into this layout itself, then caches the child views; any
        // missing id leaves its field null and the safe calls skip it.
        inflate(context, R.layout.activation_setup_notifications_card_button, this)
        bestOptionPill = findViewById(R.id.best_option_pill)
        step1Number = findViewById(R.id.step_1_number)
        step2Number = findViewById(R.id.step_2_number)
        step1Text = findViewById(R.id.step_1_tv)
        step2Text = findViewById(R.id.step_2_tv)
        step1Title = findViewById(R.id.step_1_title)
        step1Subtitle = findViewById(R.id.step_1_subtitle)
        step2Title = findViewById(R.id.step_2_title)
        step2Subtitle = findViewById(R.id.step_2_subtitle)
        separator = findViewById(R.id.separator)
    }

    public fun toggleStyle() {
        val textColor: Int
        val tintColor : Int
        resources?.run {
            // True gives white text on a bordered background at elevation 0; false gives teal text
            // on a plain white background raised to 8.
            if (selected) {
                textColor = getColor(R.color.whiteMain)
                tintColor = getColor(R.color.tealMain)
            } else {
                textColor = getColor(R.color.tealMain)
                tintColor = getColor(R.color.whiteMain)
            }

            background = getDrawable(if(selected) R.drawable.activation_white_border_button else R.drawable.activation_white_button)
            elevation = if(selected) 0.0f else 8.0f
            bestOptionPill?.background = getDrawable(
                if (selected) R.drawable.white_pill_button_shape else R.drawable.subnav_pill_button_shape)
            bestOptionPill?.setTextColor(tintColor)

            step1Number?.background = getDrawable(
                if (selected) R.drawable.white_stoke_oval else R.drawable.not_on_call_circle_dark)
            // Written with a negated test but yields the same choice as step1Number, so both
            // circles always match.
            step2Number?.background = getDrawable(
                if (!selected) R.drawable.not_on_call_circle_dark else R.drawable.white_stoke_oval)
            // The separator takes the text colour, keeping the divider in step with the labels.
            separator?.background = ColorDrawable(textColor)
            step1Text?.setTextColor(textColor)
            step2Text?.setTextColor(textColor)
            step1Title?.setTextColor(textColor)
            step2Title?.setTextColor(textColor)
            step1Subtitle?.setTextColor(textColor)
            step2Subtitle?.setTextColor(textColor)
        }
        selected = !selected
    }

    public fun hidePill() {
        bestOptionPill?.visibility = View.GONE
    }

    public fun setElevated() {
        elevation = 8.0f
    }

    public fun setPillText(text: String) {
        bestOptionPill?.text = text
    }

    public fun setUpAsOption2() {
        step1Title?.text = IncidentUiHelper.getStringOrDefault(context, R.string.send_a_text, "Send a Text" )
    }

}
