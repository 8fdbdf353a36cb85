package app.concurrency

// Identifies which set of users to retrieve in an on-call request
enum class OnCallScope {
    ALL,                   // any on-call user across all teams
    CURRENT_USER,          // current user only
    CURRENT_USER_TEAMS,    // current user and the members of their teams
    SPECIFIC_USER,         // just the specified user
    SPECIFIC_USER_TEAMS,   // the specified user and the members of their teams
}
