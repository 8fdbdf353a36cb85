package app.common

/**
 * Incident phases as the incident cards compare them (lowercased): the critical ones are shown
 * red, warning gold, the closed ones green.
 */
object IncidentConstants {
    enum class IncidentPhase {
        unacked, triggered, critical, warning, acked, resolved, recovery;

        companion object {
            val criticalPhases: Set<String> = setOf(unacked.name, triggered.name, critical.name)
            val closedPhases: Set<String> = setOf(resolved.name, recovery.name)
        }
    }
}
