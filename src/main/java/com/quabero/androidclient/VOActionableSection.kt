/*
 * Inflates a layout holding a title text into a LinearLayout used as a bottom sheet section.
 * create builds a section with its title set, and setText changes the title later; if the title
 * view is absent, both leave it unset.
 */
package com.quabero.androidclient

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class VOActionableSection @JvmOverloads constructor(context: Context) : LinearLayout(context) {

    init {
        View.inflate(context, R.layout.bottom_sheet_actionable_section, this)
    }

    companion object {
        fun create(context: Context, text: CharSequence): VOActionableSection {
            val section = VOActionableSection(context)
            section.findViewById<TextView>(R.id.title_tv)?.text = text
            return section
        }
    }

    fun setText(text: CharSequence) {
        findViewById<TextView>(R.id.title_tv)?.text = text
    }
}
