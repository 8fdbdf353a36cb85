/*
 * NumberPicker that changes the typeface of its text-entry child to the app's bundled font as that
 * child is added. Other child views are left unchanged.
 */
package com.quabero.androidclient.widgets.dialogs

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import androidx.core.content.res.ResourcesCompat
import com.quabero.androidclient.R
import com.quabero.androidclient.QuabeRoApplication

class VOThemedNumberPicker(context: Context) : NumberPicker(context) {
    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is EditText) {
            // The font is loaded through the application instance, not the picker's own context.
            child.typeface = ResourcesCompat.getFont(QuabeRoApplication.getInstance(), R.font.splunk_data_sans)
        }
    }
}
