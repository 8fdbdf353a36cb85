/*
 * Caches the views of an on-call summary row, found by id once at construction. It holds a shimmer
 * container and a real layout with two parallel cards, one for the current on-call and one for the
 * next. Each card has its own layout, title, empty-state text and view button.
 */
package app.incidents.ui

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import adapters.BaseViewHolder
import androidx.cardview.widget.CardView
import com.facebook.shimmer.ShimmerFrameLayout
import com.quabero.androidclient.R

class OnCallViewHolder(view: View) : BaseViewHolder(view) {
    @JvmField
    val shimmerContainer: ShimmerFrameLayout = view.findViewById(R.id.shimmer_view_container)
    /**
     * The type is LinearLayout here, unlike the incident row's real_layout. Inflating the wrong
     * layout for this holder throws a ClassCastException when it is built.
     */
    @JvmField
    val realLayout: LinearLayout = view.findViewById(R.id.real_layout)
    @JvmField
    val oncallCard: CardView = view.findViewById(R.id.oncall_card)
    /**
     * Each next-on-call view mirrors a current one: card, layout, title, empty text and button all
     * have a next counterpart.
     */
    @JvmField
    val nextOncallCard: CardView = view.findViewById(R.id.next_oncall_card)
    @JvmField
    val nextOncallLayout: LinearLayout = view.findViewById(R.id.next_oncall_ll)
    @JvmField
    val title: TextView = view.findViewById(R.id.title)
    @JvmField
    val noOnCalls: TextView = view.findViewById(R.id.no_on_calls)
    @JvmField
    val oncallCardLayout: LinearLayout = view.findViewById(R.id.oncall_card_ll)
    @JvmField
    val viewOnCallButton: Button = view.findViewById(R.id.view_button_on_call)
    @JvmField
    val viewNextOnCallButton: Button = view.findViewById(R.id.view_button_next_on_call)
    @JvmField
    val nextTitle: TextView = view.findViewById(R.id.next_title)
    @JvmField
    val noNextOnCalls: TextView = view.findViewById(R.id.no_next_on_calls)
}
