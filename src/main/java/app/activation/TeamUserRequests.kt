/*
 * Wraps the user and team REST endpoints of UserService and answers role questions from the local
 * user-config content provider. Each network method builds its call with the stored authentication
 * credentials, and in most cases the company id from FilterPrefs. It then hands the call, with the
 * caller's success and failure callbacks, to RestClient.enqueue. The role checks query
 * DataContract.UserConfigTable and return true when at least one matching row exists. getUserIds
 * reads teammate user ids for the stored username on Dispatchers.IO.
 */
package app.activation

import android.app.Activity
import android.content.Context
import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.rest.GenericResponse
import com.quabero.androidclient.networking.rest.ReplacementUser
import com.quabero.androidclient.networking.rest.RestUtil
import com.quabero.androidclient.networking.rest.Role
import com.quabero.androidclient.networking.rest.UserService
import com.quabero.androidclient.networking.rest.UsersAddedResponse
import com.quabero.androidclient.networking.rest.UsersPromotedResponse
import com.quabero.androidclient.networking.rest.UsersToAdd
import com.quabero.androidclient.networking.rest.VOLinkedAccounts
import com.quabero.androidclient.networking.rest.VOName
import com.quabero.androidclient.networking.rest.VOTeam
import com.quabero.androidclient.networking.rest.json.VOUser
import okhttp3.ResponseBody
import org.slf4j.LoggerFactory
import retrofit2.Call
import retrofit2.Response
import app.common.Coroutine
import app.roster.UserPrefs
import app.settings.FilterPrefs
import kotlinx.coroutines.Dispatchers

object TeamUserRequests {

    private val log = LoggerFactory.getLogger(TeamUserRequests::class.java)

    fun addUsersToTeam(
        teamSlug: String, userId: String, activity: Activity?,
        success: (Call<UsersAddedResponse>, Response<UsersAddedResponse>) -> Unit,
        failure: (Call<UsersAddedResponse>, Throwable) -> Unit
    ) {

        // The single user id is wrapped in a one-element list because UsersToAdd takes a list, and
        // the result arrives only through the callbacks.
        RestClient.enqueue(
            activity,
            RestClient.createRetrofit().create(UserService::class.java).addUserToTeam(
                RestUtil.getUserAuthenticationCredentials(),
                FilterPrefs.getCompanyId(),
                teamSlug,
                UsersToAdd(arrayListOf(userId))
            ), success, failure, null
        )
    }

    fun fetchLinkedAccounts(
        activity: Activity?, orgId: String,
        success: (Call<VOLinkedAccounts>, Response<VOLinkedAccounts>) -> Unit,
        failure: (Call<VOLinkedAccounts>, Throwable) -> Unit
    ) {
        // Uses the given orgId rather than the company id from FilterPrefs, as unlinkAccount2
        // does.
        RestClient.enqueue(
            activity,
            RestClient.createRetrofit().create(UserService::class.java).linkedAccounts(
                RestUtil.getUserAuthenticationCredentials(),
                orgId
            ), success, failure, null
        )

    }

    /**
     * Looks up one user by id within the company from FilterPrefs, and the parsed VOUser reaches
     * the success callback.
     */
    fun fetchUserDetails(
        userId: String,
        activity: Activity?,
        success: (Call<VOUser>, Response<VOUser>) -> Unit,
        failure: (Call<VOUser>, Throwable) -> Unit
    ) {
        RestClient.enqueue(
            activity,
            RestClient.createRetrofit().create(UserService::class.java).getUserDetails(
                RestUtil.getUserAuthenticationCredentials(),
                FilterPrefs.getCompanyId(), userId
            ), success, failure, null
        )
    }

    fun fetchUserTeams(
        activity: Activity?,
        success: (Call<ArrayList<VOTeam>>, Response<ArrayList<VOTeam>>) -> Unit,
        failure: (Call<ArrayList<VOTeam>>, Throwable) -> Unit
    ) {
        RestClient.enqueue(
            activity,
            RestClient.createRetrofit().create(UserService::class.java).getUserTeamsDetails(
                RestUtil.getUserAuthenticationCredentials(), FilterPrefs.getCompanyId()
            ), success, failure, null
        )
    }

