/*
 * A RecyclerView view holder that adds nothing to its parent.
 */
package app.incidents.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){
}
