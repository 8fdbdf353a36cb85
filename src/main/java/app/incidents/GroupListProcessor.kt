package app.incidents

import android.content.ContentValues
import android.content.Context
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.vomessage.Group
import com.quabero.androidclient.networking.vomessage.GroupListReplyVOMessage

/**
 * Stores the groups (teams) of a GROUP_LIST_REPLY and their members. The reply is the whole list:
 * groups it no longer names are deleted, and the members of each listed group are replaced by the
 * ones it carries. A reply without a GROUP_LIST changes nothing.
 */
class GroupListProcessor(private val context: Context) {

    fun process(message: GroupListReplyVOMessage) {
        saveGroups(message.PAYLOAD?.GROUP_LIST ?: return)
    }

    /** Also used for the GROUP_LIST of a STATE_NOTIFY, which carries the same list. */
    fun saveGroups(groups: List<Group>) {
        val resolver = context.contentResolver
        val ids = groups.map { it.GROUP_ID }

        if (ids.isEmpty()) {
            resolver.delete(DataContract.GroupsUsersColumns.GROUPS_USERS_URI, null, null)
            resolver.delete(DataContract.GroupsColumns.GROUPS_URI, null, null)
            return
        }
        val placeholders = ids.joinToString(",") { "?" }
        resolver.delete(DataContract.GroupsUsersColumns.GROUPS_USERS_URI,
            "group_id NOT IN ($placeholders)", ids.toTypedArray())
        resolver.delete(DataContract.GroupsColumns.GROUPS_URI,
            "group_id NOT IN ($placeholders)", ids.toTypedArray())

        val groupValues = ArrayList<ContentValues>()
        val memberValues = ArrayList<ContentValues>()
        for (group in groups) {
            groupValues.add(ContentValues().apply {
                put("group_id", group.GROUP_ID)
                put("name", group.NAME)
                put("is_default", group.IS_DEFAULT)
                put("version", group.VERSION ?: 0)
            })
            val members = group.USER_ID_LIST ?: continue
            // Members are replaced only for a group that lists them.
            resolver.delete(DataContract.GroupsUsersColumns.GROUPS_USERS_URI,
                "group_id = ?", arrayOf(group.GROUP_ID))
            for (userId in members) {
                memberValues.add(ContentValues().apply {
                    put("group_id", group.GROUP_ID)
                    put("user_id", userId)
                    put("group_name", group.NAME)
                    put("version", group.VERSION ?: 0)
                })
            }
        }
        resolver.bulkInsert(DataContract.GroupsColumns.GROUPS_URI, groupValues.toTypedArray())
        if (memberValues.isNotEmpty()) {
            resolver.bulkInsert(DataContract.GroupsUsersColumns.GROUPS_USERS_URI, memberValues.toTypedArray())
        }
    }
}
