/*
 * Caches the four views of one incident card, looked up once per holder. Its BaseViewHolder comes
 * by import from the adapters package.
 */
package app.incidents.ui

import adapters.BaseViewHolder
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.quabero.androidclient.R

class IncidentCardViewHolder(view: View): BaseViewHolder(view) {
    val card: CardView = view.findViewById<CardView>(R.id.card)
    val incidentCount: TextView = view.findViewById<TextView>(R.id.incident_count)
    val title: TextView = view.findViewById<TextView>(R.id.title)
    val subtitle: TextView = view.findViewById<TextView>(R.id.subtitle)
}
