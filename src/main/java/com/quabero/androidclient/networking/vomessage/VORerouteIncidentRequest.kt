/*
 * Builds a RouteIncidentsVOMessage that sends the given incidents to escalation policies and
 * users, and sends it as a TRANSIENT request. Unlike the base send, it keeps waiting after
 * sending. It completes only when an EntityStateNotifyVOMessage update reports one of the rerouted
 * incidents as UNACKED, and it then fires success with that notification. Because it is TRANSIENT,
 * any connection, login or logout change fails it through the base class hooks.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.databind.ObjectMapper

import com.quabero.androidclient.networking.vomessage.RouteIncidentsVOMessage.Companion.TARGET_TYPE_ESCALATION_POLICY
import com.quabero.androidclient.networking.vomessage.RouteIncidentsVOMessage.Companion.TARGET_TYPE_USER
import com.quabero.androidclient.networking.vomessage.RouteIncidentsVOMessage.RouteIncidentTarget

import app.session.AckState
import app.session.SocketManager

import org.slf4j.LoggerFactory

/**
 * The base constructor gets a null message; the init block builds the real one and assigns it to
 * mOutgoingMessage.
 */
class VORerouteIncidentRequest(
    incidentIds: Array<String>?,
    escalationPolicyNames: List<String>,
    userIds: List<String>,
    addResponders: Boolean,
    callback: VORequest.Callback,
) :
    VORequest(
        null,
        VORequest.Transience.TRANSIENT,
        callback,
    ) {
    //==============================================================================================
    // MARK: - Overrides
    //==============================================================================================
    override fun VOWebSocket_processMessage(
        voMessage: VOMessage,
        mapper: ObjectMapper,
    ): RequestState {
        // Any other message type, and any notification that is not an update, leaves the request
        // waiting.
        if (voMessage is EntityStateNotifyVOMessage) {
            if (voMessage.PAYLOAD.IS_UPDATE) {
                val outgoingRouteIncidentsVOMessage =
                    mOutgoingMessage as RouteIncidentsVOMessage

                // Complete once one of the rerouted incidents is reported as unacked
                for (alertState in voMessage.PAYLOAD.SYSTEM_ALERT_STATE_LIST) {
                    // A null INCIDENT_NAME makes the safe call give null, so the == true test
                    // fails. If ["a", "b"] was sent, an entry for "b" whose phase parses to
                    // UNACKED completes the request.
                    if (outgoingRouteIncidentsVOMessage.PAYLOAD.INCIDENT_NAME?.contains(alertState.INCIDENT_NAME) == true &&
                        AckState.parse(alertState.CURRENT_ALERT_PHASE) ===
                        AckState.UNACKED
                    ) {
                        fireOnSuccess(voMessage, null)
                        // COMPLETE goes back to the caller here, while the requestState field
                        // keeps the WAITING_FOR_RESPONSE value that send set.
                        return RequestState.COMPLETE
                    }
                }
            }
        }
        return RequestState.WAITING_FOR_RESPONSE
    }

    override fun VOWebSocket_send(mapper: ObjectMapper): RequestState {
        SocketManager.getInstance().sendMessage(mOutgoingMessage, mapper)
        // Unlike the base send, this fires no success, so the result comes only from
        // VOWebSocket_processMessage.
        requestState = RequestState.WAITING_FOR_RESPONSE
        return requestState
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(VOAckIncidentsRequest::class.java)
    }

    init {
        val message = RouteIncidentsVOMessage()

        // A null incidentIds array becomes an empty list, so the payload never holds a null
        // incident list.
        val incidentNames = ArrayList(incidentIds?.toList() ?: listOf())
        message.PAYLOAD.INCIDENT_NAME = incidentNames
        // ADD_TARGETS is set only when addResponders is true; otherwise the message keeps its own
        // default.
        if (addResponders) {
            message.PAYLOAD.ADD_TARGETS = true
        }
        // Targets are listed with all escalation policies first and then all users, each group in
        // its input order.
        val targets = ArrayList<RouteIncidentTarget>()
        for (loginName in escalationPolicyNames) {
            val target = RouteIncidentTarget(
                TARGET_TYPE_ESCALATION_POLICY,
                loginName,
            )
            targets.add(target)
        }

        for (userUuid in userIds) {
            val target = RouteIncidentTarget(
                TARGET_TYPE_USER,
                userUuid,
            )
            targets.add(target)
        }

        message.PAYLOAD.TARGETS = targets
        mOutgoingMessage = message
    }
}
