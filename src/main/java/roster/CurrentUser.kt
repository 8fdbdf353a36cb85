/*
 * Gives the current user's id by asking UserSession each time it is read, so nothing is cached
 * here.
 */
package roster

import settings.UserSession

object CurrentUser {
    val userId: String
        get() = UserSession.currentUserId()
}
