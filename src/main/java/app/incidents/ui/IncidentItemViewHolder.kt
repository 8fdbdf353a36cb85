/*
 * Caches the views of an incident list row, found by id once at construction. The row holds a
 * shimmer container beside the real constraint layout, and the real card carries a title, a dot
 * view, person, date and policy text, and view and create buttons.
 */
package app.incidents.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import adapters.BaseViewHolder
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.quabero.androidclient.R

class IncidentItemViewHolder(view: View) : BaseViewHolder(view) {
    /**
     * ShimmerFrameLayout comes from the Facebook Shimmer library. Its id is shared with the
     * on-call row's shimmer container.
     */
    @JvmField
    val shimmerContainer: ShimmerFrameLayout = view.findViewById(R.id.shimmer_view_container)
    /**
     * The real_layout id is cast to ConstraintLayout here but to LinearLayout in the on-call
     * holder. Each holder must therefore wrap its own layout, or the cast fails.
     */
    @JvmField
    val realLayout: ConstraintLayout = view.findViewById(R.id.real_layout)
    @JvmField
    val card: CardView = view.findViewById(R.id.card)
    @JvmField
    val title: TextView = view.findViewById(R.id.title)
    @JvmField
    val dot: View = view.findViewById(R.id.dot)
    @JvmField
    val personText: TextView = view.findViewById(R.id.person_text_view)
    @JvmField
    val dateText: TextView = view.findViewById(R.id.date_text_view)
    @JvmField
    val policiesText: TextView = view.findViewById(R.id.policies_text_view)
    @JvmField
    val viewButton: Button = view.findViewById(R.id.view_button)
    @JvmField
    val createButton: Button = view.findViewById(R.id.create_button)
}
