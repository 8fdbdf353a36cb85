/*
 * Looks up a user in the users content provider and builds "first name plus last initial". The
 * result is stored in the shared Ref holder and returned.
 */
package app.common

import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import kotlin.jvm.internal.Ref

internal class DisplayNameLoader(private val userId: String,
                                 private val result: Ref.ObjectRef<String>
) : () -> String {
    override fun invoke(): String {
        val selection = "user_id = ?"
        val cursor = QuabeRoApplication.appContext.contentResolver.query(DataContract.UsersTable.CONTENT_URI, null, selection, arrayOf(userId), null)
        cursor?.let {
            if (it.moveToFirst()) {
                val displayName = it.getString(it.getColumnIndex("first_name")) ?: ""
                val lastName = it.getString(it.getColumnIndex("last_name"))
                // For example, "Ann" and "Smith" give "Ann S", while an empty or null last name
                // gives "Ann " with a trailing space.
                val lastInitial: String = if (lastName != null && lastName.isNotEmpty()) {
                    lastName.substring(0, 1)
                } else {
                    ""
                }
                result.element = "$displayName $lastInitial"
            }
        }
        cursor?.close()
        // If there is no matching row or the cursor is null, the holder's earlier value is
        // returned.
        return result.element
    }
}
