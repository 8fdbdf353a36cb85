/*
 * Process-wide holder for the last incident id, its conference-bridge and preset-bridge info, the
 * primary and secondary person and escalation-policy lists, and a username. Each property's getter
 * and setter is synchronized on the object. A single read or write is atomic, but a read followed
 * by a write is not.
 */
package app.activation

import com.quabero.androidclient.networking.rest.IncidentConferenceBridgeInfo
import com.quabero.androidclient.networking.rest.PresetConferenceBridgeInfo
import app.roster.EscalationPolicy
import app.roster.Person

object BridgeStateCache {
    @get:Synchronized @set:Synchronized
    var lastIncidentId: String? = null

    @get:Synchronized @set:Synchronized
    var conferenceBridgeInfo: IncidentConferenceBridgeInfo? = null

    @get:Synchronized @set:Synchronized
    var presetBridgeInfo: PresetConferenceBridgeInfo? = null

    @get:Synchronized @set:Synchronized
    var bridgeItems: List<Person> = ArrayList()

    @get:Synchronized @set:Synchronized
    var presetItems: List<EscalationPolicy> = ArrayList()

    @get:Synchronized @set:Synchronized
    var secondaryBridgeItems: List<Person> = ArrayList()

    @get:Synchronized @set:Synchronized
    var secondaryPresetItems: List<EscalationPolicy> = ArrayList()

    @get:Synchronized @set:Synchronized
    var username: String? = null
}
