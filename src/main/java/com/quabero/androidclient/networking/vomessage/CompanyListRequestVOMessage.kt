/*
 * Outgoing company-list request: init sets MESSAGE to the request type name, and PAYLOAD is an
 * empty object with no fields.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

import app.session.RequestType

class CompanyListRequestVOMessage : VOMessage() {

    init {
        MESSAGE = RequestType.COMPANY_LIST_REQUEST_MESSAGE.name
    }

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload = Payload()

    class Payload() {}
}
