/*
 * Looks up the card and title views by id once, and exposes them to Java as plain fields through
 * JvmField.
 */
package app.incidents.ui

import adapters.BaseViewHolder
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.quabero.androidclient.R

/**
 * Simple card view with a title
 */
class CardViewHolder2(view: View) : BaseViewHolder(view) {
    @JvmField val card : CardView = view.findViewById(R.id.card)
    @JvmField val title : TextView = view.findViewById(R.id.title)
}
