package activation

import app.activation.TeamUserRequests

object AccessState {
    /** Stakeholders may only read incidents, not act on them. */
    fun isReadOnly(): Boolean = TeamUserRequests.isStakeholder()
}
