/*
 * Reads a user's first and last names from the users content provider and stores them, joined by
 * one space, in the shared Ref holder.
 */
package app.common

import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import kotlin.jvm.internal.Ref

internal class FullNameLoader(private val userId: String,
                              private val result: Ref.ObjectRef<String>) : () -> String {
    override fun invoke(): String {
        val selection = "user_id = ?"
        val cursor = QuabeRoApplication.appContext.contentResolver.query(DataContract.UsersTable.CONTENT_URI, null, selection, arrayOf(userId), null)
        cursor?.let {
            if (it.moveToFirst()) {
                result.element = it.getString(it.getColumnIndex("first_name")) +
                        " " + it.getString(it.getColumnIndex("last_name"))
            }
            it.close()
        }
        // If no row matched, the caller's initial holder value comes back unchanged.
        return result.element
    }
}
