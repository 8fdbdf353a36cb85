/*
 * Queries only the last_name column for a user id and stores it in the shared Ref holder. A null
 * name falls back to the user id, and with no matching row the holder keeps its earlier value.
 */
package app.common

import com.quabero.androidclient.QuabeRoApplication
import com.quabero.androidclient.data.DataContract
import kotlin.jvm.internal.Ref

internal class LastNameLoader(private val userId: String,
                              private val result: Ref.ObjectRef<String>) : () -> String {
    override fun invoke(): String {
        val selection = "user_id = ?"
        val c = QuabeRoApplication.appContext.contentResolver.query(DataContract.UsersTable.CONTENT_URI, arrayOf("last_name"), selection, arrayOf(userId), null)
        c?.let {
            if (it.moveToFirst()) {
                result.element = it.getString(it.getColumnIndex("last_name")) ?: userId
            }
        }
        c?.close()
        return result.element
    }
}
