package app.incidents

import android.content.ContentValues
import android.content.Context
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.rest.VOTeam

/**
 * Saves the organisation's teams from the REST teams list into the groups table, keyed by slug.
 * Teams not in the list are left as they are.
 */
class TeamSyncHelper(private val context: Context) {

    fun saveTeams(teams: List<VOTeam>) {
        if (teams.isEmpty()) {
            return
        }
        val values = teams.map { team ->
            ContentValues().apply {
                put("group_id", team.slug)
                put("name", team.name)
                put("version", team.version)
            }
        }
        context.contentResolver.bulkInsert(DataContract.GroupsColumns.GROUPS_URI, values.toTypedArray())
    }
}
