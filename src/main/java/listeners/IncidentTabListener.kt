package listeners

/**
 * Incident actions requested from the incident screens.
 */
interface IncidentTabListener {
    fun onAckOrResolve(resolve: Boolean, incidentId: Array<String>, entityId: Array<String>)

    fun onRerouteRequest(incidentId: String, shouldWarn: Boolean)

    fun onAddResponders(incidentId: String)
}
