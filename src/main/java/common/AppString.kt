package common

import android.content.Context
import android.content.res.Resources

object AppString {
    /**
     * The string of the given id, or "" when the resources have no such string.
     */
    fun resolveString(context: Context, id: Int): String =
        try {
            context.getString(id)
        } catch (e: Resources.NotFoundException) {
            ""
        }
}
