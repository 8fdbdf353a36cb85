package app.incidents

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import listeners.SessionService
import app.settings.FilterPrefs
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.quabero.androidclient.common.VOAnalytics
import com.quabero.androidclient.data.DataContract
import com.quabero.androidclient.networking.rest.json.RoleDetail
import com.quabero.androidclient.networking.rest.json.VOUser
import com.quabero.androidclient.networking.vomessage.User
import com.quabero.androidclient.networking.vomessage.UserListReplyVOMessage
import com.quabero.androidclient.networking.vomessage.UserListRequestVOMessage

/**
 * Synchronizes user data between the content provider (local DB) and incoming
 * server messages: user versions, engagement status, user details, and
 * phone/email contact records. Also requests details from the server for
 * users whose version is stale or unknown.
 */
class UserSyncHelper(private val context: Context) {

    /**
     * Yield is allowed so the provider may yield between operations of a long batch.
     */
    private fun addDeleteOperation(operations: ArrayList<ContentProviderOperation>, userId: String) {
        operations.add(
            ContentProviderOperation.newDelete(DataContract.UsersColumns.CONTENT_URI)
                .withSelection(userIdSelection, arrayOf(userId))
                .withYieldAllowed(true)
                .build()
        )
    }

    /**
     * Rebuilds phone/email/user rows for [userList].
     *
     * When [clearContacts] is true each user's existing phone and email rows are
     * deleted and rewritten from the incoming data (full-list update path).
     * When false only the users table is updated (per-user refresh path).
     */
    private fun replaceContacts(userList: ArrayList<User>, clearContacts: Boolean) {
        val resolver = context.contentResolver
        val username = FilterPrefs.getUsername()
        val userValues = ArrayList<ContentValues>()
        val phoneValues = ArrayList<ContentValues>()
        val emailValues = ArrayList<ContentValues>()
        val deleteOperations = ArrayList<ContentProviderOperation>()
        val insertOperations = ArrayList<ContentProviderOperation>()

        // Analyze user list to assemble the inserts and deletes
        val perfTimer = VOAnalytics.PerformanceTimer("general", "USER_LIST_REPLY_MESSAGE:analyzeOperations")

        for (u in userList) {
            val selectionArgs = arrayOf(u.USER_ID)
            // Called for every user; only the one whose id matches the stored username, ignoring
            // case, is recorded.
            recordCurrentUser(username, u)
            var cv = ContentValues()
            cv.put("user_id", u.USER_ID)
            cv.put("last_name", u.LAST_NAME)
            cv.put("first_name", u.FIRST_NAME)
            cv.put("version", u.VERSION)
            // Roles are kept as one JSON string in the users row.
            cv.put("roles", Gson().toJson(u.USER_ROLES))
            userValues.add(cv)
            // With false, existing phone and email rows stay as they are and only user rows are
            // written.
            if (clearContacts) {
                // delete all phone numbers
                deleteOperations.add(
                    ContentProviderOperation.newDelete(DataContract.PhoneNumbersColumns.CONTENT_URI)
                        .withSelection(phoneUserIdSelection, selectionArgs)
                        .withYieldAllowed(true)
                        .build()
                )

                //bulk insert ALL PHONES
                for (phoneNumber in u.PHONE_LIST) {
                    cv = ContentValues()
                    cv.put("user_id", u.USER_ID)
                    cv.put("phone_number_label", phoneNumber.LABEL)
                    cv.put("phone_number", phoneNumber.VALUE)
                    phoneValues.add(cv)
                }

                // delete all emails
                deleteOperations.add(
                    ContentProviderOperation.newDelete(DataContract.EmailsColumns.CONTENT_URI)
                        .withSelection(emailUserIdSelection, selectionArgs)
                        .withYieldAllowed(true)
                        .build()
                )

                //bulk insert ALL EMAILS
                for (email in u.EMAIL_LIST) {
                    cv = ContentValues()
                    cv.put("user_id", u.USER_ID)
                    cv.put("email_label", email.LABEL)
                    cv.put("email", email.VALUE)
                    emailValues.add(cv)
                }
            }
        }

        perfTimer.stopAndGetElapsed()
        perfTimer.logElapsed("", "", "OK")

        // Delete all phone and email rows in one batch
        val deleteOpsTimer = VOAnalytics.PerformanceTimer("general", "USER_LIST_REPLY_MESSAGE:deleteOperations")
        // Deletes run before any insert so the rows rewritten below are not removed again.
        if (deleteOperations.size > 0) {
            try {
                // One batch goes to one authority, taken from the phone URI; the email deletes
                // ride in the same batch. A failure is logged only, and the inserts below still
                // run.
                resolver.applyBatch(DataContract.PhoneNumbersColumns.CONTENT_URI.authority!!, deleteOperations)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        deleteOpsTimer.stopAndGetElapsed()
        deleteOpsTimer.logElapsed("", "", "OK")

        // bulk insert ALL USERS
        if (userValues.size > 0) {
            // Each insert group fails on its own; a failure is logged and the next group is still
            // tried.
            try {
                val insertUsersTimer = VOAnalytics.PerformanceTimer("general", "USER_LIST_REPLY_MESSAGE:insertUsers")
                resolver.bulkInsert(DataContract.UsersColumns.CONTENT_URI, userValues.toTypedArray())
                insertUsersTimer.stopAndGetElapsed()
                insertUsersTimer.logElapsed("", "", "OK")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (emailValues.size > 0) {
            try {
                val insertEmailsTimer = VOAnalytics.PerformanceTimer("general", "USER_LIST_REPLY_MESSAGE:insertEmails")
                resolver.bulkInsert(DataContract.EmailsColumns.CONTENT_URI, emailValues.toTypedArray())
                insertEmailsTimer.stopAndGetElapsed()
                insertEmailsTimer.logElapsed("", "", "OK")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (phoneValues.size > 0) {
            try {
                val insertPhonesTimer = VOAnalytics.PerformanceTimer("general", "USER_LIST_REPLY_MESSAGE:insertPhones")
                resolver.bulkInsert(DataContract.PhoneNumbersColumns.CONTENT_URI, phoneValues.toTypedArray())
                insertPhonesTimer.stopAndGetElapsed()
                insertPhonesTimer.logElapsed("", "", "OK")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (insertOperations.size > 0) {
            try {
                val insertOpsTimer = VOAnalytics.PerformanceTimer("general", "USER_LIST_REPLY_MESSAGE:insertOperations")
                resolver.applyBatch(DataContract.PhoneNumbersColumns.CONTENT_URI.authority!!, insertOperations)
                insertOpsTimer.stopAndGetElapsed()
                insertOpsTimer.logElapsed("", "", "OK")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun syncUsers(userList: ArrayList<User>, mListener: SessionService?) {
        val resolver = context.contentResolver
        val operations = ArrayList<ContentProviderOperation>()
        val updateList = ArrayList<String>()
        // Keyed by USER_ID, so a duplicate id in the incoming list keeps its last entry.
        val userHash = HashMap<String, User>()
        for (u in userList) {
            // store version info in temp hash
            userHash[u.USER_ID] = u
        }

        // now go through database and see what matches and what does not
        val c = resolver.query(DataContract.UsersColumns.CONTENT_URI, null, null, null, null)
        if (c != null) {
            c.use {
                val indexVersion = c.getColumnIndex("version")
                val indexUserId = c.getColumnIndex("user_id")

                while (c.moveToNext()) {
                    val userId = c.getString(indexUserId)
                    // Removing matched entries leaves only server users unknown locally in
                    // userHash. With incoming A v3 and B v1 and local A v2 and C v5, A is stale, C
                    // is deleted and B is unknown, so A and B are requested.
                    val u = userHash.remove(userId)
                    if (u != null) {
                        val version = c.getInt(indexVersion)
                        if (version != u.VERSION) {
                            // version is stale for this person
                            // we should get up-to-date information
                            updateList.add(u.USER_ID)
                        }
                    } else {
                        // user was deleted in server, remove from local database
                        addDeleteOperation(operations, userId)
                    }
                }
            }
        }
        if (!operations.isEmpty()) {
            try {
                resolver.applyBatch("com.quabero.androidclient.data", operations)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // any entries left in userHash are users we don't know about,
        // add to the update list
        for (u in userHash.values) {
            // server has user that we don't know about, update list
            updateList.add(u.USER_ID)
        }
        // Only ids are requested here; the details come back through onUserListReply.
        requestUserDetails(updateList, mListener)
    }

    private fun requestUserDetails(updateList: ArrayList<String>?, mListener: SessionService?) {
        // if necessary, request user information
        if (mListener != null && updateList != null && updateList.size > 0) {
            val userListRequestVOMessage = UserListRequestVOMessage()
            userListRequestVOMessage.PAYLOAD.USER_IDS = updateList
            mListener.sendMessage(userListRequestVOMessage)
        }
    }

    private fun updateEngagement(userList: ArrayList<User>) {
        val resolver = context.contentResolver
        val operations = ArrayList<ContentProviderOperation>()
        val userHash = HashMap<String, User>()
        for (u in userList) {
            // store incoming info in temp hash
            userHash[u.USER_ID] = u
        }

        // now go through database and see what matches and what does not
        val c = resolver.query(DataContract.UsersColumns.CONTENT_URI, null, null, null, null)
        if (c != null) {
            c.use {
                val indexEngagement = c.getColumnIndex("engagement")
                val indexUserId = c.getColumnIndex("user_id")
                var u: User?
                while (c.moveToNext()) {
                    // A lookup without removal: incoming users not in the local table get no row
                    // here.
                    u = userHash[c.getString(indexUserId)]
                    if (u != null) {
                        val engagement = c.getInt(indexEngagement)
                        // A null incoming engagement always writes an update that stores null.
                        if (u.ENGAGEMENT == null || engagement != u.ENGAGEMENT) {
                            // server has updated engagement, save
                            operations.add(
                                ContentProviderOperation.newUpdate(DataContract.UsersColumns.CONTENT_URI)
                                    .withSelection(userIdSelection, arrayOf(u.USER_ID))
                                    .withValue("engagement", u.ENGAGEMENT)
                                    .withYieldAllowed(true)
                                    .build()
                            )
                        }
                    }
                }
            }
        }
        if (!operations.isEmpty()) {
            try {
                resolver.applyBatch("com.quabero.androidclient.data", operations)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun recordCurrentUser(username: String, u: User) {
        if (username.equals(u.USER_ID, ignoreCase = true)) {
            // Record current user information
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log(u.FIRST_NAME + " " + u.LAST_NAME)
            if (u.EMAIL_LIST.isNotEmpty()) {
                // Only the first email is recorded, as an empty string when its value is null.
                crashlytics.setCustomKey("USER_EMAIL", u.EMAIL_LIST[0].VALUE ?: "")
            }
        }
    }

    /**
     * Convert voUser object to User object then save into users table.
     */
    fun saveVoUser(voUser: VOUser) {
        val userList = ArrayList<User>(1)
        val u = User()
        u.FIRST_NAME = voUser.firstName
        u.LAST_NAME = voUser.lastName
        u.USER_ID = voUser.username
        u.VERSION = voUser.version
        voUser.roleDetails

        // Set roles here
        for (role: RoleDetail in voUser.roleDetails) {
            u.USER_ROLES.add(User.UserRole(role.name, role.teamSlug))
        }
        userList.add(u)
        // False keeps this user's stored phones and emails, since the VOUser data carries none.
        replaceContacts(userList, false)
    }

    /**
     * Process a USER_LIST_REPLY message by saving all user information,
     * including phone numbers and emails, into the local database.
     */
    fun onUserListReply(userListMessage: UserListReplyVOMessage) {
        val userList = userListMessage.PAYLOAD.USER_LIST
        // True rewrites phones and emails for every user in the reply.
        replaceContacts(userList, true)
    }

    fun syncUserVersions(userVersionList: ArrayList<User>, mListener: SessionService) {
        syncUsers(userVersionList, mListener)
    }

    /**
     * Compare the information about user and their engagement
     */
    fun updateEngagements(userList: ArrayList<User>) {
        updateEngagement(userList)
    }

    companion object {
        /**
         * All three selections match on user_id and take the user id as their one argument.
         */
        private const val userIdSelection = "user_id = ?"
        private const val phoneUserIdSelection = "user_id = ?"
        private const val emailUserIdSelection = "user_id = ?"
    }
}
