/*
 * Shows a list of routing key strings in a RecyclerView; each row is inflated from
 * gmm_details_rv_item_row and its routing_key_tv shows the string at that row's position.
 */
package adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quabero.androidclient.R

class RoutingKeyAdapter(
    private var routingKeys: ArrayList<String>,
    val isGlobal: Boolean
) : RecyclerView.Adapter<RoutingKeyAdapter.RoutingKeyViewHolder>() {

    private companion object {}

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RoutingKeyViewHolder {
        val view = parent.inflate2(R.layout.gmm_details_rv_item_row, false)
        return RoutingKeyViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: RoutingKeyViewHolder,
        position: Int
    ) {
        // RecyclerView only asks for positions below getItemCount, so indexing the list directly
        // stays in range.
        val routingKey = routingKeys[position]
        holder.bind(routingKey)
    }

    override fun getItemCount(): Int {
        return routingKeys.size
    }

    class RoutingKeyViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(routingKey: String) {
            // The view lookup runs on every bind because the holder keeps no reference to the
            // TextView.
            itemView.findViewById<TextView>(R.id.routing_key_tv).text = routingKey
        }
    }
}
