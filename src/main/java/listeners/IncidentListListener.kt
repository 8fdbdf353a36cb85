package listeners

import android.view.View

/**
 * Item clicks of the incident list; position is the adapter position of the clicked row.
 */
interface IncidentListListener {
    fun onItemClick(sender: View?, scrollPosition: Int)
}
