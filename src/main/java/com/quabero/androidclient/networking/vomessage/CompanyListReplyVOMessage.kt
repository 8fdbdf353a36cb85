/*
 * Reply to a company-list request, populated by Jackson; CompanyListRequest matches it by
 * transaction ID and passes it on to CompanyListProcessor.
 */
package com.quabero.androidclient.networking.vomessage

import com.fasterxml.jackson.annotation.JsonProperty

class CompanyListReplyVOMessage : VOMessage() {

    @JsonProperty("PAYLOAD")
    var PAYLOAD: Payload = Payload()

    class Payload() {

        @JsonProperty("DESCRIPTION")
        var DESCRIPTION: String? = null

        @JsonProperty("STATUS")
        var STATUS: String? = null

        // Defaults to an empty list when the reply has no COMPANY_LIST key.
        @JsonProperty("COMPANY_LIST")
        var COMPANY_LIST: ArrayList<Company> = arrayListOf()
    }
}