    /**
     * True when the user config table has any row named alert_admin, while a null cursor from the
     * resolver yields false.
     */
    fun hasAlertAdminRole() : Boolean {
        val proj = arrayOf("user_config_name")
        val select = "user_config_name=?"
        val selectionArg = arrayOf("alert_admin")

        val cursor = appContext().contentResolver.query(
            DataContract.UserConfigTable.CONTENT_URI, proj, select, selectionArg, null
        )

        cursor?.let { cur ->
            val result = cur.moveToFirst()
            // The cursor is closed before returning on both the empty and the non-empty path,
            // since moveToFirst alone decides the result.
            cur.close()
            return result
        }
        return false
    }


    /**
     * Same lookup as hasAlertAdminRole with the name admin; the row content is never read, only
     * whether a row exists.
     */
    fun isAdmin() : Boolean {
        val proj = arrayOf("user_config_name")
        val select = "user_config_name=?"
        val selectionArg = arrayOf("admin")

        val cursor = appContext().contentResolver.query(
            DataContract.UserConfigTable.CONTENT_URI, proj, select, selectionArg, null
        )

        cursor?.let { cur ->
            val result = cur.moveToFirst()
            cur.close()
            return result
        }
        return false
    }

    /**
     * Same existence check, for the name stakeholder.
     */
    fun isStakeholder() : Boolean {
        val proj = arrayOf("user_config_name")
        val select = "user_config_name=?"
        val selectionArg = arrayOf("stakeholder")

        val cursor = appContext().contentResolver.query(
            DataContract.UserConfigTable.CONTENT_URI, proj, select, selectionArg, null
        )

        cursor?.let { cur ->
            val result = cur.moveToFirst()
            cur.close()
            return result
        }
        return false
    }

    fun isAnyTeamAdmin(): Boolean {
        val projection = arrayOf(
            "user_config_name",
            "user_config_slug"
        )
        // The name is written into the selection with no argument and no slug condition, so a
        // team_admin row for any team makes this true.
        val select = "user_config_name = 'team_admin'"

        appContext().contentResolver.query(
            DataContract.UserConfigTable.CONTENT_URI, projection, select,
            null, null)?.let {
            val result = it.moveToFirst()
            it.close()
            return result
        }
        return false
    }

    /**
     * Unlike isAnyTeamAdmin, both name and slug must match, so a team_admin row with slug ops
     * counts only for isTeamAdmin("ops").
     */
    fun isTeamAdmin(teamSlug: String): Boolean {
        val projection = arrayOf(
            "user_config_name",
            "user_config_slug"
        )

        val select = "user_config_name=? AND " +
                "user_config_slug=?"
        val selectionArgs = arrayOf(
            "team_admin", teamSlug
        )

        appContext().contentResolver.query(
            DataContract.UserConfigTable.CONTENT_URI, projection, select,
            selectionArgs, null)?.let {
                val result = it.moveToFirst()
                it.close()
                return result
        }
        return false
    }

    /**
     * Sends the whole UsersToAdd body unchanged, so its list can carry several users in one call.
     */
    fun promoteToTeamAdmin2(
        toAdd: UsersToAdd, teamSlug: String, activity: Activity?,
        success: (Call<UsersPromotedResponse>, Response<UsersPromotedResponse>) -> Unit,
        failure: (Call<UsersPromotedResponse>, Throwable) -> Unit
    ) {
        RestClient.enqueue(
            activity, RestClient.createRetrofit().create(UserService::class.java)
                .promoteToTeamAdmin(
                    RestUtil.getUserAuthenticationCredentials(),
                    FilterPrefs.getCompanyId(),
                    teamSlug, toAdd
                ), success, failure, null
        )
    }

    fun removeTeamAdmin(
        userId: String, teamSlug: String, activity:
        Activity?,
        success: (Call<GenericResponse>, Response<GenericResponse>) -> Unit,
        failure: (Call<GenericResponse>, Throwable) -> Unit
    ) {
        // teamSlug and userId go to the service in that order, the reverse of this method's
        // parameter order.
        RestClient.enqueue(
            activity, RestClient.createRetrofit().create(UserService::class.java)
                .removeTeamAdminRole(
                    RestUtil.getUserAuthenticationCredentials(),
                    FilterPrefs.getCompanyId(),
                    teamSlug, userId
                ), success, failure, null
        )
    }

