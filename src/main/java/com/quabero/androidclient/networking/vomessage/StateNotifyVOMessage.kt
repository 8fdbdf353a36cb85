/*
 * Parses a STATE_NOTIFY message whose payload names one kind of state change. Init takes the first
 * field of PAYLOAD, stores its key as the holistic message name, and picks a cached companion
 * factory by that key. List kinds go through VOMessage.buildList and single objects through the
 * factory's create. The result lands in the matching Payload slot and in payloadValue, which
 * toString prints with the name.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonIgnore as o_2
import com.fasterxml.jackson.annotation.JsonProperty as w
import com.fasterxml.jackson.databind.JsonNode

/***
 * An incoming STATE_NOTIFY message is dispatched to this class and parsed into pojos
 */
class StateNotifyVOMessage(jsonNode: JsonNode) : VOMessage(jsonNode) {

    /**
     * Starts as an empty Payload so init fills only the slot matching the incoming key; all other
     * slots stay null.
     */
    @w("PAYLOAD")
    var PAYLOAD: Payload = Payload()

    /**
     * Set in init to the payload's first key, or "GENERIC STATE_NOTIFY" when PAYLOAD has no
     * fields; the setter can replace it afterwards.
     */
    private var holisticMessage = ""
    /**
     * Assigned once on every init branch; it is null for an unrecognized key or an empty payload.
     */
    private val payloadValue: Any?

    override fun getHolisticMessageName(): String {
        return holisticMessage
    }

    override fun setHolisticMessageName(value: String) {
        holisticMessage = value
    }

    class Payload {
        @w("ONCALL_LIST")
        var ONCALL_LIST: ArrayList<OnCall>? = null

        @w("USER_VERSION_LIST")
        var USER_VERSION_LIST: ArrayList<User>? = null

        @w("GROUP_LIST")
        var GROUP_LIST: ArrayList<Group>? = null

        @w("USER_STATUS_LIST")
        var USER_STATUS_LIST: ArrayList<User>? = null

        @w("CHAT_CHECKPOINT_LIST")
        var CHAT_CHECKPOINT_LIST: ArrayList<ChatCheckpoint>? = null

        @o_2
        var CHAT_VERSION_LIST: ArrayList<String>? = null

        @w("SYSTEM_ALERT_STATE_LIST")
        var SYSTEM_ALERT_STATE_LIST: ArrayList<VOEntity>? = null

        @w("SYSTEM_INCIDENT_LIST")
        var SYSTEM_INCIDENT_STATE: SystemIncidentState? = null

        @w("CONF_CALL_LIST")
        var CONF_CALL_LIST: ConfCall? = null

        @w("ACCOUNT_STATE")
        var ACCOUNT_STATE: AccountState? = null

        @w("MAINTENANCE_MODE_STATE")
        var MAINTENANCE_MODE_STATE: MaintenanceModeState? = null

    }

