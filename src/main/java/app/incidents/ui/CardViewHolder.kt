/*
 * Holds the card and title views of a simple card row. Both are looked up by id once at
 * construction and are exposed to Java as plain fields.
 */
package app.incidents.ui

import android.view.View
import android.widget.TextView
import adapters.BaseViewHolder
import androidx.cardview.widget.CardView
import com.quabero.androidclient.R

class CardViewHolder(view: View) : BaseViewHolder(view) {
    @JvmField
    val card: CardView = view.findViewById(R.id.card)
    @JvmField
    val title: TextView = view.findViewById(R.id.title)
}
