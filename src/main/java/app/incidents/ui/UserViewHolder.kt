/*
 * Holds one user row's views and fills them from the cursor columns user_id, first_name, last_name
 * and on_call_state. bind builds the shown name and initials from the name columns, falling back
 * to user_id. It lists the optional team names in sorted order and toggles the on-call marker from
 * the state column.
 */
package app.incidents.ui

import android.database.Cursor
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quabero.androidclient.R

/**
 * Holds a view that represents a user
 */
class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val username : TextView = view.findViewById(R.id.username_tv)
    val usergroups : TextView = view.findViewById(R.id.usergroups_tv)
    val userInitials : TextView = view.findViewById(R.id.user_initials) // Initials
    val onCallNow : LinearLayout = view.findViewById(R.id.on_call_now)
    val itemRow : LinearLayout = view.findViewById(R.id.item_row_ll)


    override fun toString(): String {
        return  super.toString() + " '" + username.text
    }

    companion object Binder {
        fun bind(vh: UserViewHolder, cursor: Cursor, userTeamNames: Set<String>?) {
            // user_id is shown only when there is no first name.
            var username = cursor.getString(cursor.getColumnIndex("user_id"))
            var userInitials = ""

            val firstName = cursor.getString(cursor.getColumnIndex("first_name"))

            // Example: "Ana" and "Ruiz" give "Ana Ruiz" and initials "AR". "Ana" alone gives "Ana"
            // and "A". A last name without a first name is ignored, and the initials stay empty.
            if(!TextUtils.isEmpty(firstName)) {
                username = firstName
                userInitials += ("" + username.first())
                val lastName = cursor.getString(cursor.getColumnIndex("last_name"))
                if(!TextUtils.isEmpty(lastName)) {
                    username += (" " + lastName)
                    userInitials += (lastName.first())
                }
            } else if (TextUtils.isEmpty(username))
                username = ""

            vh.username.text = username
            vh.userInitials.text = userInitials

            // Set user's team names
            if (userTeamNames != null) {
                vh.usergroups.visibility = View.VISIBLE
                // Team names are sorted alphabetically and joined with ", ".
                vh.usergroups.text = userTeamNames.sorted().joinToString()
            } else {
                vh.usergroups.visibility = View.GONE
            }

            // The match ignores case. A null state never equals "ON", so the marker is hidden.
            if ("ON".equals(cursor.getString(cursor.getColumnIndex("on_call_state")), ignoreCase = true)) { // TODO: use string constants
                vh.onCallNow.visibility = View.VISIBLE
            } else {
                vh.onCallNow.visibility = View.GONE
            }

        }
    }
}