    init {

        // check what type of update notify this is; only the first entry of the payload is read
        val payloadNode = jsonNode.path("PAYLOAD")
        // path returns a MissingNode instead of null when PAYLOAD is absent, so fields() yields an
        // empty iterator and the outer else branch runs.
        val changeTypeIterator = payloadNode.fields()
        if (changeTypeIterator.hasNext()) {

            val field = changeTypeIterator.next()
            holisticMessage = field.key // this will be the name of the STATE_NOTIFY TAG
            val fieldValue = field.value

            // For example, a payload of {"GROUP_LIST":[...]} sets holisticMessage to "GROUP_LIST",
            // builds the list with groupFactory and leaves every other slot null.
            if ("ONCALL_LIST" == holisticMessage) {
                PAYLOAD.ONCALL_LIST = VOMessage.buildList(fieldValue, onCallFactory)
                payloadValue = PAYLOAD.ONCALL_LIST
            } else if ("USER_VERSION_LIST" == holisticMessage) {
                PAYLOAD.USER_VERSION_LIST = VOMessage.buildList(fieldValue, userFactory)
                payloadValue = PAYLOAD.USER_VERSION_LIST
            } else if ("GROUP_LIST" == holisticMessage) {
                PAYLOAD.GROUP_LIST = VOMessage.buildList(fieldValue, groupFactory)
                payloadValue = PAYLOAD.GROUP_LIST
            } else if ("USER_STATUS_LIST" == holisticMessage) {
                PAYLOAD.USER_STATUS_LIST = VOMessage.buildList(fieldValue, userFactory)
                payloadValue = PAYLOAD.USER_STATUS_LIST
            } else if ("CHAT_CHECKPOINT_LIST" == holisticMessage) {
                PAYLOAD.CHAT_CHECKPOINT_LIST = VOMessage.buildList(fieldValue, chatCheckpointFactory)
                payloadValue = PAYLOAD.CHAT_CHECKPOINT_LIST
            } else if ("SYSTEM_ALERT_STATE_LIST" == holisticMessage) {
                PAYLOAD.SYSTEM_ALERT_STATE_LIST = VOMessage.buildList(fieldValue, voEntityFactory)
                payloadValue = PAYLOAD.SYSTEM_ALERT_STATE_LIST
            } else if ("SYSTEM_INCIDENT_STATE" == holisticMessage) {
                // Single-object kinds fetch the child again by key from payloadNode, which gives
                // the same node as fieldValue.
                PAYLOAD.SYSTEM_INCIDENT_STATE = systemIncidentStateFactory.create(payloadNode.get("SYSTEM_INCIDENT_STATE")) // NOTE: one "SYSTEM_INCIDENT_STATE"
                payloadValue = PAYLOAD.SYSTEM_INCIDENT_STATE
            } else if ("CONF_CALL" == holisticMessage) {
                PAYLOAD.CONF_CALL_LIST = confCallFactory.create(payloadNode.get("CONF_CALL")) // NOTE: as is "CONF_CALL", not "CONF_CALL_LIST"
                payloadValue = PAYLOAD.CONF_CALL_LIST
            } else if ("ACCOUNT_STATE" == holisticMessage) {
                PAYLOAD.ACCOUNT_STATE = accountStateFactory.create(payloadNode.get("ACCOUNT_STATE")) // NOTE: as is "ACCOUNT_STATE", not list
                payloadValue = PAYLOAD.ACCOUNT_STATE
            } else if ("MAINTENANCE_MODE_STATE" == holisticMessage) {
                PAYLOAD.MAINTENANCE_MODE_STATE = maintenanceModeStateFactory.create(payloadNode.get("MAINTENANCE_MODE_STATE")) // NOTE: as is "MAINTENANCE_MODE_STATE", not list
                payloadValue = PAYLOAD.MAINTENANCE_MODE_STATE
            } else {
                // An unknown key keeps its name in holisticMessage, but Payload stays empty.
                payloadValue = null
            }
        } else {
            holisticMessage = "GENERIC STATE_NOTIFY"
            payloadValue = null
        }
    }

    /**
     * For an empty payload this prints the name "GENERIC STATE_NOTIFY" followed by ": null". The
     * name comes from getHolisticMessageName, so a later setter call changes it.
     */
    override fun toString(): String {
        return "StateNotifyMessage {\n" +
                getHolisticMessageName() +
                ": " +
                payloadValue +
                "\n}"
    }

    /**
     * Kept in the companion so every instance shares the same factory objects.
     */
    companion object {

        /**
         * pre-cached VOObjectFactories used to build the entities of incoming STATE_NOTIFY payloads
         */
        private val onCallFactory = OnCall.Factory()
        private val userFactory = User.Factory()
        private val groupFactory = Group.Factory()
        private val chatCheckpointFactory = ChatCheckpoint.Factory()
        private val voEntityFactory = VOEntity.Factory()
        private val systemAlertSuspensionsFactory = SystemAlertSuspension.Factory()
        private val systemIncidentStateFactory = SystemIncidentState.Factory()
        private val confCallFactory = ConfCall.Factory()
        private val accountStateFactory = AccountState.Factory()
        private val maintenanceModeStateFactory = MaintenanceModeState.Factory()
    }
}
