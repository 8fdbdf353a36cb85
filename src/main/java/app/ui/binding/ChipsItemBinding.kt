package app.ui.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.roster.Assignee
import com.quabero.androidclient.R

/**
 * Binding for the chips_item row: the inflated root and the Assignee the row shows. The row's
 * chips are built by ChipsAdapter from the model, so setting the model only stores it.
 */
class ChipsItemBinding private constructor(val root: View) {

    var model: Assignee? = null

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ChipsItemBinding {
            val view = inflater.inflate(R.layout.chips_item, parent, false)
            if (attachToParent) parent?.addView(view)
            return ChipsItemBinding(view)
        }
    }
}
