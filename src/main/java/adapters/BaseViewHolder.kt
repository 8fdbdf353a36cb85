/*
 * Open RecyclerView view holder for subclasses; it adds no behaviour itself.
 */
package adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)
