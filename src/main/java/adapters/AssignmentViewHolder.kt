/*
 * Holds a list row's root and its username, time, kebab button and assignment layout views, each
 * looked up by id once when the holder is created.
 */
package adapters

import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import com.quabero.androidclient.R

class AssignmentViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {

    val root = view

    val usernameView = view.findViewById<TextView>(R.id.username_tv)
    val timeView = view.findViewById<TextView>(R.id.time_tv)
    val kebabButton = view.findViewById<ImageButton>(R.id.kebab)
    val assignmentLayout = view.findViewById<LinearLayout>(R.id.assignment_ll)
}
