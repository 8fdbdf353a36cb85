/*
 * Shows a list of strings, each row with a checkbox, and tracks the checked strings in
 * selectedKeys, which starts from the preselected set. Holders update that set from their checkbox
 * listener, keyed by the row's displayed text, so selection follows the string and not the
 * position.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quabero.androidclient.R

class RouteKeyAdapter(items: Array<String>, private val preSelectedKey: Set<String>) : RecyclerView.Adapter<RouteKeyAdapter.RowHolder>() {
    /**
     * Replaceable, and the selection survives replacement because it is stored by value, so equal
     * strings share one checked state.
     */
    var items: Array<String> = items
    val selectedKeys = HashSet<String>()

    init {
        selectedKeys.addAll(preSelectedKey)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        // Text must be set before isChecked, because setting isChecked can fire the listener,
        // which reads the text to decide which key to add or remove.
        holder.textView.text = items[position]
        holder.checkBox.isChecked = selectedKeys.contains(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.route_key_row, parent, false)
        return RowHolder(view, this)
    }

    override fun getItemCount() = items.size

    class RowHolder(v: View, adapter: RouteKeyAdapter) : RecyclerView.ViewHolder(v) {
        val textView = itemView.findViewById<View>(R.id.item_tv) as TextView
        val checkBox = itemView.findViewById<View>(R.id.item_cb) as CheckBox

        init {
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    adapter.selectedKeys.add(textView.text.toString())
                } else {
                    adapter.selectedKeys.remove(textView.text.toString())
                }
            }
        }
    }
}
