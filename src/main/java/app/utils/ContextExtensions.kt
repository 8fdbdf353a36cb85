package app.utils

import android.content.Context
import android.util.TypedValue

/**
 * The colour that the theme attribute resolves to.
 */
fun Context.getColorFromAttr(attr: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    return typedValue.data
}
