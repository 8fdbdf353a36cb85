/*
 * Holds a single team-name TextView. The companion fills it from a cursor's name column, showing
 * empty text when that column is null or empty, and toString appends the current text.
 */
package adapters

import android.database.Cursor
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quabero.androidclient.R

class TeamNameViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val teamNameView = view.findViewById<View>(R.id.team_name_tv) as TextView

    override fun toString(): String {
        return super.toString() + " '" + teamNameView.text
    }

    companion object {

         fun bindTeamName(vh: TeamNameViewHolder, cursor: Cursor) {

            val teamName = if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("name")))) cursor.getString(cursor.getColumnIndex("name")) else ""
             vh.teamNameView.text = teamName

         }
    }
}
