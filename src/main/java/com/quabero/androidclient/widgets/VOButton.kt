/*
 * Button that sets its alpha before the normal enabled-state change: half opacity when disabled
 * and full opacity when enabled.
 */
package com.quabero.androidclient.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class VOButton : AppCompatButton {

    constructor(context: Context) : super(context)


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    }

    override fun setEnabled(enabled: Boolean) {
        alpha = if (enabled) 1.toFloat() else 0.5.toFloat()
        super.setEnabled(enabled)
    }
}
