/*
 * Caches the views of an alert-count card, found by id once when the holder is built, so binding
 * code reads fields instead of searching the view tree again. @JvmField makes each one a plain
 * field for Java callers.
 */
package app.incidents.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import adapters.BaseViewHolder
import androidx.cardview.widget.CardView
import com.quabero.androidclient.R

class AlertCountViewHolder(view: View) : BaseViewHolder(view) {
    /**
     * Each property is declared non-null, so an id missing from the inflated layout, or a view of
     * another class, makes the constructor throw.
     */
    @JvmField
    val card: CardView = view.findViewById(R.id.card)
    @JvmField
    val title: TextView = view.findViewById(R.id.title)
    @JvmField
    val triggeredContainer: LinearLayout = view.findViewById(R.id.triggered_container)
    @JvmField
    val triggeredCount: TextView = view.findViewById(R.id.triggered_count)
    @JvmField
    val ackedContainer: LinearLayout = view.findViewById(R.id.acked_container)
    @JvmField
    val ackedCount: TextView = view.findViewById(R.id.acked_count)
    @JvmField
    val onCallLabel: TextView = view.findViewById(R.id.on_call_label)
    @JvmField
    val divider: View = view.findViewById(R.id.divider)
}