    fun removeUserFromTeam2(
        teamSlug: String, userId: String, replacement: String,
        activity: Activity?,
        success: (Call<GenericResponse>, Response<GenericResponse>) -> Unit,
        failure: (Call<GenericResponse>, Throwable) -> Unit
    ) {

        // The replacement id is wrapped in ReplacementUser and sent together with the removal.
        RestClient.enqueue(
            activity, RestClient.createRetrofit().create(UserService::class.java).removeUserFromTeam(
                RestUtil.getUserAuthenticationCredentials(),
                FilterPrefs.getCompanyId(), teamSlug, userId,
                ReplacementUser(replacement)
            ), success, failure, null
        )
    }

    /**
     * Returns the user ids of the stored username's teammates, skipping ids that match invited_%
     * under SQL LIKE, where _ stands for any one character. The query runs through
     * Coroutine.runAwait on Dispatchers.IO, and its list is the result; a null cursor gives an
     * empty list.
     */
    fun getUserIds(): ArrayList<String> {
        val username = UserPrefs.username
        val selectionArg = arrayOf(username)
        val select = DataContract.Users.USER_ID +  " Not Like 'invited_%'"
        val getCol = arrayOf(DataContract.Users.USER_ID)
         return Coroutine.runAwait(Dispatchers.IO) {
            val cursor = appContext().contentResolver.query(
                DataContract.Users.buildTeammatesUri(
                    username
                ), getCol, select, selectionArg, null
            )
            val nicknames = ArrayList<String>()
            cursor?.let { cur ->
                while (cur.moveToNext()) {
                    // A null id is stored as an empty string, so the list has one entry per
                    // returned row.
                    val nickname = cur.getString(cur.getColumnIndex(DataContract.Users.USER_ID)) ?: ""
                    nicknames.add(nickname)
                }
            }
            // Closed after the loop whether or not any rows were read.
            cursor?.close()
            nicknames
        }
    }

    fun unlinkAccount2(
        serviceId: String, orgId: String, linkedUsername: String,
        activity: Activity?,
        success: (Call<ResponseBody>, Response<ResponseBody>) -> Unit,
        failure: (Call<ResponseBody>, Throwable) -> Unit
    ) {
        // Only the org id, service id and linked username select the account, and no company id
        // from FilterPrefs is sent.
        RestClient.enqueue(
            activity, RestClient.createRetrofit().create(UserService::class.java)
                .unlinkAccount(
                    RestUtil.getUserAuthenticationCredentials(),
                    orgId,
                    serviceId,
                    linkedUsername
                ), success, failure, null
        )
    }

    fun updateName2(
        name: VOName, activity: Activity?,
        success: (Call<VOName>, Response<VOName>) -> Unit,
        failure: (Call<VOName>, Throwable) -> Unit
    ) {
        // Sends only the credentials and the new name, with no company id.
        RestClient.enqueue(
            activity, RestClient.createRetrofit().create(UserService::class.java).updateName(
                RestUtil.getUserAuthenticationCredentials(), name
            ), success, failure, null
        )
    }

    fun updateRole(
        userId: String,
        role: Role,
        activity: Activity?,
        success: (Call<VOUser>, Response<VOUser>) -> Unit,
        failure: (Call<VOUser>, Throwable) -> Unit
    ) {

        // The role is sent as its type value, not as the Role object.
        RestClient.enqueue(
            activity, RestClient.createRetrofit().create(UserService::class.java).updateRole(
                RestUtil.getUserAuthenticationCredentials(), FilterPrefs.getCompanyId(),
                userId, role.type
            ), success, failure, null
        )
    }


    /**
     * Every content resolver query here goes through the application context, so the role checks
     * and getUserIds do not depend on the activity passed to the network methods.
     */
    private fun appContext(): Context = QuabeRoApplication.appContext
}
