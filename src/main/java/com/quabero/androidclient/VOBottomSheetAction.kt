/*
 * A single action row for a bottom sheet. It inflates its layout into itself, fills in the title
 * and subtitle, shows an icon taken from the current theme, and dims the whole row when disabled.
 * The setters change the texts or the tappable state afterwards.
 */
package com.quabero.androidclient

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class VOBottomSheetAction(context: Context,
                          title: String,
                          subTitle: String,
                          image: Int?,
                          enabled: Boolean = true) : LinearLayout(context, null) {
    private val titleView: TextView
    private val subTitleView: TextView
    private val imageView: ImageView

    /**
     * Builds a blank row with both texts empty. Because the image is null, the icon stays hidden.
     */
    constructor(context: Context) : this(context, "", "", null)

    init {
        inflate(context, R.layout.bottom_sheet_action, this)
        titleView = findViewById(R.id.action_title_text_view)
        titleView.text = title
        subTitleView = findViewById(R.id.action_subtitle_text_view)
        subTitleView.text = subTitle
        imageView = findViewById(R.id.action_image_view)
        // The image is a theme attribute, not a drawable id; resolveAttribute looks up the
        // resource id that the current theme assigns to it.
        if (image != null) {
            val typedValue = TypedValue()
            context.theme.resolveAttribute(image, typedValue, true)
            imageView.setImageResource(typedValue.resourceId)
        } else {
            // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
            imageView.visibility = View.INVISIBLE
        }
        applyEnabledState(enabled)
    }

    /**
     * Disabled rows are drawn at half opacity, and setTappable goes through this same path.
     */
    private fun applyEnabledState(enabled: Boolean) {
        isEnabled = enabled
        alpha = if (enabled) 1.0f else 0.5f
    }

    public fun setSubTitleText(text: String) {
        subTitleView.text = text
    }

    public fun setTappable(tappable: Boolean) {
        applyEnabledState(tappable)
    }

    public fun setTitleText(text: String) {
        titleView.text = text
    }
}
