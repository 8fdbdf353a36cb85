/*
 * Enum of six item kinds, compared by identity as constants.
 */
package adapters

enum class HomeItemType {
    ActiveIncident, TeamIncident, OnCall, Override, Welcome, Stakeholder
}
