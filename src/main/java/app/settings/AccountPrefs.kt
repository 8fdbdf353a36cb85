package app.settings

import settings.UserSession

object AccountPrefs {
    /** Company (org slug) of the signed-in account. */
    val companyId: String
        get() = UserSession.companyId
}
