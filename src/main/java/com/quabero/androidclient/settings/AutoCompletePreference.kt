/*
 * An EditTextPreference whose dialog edits through an AutoCompleteTextView offering suggestions
 * from a string-array resource. The constructor builds the view, onBindDialogView moves it into
 * each dialog, and onDialogClosed saves its text when the change listener accepts it.
 */
package com.quabero.androidclient.settings

import android.content.Context
import android.preference.EditTextPreference
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import com.quabero.androidclient.R

class AutoCompletePreference(context: Context, attrs: AttributeSet)
    : EditTextPreference(context, attrs) {

    companion object {
        // Shared by all instances
        private var suggestionView: AutoCompleteTextView? = null
    }

    init {
        val suggestions = context.resources.getStringArray(R.array.websocket_url_autocomplete_list)
        suggestionView = AutoCompleteTextView(context, attrs)
        suggestionView!!.setThreshold(0)

        val adapter = ArrayAdapter<String>(
                context,
                android.R.layout.simple_dropdown_item_1line,
                suggestions)
        suggestionView!!.setAdapter(adapter)
    }

    override fun onBindDialogView(view: View) {
        val editText = suggestionView!!
        editText.setText(text)

        val oldParent = editText.parent
        // A View can have only one parent, so it is detached from an earlier dialog before being
        // added to this one.
        if (oldParent != view) {
            if (oldParent != null) {
                (oldParent as ViewGroup).removeView(editText)
            }
            onAddEditTextToDialogView(view, editText)
        }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val value = suggestionView!!.getText().toString()
            if (callChangeListener(value)) {
                text = value
            }
        }
    }
}
